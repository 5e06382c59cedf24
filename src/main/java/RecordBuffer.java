import java.io.ByteArrayOutputStream;

/**
 * The in-memory buffer behind RecordOutputStream.
 */
public final class RecordBuffer extends ByteArrayOutputStream
{
  /** Returns the bytes written so far, without copying them. */
  public final byte[] getBytes()
  {
    return buf;
  }
}
