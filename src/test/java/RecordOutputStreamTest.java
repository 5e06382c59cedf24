/*
 * Writes two records named page and one named other through RecordOutputStream into store 5, then
 * reads the store back. The check is that writing a name again replaces its record rather than
 * adding one. Every record starts with its full name from MainCanvas.recordName, followed by the
 * written data.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordOutputStreamTest
{
    @Test
    public void recordLandsInTheStoreAndASecondWriteReplacesIt() throws Exception
    {
        Emulator.start();
        RecordOutputStream out = RecordOutputStream.create(5, "page");
        out.writeInt(42);
        out.close();
        out = RecordOutputStream.create(5, "page");
        out.writeShort(7);
        out.close();
        out = RecordOutputStream.create(5, "other");
        out.writeByte(1);
        out.close();

        // There are two records, not three, because the second page write replaced the first.
        RecordStore store = RecordStore.openRecordStore(MainCanvas.storeName(5), false);
        assertEquals(2, store.getNumRecords());
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        int found = 0;
        while (e.hasNextElement())
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
            if (in.readUTF().equals(MainCanvas.recordName(5, "page")))
            {
                assertEquals(7, in.readShort());
                // The record ends right after the short, so nothing of the earlier int 42
                // survives.
                assertEquals(-1, in.read());
                found++;
            }
        }
        store.closeRecordStore();
        assertEquals(1, found);
    }
}
