// Stand-in for Minecraft's LongTag (not the real class): an NBT long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    LongTag(long value) { this.value = value; }

    /** valueOf */
    public static LongTag m_128882_(long value) { return new LongTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_LONG; }
    /** copy: immutable, so itself. */
    @Override public LongTag m_6426_() { return this; }
    /** getAsLong */
    @Override public long m_7046_() { return value; }
    /** getAsInt */
    @Override public int m_7047_() { return (int) value; }
    /** getAsShort */
    @Override public short m_7053_() { return (short) value; }
    /** getAsByte */
    @Override public byte m_7063_() { return (byte) value; }
    /** getAsDouble */
    @Override public double m_7061_() { return value; }
    /** getAsFloat */
    @Override public float m_7057_() { return (float) value; }
    /** getAsNumber */
    @Override public Number m_8103_() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public String toString() { return value + "L"; }
}
