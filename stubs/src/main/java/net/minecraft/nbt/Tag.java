// Stand-in for Minecraft's Tag (not the real class): one value of the binary NBT format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12, TAG_ANY_NUMERIC = 99;

    /** getId: the NBT type id. */
    byte m_7060_();

    /** copy: a deep copy (immutable tags may return themselves). */
    Tag m_6426_();

    /** getAsString: the plain string for string tags, the SNBT text otherwise. */
    String m_7916_();

    /** Writes this tag's payload (without id and name). */
    void write(DataOutput out) throws IOException;
}
