import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game canvas and its frame loop: repaints the play screen every frame and passes keys on. */
public final class FrameTimer extends Canvas implements Runnable {
   // The sceneries shipped, /k1.hex to /k2.hex; the levels cycle through them.
   public static final int sceneryCount = 2;
   public static int delay = 5;
   public GameScreen screen;
   public Thread thread;

   public static final void setDelay(int ms) { delay = ms; }

   public static final int getDelay() { return delay; }

   public final void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public final void stop() { this.thread = null; }

   public final void run() {
      while(this.thread == Thread.currentThread()) {
         this.repaint();
         this.serviceRepaints();
         try {
            Thread.sleep(delay);
         } catch (InterruptedException e) {
         }
      }
   }

   protected final void paint(Graphics g) {
      if(this.screen.getHelpPage() != 0) {
         this.paintHelp(g, TextDraw.text(this.screen.getHelpPage()));
      } else {
         this.screen.paint(g);
      }
   }

   // The help text, broken into lines at spaces to fit the screen.
   public final void paintHelp(Graphics g, String text) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int y = Layout.lineGap;
      for(int start = 0; start < text.length(); y += Layout.lineHeight + Layout.lineGap) {
         int end = text.length();
         while(TextDraw.stringWidth(null, text.substring(start, end), 0, 0) > this.getWidth() - 4) {
            end = text.lastIndexOf(' ', end - 1);
         }

         TextDraw.drawString(g, text.substring(start, end), 2, y);
         start = end + 1;
      }
   }

   protected final void keyPressed(int keyCode) {
      if(this.screen.getHelpPage() != 0) {
         // Any key closes the help page, back to the pause.
         this.screen.helpPage = 0;
      } else {
         this.screen.handleKey(keyCode, this.getGameAction(keyCode));
      }
   }

   protected final void keyReleased(int keyCode) {
      this.screen.handleKeyRelease(keyCode, this.getGameAction(keyCode));
   }

   protected final void hideNotify() { TextDraw.pauseRequested = true; }
}
