/*
 * Reads the tower blueprint JSON into immutable records: fifty floors, each with one to four enemy
 * waves, and ten reward pools, one for each fifth floor. load reads the bundled resource through
 * the server, calls parse, then rejects unapproved content and any enemy or item id that fails a
 * BuiltInRegistries check. parse enforces every count, range and ordering, so floor and reward can
 * find entries by index arithmetic alone.
 */
package net.dorvavan.ffbox.common.tower;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Frontier Tower blueprint loaded from JSON. */
public record TowerContent(
        boolean approved,
        String npcDialogue,
        String exitQuestion,
        String exitYes,
        String exitNo,
        List<Floor> floors,
        List<Reward> rewards) {
    public record Enemy(String entity, int count, double hp) {}
    public record Floor(int number, String hint, double damageMultiplier, List<List<Enemy>> waves) {}
    public record Bundle(String item, int count) {}
    public record Reward(int floor, List<Bundle> pool) {}

    /** Compact constructor copies the floor and reward lists. */
    public TowerContent {
        floors = List.copyOf(floors);
        rewards = List.copyOf(rewards);
    }

    /**
     * Floors are stored in order from 1, so number n sits at index n-1; numbers outside 1 to 50
     * make List.get throw.
     */
    public Floor floor(int number) { return floors.get(number - 1); }
    /**
     * Integer division maps floor 15 to index 2, the floor-15 pool; floor 7 maps to the floor-5
     * pool, and any floor below 5 gives index -1 and throws.
     */
    public Reward reward(int floor) { return rewards.get(floor / 5 - 1); }

    static TowerContent load(MinecraftServer server) throws Exception {
        // Try-with-resources closes the reader and the stream on both success and failure.
        try (InputStream input = server.m_177941_().m_215595_(new ResourceLocation("ffbox", "tower/frontier_tower.json"));
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            TowerContent content = parse(reader);
            // Approval is checked after parsing, so a malformed file fails with parse's error
            // before the approval message appears.
            if (!content.approved) throw new IllegalStateException("Tower content is pending owner approval");
            for (Floor floor : content.floors) for (List<Enemy> wave : floor.waves) for (Enemy mob : wave)
                if (!BuiltInRegistries.f_256780_.m_7804_(new ResourceLocation(mob.entity)))
                    throw new IllegalStateException("Missing tower enemy: " + mob.entity);
            for (Reward reward : content.rewards) for (Bundle item : reward.pool)
                if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(item.item)))
                    throw new IllegalStateException("Missing tower reward: " + item.item);
            return content;
        }
    }

    public static TowerContent parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.get("schema").getAsInt() != 1) throw new IllegalArgumentException("Tower content schema");
        List<Floor> floors = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("floors")) {
            JsonObject row = value.getAsJsonObject();
            int number = row.get("number").getAsInt();
            // Rows must number 1, 2, 3 in file order with none skipped, and together with the
            // 50-floor check below this fixes the list at exactly floors 1 to 50.
            if (number != floors.size() + 1 || number > 50) throw new IllegalArgumentException("Tower floor sequence");
            double multiplier = row.get("damageMultiplier").getAsDouble();
            // Non-finite values are rejected explicitly, because every comparison with NaN is
            // false and NaN would otherwise pass the range test.
            if (!Double.isFinite(multiplier) || multiplier < .25 || multiplier > 3) throw new IllegalArgumentException("Tower damage scale");
            List<List<Enemy>> waves = new ArrayList<>();
            for (JsonElement rawWave : row.getAsJsonArray("waves")) {
                List<Enemy> wave = new ArrayList<>(); int total = 0;
                for (JsonElement rawMob : rawWave.getAsJsonArray()) {
                    JsonObject mob = rawMob.getAsJsonObject();
                    String id = identifier(mob, "entity"); int count = mob.get("count").getAsInt(); double hp = mob.get("hp").getAsDouble();
                    // These bounds apply to each entry alone; the whole wave is limited separately
                    // below.
                    if (count < 1 || count > 16 || !Double.isFinite(hp) || hp < 1 || hp > 10000) throw new IllegalArgumentException("Tower enemy bounds");
                    wave.add(new Enemy(id, count, hp)); total += count;
                }
                // The total counts across all entries: two entries of 16 and 10 sum to 26 and are
                // rejected, and an empty wave sums to 0 and is rejected too.
                if (total < 1 || total > 24) throw new IllegalArgumentException("Tower wave budget");
                waves.add(List.copyOf(wave));
            }
            if (waves.isEmpty() || waves.size() > 4) throw new IllegalArgumentException("Tower wave count");
            floors.add(new Floor(number, text(row, "hint"), multiplier, List.copyOf(waves)));
        }
        if (floors.size() != 50) throw new IllegalArgumentException("Tower must define all fifty floors");
        List<Reward> rewards = new ArrayList<>();
        for (JsonElement value : root.getAsJsonArray("rewards")) {
            JsonObject row = value.getAsJsonObject(); int floor = row.get("floor").getAsInt();
            // The nth reward row must name floor n×5, so the third row must say 15; with the
            // ten-row check below, that covers floors 5 to 50.
            if (floor != (rewards.size() + 1) * 5 || floor > 50) throw new IllegalArgumentException("Tower reward sequence");
            List<Bundle> pool = new ArrayList<>();
            for (JsonElement rawItem : row.getAsJsonArray("pool")) {
                JsonObject item = rawItem.getAsJsonObject(); int count = item.get("count").getAsInt();
                if (count < 1 || count > 64) throw new IllegalArgumentException("Tower reward count");
                pool.add(new Bundle(identifier(item, "item"), count));
            }
            if (pool.isEmpty() || pool.size() > 16) throw new IllegalArgumentException("Tower reward pool");
            rewards.add(new Reward(floor, List.copyOf(pool)));
        }
        if (rewards.size() != 10) throw new IllegalArgumentException("Tower must define ten rewards");
        // approved is only read here and not enforced, so parse accepts unapproved content and
        // load does the rejecting.
        return new TowerContent(root.get("approved").getAsBoolean(), text(root, "npcDialogue"), text(root, "exitQuestion"),
                text(root, "exitYes"), text(root, "exitNo"), floors, rewards);
    }

    private static String identifier(JsonObject row, String field) {
        String value = row.get(field).getAsString();
        // Ids must be a lowercase namespace and path separated by a colon, and the registry check
        // in load relies on this format.
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Tower registry identifier");
        return value;
    }
    private static String text(JsonObject row, String field) {
        String value = row.get(field).getAsString();
        // Blank text, text over 256 characters, and text with any control character such as a
        // newline are all rejected.
        if (value.isBlank() || value.length() > 256 || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Tower text bounds");
        return value;
    }
}
