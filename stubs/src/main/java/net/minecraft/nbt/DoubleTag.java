// Stand-in for Minecraft's DoubleTag (not the real class): an NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    DoubleTag(double value) { this.value = value; }

    /** valueOf */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_DOUBLE; }
    /** copy: immutable, so itself. */
    @Override public DoubleTag m_6426_() { return this; }
    /** getAsLong */
    @Override public long m_7046_() { return (long) value; }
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

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public String toString() { return value + "d"; }
}
