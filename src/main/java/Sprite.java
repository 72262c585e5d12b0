import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Indexed-colour art, kept in resources as bytes written in hex: the frame count, the palette
 * count, the colours per palette, the palettes (red, green, blue per colour), then per frame its
 * width, height and runs of pixels row by row (count high byte, count low byte, colour index).
 * Flags: 32 mirrors the frames, 64 makes colour 0 opaque (else transparent), 1024 applies the
 * floor pattern, 4096 draws in palette number palette instead of the first.
 */
public final class Sprite {
   public static int palette;
   // Bit n set: the pixels in columns 8n to 8n + 7 (of every 64) switch to the neighbour colour.
   public static int pattern;
   public int width;
   public int height;
   public Image[] frames;

   // A scenery layer, from /k<scenery>.hex.
   public Sprite(int flags, int scenery) {
      this(TextDraw.loadResource("/k" + scenery + ".hex", false), flags);
   }

   public Sprite(byte[] data, int flags) {
      int colours = data[2];
      int[] rgb = new int[colours];
      int at = 3 + 3 * colours * ((flags & 4096) != 0 ? palette : 0);
      for(int i = 0; i < colours; ++i, at += 3) {
         rgb[i] = 0xFF000000 | (data[at] & 255) << 16 | (data[at + 1] & 255) << 8 | data[at + 2] & 255;
      }

      if((flags & 64) == 0) {
         rgb[0] = 0;
      }

      at = 3 + 3 * colours * data[1];
      this.frames = new Image[data[0]];
      for(int f = 0; f < this.frames.length; ++f) {
         int w = data[at] & 255;
         int[] pixels = new int[w * (data[at + 1] & 255)];
         at += 2;
         for(int p = 0; p < pixels.length; at += 3) {
            for(int end = p + ((data[at] & 255) << 8 | data[at + 1] & 255); p < end; ++p) {
               int x = p % w;
               boolean patterned = (flags & 1024) != 0 && (pattern >> (x >> 3 & 7) & 1) != 0;
               pixels[(flags & 32) != 0 ? p - x + w - 1 - x : p] = rgb[patterned ? data[at + 2] ^ 1 : data[at + 2]];
            }
         }

         this.frames[f] = Image.createRGBImage(pixels, w, pixels.length / w, true);
      }

      this.width = this.frames[0].getWidth();
      this.height = this.frames[0].getHeight();
   }

   public static final Sprite load(String name, int flags) {
      return new Sprite(TextDraw.loadResource(name, false), flags);
   }

   // The picture of a scenery, shown when its level is done.
   public static final Sprite loadPicture(int scenery, int flags) {
      return new Sprite(flags, scenery);
   }

   public final void draw(Graphics g, int frame, int x, int y) {
      g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
   }
}
