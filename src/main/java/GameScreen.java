/*
 * Runs one level of a ball-shooting game. The player aims and powers a shot from the ground, and
 * the ball must drop through a hoop that slides in from alternating screen edges before a
 * per-level clock runs out. paint is the per-frame entry point: it dispatches on gameState and
 * calls drawGame, which measures elapsed time and advances the hoop (updateHoop) and the ball
 * (simulate, bounce, applyAnchor). handleKey and handleKeyRelease only set flags and states that
 * the next paint consumes. clearScores or loadScores must run before construction, because reset
 * reads bestScores.length.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   public static final int screenHeight;
   public static final int sceneryCount;
   public static final byte[] levelData;
   /**
    * Rightmost ball-centre x in pixels before a wall bounce; the ball has a 15 px radius, and the
    * left wall triggers at x <= 15.
    */
   public static final int rightWall;
   // positions and velocities are 16.16 fixed point
   public long ballX;
   /**
    * Ball centre in 16.16 pixels; groundY is where it rests and bounces.
    */
   public long ballY;
   /**
    * Velocities are 16.16 pixels per second, since simulate multiplies them by a step measured in
    * 16.16 seconds.
    */
   public long velX;
   public Sprite ballSprite = null;
   /**
    * Index 0 is drawn when the hoop sits at the left edge and index 1 at the right, matching
    * hoopSide.
    */
   public Sprite[] hoopSprites = new Sprite[2];
   public int hoopSide;
   public int hoopWidth;
   public boolean dirty = true;
   public boolean upHeld;
   /**
    * Launch throttle in 16.16, kept between -45 and -10; more negative launches faster. reset
    * starts it at -17.5.
    */
   public long power;
   /**
    * Angle in 16.16 with 256 steps per turn. At 0 the sine is 0, so the shot goes straight up;
    * LEFT increases it and swings the shot leftward.
    */
   public long aimAngle;
   /**
    * The *Time fields are per-key ramps; handleKeyRelease zeroes them so each new press starts
    * slow.
    */
   public long upTime;
   public boolean leftHeld;
   public long leftTime;
   public boolean rightHeld;
   public long rightTime;
   public boolean downHeld;
   public long downTime;
   public Sprite pictureSprite = null;
   /**
    * How far, in 16.16 pixels, the hoop is pushed off its edge: 0 is fully in view and slideMax is
    * fully hidden.
    */
   public int slideOffset;
   public int slideMax;
   public int phase;
   /**
    * Millisecond timestamp of the last play frame; 0 means none, so the next frame's elapsed time
    * is 0.
    */
   public long lastFrameTime;
   public Sprite iconSprite = null;
   public Sprite clockSprite;
   public int targetsLeft;
   public int bestIndex;
   /**
    * Remaining time in 16.16 seconds; the clock shows its integer part.
    */
   public long timeLeft;
   public int helpPage = 0;
   public String levelLabel;
   public String loadingLabel;
   public String resumeLabel;
   public String helpLabel;
   public String levelCompleteLabel;
   public String newBestLabel;
   public String timeUpLabel;
   public String pressFireLabel;
   public String bestLabel;
   /**
    * Pixel offsets of three collision points, with x measured from the hoop's screen edge and y
    * below hoopY; updateAnchors turns them into anchors.
    */
   public static final long[][] anchorOffsets;
   public long[][] anchors;
   /**
    * Per-anchor radius; applyAnchor triggers once the squared pixel distance is at most 32 *
    * (radius + 2).
    */
   public int[] anchorRadius;
   /**
    * 0 is aiming, 1 means FIRE asked for a launch, and 2 is the ball in flight.
    */
   public byte shotState;
   /**
    * previousState and savedDelay hold what pausing replaced, for resumeState.
    */
   public int previousState;
   public int savedDelay;
   public long velY;
   public int gameState;
   public boolean blinkFlag;
   /**
    * 1-based level number, indexing the level pairs, scenery and best scores.
    */
   public int levelNumber = TextDraw.currentLevel;
   public static final int screenWidth = TextDraw.canvas.getWidth();
   public static final int groundY;
   public static final int shadowY;
   public int hoopX;
   public int hoopY;
   public static final int hoopMaxY;
   public int rimCenterX;
   public static final byte[] sinTable;
   public static Graphics backgroundGraphics;
   public static Image stripImage;
   public static Image background;
   public static Graphics stripGraphics;
   /**
    * Best seconds left per level; 0 means no best has been recorded.
    */
   public static int[] bestScores;

   static {
      screenHeight = TextDraw.canvas.getHeight();
      sceneryCount = FrameTimer.sceneryCount;
      levelData = TextDraw.loadResource("/k30.hex", false);
      // screenWidth is set by its own field initializer, which runs before this block in text
      // order, so it is ready here.
      rightWall = screenWidth - 15;
      // first quarter of a sine wave, 64 steps, scaled to 126
      sinTable = new byte[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 57, 59, 62, 65,
            67, 70, 73, 75, 78, 80, 82, 85, 87, 89, 91, 94, 96, 98, 100, 102, 103, 105, 107, 108, 110, 112, 113,
            114, 116, 117, 118, 119, 120, 121, 122, 123, 123, 124, 125, 125, 126, 126, 126, 126, 126};
      hoopMaxY = screenHeight - 58;
      groundY = screenHeight - 24;
      shadowY = groundY - 14;
      anchorOffsets = new long[][]{{2L, 2L}, {10L, 2L}, {42L, 2L}};
   }

   /**
    * anchors gets one 16.16 point per anchorOffsets entry before reset, which needs it through
    * updateHoop.
    */
   public GameScreen() {
      this.anchors = new long[anchorOffsets.length][2];
      this.anchorRadius = new int[]{8, 8, 4};
      this.reset(true);
   }

   /**
    * Prepares the current level: ball centred on the ground, target count and time from levelData,
    * sprites and background built, hoop phase 5 so the next updateHoop picks a side.
    */
   public final void reset(boolean fromStart) {
      this.gameState = 0;
      this.shotState = 0;
      this.blinkFlag = true;
      this.dirty = true;
      this.aimAngle = 0L;
      this.power = -1146880L;
      this.leftHeld = false;
      this.rightHeld = false;
      this.upHeld = false;
      this.downHeld = false;
      this.leftTime = 0L;
      this.rightTime = 0L;
      this.upTime = 0L;
      this.downTime = 0L;
      // Shifting by 15 instead of 16 gives half the width, so the ball starts mid-screen.
      this.ballX = (long)screenWidth << 15;
      this.ballY = (long)groundY << 16;
      this.velX = 0L;
      this.velY = 0L;
      // levelData holds 4 shared bytes, then one pair per level: the count for targetsLeft, then
      // the seconds. The clamp makes levels past the table reuse the last pair. With 14 bytes the
      // offset tops out at 8, so level 5 onward reads bytes 12 and 13.
      int levelOffset = Math.min(levelData.length - 4 - 2, (this.levelNumber - 1) * 2);
      this.targetsLeft = levelData[4 + levelOffset];
      // Adding just under one second keeps the shown value at the full count until a whole second
      // has passed: 30 becomes 30.99998 and still reads 30.
      this.timeLeft = ((long)levelData[5 + levelOffset] << 16) + 65536L - 1L;
      this.bestIndex = Math.min(bestScores.length - 1, this.levelNumber - 1);
      // Sprites load only on the first reset, since clockSprite stays non-null afterwards.
      if (this.clockSprite == null) {
         this.ballSprite = Sprite.load("/k20.hex", 0);
         this.hoopSprites[0] = Sprite.load("/k21.hex", 0);
         this.hoopSprites[1] = Sprite.load("/k21.hex", 32);
         this.iconSprite = Sprite.load("/k22.hex", 0);
         this.clockSprite = Sprite.load("/k23.hex", 0);
      }

      this.phase = 5;
      this.hoopSide = 1;
      this.hoopWidth = this.hoopSprites[0].width;
      // One full hoop width in 16.16, so at this offset the hoop is entirely off-screen.
      this.slideMax = this.hoopWidth << 16;
      this.pictureSprite = null;
      System.gc();
      // The background and strip images are static, created once and redrawn in place on every
      // reset.
      if (background == null) {
         background = Image.createImage(screenWidth, screenHeight);
         backgroundGraphics = background.getGraphics();
         stripImage = Image.createImage(48, this.iconSprite.height);
         stripGraphics = stripImage.getGraphics();
      }

      // Cycles through scenery 1..sceneryCount; with 3 sceneries, level 4 gives 1 + 3 % 3 = 1.
      int scenery = 1 + (this.levelNumber - 1) % sceneryCount;
      // The static Sprite.palette and Sprite.pattern are set before each layer below is built, so
      // the order of these three blocks matters.
      Sprite.palette = levelData[0];
      Sprite.pattern = 0;
      (new Sprite(4160, scenery)).draw(backgroundGraphics, 0, 0, 0);
      System.gc();
      Sprite.palette = levelData[1];
      Sprite sky = new Sprite(4160, scenery);
      // The sky layer is kept only in the top 12 rows.
      setClipRect(backgroundGraphics, 0, 0, screenWidth, 12);
      sky.draw(backgroundGraphics, 0, 0, 0);
      setClipRect(backgroundGraphics, 0, 0, screenWidth, screenHeight);
      sky = null;
      System.gc();
      Sprite.palette = levelData[2];
      Sprite.pattern = levelData[3];
      Sprite ground = new Sprite(5184, scenery);
      // The ground sprite is drawn 64 px above the bottom, and the clip keeps only its part inside
      // the bottom 32 rows.
      setClipRect(backgroundGraphics, 0, screenHeight - 32, screenWidth, 32);
      ground.draw(backgroundGraphics, 0, 0, screenHeight - 32 - 32);
      setClipRect(backgroundGraphics, 0, 0, screenWidth, screenHeight);
      ground = null;
      System.gc();
      this.clockSprite.draw(backgroundGraphics, 0, 1, 1);
      // Copies the background's top-right 48-pixel strip, from x = screenWidth - 49 and y = 1,
      // into stripImage. drawTargets pastes it back at that spot to erase old target icons, so
      // these offsets must match drawTargets.
      stripGraphics.drawImage(background, 49 - screenWidth, -1, Graphics.TOP | Graphics.LEFT);
      this.drawTargets();
      // With phase 5 and 0 elapsed time, this picks the side and height and places the hoop fully
      // off-screen without moving it.
      this.updateHoop(0L);
      if (this.pressFireLabel == null) {
         this.loadingLabel = TextDraw.text(9);
         this.resumeLabel = TextDraw.text(0);
         this.helpLabel = TextDraw.text(14);
         this.pressFireLabel = TextDraw.text(6);
      }

      if (this.bestLabel == null) {
         this.levelLabel = TextDraw.text(5);
         this.levelCompleteLabel = TextDraw.text(7);
         this.timeUpLabel = TextDraw.text(8);
         this.newBestLabel = TextDraw.text(11);
         this.bestLabel = TextDraw.text(10);
      }

      FrameTimer.setDelay(5);
   }

   public static final void clearScores() {
      // One slot per level pair after the 4 shared bytes; 14 bytes give 5 slots.
      bestScores = new int[levelData.length - 4 >> 1];

      for(int i = 0; i < bestScores.length; ++i) {
         bestScores[i] = 0;
      }

   }

   public static final void loadScores(DataInputStream stream) throws IOException {
      // The count comes from the stream, so it can differ from the level table; bestIndex is
      // clamped to whatever length results.
      bestScores = new int[stream.readInt()];

      for(int i = 0; i < bestScores.length; ++i) {
         bestScores[i] = stream.readInt();
      }

   }

   public static final void saveScores(DataOutputStream stream) throws IOException {
      stream.writeInt(bestScores.length);

      for(int i = 0; i < bestScores.length; ++i) {
         stream.writeInt(bestScores[i]);
      }

   }

   public final void requestRedraw() { this.dirty = true; }

   /**
    * The soft keys act only outside states 4 and 5. Left toggles pause and resume; right pauses,
    * or from the pause opens help. Other keys set held flags or act on FIRE.
    */
   public final void handleKey(int keyCode, int action) {
      if(this.isLeftSoft(keyCode)) {
         if(this.gameState != 4 && this.gameState != 5) {
            if(this.gameState == 3) {
               this.resumeState();
            } else {
               this.pauseGame(true);
            }
         }

      } else {
         if(this.isRightSoft(keyCode)) {
            if(this.gameState != 4 && this.gameState != 5) {
               if(this.gameState == 3) {
                  this.openHelp();
               } else {
                  this.pauseGame(false);
               }
            }
         } else {
            switch(keyCode) {
            case Canvas.KEY_STAR:
               // With Layout.cheatsEnabled, star skips to the completed-level state.
               if(Layout.cheatsEnabled) {
                  this.nextLevel();
               }
               break;
            default:
               // FIRE advances gameState.
               switch(action) {
               case Canvas.UP:
                  this.upHeld = true;
                  return;
               case Canvas.LEFT:
                  this.leftHeld = true;
                  return;
               default:
                  return;
               case Canvas.RIGHT:
                  this.rightHeld = true;
                  return;
               case Canvas.DOWN:
                  this.downHeld = true;
                  return;
               case Canvas.FIRE:
                  switch(this.gameState) {
                  case 0:
                     this.gameState = 1;
                     return;
                  case 1:
                  case 3:
                  case 6:
                  case 7:
                  default:
                     return;
                  case 2:
                     // Only an aiming ball launches; FIRE during flight is ignored.
                     if(this.shotState == 0) {
                        this.shotState = 1;
                     }

                     return;
                  case 4:
                     this.pictureSprite = null;
                     System.gc();
                     // nextLevel has already raised levelNumber, so subtracting 2 picks the
                     // finished level's scenery: with 3 sceneries, finishing level 3 leaves
                     // levelNumber 4, and 1 + 2 % 3 = 3 matches 1 + (3 - 1) % 3.
                     this.pictureSprite = Sprite.loadPicture(1 + (this.levelNumber - 2) % sceneryCount, 64);
                     this.gameState = 5;
                     return;
                  case 5:
                     // State 7 makes the next paint show the loading text before the slow reset in
                     // state 6.
                     this.gameState = 7;
                     return;
                  case 8:
                     // State 9 makes paint call reset(true), replaying the same level.
                     this.gameState = 9;
                  }
               }
            }
         }

      }
   }

   public final boolean isLeftSoft(int keyCode) { return keyCode == -6; }

   public final boolean isRightSoft(int keyCode) { return keyCode == -7; }

   /**
    * Soft keys are excluded so they never clear movement flags.
    */
   public final void handleKeyRelease(int keyCode, int action) {
      if(!this.isLeftSoft(keyCode) && !this.isRightSoft(keyCode)) {
         switch(action) {
         case Canvas.UP:
            this.upHeld = false;
            this.upTime = 0L;
            return;
         case Canvas.LEFT:
            this.leftHeld = false;
            this.leftTime = 0L;
            return;
         default:
            return;
         case Canvas.RIGHT:
            this.rightHeld = false;
            this.rightTime = 0L;
            return;
         case Canvas.DOWN:
            this.downHeld = false;
            this.downTime = 0L;
         }

      }
   }

   /**
    * gameState stays 3; only the delay is restored and helpPage is set.
    */
   public final void openHelp() {
      FrameTimer.setDelay(this.savedDelay);
      this.helpPage = 3;
   }

   public final void resumeState() {
      FrameTimer.setDelay(this.savedDelay);
      this.gameState = this.previousState;
      this.requestRedraw();
   }

   /**
    * Saves what resumeState restores; paint then switches to the slow 200 delay for blinking.
    */
   public final void pauseGame(boolean fromLeftKey) {
      this.previousState = this.gameState;
      this.savedDelay = FrameTimer.getDelay();
      this.gameState = 3;
   }

   public final void timeUp() { this.gameState = 8; }

   public final void nextLevel() {
      // Both the shared TextDraw.currentLevel and this screen's own count advance before progress
      // is saved.
      TextDraw.currentLevel++;
      ++this.levelNumber;
      TextDraw.saveProgress();
      this.gameState = 4;
   }

   public final int getHelpPage() { return this.helpPage; }

   public final void paint(Graphics g) {
      // Drawing the loading text for a frame before switching to 6 lets it appear before reset
      // does its slow work.
      if(this.gameState == 7) {
         this.pictureSprite.draw(g, 0, 0, 0);
         int y = (screenHeight - TextDraw.font.getHeight() >> 1) - (Layout.lineHeight >> 1);
         TextDraw.drawString(g, this.loadingLabel, 10000, y);
         this.gameState = 6;
      } else {
         // States 5 and 6 skip the playfield; 5 shows the level picture instead.
         if(this.gameState != 6 && this.gameState != 5) {
            this.drawGame(g);
         } else if(this.gameState == 5) {
            this.pictureSprite.draw(g, 0, 0, 0);
         }

         switch(this.gameState) {
         case 0:
            FrameTimer.setDelay(200);
            // Best is whole seconds left, shown as m:ss; 75 shows 1:15 and 5 shows 0:05.
            int best = bestScores[this.bestIndex];
            int minutes = best / 60;
            int seconds = best - minutes * 60;
            this.drawMessage(g, this.levelLabel + " " + this.levelNumber, bestScores[this.bestIndex] == 0?null:this.bestLabel + " " + minutes + ":" + (seconds < 10?"0":"") + seconds, false);
            this.blinkFlag = !this.blinkFlag;
            this.requestRedraw();
            break;
         case 1:
            FrameTimer.setDelay(5);
            // Clearing a stale request keeps play from pausing on its first frame.
            TextDraw.pauseRequested = false;
            this.gameState = 2;
            break;
         case 2:
            // Same bookkeeping as pauseGame, for a pause raised outside this class.
            if(TextDraw.pauseRequested) {
               TextDraw.pauseRequested = false;
               this.previousState = this.gameState;
               this.savedDelay = FrameTimer.getDelay();
               this.gameState = 3;
            }
            break;
         case 3:
            FrameTimer.setDelay(200);
            if(this.blinkFlag) {
               TextDraw.drawString(g, this.resumeLabel, 1, screenHeight - Layout.lineHeight - 1);
               TextDraw.drawString(g, this.helpLabel, screenWidth - TextDraw.stringWidth(null, this.helpLabel, 0, 0) - 1, screenHeight - Layout.lineHeight - 1);
            }

            this.blinkFlag = !this.blinkFlag;
            this.requestRedraw();
            break;
         case 4:
            FrameTimer.setDelay(200);
            // phase 9 is set in updateHoop when this level beat its best.
            this.drawMessage(g, this.levelCompleteLabel, this.phase == 9?this.newBestLabel:null, false);
            this.blinkFlag = !this.blinkFlag;
            this.requestRedraw();
            break;
         case 5:
            // Unlike the other message states, this sets no delay and requests no redraw.
            this.drawMessage(g, "", null, true);
            this.blinkFlag = !this.blinkFlag;
            break;
         case 6:
            // levelNumber already points at the next level, so this loads it.
            this.reset(false);
            break;
         case 8:
            FrameTimer.setDelay(200);
            this.drawMessage(g, this.timeUpLabel, null, false);
            this.blinkFlag = !this.blinkFlag;
            this.requestRedraw();
            break;
         case 9:
            this.reset(true);
         }

      }
   }

   /**
    * Draws one playfield frame and, in state 2, advances aiming, launch, flight, hoop and scoring
    * by the real time since the last play frame.
    */
   public final void drawGame(Graphics g) {
      long now = System.currentTimeMillis();
      long startX = this.ballX;
      long startY = this.ballY;
      // Outside play the timestamp is dropped, so pauses and messages add no time and the first
      // play frame moves nothing.
      if(this.gameState != 2) {
         this.lastFrameTime = 0L;
      }

      long elapsed;
      if(this.lastFrameTime == 0L) {
         elapsed = 0L;
      } else {
         // Milliseconds become 16.16 seconds, capped at 6553 (about 0.1 s); 50 ms gives 3276.
         elapsed = Math.min((now - this.lastFrameTime << 16) / 1000L, 6553L);
      }

      this.lastFrameTime = now;
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      if(this.gameState == 2) {
         this.updateHoop(elapsed);
         switch(this.shotState) {
         case 0:
            if(this.leftHeld) {
               // The turn rate ramps by 0.8 times elapsed up to 6 angle units, and the whole ramp
               // is added every frame.
               this.leftTime = Math.min(this.leftTime + (elapsed * 52428L >> 16), 6L << 16);
               this.aimAngle += this.leftTime;
            }

            if(this.rightHeld) {
               this.rightTime = Math.min(this.rightTime + (elapsed * 52428L >> 16), 6L << 16);
               this.aimAngle -= this.rightTime;
            }

            if(this.upHeld) {
               // This ramp grows per frame, not per elapsed time. power stays between -45 and
               // -10, and more negative means a faster launch.
               this.upTime += 52428L;
               this.power = Math.max(this.power - (elapsed * this.upTime >> 16), -45L << 16);
            }

            if(this.downHeld) {
               this.downTime += 52428L;
               this.power = Math.min(this.power + (elapsed * this.downTime >> 16), -10L << 16);
            }
            break;
         case 1:
            // Launch happens once; state 2 then hands each frame's time to simulate.
            this.shotState = 2;
            // Launch speed is power (negative 16.16) times sine (-126..126) times 5242 (about
            // 0.08). Throttle -20 at full sine gives about -201.6 px/s.
            this.velX = this.power * this.sinOf((int)this.aimAngle) * 5242L >> 16;
            this.velY = this.power * this.cosOf((int)this.aimAngle) * 5242L >> 16;
            break;
         case 2:
            // simulate returns true once the ball rests on the ground, which returns control to
            // aiming.
            if(this.simulate(g, elapsed)) {
               this.shotState = 0;
            }
         }
      }

      // elapsed is 0 outside play, so the clock runs only during state 2.
      this.timeLeft -= elapsed;
      if(this.timeLeft < 0L) {
         this.timeLeft = 0L;
         // Time-up fires only while the hoop waits in phase 0; during a slide or after a hit it
         // waits for phase 0 to return.
         if(this.targetsLeft > 0 && this.phase == 0) {
            this.timeUp();
         }
      }

      int minutes = 0;
      int x = 1 + this.clockSprite.width + 3;
      int seconds = (int)(this.timeLeft >> 16);

      // Splits seconds into minutes by repeated subtraction; 75 gives 1 minute 15.
      while(seconds > 59) {
         seconds -= 60;
         ++minutes;
      }

      // Digits use icon frames 0-9 with frame 10 between minutes and seconds; each advance is the
      // glyph width minus 2, so glyphs overlap by 2 px.
      this.iconSprite.draw(g, minutes, x, 1);
      x += this.iconSprite.frames[minutes].getWidth() - 2;
      this.iconSprite.draw(g, 10, x, 1);
      x += this.iconSprite.frames[10].getWidth() - 2;
      int tens = seconds / 10;
      this.iconSprite.draw(g, tens, x, 1);
      x += this.iconSprite.frames[tens].getWidth() - 2;
      this.iconSprite.draw(g, seconds - tens * 10, x, 1);
      int ballPixelX = (int)this.ballX >> 16;
      int ballPixelY = (int)this.ballY >> 16;
      // The shadow follows the ball's x at the fixed shadowY height.
      this.ballSprite.draw(g, 3, ballPixelX - 15, shadowY);
      // The hoop's back frame goes before the ball and its front frame after, so the ball seems to
      // pass through it.
      this.hoopSprites[this.hoopSide].draw(g, 1, this.hoopX, this.hoopY);
      // Ball frame 1 is drawn only when the ball reaches into the bottom 32 rows; frame 0 is
      // clipped above that strip.
      if(ballPixelY + 15 >= screenHeight - 32) {
         this.ballSprite.draw(g, 1, ballPixelX - 15, ballPixelY - 15);
      }

      setClipRect(g, 0, 0, screenWidth, screenHeight - 32);
      this.ballSprite.draw(g, 0, ballPixelX - 15, ballPixelY - 15);
      setClipRect(g, 0, 0, screenWidth, screenHeight);
      this.hoopSprites[this.hoopSide].draw(g, 0, this.hoopX, this.hoopY);
      if(this.gameState == 2 && this.shotState == 0) {
         // The aim marker sits at power * sine >> 22, that is 1/64 of the launch direction;
         // throttle -20 aiming straight up puts it about 40 px above the ball.
         this.ballSprite.draw(g, 2, (int)(ballPixelX + (this.power * this.sinOf((int)this.aimAngle) >> 22) - 2L), (int)(ballPixelY + (this.power * this.cosOf((int)this.aimAngle) >> 22) - 2L));
      }

      // Scoring is checked only while the ball moves down, so it must come down through the rim.
      if(this.velY > 0L) {
         // Squared pixel distance from the ball to the rim centre; under 6 counts as a hit.
         int distSq = (ballPixelX - this.rimCenterX) * (ballPixelX - this.rimCenterX) + (ballPixelY - this.hoopY) * (ballPixelY - this.hoopY);
         long moveX = this.ballX - startX;
         long moveY = this.ballY - startY;
         long rimX = this.rimCenterX - 10 << 16;
         long rimY = this.hoopY << 16;
         long rimDx = 20L << 16;
         long rimDy = 0L;
         // does this frame's movement cross the rim segment?
         long numerator = -(startX - rimX) * moveY + (startY - rimY) * moveX >> 16;
         long denominator = -rimDx * moveY + rimDy * moveX >> 16;
         if(denominator == 0L) {
            denominator = 1L;
         }

         long t = (numerator << 16) / denominator;
         // Both parameters must lie in [0, 1] in 16.16. The first places the crossing on the rim,
         // from rimCenterX - 10 to rimCenterX + 10 at hoopY; the second places it on this frame's
         // path. A crossing forces a hit, so a fast ball can't skip the target between frames.
         if(t >= 0L && t <= 1L << 16) {
            numerator = -(rimX - startX) * rimDy + (rimY - startY) * rimDx >> 16;
            denominator = -moveX * rimDy + moveY * rimDx >> 16;
            if(denominator == 0L) {
               denominator = 1L;
            }

            t = (numerator << 16) / denominator;
            if(t >= 0L && t <= 1L << 16) {
               distSq = 0;
            }
         }

         if(distSq < 6) {
            // Phase 2 holds the hoop until simulate sees the ball bounce on the ground.
            this.phase = 2;
         }
      }

   }

   public final void updateHoop(long elapsed) {
      // phase 5 picks a side and height, 1 slides in, 0 waits for a shot, 2 is hit and awaits a
      // bounce, and 3 slides out. 4 takes a target, 6 and 7 each last one frame, and 8 records the
      // time and advances the level.
      switch(this.phase) {
      case 1:
         // slideSpeed is 4 plus twice the offset in pixels, in pixels per second, so the hoop
         // slows as it arrives; at 40 px off it moves 84 px/s.
         this.slideOffset = (int)(this.slideOffset - elapsed * this.slideSpeed());
         if(this.slideOffset < 0) {
            this.slideOffset = 0;
            this.phase = 0;
         }

         this.updateAnchors();
         break;
      case 2:
      default:
         break;
      case 3:
         this.slideOffset = (int)(this.slideOffset + elapsed * this.slideSpeed());
         if(this.slideOffset > this.slideMax) {
            this.slideOffset = this.slideMax;
            this.phase = 4;
         }

         this.updateAnchors();
         break;
      case 4:
         this.phase = 5;
         // The guard keeps targetsLeft from going below 0.
         if(this.targetsLeft > 0) {
            --this.targetsLeft;
            this.drawTargets();
         }

         if(this.targetsLeft == 0) {
            // Phases 6 and 7 each add one frame before phase 8 records the score.
            this.phase = 6;
         }
         break;
      case 5:
         this.phase = 1;
         // Each target comes from the side opposite the last, starting fully off-screen. reset
         // sets hoopSide to 1, so the first target arrives with hoopSide 0.
         if(this.hoopSide == 0) {
            this.hoopSide = 1;
            this.slideOffset = this.slideMax;
         } else {
            this.hoopSide = 0;
            this.slideOffset = this.slideMax;
         }

         // Keeps the hoop at least 20 px below the top and its random height below hoopMaxY.
         this.hoopY = 20 + TextDraw.random(hoopMaxY - 20);
         break;
      case 6:
         this.phase = 7;
         break;
      case 7:
         this.phase = 8;
         break;
      case 8:
         this.phase = 0;
         int seconds = (int)(this.timeLeft >> 16);
         // More seconds left is better. Phase 9 makes the level-complete message show
         // newBestLabel.
         if(seconds > bestScores[this.bestIndex]) {
            bestScores[this.bestIndex] = seconds;
            this.phase = 9;
         }

         this.nextLevel();
      }

      if(this.hoopSide == 0) {
         // Unary minus binds before >>, so this is minus the offset in pixels. rimCenterX sits 28
         // px in from the inner edge.
         this.hoopX = -this.slideOffset >> 16;
         this.rimCenterX = this.hoopX + 28;
      } else {
         // At offset 0 the hoop's right edge meets the screen edge; the offset pushes it further
         // right.
         this.hoopX = screenWidth - this.hoopWidth + (this.slideOffset >> 16);
         this.rimCenterX = this.hoopX + this.hoopWidth - 28;
      }

   }

   // angles are 16.16 fixed point with 256 steps per full turn
   public final int cosOf(int angle) { return this.sinOf(angle + 64 * 65536); }

   /**
    * Takes the integer step mod 256 and mirrors the quarter-wave table into four quadrants, giving
    * -126..126; step 100 reads entry 27 and step 200 reads minus entry 55.
    */
   public final int sinOf(int angle) {
      int step = angle >> 16 & 255;
      return step < 64?sinTable[step]:(step < 128?sinTable[127 - step]:(step < 192?-sinTable[step - 128]:-sinTable[63 - (step - 192)]));
   }

   // integer square root of a 16.16 value below 1024 squared, result in 16.16 fixed point
   private static final long isqrt(long value) {
      // Tries one candidate bit per pass, from 2^34 down to 2^10 (25 passes), shifting the
      // remainder left each pass; the final shift brings root back to 16.16.
      long remainder = value;
      long root = 0L;

      for(long bit = 1L << 34; bit >= 1024L; bit >>= 1) {
         long trial = root + bit;
         if(remainder >= trial) {
            remainder -= trial;
            root = trial + bit;
         }

         remainder <<= 1;
      }

      return root >> 10;
   }

   /**
    * 16.16 product; the operands' product must fit in a long before the shift.
    */
   private static final long mul(long a, long b) { return a * b >> 16; }

   /**
    * 16.16 quotient; a zero b throws ArithmeticException, so bounce replaces a zero speed with 1.
    */
   private static final long divide(long a, long b) { return (a << 16) / b; }

   public final int slideSpeed() { return 4 + (this.slideOffset >> 15); }

   /**
    * Advances the ball in substeps of at most 1966 (about 0.03 s), so 6553 runs as 1966, 1966,
    * 1966 and 655. Each substep moves, damps by 5% per second, adds 300 px/s² gravity, then
    * resolves anchors, walls and ground. Returns true once the ball has settled.
    */
   public final boolean simulate(Graphics g, long time) {
      while(time > 0L) {
         long step = time;
         if(step > 1966L) {
            step = 1966L;
         }

         time -= step;
         this.ballX += this.velX * step >> 16;
         this.ballY += this.velY * step >> 16;
         long damping = 65536L - (3276L * step >> 16);
         this.velX = this.velX * damping >> 16;
         this.velY = this.velY * damping >> 16;
         this.velY += 300L * step;

         for(int i = 0; i < this.anchors.length; ++i) {
            this.applyAnchor(i, this.anchorRadius[i], g);
         }

         int x = (int)(this.ballX >> 16);
         int y = (int)(this.ballY >> 16);
         // Requiring motion toward the wall keeps a ball already past it from being flipped back
         // every substep.
         if(x <= 15 && this.velX < 0L || x >= rightWall && this.velX > 0L) {
            this.bounce(true);
            this.velX = -this.velX;
         }

         if(y >= groundY && this.velY > 0L) {
            this.bounce(false);
            // Mirrors the overshoot back above the ground: y 130 with groundY 120 becomes 110.
            int reflectedY = groundY - (y - groundY);
            this.velY = -this.velY;
            this.ballY = reflectedY << 16;
            // Only a hit followed by this ground bounce starts the hoop's slide-out.
            if(this.phase == 2) {
               this.phase = 3;
               this.slideOffset = 0;
            }
         }

         // Settled means both speeds under 10 px/s and the ball within 2 px of the ground.
         if(Math.abs(this.velX) < 655360L && Math.abs(this.velY) < 655360L && this.ballY >> 16 > groundY - 2) {
            this.velX = 0L;
            this.velY = 0L;
            return true;
         }
      }

      return false;
   }

   /**
    * Scales the velocity by 0.5 plus 0.5 times a squared direction component: dirY² for a wall and
    * dirX² for the ground. A hit at right angles halves the speed, a 45° hit keeps 0.75, and a
    * grazing hit keeps nearly all of it. The caller flips the sign afterwards.
    */
   public final void bounce(boolean wall) {
      long speed = isqrt(mul(this.velX, this.velX) + mul(this.velY, this.velY));
      if(speed == 0L) {
         speed = 1L;
      }

      long dirX = divide(this.velX, speed);
      long dirY = divide(this.velY, speed);
      long factor = 32768L + (Math.min(Math.abs(dirX * (wall?0L:dirX) + dirY * (wall?dirY:0L) >> 16), 65536L) * 32768L >> 16);
      this.velX = this.velX * factor >> 16;
      this.velY = this.velY * factor >> 16;
   }

   /**
    * Moves each anchor with the hoop: from the left edge minus the slide, or mirrored from the
    * right edge plus it.
    */
   public final void updateAnchors() {
      for(int i = 0; i < anchorOffsets.length; ++i) {
         if(this.hoopSide == 0) {
            this.anchors[i][0] = (anchorOffsets[i][0] << 16) - this.slideOffset;
         } else {
            this.anchors[i][0] = (screenWidth - anchorOffsets[i][0] << 16) + this.slideOffset;
         }

         // The shift applies to the sum of offset and hoopY.
         this.anchors[i][1] = anchorOffsets[i][1] + this.hoopY << 16;
      }

   }

   /**
    * When the ball is within range and moving toward the anchor, reflects the velocity's component
    * along the line from anchor to ball, then keeps 80% of the speed. Once reflected, the ball
    * moves away, so later substeps inside the radius leave it alone.
    */
   public final void applyAnchor(int index, int radius, Graphics g) {
      long dx = this.ballX - this.anchors[index][0];
      long dy = this.ballY - this.anchors[index][1];
      // Compares squared distances in 16.16; radius 8 gives 320 px², about 17.9 px.
      if(mul(dx, dx) + mul(dy, dy) <= 32L * (radius + 2) << 16) {
         long dist = isqrt(mul(dx, dx) + mul(dy, dy));
         long normX = divide(dx, dist);
         long normY = divide(dy, dist);
         long along = mul(this.velX, normX) + mul(this.velY, normY);
         long pushX = mul(normX, along);
         long pushY = mul(normY, along);
         // Holds when the velocity points toward the anchor or runs along its edge.
         if(mul(-pushX, normX) >= 0L) {
            this.velX -= pushX;
            this.velY -= pushY;
            // Subtracting the push a second time turns removal into reflection.
            this.velX -= pushX;
            this.velY -= pushY;
            this.velX = mul(this.velX, 52428L);
            this.velY = mul(this.velY, 52428L);
         }
      }

   }

   /**
    * Pastes back the saved strip to erase the old icons, then draws one frame-11 icon per
    * remaining target, right to left from the screen edge.
    */
   public final void drawTargets() {
      int x = screenWidth - 1;
      backgroundGraphics.drawImage(stripImage, screenWidth - 48 - 1, 1, Graphics.TOP | Graphics.LEFT);

      for(int i = 0; i < this.targetsLeft; ++i) {
         x -= this.iconSprite.frames[11].getWidth();
         this.iconSprite.draw(backgroundGraphics, 11, x, 1);
      }

   }

   public final void drawMessage(Graphics g, String first, String second, boolean atBottom) {
      // Without a second line the spacing halves, pulling the title and prompt together;
      // lineHeight 12 with gap 4 gives 16, or 8 with no second line.
      int spacing = (Layout.lineHeight + Layout.lineGap) / (second == null?2:1);
      int middleY = screenHeight - Layout.lineHeight >> 1;
      TextDraw.drawString(g, first, 10000, middleY - spacing);
      if(second != null) {
         TextDraw.drawString(g, second, 10000, middleY);
      }

      // The prompt appears only on alternate frames, as paint toggles blinkFlag.
      if(this.blinkFlag) {
         int y = middleY + spacing;
         if(atBottom) {
            y = screenHeight - Layout.lineHeight - 1;
         }

         TextDraw.drawString(g, this.pressFireLabel, 10000, y);
      }

   }

   /**
    * setClip replaces any earlier clip, so callers use this to restore the full screen after
    * narrowing it.
    */
   public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.clipRect(x, y, width, height);
   }

}
