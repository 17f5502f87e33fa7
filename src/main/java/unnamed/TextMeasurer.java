package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Measures label widths in pixels for sizing the menus.
 */
public final class TextMeasurer
{
  private Font font;
  
  private TextMeasurer(Font font) {
    this.font = font;
  }
  
  public static TextMeasurer create(Font font) {
    return new TextMeasurer(font);
  }
  
  public final int measure(String text) {
    return font.stringWidth(text);
  }
}
