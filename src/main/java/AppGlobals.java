import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Shared state: the device profile that DeviceDetector fills, and the request path that
 * NetworkRequest uses.
 */
public class AppGlobals
{
  public AppGlobals(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10,
      int a11, int a12, int a13, int a14, int a15, int a16, int a17, int a18, int a19, int a20)
  {
  }

  // The device profile.
  public static String userAgent;
  /** The canvas that device detection measures. */
  public static MainCanvas canvas;
  public static boolean alphaSupported;
  public static boolean hasPointer;
  public static boolean hasPointerMotion;
  public static int keypadLayout;
  public static boolean extendedKeypad;
  public static int touchKeypadMode;
  public static int primarySizeHint;
  public static int secondarySizeHint;
  public static boolean palmNokia3220Quirk;
  public static boolean idenQuirk;
  public static boolean siemensIdenQuirk;
  public static boolean samsungJ2meQuirk;
  public static boolean samsungPalmQuirk;
  public static boolean genericPlatformQuirk;
  public static boolean palmQuirk;
  public static boolean jbedQuirk;
  public static boolean glyphCacheEnabled;
  public static byte[][] glyphCache;
  public static int virtualKeypadMode;
  public static long availableMemory;
  public static FontTextMetrics fontFactory = new FontTextMetrics(Font.getDefaultFont());

  /** Returns the system property, or null when it is absent or refused. */
  public static String getSystemProperty(String name)
  {
    try {
      return System.getProperty(name);
    } catch(Exception e) {
      return null;
    }
  }

  public static boolean classExists(String name)
  {
    try {
      Class.forName(name);
      return true;
    } catch(Throwable t) {
      return false;
    }
  }

  // The request path.
  public static Hashtable activeRequests = new Hashtable();
  /** Maps each request id in use to the target its caller asked for. */
  private static Hashtable requestTargets = new Hashtable();
  private static int lastRequestId;
  /** Where the proxy listens, from the Proxy-URL application property. */
  public static String proxyUrl;
  /** The view that request threads report to: the main screen. */
  public static MainCanvas requestView;
  /** Holds the event record that a request thread writes for requestView. */
  public static ResponseBuffer responseBuffer = new ResponseBuffer();

  /**
   * An id of 0 stays 0: such a request has no view to report to. Any other id gets a fresh request
   * id, under which getRequestTarget finds it until releaseRequestId.
   */
  public static synchronized int allocateRequestId(int id)
  {
    if(id == 0)
      return 0;
    requestTargets.put(new Integer(++lastRequestId), new Integer(id));
    return lastRequestId;
  }

  public static int getRequestTarget(int requestId)
  {
    return ((Integer)requestTargets.get(new Integer(requestId))).intValue();
  }

  public static void releaseRequestId(int requestId)
  {
    requestTargets.remove(new Integer(requestId));
  }

  public static void prepareRequest()
  {
    if(proxyUrl == null)
      proxyUrl = Browser.instance.getAppProperty("Proxy-URL");
  }

  /**
   * Sends the request that props and types describe to the proxy, and returns the stream of its
   * response, which a MainCanvas serves as the stream's owner.
   */
  public static InflaterStream openConnection(Object[] props, int[] types)
    throws IOException
  {
    InflaterStream stream = new InflaterStream(props, types);
    MainCanvas owner = new MainCanvas(0, 0, 0, 0, 0);
    stream.setOwner(owner, 0);
    owner.send(props, types);
    return stream;
  }

  /** The position in responseBuffer that the next writeInt takes. */
  public static int currentPosition()
  {
    return responseBuffer.size;
  }
}
