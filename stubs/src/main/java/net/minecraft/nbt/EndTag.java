// Stand-in for Minecraft's EndTag (not the real class): the END marker tag (id 0), a singleton.
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    /** INSTANCE */
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {}

    /** getId */
    @Override public byte m_7060_() { return TAG_END; }
    /** copy: itself. */
    @Override public EndTag m_6426_() { return this; }
    /** getAsString */
    @Override public String m_7916_() { return "END"; }

    @Override public void write(DataOutput out) {}

    @Override public String toString() { return "END"; }
}
