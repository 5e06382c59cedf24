import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream {

    /**
     * This is the only way to get an instance. Written bytes stay in memory and reach
     * MainCanvas.recordWriter only on close.
     */
    public static RecordOutputStream create(int kind, String label) throws IOException {
        RecordOutputStream ros = new RecordOutputStream();
        ros.buffer = new RecordBuffer();
        // DataOutputStream writes straight through to buffer, so buffer.size() counts every byte
        // written.
        ros.out = new DataOutputStream(ros.buffer);
        ros.label = label;
        ros.kind = kind;
        return ros;
    }

    public final void write(int b) throws IOException {
        out.write(b);
    }

    public final void write(byte[] b) throws IOException {
        out.write(b);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public final void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public final void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public final void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public final void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public final void flush() throws IOException {
        out.flush();
    }

    /**
     * Hands the whole buffer to MainCanvas.recordWriter under names derived from kind and label.
     * The finally block clears every field even if that call throws, so a second close fails on
     * the null out.
     */
    public final void close() throws IOException {
        try {
            String tag = MainCanvas.storeName(kind);
            String entryName = MainCanvas.recordName(kind, label);
            MainCanvas.recordWriter.writeRecord(tag, entryName, buffer.getBytes(), 0, buffer.size());
        } finally {
            out.close();
            buffer.close();
            out = null;
            buffer = null;
            label = null;
            kind = 0;
        }
    }

    private RecordOutputStream() {
    }

    private int kind;
    private String label;
    private RecordBuffer buffer;
    private DataOutputStream out;
}
