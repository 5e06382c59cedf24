/*
 * Entry holds one binary record read from a DataInput. The variant set by the constructor picks
 * which of four layouts readFrom parses. readFrom fills the fields for that layout and returns a
 * key, usually made absolute by adding baseValue. getKind and getId then report the variant's kind
 * code and the stored id.
 */
import java.io.DataInput;
import java.io.IOException;

/**
 * How readFrom parses depends on variant, which the constructor fixes: 3, 2 or 1, or -1 for the
 * no-argument constructor.
 */
public final class Entry extends Item {

    public Entry(int type) {
        this.variant = 1;
        this.value = -1;
    }

    public Entry(int type, int counter) {
        this.variant = 2;
        this.value = -1;
        this.length = -1;
        this.base = -1;
    }

    public Entry(int type, int counter, int subtype) {
        this.variant = 3;
        this.base = -1;
        this.type = 0;
        this.mode = 0;
    }

    public Entry() {
        this.variant = -1;
        this.mode = 0;
        this.type = 0;
    }

    /**
     * Builds a variant-3 entry from fields that are already decoded, without reading any input.
     */
    public Entry(int base, byte mode, boolean flag, byte type, int length) {
        this.variant = 3;
        this.base = base;
        this.mode = mode;
        this.flagB = flag;
        this.type = type;
        this.length = length;
    }

    /**
     * Maps variant 3 to 2, 2 to 1 and 1 to 0; -1 and any other variant give 4.
     */
    public final byte getKind() {
        if (variant == 3) {
            return 2;
        }
        if (variant == 2) {
            return 1;
        }
        if (variant == 1) {
            return 0;
        }
        return 4;
    }

    public final int getId() {
        if (variant == 3) {
            return base;
        }
        if (variant == 2) {
            return value;
        }
        return -1;
    }

    public final int readFrom(DataInput in, int baseValue) throws IOException {
        if (variant == 3) {
            // The stored int is relative, so adding baseValue makes it absolute: 10 read with
            // baseValue 100 gives 110, and a sum too large for an int wraps.
            this.base = in.readInt() + baseValue;
            // The flag byte packs mode in bits 0-2 and type in bits 4-6, and flagB is true when
            // bit 3 is clear; bit 7 is ignored in this layout.
            int flags = in.readUnsignedByte();
            this.mode = (byte) (flags & 7);
            this.flagB = (flags & 8) == 0;
            this.type = (byte) ((flags & 0x70) >> 4);
            this.length = in.readInt();
            return this.base;
        }

        if (variant == 2) {
            this.value = in.readInt() + baseValue;
            this.length = in.readUnsignedShort();
            this.base = in.readUnsignedShort();
            // Both shorts are unsigned, so each is 0-65535, and readFully consumes the larger of
            // them: length 5 and base 12 read 12 bytes.
            this.data = new byte[this.length > this.base ? this.length : this.base];
            in.readFully(this.data);
            return this.value;
        }

        if (variant == 1) {
            // Unlike the other layouts, this value is not offset by baseValue, and the method
            // returns 0 rather than a key.
            this.value = in.readInt();
            this.data = new byte[4];
            in.readFully(this.data);
            return 0;
        }

        // Any variant other than 1, 2 or 3 takes this layout: type in bits 0-2, mode in bits 4-6,
        // flagA true when bit 3 is clear and flagB true when bit 7 is clear.
        int flags = in.readUnsignedByte();
        this.type = (byte) (flags & 7);
        this.flagA = (flags & 8) == 0;
        this.mode = (byte) ((flags & 0x70) >> 4);
        this.flagB = (flags & 0x80) == 0;
        this.value = in.readInt();
        // readShort is signed, so counts above 32767 come back negative and are rejected along
        // with zero.
        int count = in.readShort();
        if (count <= 0) {
            throw new IOException("Invalid entry count: " + count);
        }
        this.deltas = new int[count];
        // Deltas accumulate: the first is offset by baseValue and each next one by its
        // predecessor, so baseValue 100 and ints 5, 3, 2 give 105, 108, 110.
        this.deltas[0] = in.readInt() + baseValue;
        for (int i = 1; i < count; i++) {
            this.deltas[i] = in.readInt() + this.deltas[i - 1];
        }
        return this.deltas[0];
    }

    public int variant;
    public int base;
    public byte type;
    public byte mode;
    public boolean flagB;
    public byte[] data;
    public int value;
    public boolean flagA;
    public int length;
    public int[] deltas;
}
