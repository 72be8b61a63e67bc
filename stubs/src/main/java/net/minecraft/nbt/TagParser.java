// Stand-in for Minecraft's TagParser (not the real class): parses SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_BARE = Pattern.compile("[-+]?(?:[0-9]+\\.|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** parseTag: parses an SNBT compound such as {a:1,b:"x",c:[1.0f]}. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skipWs();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String msg) {
        return new CommandSyntaxException(msg + " at position " + pos + ": " + text.substring(Math.max(0, pos - 10), pos) + "<--[HERE]");
    }

    private void skipWs() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

    private boolean peek(char c) { skipWs(); return pos < text.length() && text.charAt(pos) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean plain(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private Tag value() throws CommandSyntaxException {
        skipWs();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String word = word();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        while (true) {
            skipWs();
            if (pos >= text.length()) throw error("Expected key");
            char c = text.charAt(pos);
            String key = c == '"' || c == '\'' ? quoted() : word();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            // In the real parser, a comma followed by the closing brace ends the compound; here
            // the loop then looks for a key and throws.
            if (peek(',')) { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) return array();
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        while (true) {
            int start = pos;
            Tag t = value();
            if (!list.add(t)) {
                pos = start;
                throw error("Can't insert tag of type " + t.m_7060_() + " into list of type " + list.m_7264_());
            }
            // The real parser accepts a trailing comma before ']'; here the next value() call
            // throws instead.
            if (peek(',')) { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private Tag array() throws CommandSyntaxException {
        char kind = text.charAt(pos);
        pos += 2;
        long[] values = new long[8];
        int n = 0;
        if (!peek(']')) {
            while (true) {
                int start = pos;
                Tag t = value();
                // The real parser requires each element to have the array's own type, such as 1b
                // in a B array; this stub takes any byte, short, int or long and casts it.
                if (!(t instanceof NumericTag num) || t.m_7060_() > Tag.TAG_LONG) {
                    pos = start;
                    throw error("Invalid element in " + kind + " array");
                }
                if (n == values.length) values = java.util.Arrays.copyOf(values, n * 2);
                values[n++] = num.m_7046_();
                if (peek(',')) { pos++; continue; }
                break;
            }
        }
        expect(']');
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = (byte) values[i];
            return new ByteArrayTag(a);
        }
        if (kind == 'I') {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) a[i] = (int) values[i];
            return new IntArrayTag(a);
        }
        return new LongArrayTag(java.util.Arrays.copyOf(values, n));
    }

    private String word() {
        skipWs();
        int start = pos;
        while (pos < text.length() && plain(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\') {
                if (pos >= text.length()) break;
                char e = text.charAt(pos++);
                // Brigadier's reader allows only the closing quote and a backslash to be escaped;
                // this stub also accepts the other quote character.
                if (e != q && e != '\\' && e != '"' && e != '\'') { pos--; throw error("Invalid escape sequence '\\" + e + "'"); }
                c = e;
            }
            b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /** An unquoted word: a typed number, true/false (as bytes), or else a string. */
    private static Tag typed(String w) {
        try {
            String body = w.substring(0, w.length() - 1);
            if (BYTE.matcher(w).matches()) return ByteTag.m_128266_(Byte.parseByte(body));
            if (SHORT.matcher(w).matches()) return ShortTag.m_129258_(Short.parseShort(body));
            if (LONG.matcher(w).matches()) return LongTag.m_128882_(Long.parseLong(body));
            if (INT.matcher(w).matches()) return IntTag.m_128679_(Integer.parseInt(w));
            if (FLOAT.matcher(w).matches()) return FloatTag.m_128566_(Float.parseFloat(body));
            if (DOUBLE.matcher(w).matches()) return DoubleTag.m_128500_(Double.parseDouble(body));
            if (DOUBLE_BARE.matcher(w).matches()) return DoubleTag.m_128500_(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        // The real parser matches true and false ignoring case; here only the lowercase words
        // become bytes.
        if (w.equals("true")) return ByteTag.f_128260_;
        if (w.equals("false")) return ByteTag.f_128259_;
        return StringTag.m_129297_(w);
    }
}
