// Stand-in for Minecraft's ByteTag (not the real class): an NBT byte value (also used for booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private static final ByteTag[] CACHE = new ByteTag[256];
    static {
        for (int i = 0; i < 256; i++) CACHE[i] = new ByteTag((byte) (i - 128));
    }
    /** ZERO */
    public static final ByteTag f_128259_ = CACHE[128];
    /** ONE */
    public static final ByteTag f_128260_ = CACHE[129];

    private final byte value;

    ByteTag(byte value) { this.value = value; }

    /** valueOf */
    public static ByteTag m_128266_(byte value) { return CACHE[value + 128]; }

    /** valueOf(boolean): ONE or ZERO. */
    public static ByteTag m_128273_(boolean value) { return value ? f_128260_ : f_128259_; }

    /** getId */
    @Override public byte m_7060_() { return TAG_BYTE; }
    /** copy: immutable, so itself. */
    @Override public ByteTag m_6426_() { return this; }
    /** getAsLong */
    @Override public long m_7046_() { return value; }
    /** getAsInt */
    @Override public int m_7047_() { return value; }
    /** getAsShort */
    @Override public short m_7053_() { return value; }
    /** getAsByte */
    @Override public byte m_7063_() { return value; }
    /** getAsDouble */
    @Override public double m_7061_() { return value; }
    /** getAsFloat */
    @Override public float m_7057_() { return value; }
    /** getAsNumber */
    @Override public Number m_8103_() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public String toString() { return value + "b"; }
}
