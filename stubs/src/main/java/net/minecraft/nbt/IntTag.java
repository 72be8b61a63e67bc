// Stand-in for Minecraft's IntTag (not the real class): an NBT int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    IntTag(int value) { this.value = value; }

    /** valueOf */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_INT; }
    /** copy: immutable, so itself. */
    @Override public IntTag m_6426_() { return this; }
    /** getAsLong */
    @Override public long m_7046_() { return (long) value; }
    /** getAsInt */
    @Override public int m_7047_() { return value; }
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

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public String toString() { return value + ""; }
}
