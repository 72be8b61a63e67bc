// Stand-in for Minecraft's AdvancementProgress (not the real class): which criteria of an advancement a player has completed, and when.
package net.minecraft.advancements;

import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    private final List<List<String>> requirements;
    private final Map<String, String> completed = new LinkedHashMap<>();

    /** The progress of one advancement; saved completions of criteria it no longer has are dropped. */
    public AdvancementProgress(Advancement advancement, JsonObject saved) {
        this.requirements = advancement.requirements();
        if (saved != null && saved.has("criteria")) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : saved.getAsJsonObject("criteria").entrySet()) {
                if (isCriterion(e.getKey())) completed.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private boolean isCriterion(String name) {
        for (List<String> group : requirements) if (group.contains(name)) return true;
        return false;
    }

    /** isDone: every requirement group has a completed criterion */
    public boolean m_8193_() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            if (group.stream().noneMatch(completed::containsKey)) return false;
        }
        return true;
    }

    /** getRemainingCriteria: the criteria not yet completed (a new list) */
    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        for (List<String> group : requirements) for (String name : group) if (!completed.containsKey(name) && !remaining.contains(name)) remaining.add(name);
        return remaining;
    }

    /** Completes the criterion now; false when it is unknown or already completed. */
    public boolean grant(String criterion) {
        if (!isCriterion(criterion) || completed.containsKey(criterion)) return false;
        completed.put(criterion, ZonedDateTime.now().format(DATE));
        return true;
    }

    /** Whether any criterion is completed (only such progress is saved). */
    public boolean hasProgress() { return !completed.isEmpty(); }

    /** The saved form: {"criteria": {name: date}, "done": bool}. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        JsonObject criteria = new JsonObject();
        completed.forEach(criteria::addProperty);
        json.add("criteria", criteria);
        json.addProperty("done", m_8193_());
        return json;
    }
}
