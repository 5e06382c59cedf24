import java.io.ByteArrayOutputStream;

/**
 * The in-memory buffer behind RecordOutputStream.
 */
public final class n extends ByteArrayOutputStream
{
  /** Returns the bytes written so far, without copying them. */
  public final byte[] Code()
  {
    return buf;
  }
}
