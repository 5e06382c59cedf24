import javax.microedition.lcdui.Font;

/**
 * TextMetrics of one javax.microedition.lcdui.Font. getFont makes the metrics of another font, so
 * AppGlobals.fontFactory serves as the factory.
 */
public final class FontTextMetrics implements TextMetrics
{
  public final Font font;

  public FontTextMetrics(Font font)
  {
    this.font = font;
  }

  public TextMetrics getFont(int face, int style, int size)
  {
    return new FontTextMetrics(Font.getFont(face, style, size));
  }

  public int measure(String s)
  {
    return font.stringWidth(s);
  }

  public int measure(char[] s, int off, int length)
  {
    return font.charsWidth(s, off, length);
  }

  public int measure(char c)
  {
    return font.charWidth(c);
  }

  public int getBaseline()
  {
    return font.getBaselinePosition();
  }

  /** Font has no line spacing of its own: its height already includes the leading. */
  public int getLineSpacing()
  {
    return font.getHeight();
  }

  public int getHeight()
  {
    return font.getHeight();
  }

  /** The advance of a wide letter, since Font has no advance of its own. */
  public int getAdvance()
  {
    return font.charWidth('M');
  }
}
