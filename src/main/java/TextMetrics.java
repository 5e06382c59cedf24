/**
 * Measures text and reports font metrics such as baseline and line spacing.
 */
public interface TextMetrics
{
  int measure(String s);
  int measure(char[] s, int off, int length);
  int measure(char c);
  int getBaseline();
  int getLineSpacing();
  int getHeight();
  int getAdvance();
}
