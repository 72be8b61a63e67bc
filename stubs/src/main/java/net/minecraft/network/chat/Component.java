// Stand-in for Minecraft's Component (not the real class): chat text, literal or translated, with a style.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public interface Component extends FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty: no text of its own, to append to */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** getStyle */
    Style m_7383_();

    /** copy */
    MutableComponent m_6881_();

    /** Chat JSON: {"text"|"translate"+"with", colour and format flags, "clickEvent", "extra"}. */
    final class Serializer {
        private Serializer() {}

        /** toJson: the component as chat JSON text */
        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        private static JsonElement toJson(Component component) {
            MutableComponent c = (MutableComponent) component;
            JsonObject json = new JsonObject();
            if (c.literal() != null) {
                json.addProperty("text", c.literal());
            } else {
                json.addProperty("translate", c.key());
                if (c.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args()) with.add(arg instanceof Component a ? toJson(a) : new JsonPrimitive(String.valueOf(arg)));
                    json.add("with", with);
                }
            }
            Style style = c.m_7383_();
            if (style.color() != null) json.addProperty("color", style.color().name().toLowerCase(Locale.ROOT));
            for (ChatFormatting format : style.formats()) json.addProperty(flag(format), true);
            if (style.clickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.clickEvent().action().id());
                click.addProperty("value", style.clickEvent().value());
                json.add("clickEvent", click);
            }
            if (!c.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.siblings()) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        /** Reads chat JSON (a string, an array of parts or an object) back into a component. */
        public static MutableComponent fromJson(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : json.getAsJsonArray()) {
                    if (first == null) first = fromJson(part); else first.m_7220_(fromJson(part));
                }
                if (first == null) throw new JsonParseException("Unexpected empty array of components");
                return first;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = fromJson(with.get(i));
                c = m_237110_(o.get("translate").getAsString(), args);
            } else {
                // Only text and translate objects are read by this stub; Minecraft's serializer
                // also reads score, selector, keybind and nbt components rather than throwing for
                // them.
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.f_131099_;
            // A hex colour such as "#FF0000" makes valueOf throw in this stub, whereas Minecraft
            // parses it into a colour.
            if (o.has("color")) style = style.m_131157_(ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase(Locale.ROOT)));
            for (ChatFormatting format : ChatFormatting.values()) {
                if (!format.m_126664_() && format != ChatFormatting.RESET && o.has(flag(format)) && o.get(flag(format)).getAsBoolean()) style = style.m_131157_(format);
            }
            // This stub ignores the hoverEvent, insertion and font keys; Minecraft reads them into
            // the style.
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT));
                style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
            }
            c.setStyle(style);
            if (o.has("extra")) for (JsonElement part : o.getAsJsonArray("extra")) c.m_7220_(fromJson(part));
            return c;
        }

        /** The JSON flag of a format: bold, italic, underlined, strikethrough, obfuscated. */
        private static String flag(ChatFormatting format) {
            return format == ChatFormatting.UNDERLINE ? "underlined" : format.name().toLowerCase(Locale.ROOT);
        }
    }
}
