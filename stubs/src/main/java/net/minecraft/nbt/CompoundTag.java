// Stand-in for Minecraft's CompoundTag (not the real class): an NBT map of named tags, in insertion order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /** put: stores the tag, returns the previous one (or null). */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, Objects.requireNonNull(tag, "null tag for key " + key));
    }

    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); }

    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }

    /** putShort */
    public void m_128376_(String key, short v) { tags.put(key, ShortTag.m_129258_(v)); }

    /** putUUID: as an int array of 4 (most significant first). */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    /** putIntArray */
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    /** putLongArray */
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    /** putFloat */
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }

    /** putDouble */
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }

    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    /** putBoolean: stored as a byte 1 or 0. */
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.m_128273_(v)); }

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    /** getByte */
    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7063_(); }

    /** getShort */
    public short m_128448_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7053_(); }

    /** getInt */
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7047_(); }

    /** getLong */
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7046_(); }

    /** getFloat */
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7057_(); }

    /** getDouble */
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7061_(); }

    /** getString: "" when missing or not a string. */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }

    /** getBoolean: the byte is not 0. */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** getIntArray: empty when missing. */
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[0]; }

    /** getLongArray: empty when missing. */
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag t ? t.m_128851_() : new long[0]; }

    /** getCompound: the stored compound, or a new empty one (not stored) when missing. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getList: the stored list, or a new empty one when missing or holding another element type. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    /** getUUID: from an int array of 4; the nil UUID when missing. */
    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) return new UUID(0L, 0L);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** hasUUID: an int array of 4 is stored under the key. */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag t && t.m_128648_().length == 4; }

    /** get: the stored tag, or null. */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** size: the number of keys. */
    public int m_128440_() { return tags.size(); }

    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains(key, type): type 99 matches any number tag. */
    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }

    /** getTagType: type id of the stored tag, 0 when missing. */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.m_7060_(); }

    /** getAllKeys: a live view of the keys. */
    public Set<String> m_128431_() { return tags.keySet(); }

    /** getId */
    @Override public byte m_7060_() { return TAG_COMPOUND; }

    /** copy: a deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }

    /** getAsString */
    @Override public String m_7916_() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
