import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: the canvas, the saved progress, the play screen and the frame loop. */
public final class GameMIDlet extends MIDlet {
   public FrameTimer timer;

   protected final void startApp() {
      if(this.timer == null) {
         this.timer = new FrameTimer();
         this.timer.setFullScreenMode(true);
         // GameScreen reads the screen size from the canvas when it is first touched.
         TextDraw.canvas = this.timer;
         Layout.cheatsEnabled = "true".equals(this.getAppProperty("Cheats"));
         TextDraw.loadProgress();
         this.timer.screen = new GameScreen();
         Display.getDisplay(this).setCurrent(this.timer);
      }

      this.timer.start();
   }

   protected final void pauseApp() {
      TextDraw.pauseRequested = true;
      this.timer.stop();
   }

   protected final void destroyApp(boolean unconditional) { this.timer.stop(); }
}
