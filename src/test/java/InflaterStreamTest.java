/*
 * Exercises InflaterStream in four ways: inflating raw DEFLATE data from java.util.zip.Deflater,
 * reading an InputStream through a buffer, reading 7-bit-group numbers from a raw source, and
 * reading packed resource entries. deflate checks the block type it produced, so each inflate path
 * is known to run. Over-full code lengths must raise IOException, and each reader must report its
 * end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflaterStreamTest
{
    /** Deflates data (nowrap) and checks the first block's type. */
    private static byte[] deflate(byte[] data, int level, int blockType)
    {
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        // Twice the input plus 64 bytes leaves room for stored-block headers, so one deflate call
        // returns all the output.
        byte[] out = new byte[data.length * 2 + 64];
        int n = d.deflate(out);
        // In DEFLATE, bit 0 of the first byte is BFINAL and bits 1 and 2 are BTYPE: 0 stored, 1
        // fixed Huffman, 2 dynamic Huffman.
        assertEquals(blockType, (out[0] >> 1) & 3);
        byte[] b = new byte[n];
        System.arraycopy(out, 0, b, 0, n);
        return b;
    }

    private static byte[] inflate(byte[] deflated, int length) throws IOException
    {
        InflaterStream s = new InflaterStream(32768);
        s.setInput(deflated, 0, deflated.length);
        byte[] out = new byte[length];
        int got = 0;
        while (got < length)
        {
            int n = s.read(out, got, length - got);
            assertEquals(true, n > 0);
            got += n;
        }
        assertEquals(0, s.read(out, 0, 1));
        assertEquals(-1, s.read());
        return out;
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws IOException
    {
        byte[] small = "a short line, a short line".getBytes("UTF-8");
        assertArrayEquals(small, inflate(deflate(small, Deflater.NO_COMPRESSION, 0), small.length));
        assertArrayEquals(small, inflate(deflate(small, 9, 1), small.length));
        // Longer than the 32K window, with repeats for back-references.
        Random r = new Random(1);
        byte[] text = new byte[70000];
        for (int i = 0; i < text.length; i++)
        {
            // The second half of each 1000 bytes copies the byte 500 back, which gives
            // back-references. At 70000 bytes, the output runs well past one 32K window.
            text[i] = (byte) (i % 1000 < 500 ? 'a' + r.nextInt(20) : text[i - 500]);
        }
        assertArrayEquals(text, inflate(deflate(text, 9, 2), text.length));
    }

    @Test
    public void overFullCodeLengthsGiveIOException()
    {
        // Final dynamic block, 257 literal and 1 distance codes, 19 code length codes, each 1 bit
        // long: more codes than one bit can tell apart.
        int[] fields = new int[2 * 24];
        // HLIT 0 means 257 literal codes, HDIST 0 means one distance code, and HCLEN 15 means 15 +
        // 4 = 19 code length codes. The 17 header bits plus 19 × 3 = 57 length bits make 74 bits,
        // which fit in 10 bytes.
        int[] header = {1, 1, 2, 2, 0, 5, 0, 5, 15, 4}; // value, bits: BFINAL, BTYPE, HLIT, HDIST, HCLEN
        System.arraycopy(header, 0, fields, 0, header.length);
        for (int i = header.length; i < fields.length; i += 2)
        {
            fields[i] = 1;
            fields[i + 1] = 3;
        }
        byte[] b = new byte[10];
        int pos = 0;
        for (int i = 0; i < fields.length; i += 2)
        {
            for (int k = 0; k < fields[i + 1]; k++, pos++)
            {
                // Bits are packed least significant first, as DEFLATE does: bit pos goes to byte
                // pos >> 3, at position pos & 7.
                b[pos >> 3] |= ((fields[i] >> k) & 1) << (pos & 7);
            }
        }
        InflaterStream s = new InflaterStream(32768);
        s.setInput(b, 0, b.length);
        try
        {
            s.read(new byte[10], 0, 10);
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void bufferedModeReadsTheSourceThrough() throws IOException
    {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        InflaterStream s = new InflaterStream(new ByteArrayInputStream(data));
        byte[] out = new byte[data.length];
        // One single-byte read, then array reads of at most 700 bytes, make chunk ends fall at
        // several points in the 3000 bytes.
        out[0] = (byte) s.read();
        int got = 1;
        while (got < out.length)
        {
            got += s.read(out, got, Math.min(700, out.length - got));
        }
        assertArrayEquals(data, out);
        assertEquals(-1, s.read());
        assertEquals(-1, s.read(out, 0, 1));
    }

    @Test
    public void rawModeReadsNumbersIn7BitGroups() throws IOException
    {
        // 0x81 has its high bit set, so the number continues: (1 << 7) | 0 = 128. Then 5 stands
        // alone, and 0x82, 0x80, 1 give (2 << 14) | (0 << 7) | 1 = 0x8001.
        InflaterStream s = new InflaterStream(new ByteArrayInputStream(new byte[] {(byte) 0x81, 0, 5, (byte) 0x82, (byte) 0x80, 1}), 0);
        assertEquals(128, s.readInt());
        assertEquals(5, s.readShort());
        assertEquals(0x8001, s.readUnsignedShort());
        try
        {
            s.readInt();
            fail();
        }
        catch (EOFException expected)
        {
        }
        // The source hands the three bytes over in two reads.
        s = new InflaterStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}), new ByteArrayInputStream(new byte[] {3})), 0);
        byte[] b = new byte[3];
        // readFully must keep reading, because the first read from the sequence yields only the
        // two bytes of its first stream.
        s.readFully(b);
        assertArrayEquals(new byte[] {1, 2, 3}, b);
    }

    @Test
    public void packedEntriesReadExactlyTheirBytes() throws IOException
    {
        String[] texts = {"Loading\u2026", "Error: "};
        for (int i = 0; i < texts.length; i++)
        {
            byte[] expected = texts[i].getBytes("UTF-8");
            InflaterStream s = InflaterStream.open(i);
            byte[] b = new byte[64];
            // A read into 64 bytes must return exactly the entry's length. "Loading…" is 10 bytes,
            // since the ellipsis takes three.
            assertEquals(expected.length, s.read(b, 0, b.length));
            assertArrayEquals(expected, java.util.Arrays.copyOf(b, expected.length));
            assertEquals(-1, s.read(b, 0, 1));
            assertEquals(-1, s.read());
        }
        // "Error: " is seven bytes: three skipped and an int leave nothing.
        InflaterStream s = InflaterStream.open(1);
        assertEquals(3, s.skipEntry(3));
        assertEquals(('o' << 24) | ('r' << 16) | (':' << 8) | ' ', s.readInt());
        assertEquals(-1, s.readEntryShort());
        assertEquals(-1, s.readInt());
        assertEquals(0, s.skipEntry(5));
        s = InflaterStream.open(1);
        // On a fresh stream, a skip of 9 stops at the 7 bytes the entry holds.
        assertEquals(7, s.skipEntry(9));
        assertEquals(-1, s.readEntryShort());
    }
}
