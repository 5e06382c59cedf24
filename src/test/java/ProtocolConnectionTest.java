/*
 * Drives ProtocolConnection against pages written to temporary files and against hand-built
 * responses. A Recorder is installed as AppGlobals.requestView, so each setProgress call is kept
 * as a line of text with its code and the items of the shared response buffer. Each test compares
 * those lines with an expected sequence: codes 21 to 27 from connections built with six arguments,
 * and 4 to 7 from those built with five. setUp must run first to start the emulator and install
 * the recorder, and tearDown gives the main screen back. The last test checks InflaterStream
 * alone: it is fed first by setInput and then from its owner's response stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolConnectionTest
{
    /** A view that keeps each event as its code and the items of its record. */
    static final class Recorder extends MainCanvas
    {
        /**
         * One string per setProgress call: the code, then each buffer item after a space, with
         * byte arrays shown as the word bytes.
         */
        final Vector events = new Vector();
        /**
         * Every byte array item, appended in arrival order, so a body sent in several chunks can
         * be compared with the whole page.
         */
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Recorder()
        {
            super(MainCanvas.measuredCanvas);
        }

        public void setProgress(int target, int code)
        {
            // setProgress receives only a target and a code, so the event's data is read from the
            // global buffer at the moment of the call.
            ResponseBuffer r = AppGlobals.responseBuffer;
            StringBuffer s = new StringBuffer().append(code);
            for (int i = 0; i < r.items.size(); i++)
            {
                Object item = r.items.elementAt(i);
                if (item instanceof byte[])
                {
                    body.write((byte[]) item, 0, ((byte[]) item).length);
                    // A fixed word keeps the event strings independent of chunk contents and
                    // sizes.
                    item = "bytes";
                }
                s.append(' ').append(item);
            }
            events.addElement(s.toString());
            if (code == 23 && r.size > 2)
            {
                // An element with attributes ends with the position of that last int.
                assertEquals(r.size - 1, r.ints[r.size - 1]);
            }
            // Passing the call on keeps MainCanvas's own handling; the tests later read loaded,
            // page and error from the view.
            super.setProgress(target, code);
        }
    }

    private Recorder view;

    @Before
    public void setUp() throws Exception
    {
        Emulator.start();
        view = new Recorder();
        // Installing the recorder here routes the connections' events to it, and tearDown puts the
        // main screen back so later code sees the usual view.
        AppGlobals.requestView = view;
    }

    @After
    public void tearDown()
    {
        AppGlobals.requestView = Browser.mainScreen;
    }

    private static String page(byte[] content) throws IOException
    {
        // The page is served as a file: URL, and deleteOnExit removes the file when the JVM ends.
        File f = File.createTempFile("page", ".xml");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f.toURI().toString();
    }

    private String events()
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < view.events.size(); i++)
        {
            s.append(view.events.elementAt(i)).append('\n');
        }
        return s.toString();
    }

    @Test(timeout = 20000)
    public void tagModeReportsTheDocumentAsTags() throws Exception
    {
        ProtocolConnection c = new ProtocolConnection(page("<a x=\"1\" y=\"2\">hi<b>yo</b></a>".getBytes("UTF-8")), 3, null, null, false, null);
        // start and then join let the whole request finish before events() reads the recorder.
        c.start();
        c.join();
        // Status 21 carries code and message, 22 opens the document, 23 gives a name with its
        // attribute pairs, 24 gives text, 25 names each element as it closes, and 26 ends.
        assertEquals("21 200 OK\n22\n23 a x 1 y 2\n24 hi\n23 b\n24 yo\n25 b\n25 a\n26\n", events());
        assertTrue(view.loaded);
    }

    @Test(timeout = 20000)
    public void rawModeReportsStatusBodyChunksAndEnd() throws Exception
    {
        // 25000 bytes is large enough that the body is expected in at least two chunks, so the
        // start and end checks below each see a separate 5 event.
        byte[] content = new byte[25000];
        for (int i = 0; i < content.length; i++)
        {
            // Repeating letters a to z keeps the bytes valid UTF-8, so the page can also be
            // compared as text.
            content[i] = (byte) ('a' + i % 26);
        }
        ProtocolConnection c = new ProtocolConnection(page(content), 3, null, null, false);
        c.start();
        c.join();
        String events = events();
        assertTrue(events, events.startsWith("4 200 OK\n5 bytes\n5 bytes\n"));
        assertTrue(events, events.endsWith("5 bytes\n6\n"));
        // The chunks, joined in order, must rebuild the file exactly, with nothing lost or
        // repeated.
        assertArrayEquals(content, view.body.toByteArray());
        assertEquals(new String(content, "UTF-8"), view.page.toString());
    }

    @Test(timeout = 20000)
    public void malformedPageReachesTheViewAsTheParsersMessage() throws Exception
    {
        // b is closed by </a>, so the parser fails after reporting both starts.
        ProtocolConnection c = new ProtocolConnection(page("<a><b></a>".getBytes("UTF-8")), 3, null, null, false, null);
        c.start();
        c.join();
        String last = (String) view.events.lastElement();
        assertTrue(events(), events().startsWith("21 200 OK\n22\n23 a\n23 b\n27 "));
        // A message longer than ten characters that isn't the Protocol error text must have come
        // from the parser.
        assertTrue(last, last.length() > 10 && last.indexOf("Protocol error") < 0);
        // A failed page still ends with loaded set, and its message is kept in error.
        assertTrue(view.error != null && view.loaded);
    }

    /**
     * Builds the bytes parseResponse reads, laid out as ProxyStandIn.handle writes them: a leading
     * byte (handle sends 1), status, URL, message, a header-pair count with one Content-Type pair,
     * then a single tag byte and nothing after it.
     */
    private static byte[] response(int first, int tag) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(first);
        out.writeShort(200);
        out.writeUTF("u");
        out.writeUTF("OK");
        out.writeShort(1);
        out.writeUTF("Content-Type");
        out.writeUTF("text/xml");
        out.writeByte(tag);
        return bytes.toByteArray();
    }

    private static DataInputStream in(byte[] b)
    {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test(timeout = 20000)
    public void parseResponseErrorPaths() throws Exception
    {
        // There is no start here, so parseResponse runs on the test thread. A leading 0 in tag
        // mode, and 2 in raw mode, each give a lone Unsupported encoding event with no status
        // before it.
        new ProtocolConnection("u", 3, null, null, false, null).parseResponse(in(response(0, 1)));
        new ProtocolConnection("u", 3, null, null, false).parseResponse(in(response(2, 1)));
        // A leading 1 is accepted, so the status event comes first and lists the header pair; the
        // unknown tag 9 then becomes Protocol error (9).
        new ProtocolConnection("u", 3, null, null, false, null).parseResponse(in(response(1, 9)));
        assertEquals("27 Unsupported encoding\n7 Unsupported encoding\n"
            + "21 200 OK Content-Type text/xml\n27 Protocol error (9)\n", events());
    }

    @Test(timeout = 20000)
    public void cancelledRequestWritesNothing() throws Exception
    {
        ProtocolConnection c = new ProtocolConnection("u", 3, null, null, false, null);
        // After cancel, even a well-formed response (tag 5) yields no events at all.
        c.cancel();
        c.parseResponse(in(response(1, 5)));
        assertEquals("", events());
        // The view's lock was released.
        view.beginResponse();
        view.abortResponse();
    }

    @Test(timeout = 5000)
    public void ownerFeedsAnInflatingStreamUntilItsResponseEnds() throws Exception
    {
        byte[] text = "the owner hands the inflater its response in chunks".getBytes("UTF-8");
        // nowrap true gives raw deflate data with no zlib header or checksum.
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        d.setInput(text);
        d.finish();
        byte[] deflated = new byte[200];
        int n = d.deflate(deflated);
        // The first cut hands over every compressed byte; the second stops halfway, so that stream
        // must run dry and throw EOFException.
        int[] cuts = {n, n / 2};
        for (int i = 0; i < cuts.length; i++)
        {
            int cut = cuts[i];
            MainCanvas owner = new MainCanvas(0, 0, 0, 0, 0);
            // The owner holds bytes 2 to cut-1, and setInput below supplies bytes 0 and 1, so for
            // cut n the inflater sees all n bytes.
            owner.response = new ByteArrayInputStream(deflated, 2, cut - 2);
            owner.responseOpen = true;
            InflaterStream s = new InflaterStream(32768);
            s.setOwner(owner, 0);
            owner.inflater = s;
            s.setInput(deflated, 0, 2);
            byte[] out = new byte[text.length];
            try
            {
                int got = 0;
                // read may return fewer bytes than asked, so it is called until the buffer is
                // full.
                while (got < out.length)
                {
                    got += s.read(out, got, out.length - got);
                }
                // Reached only when all the text came out, which must happen for the full cut and
                // never for the half one.
                assertEquals(n, cut);
                assertArrayEquals(text, out);
            }
            catch (EOFException e)
            {
                // Reached only on EOFException, which must come from the half cut; a full cut that
                // ran dry fails here.
                assertEquals(n / 2, cut);
            }
        }
    }
}
