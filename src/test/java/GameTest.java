/*
 * Drives the real game inside a headless MicroEmulator: start launches GameMIDlet, takeOver stops
 * its frame loop, and each test then presses keys and paints frames itself through the canvas,
 * checking the shared GameScreen and the statics of GameScreen and TextDraw. Painting goes to a
 * Graphics that keeps only the drawn texts, and frames are spaced 0.1 s apart in game time.
 * Positions, speeds and times are fixed point with 16 fraction bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of the game, through the MIDlet started in MicroEmulator and its canvas. */
public class GameTest {
   static GameMIDlet midlet;
   static GameScreen game;
   // The texts drawn since the last clear, through a Graphics that records them.
   static final List<String> shown = new ArrayList<String>();
   /**
    * TextDraw.drawString calls drawString twice per line, shadow then text, so every shown line is
    * listed twice; the other drawing calls do nothing.
    */
   static final Graphics screen = new Graphics() {
      public void drawString(String text, int x, int y, int anchor) { shown.add(text); }
      public void drawImage(Image image, int x, int y, int anchor) { }
      public void setClip(int x, int y, int width, int height) { }
      public void clipRect(int x, int y, int width, int height) { }
      public void fillRect(int x, int y, int width, int height) { }
      public void setColor(int rgb) { }
      public void setFont(Font font) { }
   };

   // Starts the MIDlet as a new run of the program; fresh drops the saved progress first.
   static void start(boolean fresh, String... args) throws Exception {
      if(midlet != null) {
         midlet.destroyApp(true);
         // statics of a new run
         TextDraw.currentLevel = 1;
         TextDraw.pauseRequested = false;
      }

      // Deletes ~/.microemulator entry by entry: the inner loop walks down to a file or empty
      // directory, the only kinds File.delete removes, until the root itself is gone.
      File store = new File(System.getProperty("user.home"), ".microemulator");
      for(File f = store; fresh && f.exists(); f = store) {
         while(f.isDirectory() && f.list().length > 0) {
            f = f.listFiles()[0];
         }
         f.delete();
      }

      // The cast below works only because the system class loader supplies the same GameMIDlet
      // class the test sees; --rms file keeps records in files, so start(false) finds the last
      // run's progress.
      List<String> all = new ArrayList<String>(Arrays.asList("--rms", "file", "--appclassloader", "system", "GameMIDlet"));
      all.addAll(Arrays.asList(args));

      Headless.main(all.toArray(new String[0]));
      midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
      game = midlet.timer.screen;
   }

   // Stops the frame loop, so that the test paints each frame itself.
   static void takeOver() throws Exception {
      // Read the thread before stop clears the field; join waits until run sees it is no longer
      // the loop's thread, so no frame is painted alongside the test's.
      Thread loop = midlet.timer.thread;
      midlet.timer.stop();
      loop.join();
      shown.clear();
   }

   // Paints n frames, each 0.1 s after the one before.
   static void frames(int n) {
      for(int i = 0; i < n; ++i) {
         // Backdating the last frame by 100 ms makes each paint advance the game by 0.1 s; a zero
         // time is left as it is.
         if(game.lastFrameTime != 0L) {
            game.lastFrameTime = System.currentTimeMillis() - 100L;
         }
         midlet.timer.paint(screen);
      }
   }

   static void key(int keyCode) {
      midlet.timer.keyPressed(keyCode);
      midlet.timer.keyReleased(keyCode);
   }

   static int action(int gameAction) { return midlet.timer.getKeyCode(gameAction); }

   static void play() throws Exception {
      start(true);
      takeOver();
      key(action(Canvas.FIRE));
      frames(2);
   }

   // Drops the ball onto the rim and waits for the hoop to leave.
   static void score() {
      while(game.phase != 0) {
         frames(1);
      }
      game.shotState = 2;
      game.ballX = (long)game.rimCenterX << 16;
      game.ballY = (long)(game.hoopY - 20) << 16;
      game.velX = 0L;
      // Drops the ball, in flight (shotState 2), at 100 px a second from 20 px above the rim
      // centre; the loop ends at the first change to targetsLeft or after 300 frames.
      game.velY = 100L << 16;
      for(int i = 0, targets = game.targetsLeft; i < 300 && game.targetsLeft == targets; ++i) {
         frames(1);
      }
      frames(3);
   }

