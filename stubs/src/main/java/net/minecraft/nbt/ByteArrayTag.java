// Stand-in for Minecraft's ByteArrayTag (not the real class): an NBT array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Has no accessor for the bytes, unlike the game's class, which returns them through
 * getAsByteArray.
 */
public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    /** getId */
    @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }
    /** copy */
    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }
    /** getAsString */
    @Override public String m_7916_() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }
}
