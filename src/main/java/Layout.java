/** The layout of the game's text lines, and whether the cheat key works. */
public final class Layout {
   // Set at start from the application property Cheats.
   public static boolean cheatsEnabled;
   public static final int lineHeight = TextDraw.font.getHeight();
   public static final int lineGap = 2;
}
