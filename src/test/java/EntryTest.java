/*
 * Checks that Entry.readFrom parses each constructor's form from a DataInputStream, and that
 * compareTo orders entries by id and then by kind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class EntryTest
{
    private static DataInputStream in(int... bytes)
    {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
        {
            // Each int is cast to a byte, so 0xFF becomes the byte -1 and tests can write bytes
            // above 127 as plain hex.
            b[i] = (byte) bytes[i];
        }
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void readsEachVariant() throws IOException
    {
        Entry e = new Entry(0, 0, 0);
        // With base 100 and a leading big-endian int of 10, the expected id is 110, both returned
        // and stored.
        assertEquals(110, e.readFrom(in(0, 0, 0, 10, 0x2D, 0, 0, 0, 9), 100));
        assertEquals(110, e.getId());
        assertEquals(2, e.getKind());
        assertEquals(5, e.mode);
        assertEquals(2, e.type);
        assertFalse(e.flagB);
        assertEquals(9, e.length);

        e = new Entry(0, 0);
        assertEquals(105, e.readFrom(in(0, 0, 0, 5, 0, 1, 0, 2, 7, 8), 100));
        assertEquals(1, e.getKind());
        assertArrayEquals(new byte[] {7, 8}, e.data);

        e = new Entry(0);
        // In the one-int form the result is 0 and the id stays -1, while the leading int 3 becomes
        // value.
        assertEquals(0, e.readFrom(in(0, 0, 0, 3, 1, 2, 3, 4), 100));
        assertEquals(3, e.value);
        assertEquals(-1, e.getId());
        assertEquals(0, e.getKind());

        e = new Entry();
        assertEquals(105, e.readFrom(in(0x8A, 0, 0, 0, 1, 0, 3, 0, 0, 0, 5, 0, 0, 0, 3, 0xFF, 0xFF, 0xFF, 0xFE), 100));
        assertEquals(4, e.getKind());
        assertEquals(2, e.type);
        assertFalse(e.flagA);
        assertFalse(e.flagB);
        // The ints 5, 3 and -2 (0xFFFFFFFE) are expected as running sums from the base: 100 + 5 =
        // 105, + 3 = 108, - 2 = 106.
        assertArrayEquals(new int[] {105, 108, 106}, e.deltas);
        try
        {
            // Input that ends before the form is complete must raise IOException rather than yield
            // an entry.
            new Entry().readFrom(in(0, 0, 0, 0, 1, 0, 0), 0);
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void compareToOrdersByIdThenKind()
    {
        Entry[] entries = {new Entry(30, (byte) 0, false, (byte) 0, 0), new Entry(0, 0), new Entry(),
            new Entry(10, (byte) 0, false, (byte) 0, 0), new Entry(0)};
        // No two of these entries share both id and kind, so the comparator alone fixes the sorted
        // order.
        Arrays.sort(entries, new Comparator<Entry>()
        {
            public int compare(Entry a, Entry b)
            {
                return a.compareTo(b);
            }
        });
        // Ids -1 (kinds 0, 1, 4), then 10 and 30.
        int[] ids = new int[entries.length];
        int[] kinds = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            ids[i] = entries[i].getId();
            kinds[i] = entries[i].getKind();
        }
        assertArrayEquals(new int[] {-1, -1, -1, 10, 30}, ids);
        assertArrayEquals(new int[] {0, 1, 4, 2, 2}, kinds);
    }
}
