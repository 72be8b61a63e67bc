// Stand-in for Minecraft's StringTag (not the real class): an NBT string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    StringTag(String value) { this.value = java.util.Objects.requireNonNull(value, "null string"); }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    /** getId */
    @Override public byte m_7060_() { return TAG_STRING; }
    /** copy: immutable, so itself. */
    @Override public StringTag m_6426_() { return this; }
    /** getAsString: the raw string. */
    @Override public String m_7916_() { return value; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }

    /** SNBT: the string in double quotes, with \ and " escaped. */
    @Override public String toString() { return quote(value); }

    static String quote(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