   @Test
   public void startsOnTheIntroOfLevelOne() throws Exception {
      start(true);
      Thread.sleep(500L);
      // The loop painted the intro, which blinks at 200 ms.
      assertEquals(200, FrameTimer.getDelay());
      takeOver();
      frames(2);
      assertEquals(0, game.gameState);
      assertTrue(shown.contains("Level 1"));
      assertTrue(shown.contains("Press FIRE"));
      // Level 1 asks for 3 hits in 60 s, and the five best-time slots start at zero.
      assertEquals(3, game.targetsLeft);
      assertEquals(60, game.timeLeft >> 16);
      assertEquals(5, GameScreen.bestScores.length);
      assertEquals(0, GameScreen.bestScores[0]);
   }

   @Test
   public void fireStartsPlayAndTheHoopSlidesInFromTheLeft() throws Exception {
      play();
      assertEquals(2, game.gameState);
      assertEquals(0, game.hoopSide);
      assertTrue(game.hoopX < 0);
      frames(100);
      assertEquals(0, game.phase);
      assertEquals(0, game.hoopX);
      assertTrue(game.hoopY >= 20 && game.hoopY < GameScreen.hoopMaxY);
   }

   @Test
   public void arrowsTurnTheAimFasterWhileHeldAndSetThePowerWithinLimits() throws Exception {
      play();
      midlet.timer.keyPressed(action(Canvas.LEFT));
      frames(5);
      long first = game.aimAngle;
      frames(5);
      // The angle gained in the second five frames exceeds the whole angle after the first five,
      // so turning speeds up while the key is held; release resets leftTime.
      assertTrue(game.aimAngle - first > first);
      midlet.timer.keyReleased(action(Canvas.LEFT));
      assertEquals(0L, game.leftTime);
      first = game.aimAngle;
      midlet.timer.keyPressed(action(Canvas.RIGHT));
      frames(1);
      assertTrue(game.aimAngle < first);
      midlet.timer.keyReleased(action(Canvas.RIGHT));
      midlet.timer.keyPressed(action(Canvas.UP));
      frames(50);
      // Fifty frames push the power to a limit: -45 with UP, -10 with DOWN.
      assertEquals(-45L << 16, game.power);
      midlet.timer.keyReleased(action(Canvas.UP));
      midlet.timer.keyPressed(action(Canvas.DOWN));
      frames(50);
      assertEquals(-10L << 16, game.power);
   }

   @Test
   public void fireThrowsTheBallUpUntilItComesToRest() throws Exception {
      play();
      key(action(Canvas.FIRE));
      frames(2);
      assertEquals(2, game.shotState);
      assertTrue(game.velY < 0L);
      int frames = 0;
      for(; game.shotState != 0 && frames < 300; ++frames) {
         frames(1);
      }
      assertTrue(frames > 5 && frames < 300);
      assertTrue(game.ballY >> 16 > GameScreen.groundY - 2);
   }

   @Test
   public void aHitTakesATargetAndTheNextHoopComesFromTheRight() throws Exception {
      play();
      score();
      assertEquals(2, game.targetsLeft);
      assertEquals(1, game.hoopSide);
      // the hoop from the right has its board on the right: the mirrored frames
      assertEquals(0, alpha(game.hoopSprites[0].frames[1], 0) & alpha(game.hoopSprites[1].frames[1], 47) - 255);
      assertEquals(0, alpha(game.hoopSprites[0].frames[1], 47) | alpha(game.hoopSprites[1].frames[1], 0));
      frames(100);
      assertEquals(GameScreen.screenWidth - game.hoopWidth, game.hoopX);
   }

   @Test
   public void theClockRunsOutToGameOverAndFireRestartsTheLevel() throws Exception {
      play();
      frames(100);
      long before = game.timeLeft;
      frames(10);
      // Each 0.1 s frame takes 6553 from the clock, a tenth of 65536 cut down, so ten frames take
      // 65530, just under a second.
      assertEquals(before - 10 * 6553L, game.timeLeft);
      // One second left; twelve frames of 0.1 s run it out.
      game.timeLeft = 65536L;
      frames(12);
      assertEquals(8, game.gameState);
      assertTrue(shown.contains("Time is up!"));
      key(action(Canvas.FIRE));
      frames(1);
      assertEquals(0, game.gameState);
      assertEquals(1, game.levelNumber);
      assertEquals(3, game.targetsLeft);
      assertEquals(60, game.timeLeft >> 16);
   }

