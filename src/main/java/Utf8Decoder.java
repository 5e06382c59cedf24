/**
 * Decodes one UTF-8 code point from a byte array. sequenceLength reads the sequence length from
 * the lead byte's top four bits, and decodeSequence joins the payload bits of that many bytes.
 */
public final class Utf8Decoder extends MainCanvas {

    public Utf8Decoder() {
        super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    // Number of bytes in the UTF-8 sequence that starts with the given lead byte.
    public static int sequenceLength(int lead) {
        // For example, lead 0xC3 shifts to 12 and gives 2, and 0xE2 gives 3; ASCII and
        // continuation bytes (0x80-0xBF) give 1.
        switch ((lead & 0xff) >> 4) {
            case 12:
            case 13:
                return 2;
            case 14:
                return 3;
            case 15:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * No bounds are checked, so buf must hold the whole sequence starting at pos.
     */
    public static int decodeSequence(byte[] buf, int pos) {
        switch (sequenceLength(buf[pos])) {
            case 1:
                // A single byte is sign-extended, so 0x41 gives 65 but a lone 0x80 gives -128.
                return buf[pos];
            case 2:
                // Example: C3 A9 gives (3 << 6) | 0x29 = 192 + 41 = 233.
                return (buf[pos] & 0x1f) << 6 | buf[pos + 1] & 0x3f;
            case 3:
                return (buf[pos] & 0xf) << 12 | (buf[pos + 1] & 0x3f) << 6 | buf[pos + 2] & 0x3f;
            default:
                return (buf[pos] & 7) << 18 | (buf[pos + 1] & 0x3f) << 12 | (buf[pos + 2] & 0x3f) << 6 | buf[pos + 3] & 0x3f;
        }
    }

}
