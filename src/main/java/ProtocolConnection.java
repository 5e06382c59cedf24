/*
 * ProtocolConnection is a NetworkRequest that turns a response stream into items in
 * AppGlobals.responseBuffer and reports each one to notifyProgress with a numeric code. The mode
 * field chooses between two formats: mode -1, set only by the six-argument constructor, inflates
 * the stream and parses tagged records. Any other mode skips one byte and copies the rest in
 * chunks. parseResponse drives both paths and calls handleError and copyRaw. Before each write to
 * responseBuffer, requestView.beginResponse() is called and cancelled is checked, and
 * abortResponse() takes the place of the write if it is set.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class ProtocolConnection extends NetworkRequest {

    /**
     * Passes 1 to the superclass and sets mode to -1, which switches wrapStream, deliverResult,
     * parseResponse and handleError to the tagged-record path.
     */
    public ProtocolConnection(String name, int id, String contentType, String body, boolean cacheable, String expectedType) {
        super(name, id, contentType, body, cacheable, 1);
        mode = -1;
    }

    /**
     * Passes 0 to the superclass and leaves mode at its default of 0.
     */
    public ProtocolConnection(String name, int id, String contentType, String body, boolean cacheable) {
        super(name, id, contentType, body, cacheable, 0);
    }

    /**
     * Queues the int that addString returns for the message, with null replaced by "Unspecified
     * error"; the code sent is 7 outside mode -1 and 27 in mode -1.
     */
    public void handleError(String message) {
        if (mode != -1) {
            // The cancelled flag is checked again after beginResponse(). If it is now set,
            // abortResponse() is called and nothing is queued.
            AppGlobals.requestView.beginResponse();
            if (cancelled) {
                AppGlobals.requestView.abortResponse();
                return;
            }

            AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(message != null ? message : "Unspecified error"));
            notifyProgress(7);
            return;
        }

        AppGlobals.requestView.beginResponse();
        if (cancelled) {
            AppGlobals.requestView.abortResponse();
            return;
        }

        AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(message != null ? message : "Unspecified error"));
        notifyProgress(27);
    }

    public void copyRaw(DataInputStream in) throws IOException {
        // Input is read in chunks of up to 0x2800 (10240) bytes.
        byte[] buf = new byte[0x2800];
        for (;;) {
            if (cancelled) {
                return;
            }

            int bytesRead;
            try {
                // An EOFException is treated as end of stream, so both ways of ending report code
                // 6.
                bytesRead = in.read(buf);
            } catch (EOFException e) {
                bytesRead = -1;
            }

            // This is entered for every read, including the final empty one, so the end signal is
            // also sent between beginResponse and its checks.
            AppGlobals.requestView.beginResponse();

            if (cancelled) {
                AppGlobals.requestView.abortResponse();
                break;
            }

            // A count of zero or less ends the copy with code 6. A positive count queues those
            // bytes through addBytes with code 5, and the loop reads again.
            if (bytesRead <= 0) {
                notifyProgress(6);
                return;
            }

            AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addBytes(buf, 0, bytesRead));
            notifyProgress(5);
        }
    }

    public final InputStream wrapStream(InputStream source) {
        // When mode is -1, the source is wrapped in a buffering InflaterStream instead of using the
        // inherited handling.
        if (mode != -1) {
            return super.wrapStream(source);
        }
        return new InflaterStream(source);
    }

    public void deliverResult(String requestLine, Vector headers) {
        if (mode != -1) {
            super.deliverResult(requestLine, headers);
            // 4 is signalled (21 when mode is -1) only if the cancelled flag stayed clear through
            // super.deliverResult.
            if (!cancelled) {
                notifyProgress(4);
            }
            return;
        }

        super.deliverResult(requestLine, headers);
        if (!cancelled) {
            notifyProgress(21);
        }
    }

    /**
     * Both branches need a leading byte of 1 and stop after readResponse(in) if cancelled is set. Otherwise, a
     * mode other than -1 skips one byte and copies the rest raw. Mode -1 reads tagged records
     * until tag 5, tag 6, an unknown tag or the cancelled flag.
     */
    public final void parseResponse(DataInputStream in) throws IOException {
        if (mode != -1) {
            if (in.readByte() != 1) {
                handleError("Unsupported encoding");
                return;
            }
            readResponse(in);
            if (cancelled) {
                return;
            }
            // One byte is discarded without checking its value; read() returns -1 at end of stream
            // rather than throwing.
            in.read();
            copyRaw(in);
            return;
        }

        // Each tag 2 record pushes its name and each tag 4 record pops the latest one, so closing
        // records need not repeat the name.
        Stack prefixStack = new Stack();

        if (in.readByte() != 1) {
            handleError("Unsupported encoding");
            return;
        }
        readResponse(in);
        if (cancelled) {
            return;
        }

        for (;;) {
            String prefix = null;
            String[] attributes = null;
            // Tags 2, 3 and 6 carry a UTF string, and tag 2 adds a short pair count that is
            // doubled. Tags 1, 4 and 5 carry no payload.
            byte tag = in.readByte();
            switch (tag) {
                case 2: {
                    prefix = in.readUTF();
                    // Each pair is two strings, so a count of 3 reads 6 strings; a zero or
                    // negative count reads none and leaves attributes null.
                    int attrCount = in.readShort() << 1;
                    if (attrCount > 0) {
                        attributes = new String[attrCount];
                        for (int i = 0; i < attrCount; i++) {
                            attributes[i] = in.readUTF();
                        }
                    }
                    break;
                }
                case 3: {
                    prefix = in.readUTF();
                    break;
                }
                case 6: {
                    prefix = in.readUTF();
                    break;
                }
            }

            // All input for a record is read before beginResponse() is entered.
            AppGlobals.requestView.beginResponse();

            if (cancelled) {
                AppGlobals.requestView.abortResponse();
                return;
            }

            // The progress code is 21 plus the tag: tag 1 sends 22 and tag 6 sends 27. Unknown
            // tags also send 27.
            switch (tag) {
                case 1: {
                    notifyProgress(22);
                    break;
                }
                case 2: {
                    prefixStack.push(prefix);
                    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(prefix));
                    int attrEnd;
                    // With attributes, their count and strings are written before currentPosition() is queued.
                    // Without attributes, 0 is queued.
                    if (attributes != null) {
                        AppGlobals.responseBuffer.writeCount(attributes.length);
                        for (int i = 0; i < attributes.length; i++) {
                            AppGlobals.responseBuffer.writeString(attributes[i]);
                        }
                        attrEnd = AppGlobals.currentPosition();
                    } else {
                        attrEnd = 0;
                    }
                    AppGlobals.responseBuffer.writeInt(attrEnd);
                    notifyProgress(23);
                    break;
                }
                case 3: {
                    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(prefix));
                    notifyProgress(24);
                    break;
                }
                case 4: {
                    // A tag 4 with no open tag 2 makes Stack.pop throw EmptyStackException, which
                    // is not an IOException.
                    prefix = (String) prefixStack.pop();
                    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(prefix));
                    notifyProgress(25);
                    break;
                }
                case 5: {
                    notifyProgress(26);
                    break;
                }
                case 6: {
                    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString(prefix));
                    notifyProgress(27);
                    break;
                }
                // An unknown tag queues a protocol-error string, and it is rewritten to 6 so the
                // check below ends parsing as it would after tag 6.
                default: {
                    AppGlobals.responseBuffer.writeInt(AppGlobals.responseBuffer.addString("Protocol error (" + tag + ")"));
                    notifyProgress(27);
                    tag = 6;
                    break;
                }
            }

            // Only tags 1 through 4 keep the loop reading further records.
            if (cancelled || tag == 5 || tag == 6) {
                return;
            }
        }
    }

    /**
     * -1 selects the tagged-record format; any other value uses the raw copy path.
     */
    public int mode;
}