   @Test
   public void theLastTargetCompletesTheLevelThroughThePictureToTheNextIntro() throws Exception {
      play();
      game.targetsLeft = 1;
      score();
      assertEquals(4, game.gameState);
      assertEquals(2, game.levelNumber);
      assertEquals(2, TextDraw.currentLevel);
      assertTrue(GameScreen.bestScores[0] > 0);
      frames(1);
      assertTrue(shown.contains("Level complete!"));
      assertTrue(shown.contains("New best time!"));
      key(action(Canvas.FIRE));
      assertEquals(5, game.gameState);
      assertEquals(GameScreen.screenWidth, game.pictureSprite.width);
      key(action(Canvas.FIRE));
      shown.clear();
      frames(2);
      assertTrue(shown.contains("Loading..."));
      assertEquals(0, game.gameState);
      frames(1);
      assertTrue(shown.contains("Level 2"));
      assertEquals(4, game.targetsLeft);
   }

   @Test
   public void theIntroShowsTheBestTimeOnceOneIsRecorded() throws Exception {
      start(true);
      takeOver();
      frames(1);
      assertTrue(shown.contains("Level 1"));
      assertTrue(!shown.toString().contains("best"));
      GameScreen.bestScores[0] = 65;
      frames(1);
      assertTrue(shown.contains("best 1:05"));
   }

   @Test
   public void aSoftKeyPausesAndTheHelpPageOpensAndClosesOverThePause() throws Exception {
      play();
      // Key code -6 pauses and later resumes; -7 opens help page 3 from the pause.
      key(-6);
      frames(2);
      assertEquals(3, game.gameState);
      assertTrue(shown.contains("Resume") && shown.contains("Help"));
      key(-7);
      shown.clear();
      frames(1);
      assertEquals(3, game.getHelpPage());
      // More than four strings means at least three wrapped lines, each listed twice, and each
      // line must fit the screen less 2 px.
      assertTrue(shown.size() > 4);
      for(int i = 0; i < shown.size(); ++i) {
         assertTrue(TextDraw.stringWidth(null, shown.get(i), 0, 0) < GameScreen.screenWidth - 2);
      }
      key(action(Canvas.FIRE));
      assertEquals(0, game.getHelpPage());
      assertEquals(3, game.gameState);
      key(-6);
      assertEquals(2, game.gameState);
   }

   @Test
   public void hidingOrPausingTheGamePausesPlayOnTheNextFrame() throws Exception {
      play();
      midlet.timer.hideNotify();
      frames(1);
      assertEquals(3, game.gameState);
      key(-6);
      frames(1);
      // pauseApp requests a pause and ends the loop by clearing thread; startApp then reuses the
      // timer with a new thread.
      midlet.pauseApp();
      assertNull(midlet.timer.thread);
      frames(1);
      assertEquals(3, game.gameState);
      midlet.startApp();
      assertTrue(midlet.timer.thread.isAlive());
   }

   @Test
   public void progressAndBestTimesSurviveARestart() throws Exception {
      play();
      game.targetsLeft = 1;
      score();
      int best = GameScreen.bestScores[0];
      // Zeroed in memory, so the best time seen after the restart can only come from the saved
      // record.
      GameScreen.bestScores[0] = 0;
      start(false);
      assertEquals(2, game.levelNumber);
      assertEquals(best, GameScreen.bestScores[0]);
      assertEquals(4, game.targetsLeft);
   }

   @Test
   public void theStarKeyCompletesTheLevelOnlyWithCheatsEnabled() throws Exception {
      play();
      // 42 is the star key's code; without the Cheats property, play goes on.
      key(42);
      assertEquals(2, game.gameState);
      File jad = new File(System.getProperty("user.home"), "cheats.jad");
      FileWriter out = new FileWriter(jad);
      out.write("Cheats: true\n");
      out.close();
      start(true, "--propertiesjad", jad.getPath());
      takeOver();
      key(action(Canvas.FIRE));
      frames(2);
      key(42);
      assertEquals(4, game.gameState);
      assertEquals(2, TextDraw.currentLevel);
   }

   static int alpha(Image image, int x) {
      int[] pixel = new int[1];
      // The alpha byte of pixel (x, 0) in the top row; the decoded art uses only 0 and 255.
      image.getRGB(pixel, 0, 1, x, 0, 1, 1);
      return pixel[0] >>> 24;
   }

   // The rules the jobs rest on.

