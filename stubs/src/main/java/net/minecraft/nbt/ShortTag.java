// Stand-in for Minecraft's ShortTag (not the real class): an NBT short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    ShortTag(short value) { this.value = value; }

    /** valueOf */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_SHORT; }
    /** copy: immutable, so itself. */
    @Override public ShortTag m_6426_() { return this; }
    /** getAsLong */
    @Override public long m_7046_() { return (long) value; }
    /** getAsInt */
    @Override public int m_7047_() { return (int) value; }
    /** getAsShort */
    @Override public short m_7053_() { return value; }
    /** getAsByte */
    @Override public byte m_7063_() { return (byte) value; }
    /** getAsDouble */
    @Override public double m_7061_() { return value; }
    /** getAsFloat */
    @Override public float m_7057_() { return (float) value; }
    /** getAsNumber */
    @Override public Number m_8103_() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public String toString() { return value + "s"; }
}
