// Stand-in for Minecraft's FloatTag (not the real class): an NBT float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    FloatTag(float value) { this.value = value; }

    /** valueOf */
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_FLOAT; }
    /** copy: immutable, so itself. */
    @Override public FloatTag m_6426_() { return this; }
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
    @Override public float m_7057_() { return value; }
    /** getAsNumber */
    @Override public Number m_8103_() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public String toString() { return value + "f"; }
}
