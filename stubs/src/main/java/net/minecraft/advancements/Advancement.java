// Stand-in for Minecraft's Advancement (not the real class): an advancement read from a data pack: its criteria, requirements and display.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<List<String>> requirements;
    private final Component title;
    private final String frame;
    private final boolean announceToChat;

    /**
     * Reads the advancement's JSON: "criteria" (names; triggers are not run here), "requirements" (lists of criterion
     * names, each list met by any one of them; by default every criterion on its own) and "display" ("title",
     * "frame" task/goal/challenge, "announce_to_chat").
     */
    public Advancement(ResourceLocation id, JsonObject json) {
        this.id = id;
        List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
        List<List<String>> reqs = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> any = new ArrayList<>();
                for (JsonElement name : (JsonArray) group) any.add(name.getAsString());
                reqs.add(any);
            }
        } else {
            for (String name : criteria) reqs.add(List.of(name));
        }
        this.requirements = reqs;
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
        this.title = display == null ? null : Component.Serializer.fromJson(display.get("title"));
        this.frame = display != null && display.has("frame") ? display.get("frame").getAsString() : "task";
        this.announceToChat = display != null && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean());
    }

    /** getId */
    public ResourceLocation m_138327_() { return id; }

    /** Groups of criterion names; the advancement is done when each group has one completed. */
    public List<List<String>> requirements() { return requirements; }

    /** The chat line announcing that the player made it, or null when it has no display or does not announce. */
    public Component announcement(Component playerName) {
        if (!announceToChat) return null;
        return Component.m_237110_("chat.type.advancement." + frame, playerName, Component.m_237113_("[").m_7220_(title).m_130946_("]"));
    }
}
