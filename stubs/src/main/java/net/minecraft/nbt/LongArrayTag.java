// Stand-in for Minecraft's LongArrayTag (not the real class): an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the real LongArrayTag, which is a list of long tags, this stub implements only Tag and
 * offers no list methods.
 */
public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    /** getAsLongArray: the backing array. */
    public long[] m_128851_() { return data; }

    /** getId */
    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    /** copy */
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    /** getAsString */
    @Override public String m_7916_() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append(']').toString();
    }
}