   @Test
   public void bouncesKeepHalfTheSpeedHeadOnAndNearlyAllWhenGrazing() throws Exception {
      play();
      game.velX = -100L << 16;
      game.velY = 0L;
      game.bounce(true);
      // A purely horizontal speed of -100 leaves -50 after a head-on bounce, half of it.
      assertEquals(-50L << 16, game.velX);
      game.velX = 100L << 16;
      game.velY = 10L << 16;
      game.bounce(false);
      assertTrue(game.velX > 99L << 16);
      // a fast ball at 45 degrees keeps 75% too
      game.velX = game.velY = 300L << 16;
      game.bounce(false);
      assertEquals(225.0, game.velX / 65536.0, 1.0);
      // at the floor a falling ball turns up; slow and low, it is at rest
      game.ballY = (long)GameScreen.groundY + 1 << 16;
      game.velY = 100L << 16;
      // simulate returns false while the ball still moves and true once it is at rest.
      assertEquals(false, game.simulate(screen, 100L));
      assertTrue(game.velY < 0L);
      game.velX = game.velY = 0L;
      assertEquals(true, game.simulate(screen, 100L));
   }

   @Test
   public void aFallingBallThatCrossesTheRimBetweenFramesHitsAndARisingOneDoesNot() throws Exception {
      play();
      frames(100);
      game.shotState = 2;
      game.ballX = (long)game.rimCenterX << 16;
      // 50 px a frame, never reaching the floor
      game.ballY = (long)(game.hoopY + 20) << 16;
      game.velY = -500L << 16;
      frames(1);
      // Crossing the rim upward leaves phase 0; the same crossing downward sets phase 2, a hit.
      assertEquals(0, game.phase);
      game.ballY = (long)(game.hoopY - 20) << 16;
      game.velY = 500L << 16;
      frames(1);
      assertEquals(2, game.phase);
   }

   @Test
   public void theClockStopsAtZeroButEndsTheLevelOnlyOnceTheHoopIsIn() throws Exception {
      play();
      game.timeLeft = 0L;
      frames(3);
      assertEquals(0L, game.timeLeft);
      // The clock stays at 0 rather than going negative while the hoop still slides in (phase 1),
      // and game over, state 8, waits until it is in.
      assertEquals(1, game.phase);
      assertEquals(2, game.gameState);
      frames(100);
      assertEquals(8, game.gameState);
   }

   @Test
   public void softKeysAndFireAreIgnoredWhereTheyHaveNoUse() throws Exception {
      play();
      key(action(Canvas.FIRE));
      frames(2);
      key(action(Canvas.FIRE));
      assertEquals(2, game.shotState);
      // nextLevel sets state 4, where soft keys do nothing; FIRE moves to state 5, where -6 also
      // does nothing.
      game.nextLevel();
      key(-6);
      key(-7);
      assertEquals(4, game.gameState);
      key(action(Canvas.FIRE));
      key(-6);
      assertEquals(5, game.gameState);
   }

   @Test
   public void levelsPastTheTableUseItsLastRow() throws Exception {
      start(true);
      TextDraw.currentLevel = 7;
      TextDraw.saveProgress();
      start(false);
      // Level 7 starts with 7 targets, 100 s and the last of the five best-time slots, index 4.
      assertEquals(7, game.levelNumber);
      assertEquals(7, game.targetsLeft);
      assertEquals(100, game.timeLeft >> 16);
      assertEquals(4, game.bestIndex);
   }

   @Test
   public void theArtDecoderAppliesPalettePatternAndMirroring() throws Exception {
      start(true);
      int[] one = new int[2];
      int[] other = new int[2];
      Sprite.palette = 0;
      Sprite.pattern = 1;
      // Flags 4160 are 4096 | 64, palette number Sprite.palette with colour 0 opaque; columns 7
      // and 8 of the top row of scenery 1's first frame are read.
      new Sprite(4160, 1).frames[0].getRGB(one, 0, 2, 7, 0, 2, 1);
      Sprite.palette = 1;
      new Sprite(4160, 1).frames[0].getRGB(other, 0, 2, 7, 0, 2, 1);
      assertEquals(one[0], one[1]);
      assertNotEquals(one[0], other[0]);
      // pattern bit 0 switches the colour of columns 0 to 7 on the floor band only
      new Sprite(5184, 1).frames[0].getRGB(one, 0, 2, 7, 0, 2, 1);
      assertNotEquals(one[0], one[1]);
      assertEquals(other[0], one[1]);
      Sprite hoop = Sprite.load("/k21.hex", 32);
      // Flag 32 mirrors the frames; the OR is 0 only when column 34 is transparent and column 0
      // opaque, as 255 - 255 is 0.
      assertEquals(0, alpha(hoop.frames[0], 47 - 13) | alpha(hoop.frames[0], 0) - 255);
   }
}
