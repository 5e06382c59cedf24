import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MainCanvas
 * The main class. A MainCanvas built from five ints is a plain canvas: the canvas that device
 * detection measures, the record writer recordWriter, or the owner that serves a request's stream
 * from the proxy. One built from another MainCanvas is the main screen, the view that request
 * threads report to.
 */
public class MainCanvas extends Canvas
{
    public static MainCanvas measuredCanvas; // the canvas that device detection measures
    public static int screenWidth; // its width
    public static int screenHeight; // its height
    public static MainCanvas recordWriter; // writes records to the record store

    /** The target that the main screen loads its page for. */
    public static final int PAGE = 1;

    public MainCanvas(int a0, int a1, int a2, int a3, int a4)
    {
    }

    public MainCanvas(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12,
        int a13, int a14, int a15, int a16)
    {
    }

    /** The main screen. Its status and error texts come from the packed resource file. */
    public MainCanvas(MainCanvas canvas)
    {
        try
        {
            loadingText = text(0);
            errorText = text(1);
        }
        catch (IOException x)
        {
            throw new RuntimeException(x.toString());
        }
    }

    /** The first call creates the canvas and detects the device on it. */
    public static MainCanvas getCanvas()
    {
        if (AppGlobals.canvas == null)
        {
            AppGlobals.canvas = new MainCanvas(0, 0, 0, 0, 0);
            DeviceDetector.detectDevice();
            DeviceDetector.estimateFreeMemory();
        }
        return AppGlobals.canvas;
    }

    // ---- The main screen

    public String loadingText;
    public String errorText;
    /** The status line, such as "200 OK", once it has come. */
    public String status;
    public StringBuffer page = new StringBuffer();
    public String error;
    public boolean loaded;
    /** Bytes at the end of a body chunk that begin a character the next chunk ends. */
    private byte[] tail;
    /** Set from beginResponse() until the record is applied or dropped. */
    private boolean busy;

    /** Shows the main screen and starts loading the page that Start-URL names. */
    public final void show()
    {
        AppGlobals.requestView = this;
        Browser.display.setCurrent(this);
        new ProtocolConnection(Browser.instance.getAppProperty("Start-URL"), PAGE, null, null, false, null).start();
    }

    /** Takes the lock for one event record in AppGlobals.responseBuffer. */
    public final synchronized void beginResponse()
    {
        while (busy)
        {
            try
            {
                wait();
            }
            catch (InterruptedException x)
            {
            }
        }
        busy = true;
        AppGlobals.responseBuffer.reset();
    }

    /** Drops the record and releases the lock. */
    public final synchronized void abortResponse()
    {
        AppGlobals.responseBuffer.reset();
        busy = false;
        notifyAll();
    }

    /** Applies the record written since beginResponse() as event code, then releases the lock. */
    public synchronized void setProgress(int target, int code)
    {
        ResponseBuffer r = AppGlobals.responseBuffer;
        switch (code)
        {
            case 4:
            case 21:
                status = r.getString(0);
                break;
            case 5:
            {
                byte[] b = (byte[]) r.items.elementAt(r.ints[0]);
                if (tail != null)
                {
                    byte[] joined = new byte[tail.length + b.length];
                    System.arraycopy(tail, 0, joined, 0, tail.length);
                    System.arraycopy(b, 0, joined, tail.length, b.length);
                    b = joined;
                }
                int used = decode(b, 0, b.length, page);
                tail = null;
                if (used < b.length)
                {
                    tail = new byte[b.length - used];
                    System.arraycopy(b, used, tail, 0, tail.length);
                }
                break;
            }
            case 24:
                page.append(r.getString(0).replace('\n', ' ').replace('\r', ' ').replace('\t', ' '));
                break;
            case 25:
                // The end of a block element ends the line.
                if (" p div h1 h2 h3 h4 h5 h6 li tr br title ".indexOf(" " + r.getString(0) + " ") >= 0
                    && page.length() > 0 && page.charAt(page.length() - 1) != '\n')
                {
                    page.append('\n');
                }
                break;
            case 7:
            case 27:
                error = r.getString(0);
                complete(target);
                break;
            case 6:
            case 26:
                complete(target);
                break;
        }
        abortResponse();
        repaint();
    }

    /** Marks the load of the target finished. The main screen has the one target, its page. */
    public synchronized void complete(int target)
    {
        loaded = true;
        repaint();
    }

