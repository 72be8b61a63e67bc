// Stand-in for Minecraft's MutableComponent (not the real class): a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** withStyle: adds a colour or format to this component's style */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.m_131157_(format);
        return this;
    }

    /** withStyle: adds each colour or format in turn */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.m_131157_(format);
        return this;
    }

    /** withStyle: replaces the style with what the function makes of it */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** setStyle */
    MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** append: a sibling, shown after this component's own text */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append: literal text */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    @Override
    public Style m_7383_() { return style; }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style = style;
        for (Component sibling : siblings) copy.siblings.add(sibling.m_6881_());
        return copy;
    }

    String literal() { return literal; }

    String key() { return key; }

    Object[] args() { return args; }

    List<Component> siblings() { return siblings; }

    /** The text, translated, followed by the siblings' text. */
    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    private String translate() {
        String pattern = Language.m_128107_().m_118919_(key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg;
            if (m.group(2).equals("%")) {
                arg = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object value = index >= 0 && index < args.length ? args[index] : "";
                arg = value instanceof Component c ? c.getString() : String.valueOf(value);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(arg));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
