/*
 * A base thread for one network request that subclasses finish by parsing the response and
 * handling errors. The constructor reserves a request id and registers the object in
 * activeRequests. run prepares, then performRequest packs the request into slot arrays, opens the
 * connection, and hands the stream to parseResponse. A failure that is not a cancellation goes to
 * handleError. Afterwards run releases the id and unregisters the request. Subclasses report back
 * through notifyProgress, notifyComplete, readResponse and deliverResult.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class NetworkRequest extends Thread
{
  public int requestId;
  public String requestName;
  public String contentType;
  public String body;
  public boolean cacheable;
  public int flags;
  public boolean cancelled;
  public InflaterStream connection;
  private static int instanceCount;
  public Integer instanceId;

  public NetworkRequest(String name, int id)
  {
    requestName = name;
    requestId = AppGlobals.allocateRequestId(id);
    // The shared counter gives instance ids 1, 2, 3 and so on; the id is the key for
    // activeRequests.
    instanceId = new Integer(++instanceCount);
    AppGlobals.activeRequests.put(instanceId, this);
  }

  public NetworkRequest(String name, int id, String contentType, String body, boolean cacheable, int flags)
  {
    this(name, id);
    this.contentType = contentType;
    this.body = body;
    this.cacheable = cacheable;
    this.flags = flags;
  }

  public void run()
  {
    try {
      AppGlobals.prepareRequest();
      performRequest();
    } catch(Exception e) {
      // A cancelled request fails silently, without logging or handleError.
      if(!cancelled) {
        System.out.println("exception in network request thread, stack trace follows");
        e.printStackTrace();
        String message = e.getMessage();
        handleError(message != null ? message : e.toString());
      }
    }
    // An Exception is caught above, so these steps run after success or a caught failure. A
    // Throwable that is not an Exception skips them.
    AppGlobals.releaseRequestId(requestId);
    AppGlobals.activeRequests.remove(instanceId);
  }

  public void performRequest()
    throws IOException
  {
    Object[] props = new Object[80];
    int[] types = new int[80];
    // Null becomes "" so that getBytes below cannot throw.
    if(contentType == null)
      contentType = "";
    props[64] = contentType.getBytes();
    types[65] = cacheable ? 1 : 0;
    // Slot 29 holds 3 when there is a body and 1 when there is none.
    types[29] = body != null ? 3 : 1;
    props[42] = body;
    types[37] = flags;
    props[53] = requestName;
    connection = AppGlobals.openConnection(props, types);
    try {
      // A cancellation made while connecting skips parsing, but the finally still closes the
      // connection.
      if(!cancelled)
        parseResponse(new DataInputStream(wrapStream(connection)));
    } finally {
      connection.close();
    }
  }

  /**
   * Subclasses can override this to put a filtering stream in front of the raw connection.
   */
  public InputStream wrapStream(InputStream in)
  {
    return in;
  }

  public abstract void parseResponse(DataInputStream in)
    throws IOException;

  public abstract void handleError(String message);

  public void cancel()
  {
    cancelled = true;
  }

  public final void notifyProgress(int progress)
  {
    // Request id 0 has no target, so its progress is dropped.
    if(requestId != 0)
      AppGlobals.requestView.setProgress(AppGlobals.getRequestTarget(requestId), progress);
  }

  public final void notifyComplete()
  {
    if(requestId != 0)
      AppGlobals.requestView.complete(AppGlobals.getRequestTarget(requestId));
  }

  public final void readResponse(DataInputStream in)
    throws IOException
  {
    String responseCode = String.valueOf(in.readShort());
    in.readUTF();
    String responseMessage = in.readUTF();
    // The count is doubled because two strings are read for each entry. For example, 3 gives 6
    // strings.
    int headerCount = in.readShort() << 1;
    Vector headers = new Vector(headerCount);
    for(int a = 0; a < headerCount; a++)
      headers.addElement(in.readUTF());
    // For example, code 200 and message "OK" give "200 OK".
    deliverResult((new StringBuffer()).append(responseCode).append(" ").append(responseMessage).toString(), headers);
  }

  public void deliverResult(String statusMessage, Vector headers)
  {
    if(requestId == 0)
      return;
    // beginResponse is called before the cancel check, so abortResponse always follows a begin.
    AppGlobals.requestView.beginResponse();
    if(cancelled) {
      AppGlobals.requestView.abortResponse();
      return;
    }
    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(statusMessage));
    // A missing or empty header list writes 0 and returns without writing a position.
    if(headers == null || headers.isEmpty()) {
      AppGlobals.responseBuffer.writeInt(0);
      return;
    }
    AppGlobals.responseBuffer.writeCount(headers.size());
    for(Enumeration i = headers.elements(); i.hasMoreElements();) {
      String element = (String)i.nextElement();
      AppGlobals.responseBuffer.writeString(element);
    }

    AppGlobals.responseBuffer.writeInt(AppGlobals.currentPosition());
  }
}
