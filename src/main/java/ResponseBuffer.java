import java.util.Vector;

/**
 * The event record that a request thread writes for the view, between the view's beginResponse()
 * and its setProgress() or abortResponse(). The record is a row of ints; strings and byte arrays
 * go into items, and the ints hold their indexes.
 */
public final class ResponseBuffer
{
  public int[] ints = new int[16];
  public int size;
  public Vector items = new Vector();

  public final void writeInt(int value)
  {
    if(size == ints.length) {
      int[] grown = new int[size * 2];
      System.arraycopy(ints, 0, grown, 0, size);
      ints = grown;
    }
    ints[size++] = value;
  }

  /** Returns the index of the string in items. */
  public final int addString(String s)
  {
    items.addElement(s);
    return items.size() - 1;
  }

  /** Returns the index in items of a copy of the bytes. */
  public final int addBytes(byte[] buf, int off, int len)
  {
    byte[] copy = new byte[len];
    System.arraycopy(buf, off, copy, 0, len);
    items.addElement(copy);
    return items.size() - 1;
  }

  /** Writes the count of the strings that follow. */
  public final void writeCount(int count)
  {
    writeInt(count);
  }

  public final void writeString(String s)
  {
    writeInt(addString(s));
  }

  public final String getString(int position)
  {
    return (String)items.elementAt(ints[position]);
  }

  public final void reset()
  {
    size = 0;
    items.removeAllElements();
  }
}
