// Stand-in for Minecraft's IntArrayTag (not the real class): an NBT array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the real IntArrayTag, which is a list of int tags, this stub implements only Tag and
 * offers no list methods.
 */
public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    /** getAsIntArray: the backing array. */
    public int[] m_128648_() { return data; }

    /** getId */
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    /** copy */
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    /** getAsString */
    @Override public String m_7916_() { return toString(); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("");
        return b.append(']').toString();
    }
}
