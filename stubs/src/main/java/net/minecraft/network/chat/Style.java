// Stand-in for Minecraft's Style (not the real class): the colour, formats and click action applied to a component.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(EnumSet.noneOf(ChatFormatting.class), null, null);
    private final Set<ChatFormatting> formats;
    private final ChatFormatting color;
    private final ClickEvent clickEvent;

    private Style(Set<ChatFormatting> formats, ChatFormatting color, ClickEvent clickEvent) {
        this.formats = formats;
        this.color = color;
        this.clickEvent = clickEvent;
    }

    /** applyFormat: a colour replaces the colour, a style is added, RESET clears */
    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format.m_126664_()) return new Style(formats, format, clickEvent);
        return withFormat(format, true);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean underlined) { return withFormat(ChatFormatting.UNDERLINE, Boolean.TRUE.equals(underlined)); }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) { return new Style(formats, color, event); }

    private Style withFormat(ChatFormatting format, boolean on) {
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        if (on) next.add(format); else next.remove(format);
        return new Style(next, color, clickEvent);
    }

    Set<ChatFormatting> formats() { return formats; }

    ChatFormatting color() { return color; }

    ClickEvent clickEvent() { return clickEvent; }
}
