import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * The six-argument constructor sets mode to -1, which switches every overridden method here to its
 * tag-parsing branch. The five-argument constructor leaves mode untouched.
 */
public class ProtocolConnection extends k {

    public ProtocolConnection(String host, int port, String path, String auth, boolean stripTrailingSlash, String expectedType) {
        super(host, port, path, auth, stripTrailingSlash, 1);
        mode = -1;
    }

    public ProtocolConnection(String host, int port, String path, String auth, boolean stripTrailingSlash) {
        super(host, port, path, auth, stripTrailingSlash, 0);
    }

    /**
     * Reports an error message, replacing a null message with "Unspecified error". The result is
     * signalled as 27 when mode is -1 and as 7 otherwise.
     */
    public void Code(String message) {
        if (mode != -1) {
            // The Code flag is checked again after q(). If it is now set, r() is called and
            // nothing is queued.
            m.i_6.q();
            if (Code) {
                m.i_6.r();
                return;
            }

            m.j_5.A_3(m.j_5.Z(message != null ? message : "Unspecified error"));
            I(7);
            return;
        }

        m.i_6.q();
        if (Code) {
            m.i_6.r();
            return;
        }

        m.j_5.A_3(m.j_5.Z(message != null ? message : "Unspecified error"));
        I(27);
    }

    public void Code(DataInputStream in) throws IOException {
        // Input is copied in chunks of up to 10240 bytes (0x2800), and buf is reused on every
        // pass.
        byte[] buf = new byte[0x2800];
        for (;;) {
            if (Code) {
                return;
            }

            int bytesRead;
            // An EOFException is handled the same as read returning -1.
            try {
                bytesRead = in.read(buf);
            } catch (EOFException e) {
                bytesRead = -1;
            }

            m.i_6.q();

            if (Code) {
                m.i_6.r();
                break;
            }

            // buf is never empty, so read only yields 0 or less at end of stream, which is
            // signalled as 6.
            if (bytesRead <= 0) {
                I(6);
                return;
            }

            m.j_5.A_3(m.j_5.B_10(buf, 0, bytesRead));
            I(5);
        }
    }

    public final InputStream Code(InputStream source) {
        // When mode is -1, the source is wrapped in the nested Code stream instead of using the
        // inherited handling.
        if (mode != -1) {
            return super.Code(source);
        }
        return new Code(source);
    }

    public void Code(String requestLine, Vector headers) {
        if (mode != -1) {
            super.Code(requestLine, headers);
            // 4 is signalled (21 when mode is -1) only if the Code flag stayed clear through
            // super.Code.
            if (!Code) {
                I(4);
            }
            return;
        }

        super.Code(requestLine, headers);
        if (!Code) {
            I(21);
        }
    }

    /**
     * Both branches need a leading byte of 1 and stop after I(in) if Code is set. Otherwise, a
     * mode other than -1 skips one byte and copies the rest raw. Mode -1 reads tagged records
     * until tag 5, tag 6, an unknown tag or the Code flag.
     */
    public final void readPayload(DataInputStream in) throws IOException {
        if (mode != -1) {
            if (in.readByte() != 1) {
                Code("Unsupported encoding");
                return;
            }
            I(in);
            if (Code) {
                return;
            }
            in.read();
            Code(in);
            return;
        }

        // Holds open tag-2 prefixes. Each tag 4 pops the latest one, so tags 2 and 4 nest. A tag 4
        // with nothing open throws EmptyStackException.
        Stack prefixStack = new Stack();

        if (in.readByte() != 1) {
            Code("Unsupported encoding");
            return;
        }
        I(in);
        if (Code) {
            return;
        }

        for (;;) {
            String prefix = null;
            String[] attributes = null;
            byte tag = in.readByte();
            switch (tag) {
                case 2: {
                    prefix = in.readUTF();
                    // The short counts name/value pairs, so 3 yields six strings. A zero or
                    // negative count reads none.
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

            // All input for a record is read before q() is entered.
            m.i_6.q();

            if (Code) {
                m.i_6.r();
                return;
            }

            switch (tag) {
                case 1: {
                    I(22);
                    break;
                }
                case 2: {
                    prefixStack.push(prefix);
                    m.j_5.A_3(m.j_5.Z(prefix));
                    m pending;
                    int attrLen;
                    // With attributes, their count and strings are written before S_2() is queued.
                    // Without attributes, 0 is queued.
                    if (attributes != null) {
                        m.j_5.G(attributes.length);
                        for (int i = 0; i < attributes.length; i++) {
                            m.j_5.B(attributes[i]);
                        }
                        pending = m.j_5;
                        attrLen = m.S_2();
                    } else {
                        pending = m.j_5;
                        attrLen = 0;
                    }
                    pending.A_3(attrLen);
                    I(23);
                    break;
                }
                case 3: {
                    m.j_5.A_3(m.j_5.Z(prefix));
                    I(24);
                    break;
                }
                case 4: {
                    prefix = (String) prefixStack.pop();
                    m.j_5.A_3(m.j_5.Z(prefix));
                    I(25);
                    break;
                }
                case 5: {
                    I(26);
                    break;
                }
                case 6: {
                    m.j_5.A_3(m.j_5.Z(prefix));
                    I(27);
                    break;
                }
                default: {
                    m.j_5.A_3(m.j_5.Z("Protocol error (" + tag + ")"));
                    I(27);
                    // Forcing tag 6 ends the loop below after an unknown tag.
                    tag = 6;
                    break;
                }
            }

            if (Code || tag == 5 || tag == 6) {
                return;
            }
        }
    }

    public int mode;
}
