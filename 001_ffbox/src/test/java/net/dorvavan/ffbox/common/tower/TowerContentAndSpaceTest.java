/*
 * Checks, without a running game, the parsed tower content, the reward index, the transition
 * latch, the arena bounds check and the chunk claim plan. The content test parses the shipped
 * frontier_tower.json once as it stands. It then reloads the file for each single damaging edit
 * and expects TowerContent.parse to throw IllegalArgumentException. floors, mob and pool reach
 * into that JSON: the floor list, the first mob of the first floor's first wave, and the first
 * reward's pool.
 */
package net.dorvavan.ffbox.common.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The tower's content rules, its reward pick, and the rules of space and time it checks players against. */
class TowerContentAndSpaceTest {
    /**
     * Each call opens and parses the resource again, so every edit starts from an unchanged copy.
     */
    private static JsonObject shipped() throws Exception {
        try (Reader in = new InputStreamReader(TowerContentAndSpaceTest.class.getResourceAsStream("/data/ffbox/tower/frontier_tower.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static JsonArray floors(JsonObject c) { return c.getAsJsonArray("floors"); }

    private static JsonObject mob(JsonObject c) { return floors(c).get(0).getAsJsonObject().getAsJsonArray("waves").get(0).getAsJsonArray().get(0).getAsJsonObject(); }

    private static JsonArray pool(JsonObject c) { return c.getAsJsonArray("rewards").get(0).getAsJsonObject().getAsJsonArray("pool"); }

    @Test
    void theShippedContentPassesAndEachBrokenRuleIsRefused() throws Exception {
        TowerContent content = TowerContent.parse(new StringReader(shipped().toString()));
        assertEquals(50, content.floors().size());
        // reward(50) gives the milestone of floor 50 itself, and reward(7) falls back to floor 5.
        assertEquals(50, content.reward(50).floor());
        assertEquals(5, content.reward(7).floor(), "between milestones the last one counts");
        // Each entry breaks one rule: a schema of 2, one floor removed, the floor at index 3
        // renumbered 3, a damage multiplier of 3.5, no waves, four extra waves, a mob count of 17,
        // zero hp, two mobs of 13 in one wave, the entity "Zombie", a reward removed, an item
        // count of 65, fifteen extra pool entries, a blank exitYes, a two-line exitQuestion and
        // 257 characters of dialogue.
        List<Consumer<JsonObject>> broken = List.of(
                c -> c.addProperty("schema", 2),
                c -> floors(c).remove(49),
                c -> floors(c).get(3).getAsJsonObject().addProperty("number", 3),
                c -> floors(c).get(0).getAsJsonObject().addProperty("damageMultiplier", 3.5),
                c -> floors(c).get(0).getAsJsonObject().add("waves", new JsonArray()),
                c -> { JsonArray waves = floors(c).get(0).getAsJsonObject().getAsJsonArray("waves"); for (int i = 0; i < 4; i++) waves.add(waves.get(0).deepCopy()); },
                c -> mob(c).addProperty("count", 17),
                c -> mob(c).addProperty("hp", 0),
                c -> { mob(c).addProperty("count", 13); floors(c).get(0).getAsJsonObject().getAsJsonArray("waves").get(0).getAsJsonArray().add(mob(c).deepCopy()); },
                c -> mob(c).addProperty("entity", "Zombie"),
                c -> c.getAsJsonArray("rewards").remove(0),
                c -> pool(c).get(0).getAsJsonObject().addProperty("count", 65),
                c -> { for (int i = 0; i < 15; i++) pool(c).add(pool(c).get(0).deepCopy()); },
                c -> c.addProperty("exitYes", " "),
                c -> c.addProperty("exitQuestion", "Leave?\nNow"),
                c -> c.addProperty("npcDialogue", "x".repeat(257)));
        for (Consumer<JsonObject> change : broken) {
            JsonObject c = shipped();
            change.accept(c);
            // The failure message shows the first 80 characters of the edited JSON, which
            // identifies the case.
            assertThrows(IllegalArgumentException.class, () -> TowerContent.parse(new StringReader(c.toString())), c.toString().substring(0, 80));
        }
    }

    @Test
    void aRewardPickIsFixedPerRunPlayerAndFloorAndSpreadsOverThePool() {
        UUID run = UUID.randomUUID(), player = UUID.randomUUID();
        // The same run, player, floor and pool size give the same index. Over 64 random run ids on
        // floor 10 with a pool of 3, every pick stays in 0..2 and all three indices occur.
        assertEquals(TowerRewards.index(run, player, 5, 3), TowerRewards.index(run, player, 5, 3));
        Set<Integer> picks = new HashSet<>();
        for (int i = 0; i < 64; i++) {
            int pick = TowerRewards.index(UUID.randomUUID(), player, 10, 3);
            assertTrue(pick >= 0 && pick < 3);
            picks.add(pick);
        }
        assertEquals(Set.of(0, 1, 2), picks);
    }

    @Test
    void aTransitionMovesAfterTheHoldOnceEveryScreenIsPaintedAndLapses() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // Trace: a token that is not the slot's is refused. With the slot's token, a third
        // argument of 1 is refused before the move and 0 is accepted. mayMove(160) stays false
        // while b has not acknowledged; once b is removed, 159 is false and 160 true. After the
        // slot is marked moved the two cases swap, 0 being refused and 1 accepted. expired turns
        // true at 700 and not at 699.
        TowerTransitionLatch latch = new TowerTransitionLatch(List.of(a, b), 100);
        assertFalse(latch.acknowledge(a, UUID.randomUUID(), 0), "a foreign token");
        assertFalse(latch.acknowledge(a, latch.slot(a).token, 1), "arrival before the move");
        assertTrue(latch.acknowledge(a, latch.slot(a).token, 0));
        assertFalse(latch.mayMove(160), "b has not painted");
        latch.remove(b);
        assertFalse(latch.mayMove(159));
        assertTrue(latch.mayMove(160));
        latch.slot(a).moved = true;
        assertFalse(latch.acknowledge(a, latch.slot(a).token, 0));
        assertTrue(latch.acknowledge(a, latch.slot(a).token, 1));
        assertFalse(latch.expired(699));
        assertTrue(latch.expired(700));
    }

    @Test
    void theArenaCountsOnlyPlayingMembersInCombatAndTouchingAWallIsOutside() {
        UUID a = UUID.randomUUID();
        TowerRun run = TowerRun.create(UUID.randomUUID(), Map.of(a, new TowerRun.ReturnPoint("minecraft:overworld", 0, 63, 0, 0, 0)), 50, () -> {});
        TowerArenaBounds arena = TowerTestLayout.boundary(0, 1);
        // The body spans x 20 to 20.6 and z 8470 to 8470.6 in floor 1's arena. Before prepareFloor
        // and arrive, the check gives INACTIVE even in the overworld.
        TowerArenaBounds.Box body = new TowerArenaBounds.Box(20, 62, 8470, 20.6, 63.8, 8470.6);
        assertEquals(TowerArenaBounds.Result.INACTIVE, arena.check(run, a, run.epoch(), "minecraft:overworld", body));
        run.prepareFloor(run.epoch(), 1);
        run.arrive(a, run.epoch());
        assertEquals(TowerArenaBounds.Result.INSIDE, arena.check(run, a, run.epoch(), "ffbox:tower_test", body));
        // A call carrying an epoch one behind the run's is INACTIVE, and the right epoch in the
        // overworld gives WRONG_DIMENSION.
        assertEquals(TowerArenaBounds.Result.INACTIVE, arena.check(run, a, run.epoch() - 1, "ffbox:tower_test", body));
        assertEquals(TowerArenaBounds.Result.WRONG_DIMENSION, arena.check(run, a, run.epoch(), "minecraft:overworld", body));
        // A box reaching x 46 is BOUNDARY rather than INSIDE, although it starts at 45.4.
        assertEquals(TowerArenaBounds.Result.BOUNDARY, arena.check(run, a, run.epoch(), "ffbox:tower_test", new TowerArenaBounds.Box(45.4, 62, 8470, 46, 63.8, 8470.6)));
    }

    @Test
    void aClaimPlanSplitsFreeAndOwnChunksAndRefusesAnyOtherOwner() {
        TowerClaimPlan.Owner tower = new TowerClaimPlan.Owner(UUID.randomUUID(), 1);
        // Blocks x -17 to 15 cover chunks -2, -1 and 0, since -17 floor-divided by 16 is -2; z 0
        // to 15 is chunk row 0. The lookup marks chunk -2 as the tower's own, so it goes to
        // alreadyOwned and the other two to missing, in ascending x.
        TowerClaimPlan.Plan plan = TowerClaimPlan.inspect("ffbox:tower_test", -17, 0, 15, 15, tower,
                chunk -> chunk.x() == -2 ? tower : null);
        assertEquals(List.of(new TowerClaimPlan.Chunk("ffbox:tower_test", -2, 0)), plan.alreadyOwned());
        assertEquals(List.of(new TowerClaimPlan.Chunk("ffbox:tower_test", -1, 0), new TowerClaimPlan.Chunk("ffbox:tower_test", 0, 0)), plan.missing());
        // An owner that differs only in its second field, here 2 instead of 1, is refused as
        // another owner.
        assertThrows(IllegalStateException.class, () -> TowerClaimPlan.inspect("ffbox:tower_test", 0, 0, 15, 15, tower,
                chunk -> new TowerClaimPlan.Owner(tower.player(), 2)), "the same player under another sub-config");
        // Blocks 0 to 512 by 0 to 511 cover 33 by 32 chunks, 1,056 in all. The lookup throws
        // AssertionError if it is ever reached, so the size must be refused before any chunk is
        // looked up.
        assertThrows(IllegalArgumentException.class, () -> TowerClaimPlan.inspect("ffbox:tower_test", 0, 0, 32 * 16, 32 * 16 - 1, tower, chunk -> {
            throw new AssertionError("no lookup past the budget");
        }));
    }
}