    protected synchronized void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int y = draw(g, status != null ? status : loaded ? "" : loadingText, 0);
        y = draw(g, page.toString(), y);
        if (error != null)
        {
            draw(g, errorText + error, y);
        }
    }

    /** Draws text from y down, wrapped at spaces to the screen width; returns the y below it. */
    private int draw(Graphics g, String text, int y)
    {
        Font f = g.getFont();
        int start = 0;
        int space = -1;
        int n = text.length();
        for (int i = 0; i <= n; i++)
        {
            boolean end = i == n || text.charAt(i) == '\n';
            // The first character of a line always stays on it.
            if (!end && (i == start || f.substringWidth(text, start, i + 1 - start) <= getWidth()))
            {
                if (text.charAt(i) == ' ')
                {
                    space = i;
                }
                continue;
            }
            int stop = end || space < 0 ? i : space;
            g.drawString(text.substring(start, stop), 0, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight();
            start = end || space >= 0 ? stop + 1 : stop;
            space = -1;
            i = start - 1;
        }
        return y;
    }

    /**
     * Appends the characters of b[off..end) to out, and returns where it stopped: before a
     * sequence that end cuts off.
     */
    public static int decode(byte[] b, int off, int end, StringBuffer out)
    {
        while (off < end && off + Utf8Decoder.sequenceLength(b[off]) <= end)
        {
            int c = Utf8Decoder.decodeSequence(b, off);
            off += Utf8Decoder.sequenceLength(b[off]);
            if (c >= 0x10000)
            {
                // a surrogate pair
                out.append((char) (0xD7C0 + (c >> 10)));
                c = 0xDC00 | (c & 0x3FF);
            }
            out.append((char) c);
        }
        return off;
    }

    /** Entry index of the packed resource file as text. */
    public static String text(int index) throws IOException
    {
        InflaterStream in = InflaterStream.open(index);
        byte[] b = new byte[in.limit];
        in.read(b, 0, b.length);
        in.close();
        StringBuffer s = new StringBuffer();
        decode(b, 0, b.length, s);
        return s.toString();
    }

    // ---- The owner of a request's stream

    /** Whether the owner's response is open. */
    public boolean responseOpen;
    public HttpConnection connection;
    public InputStream response;
    /** The inflating stream that feedInflater(boolean) feeds from the response. */
    public InflaterStream inflater;

    /**
     * Sends the request that props and types describe to the proxy at Proxy-URL and opens its
     * response: the URL, the method (1 GET, 3 POST), the content type, the body if any, whether it
     * may be cached, and the flags (1 asks for the tag form).
     */
    public final void send(Object[] props, int[] types) throws IOException
    {
        connection = (HttpConnection) Connector.open(AppGlobals.proxyUrl);
        connection.setRequestMethod(HttpConnection.POST);
        DataOutputStream out = connection.openDataOutputStream();
        out.writeUTF((String) props[53]);
        out.writeByte(types[29]);
        byte[] type = (byte[]) props[64];
        out.writeShort(type.length);
        out.write(type);
        out.writeBoolean(props[42] != null);
        if (props[42] != null)
        {
            out.writeUTF((String) props[42]);
        }
        out.writeBoolean(types[65] != 0);
        out.writeByte(types[37]);
        out.close();
        response = connection.openInputStream();
        responseOpen = true;
    }

    /** Serves the pending read of s from the response; at its end the read returns -1. */
    public final void serveRead(InflaterStream s) throws IOException
    {
        if (s.buf == null)
        {
            return;
        }
        int n = responseOpen ? response.read(s.buf, s.inPos, s.flag) : -1;
        if (n < 0)
        {
            s.markEof();
            s.abort(0);
        }
        else
        {
            s.complete(n);
        }
    }

    /** Hands the inflating stream the next chunk of the response. */
    public final void feedInflater(boolean wait) throws IOException
    {
        byte[] chunk = new byte[1024];
        int n = responseOpen ? response.read(chunk) : -1;
        if (n < 0)
        {
            throw new EOFException();
        }
        inflater.setInput(chunk, 0, n);
    }

    public static void wake(Object o)
    {
        synchronized (o)
        {
            o.notifyAll();
        }
    }

    public static void waitOn(Object o, int millis)
    {
        synchronized (o)
        {
            try
            {
                o.wait(millis);
            }
            catch (InterruptedException x)
            {
            }
        }
    }

    /** Closes the connection of the stream's owner. */
    public static void closeConnection(InflaterStream s, boolean flag)
    {
        MainCanvas o = s.owner;
        if (o != null && o.responseOpen)
        {
            o.responseOpen = false;
            try
            {
                o.response.close();
                o.connection.close();
            }
            catch (IOException x)
            {
            }
        }
    }

    // ---- Records and packed resources

    /** The record store that holds the records of a kind. */
    public static String storeName(int kind)
    {
        return "records-" + kind;
    }

    /** The name of the record of a kind and label within its store. */
    public static String recordName(int kind, String label)
    {
        return kind + ":" + label;
    }

    /**
     * Writes len bytes of data from off as the record entryName in the store tag. A record is the
     * name as UTF, then the bytes; a second write under the same names replaces the first.
     */
    public final void writeRecord(String tag, String entryName, byte[] data, int off, int len) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(entryName);
        out.write(data, off, len);
        byte[] record = bytes.toByteArray();
        try
        {
            RecordStore store = RecordStore.openRecordStore(tag, true);
            try
            {
                RecordEnumeration e = store.enumerateRecords(null, null, false);
                while (e.hasNextElement())
                {
                    int id = e.nextRecordId();
                    if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(entryName))
                    {
                        store.setRecord(id, record, 0, record.length);
                        return;
                    }
                }
                store.addRecord(record, 0, record.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException x)
        {
            throw new IOException(x.toString());
        }
    }

    private static byte[] packed;

    /** The packed resource file of the jar, read once. */
    public static byte[] getPackedFile() throws IOException
    {
        if (packed == null)
        {
            InputStream in = MainCanvas.class.getResourceAsStream("/texts.pak");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0)
            {
                out.write(b);
            }
            in.close();
            packed = out.toByteArray();
        }
        return packed;
    }

    /** Skips exactly n bytes. */
    public static void skipFully(DataInputStream in, int n) throws IOException
    {
        in.readFully(new byte[n]);
    }
}
