/*
 * Shares static state and helpers across the game: resource bytes, either raw or packed as hex
 * digits, lines of the text table, shadowed text and its width, random numbers, and the saved
 * progress. The progress record is currentLevel followed by what GameScreen.saveScores writes, and
 * loadProgress reads both parts back in that same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Resources, the game's texts, text drawing, random numbers and the saved progress. */
public final class TextDraw {
   public static Displayable canvas;
   public static int currentLevel = 1;
   public static boolean pauseRequested;
   public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Random generator = new Random();
   // One text a line, from /texts.txt.
   public static String texts;

   // The bytes of a resource: as they are when plain, else read from the hex digits it holds.
   public static final byte[] loadResource(String name, boolean plain) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         InputStream in = TextDraw.class.getResourceAsStream(name);
         // Holds the first digit of a pair, -1 when none waits; other characters are skipped
         // without breaking a pair and a lone last digit is dropped, so "4f 0A" gives the bytes
         // 0x4F and 0x0A.
         int high = -1;
         for(int c = in.read(); c >= 0; c = in.read()) {
            int digit = Character.digit((char)c, 16);
            if(plain) {
               bytes.write(c);
            } else if(digit >= 0 && high < 0) {
               high = digit;
            } else if(digit >= 0) {
               bytes.write(high << 4 | digit);
               high = -1;
            }
         }

         in.close();
      } catch (IOException e) {
         throw new RuntimeException(name + ": " + e);
      }

      return bytes.toByteArray();
   }

   public static final String text(int index) {
      if(texts == null) {
         texts = new String(loadResource("/texts.txt", true));
      }

      int start = 0;
      // Each pass skips one line break, so index 0 is the first line; the chosen line must itself
      // end in a break, as its end is found by indexOf.
      for(int i = 0; i < index; ++i) {
         start = texts.indexOf('\n', start) + 1;
      }

      return texts.substring(start, texts.indexOf('\n', start));
   }

   public static final int random(int n) { return generator.nextInt(n); }

   // x 10000 centres the line on the screen.
   public static final void drawString(Graphics g, String text, int x, int y) {
      if(x == 10000) {
         // The shift applies to the difference, so a 100 px line on a 240 px screen starts at x
         // 70.
         x = GameScreen.screenWidth - font.stringWidth(text) >> 1;
      }

      g.setFont(font);
      g.setColor(0);
      // A black copy one pixel down and right, then the white text over it, gives the shadow.
      g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xFFFFFF);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static final int stringWidth(Graphics g, String text, int x, int y) {
      return font.stringWidth(text);
   }

   // One record: the current level, then the best times.
   public static final void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(currentLevel);
         GameScreen.saveScores(out);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("progress", true);
         // A new store's first record gets id 1, so every later save overwrites that same record.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // The game goes on unsaved.
         e.printStackTrace();
      }
   }

   public static final void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("progress", false);
         // getRecord hands back a copy of the bytes, so closing the store before reading them is
         // fine.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         store.closeRecordStore();
         currentLevel = in.readInt();
         GameScreen.loadScores(in);
      } catch (Exception e) {
         // Nothing saved yet.
         GameScreen.clearScores();
      }
   }
}
