// Stand-in for Minecraft's ListTag (not the real class): an NBT list whose elements all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {}

    ListTag(byte type) { this.type = type; }

    private boolean accepts(Tag t) {
        return t != null && t.m_7060_() != TAG_END && (list.isEmpty() || t.m_7060_() == type);
    }

    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public Tag get(int i) { return list.get(i); }

    /** Appends the tag; false (nothing added) when its type differs from the list's. */
    @Override
    public boolean add(Tag t) {
        if (!accepts(t)) return false;
        type = t.m_7060_();
        return list.add(t);
    }

    @Override
    public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + (t == null ? "null" : t.m_7060_()) + " to list of " + type);
        type = t.m_7060_();
        list.add(i, t);
    }

    @Override
    public Tag set(int i, Tag t) {
        if (t == null || t.m_7060_() == TAG_END || (t.m_7060_() != type && list.size() > 1))
            throw new UnsupportedOperationException("Trying to set tag of type " + (t == null ? "null" : t.m_7060_()) + " in list of " + type);
        Tag old = list.set(i, t);
        type = t.m_7060_();
        return old;
    }

    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public void clear() { list.clear(); }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }

    /** getCompound: the element if it is a compound, else a new empty one. */
    public CompoundTag m_128728_(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getInt: the element if it is an int tag, else 0. */
    public int m_128763_(int i) { return at(i) instanceof IntTag t ? t.m_7047_() : 0; }

    /** getString: the element's string form, "" when out of range. */
    public String m_128778_(int i) { Tag t = at(i); return t == null ? "" : t.m_7916_(); }

    /** getElementType: type id of the elements (0 for a new empty list). */
    public byte m_7264_() { return type; }

    /** getId */
    @Override public byte m_7060_() { return TAG_LIST; }

    /** copy: a deep copy. */
    @Override
    public ListTag m_6426_() {
        ListTag c = new ListTag(type);
        for (Tag t : list) c.list.add(t.m_6426_());
        return c;
    }

    /** getAsString */
    @Override public String m_7916_() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? type : list.get(0).m_7060_());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
