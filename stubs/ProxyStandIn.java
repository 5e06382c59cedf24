/*
 * Stand-in for the browser's proxy server, which can't be had here. It listens on the 127.0.0.1
 * address that the JAD's Proxy-URL names, fetches the URL that each request names itself (file:
 * URLs, and http URLs on this machine), and answers in the form ProtocolConnection.parseResponse
 * reads: raw for flags 0, or, for flags 1, the page parsed as XML and sent as tags.
 *
 * Start: java stubs/ProxyStandIn.java browser.jad
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ProxyStandIn implements HttpHandler
{
    /** Starts the stand-in on the port of proxyUrl, on 127.0.0.1. */
    public static HttpServer start(String proxyUrl) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(proxyUrl).getPort()), 0);
        server.createContext("/", new ProxyStandIn());
        server.start();
        return server;
    }

    /** Reads Proxy-URL from the JAD that args[0] names, and starts there. */
    public static void main(String[] args) throws IOException
    {
        Properties jad = new Properties();
        jad.load(new FileInputStream(args[0]));
        String proxyUrl = jad.getProperty("Proxy-URL");
        start(proxyUrl);
        System.out.println("proxy stand-in listening at " + proxyUrl);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        String url = in.readUTF();
        int method = in.readByte();
        byte[] contentType = new byte[in.readShort()];
        in.readFully(contentType);
        String body = in.readBoolean() ? in.readUTF() : null;
        in.readBoolean(); // cacheable: the stand-in caches nothing
        int flags = in.readByte();

        int status = 200;
        String message = "OK";
        List<String> headers = new ArrayList<String>();
        byte[] page = new byte[0];
        try
        {
            URL target = new URL(url);
            if (target.getProtocol().equals("http") && !target.getHost().equals("127.0.0.1") && !target.getHost().equals("localhost"))
            {
                throw new IOException("only http URLs on this machine are fetched");
            }
            URLConnection c = target.openConnection();
            InputStream pageIn;
            if (c instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) c;
                if (method == 3)
                {
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    http.setRequestProperty("Content-Type", new String(contentType, "UTF-8"));
                    OutputStream out = http.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                status = http.getResponseCode();
                message = http.getResponseMessage();
                for (Map.Entry<String, List<String>> h : http.getHeaderFields().entrySet())
                {
                    if (h.getKey() != null)
                    {
                        for (String value : h.getValue())
                        {
                            headers.add(h.getKey());
                            headers.add(value);
                        }
                    }
                }
                pageIn = status >= 400 ? http.getErrorStream() : http.getInputStream();
            }
            else
            {
                pageIn = c.getInputStream();
            }
            if (pageIn != null)
            {
                page = readAll(pageIn);
            }
        }
        catch (FileNotFoundException e)
        {
            status = 404;
            message = "Not Found";
        }
        catch (IOException e)
        {
            status = 502;
            message = String.valueOf(e.getMessage());
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(status);
        out.writeUTF(url);
        out.writeUTF(message);
        out.writeShort(headers.size() / 2);
        for (String s : headers)
        {
            out.writeUTF(s);
        }
        if ((flags & 1) == 0)
        {
            out.writeByte(0);
            out.write(page);
        }
        else
        {
            Tags tags = new Tags(out);
            try
            {
                SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(page), tags);
            }
            catch (Exception e)
            {
                out.writeByte(6);
                out.writeUTF(String.valueOf(e.getMessage()));
            }
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
        {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes the parse as tags: 1 start, 2 element name and attribute pairs, 3 text, 4 end of
     * element, 5 end. Text that is only white space between elements is left out.
     */
    static final class Tags extends DefaultHandler
    {
        private final DataOutputStream out;

        Tags(DataOutputStream out)
        {
            this.out = out;
        }

        private void tag(int tag, String text) throws SAXException
        {
            try
            {
                out.writeByte(tag);
                if (text != null)
                {
                    out.writeUTF(text);
                }
            }
            catch (IOException e)
            {
                throw new SAXException(e);
            }
        }

        public void startDocument() throws SAXException
        {
            tag(1, null);
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            tag(2, qName);
            try
            {
                out.writeShort(attributes.getLength());
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    out.writeUTF(attributes.getQName(i));
                    out.writeUTF(attributes.getValue(i));
                }
            }
            catch (IOException e)
            {
                throw new SAXException(e);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            String text = new String(ch, start, length);
            if (text.trim().length() > 0)
            {
                tag(3, text);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            tag(4, null);
        }

        public void endDocument() throws SAXException
        {
            tag(5, null);
        }
    }
}
