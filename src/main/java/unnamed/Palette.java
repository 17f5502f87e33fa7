/*
 * Mutable static 0xRRGGBB colours shared across the UI; the editor menu reads the background,
 * text, highlight and selected-text entries.
 */
package unnamed;

public final class Palette {
    public static int backgroundColor   = 0xA1ED63;
    public static int textColor         = 0xB4B428;
    public static int borderColor       = 0xA2DBF9;
    public static int shadowColor       = 0x296321;
    public static int highlightColor    = 0x4C49FF;
    public static int accentColor       = 0x632F16;
    public static int selectedTextColor = 0xFDFEFB;
    public static int dimColor          = 0x282828;
}
