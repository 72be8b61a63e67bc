/*
 * Unit checks of TowerRun's phase machine, TowerRunStore's site handout and record cap, and
 * TowerSavedData's load checks, all given no-op change callbacks. roster gives each player the
 * same overworld return point in argument order. clearNextFloor moves a run through one floor:
 * prepareFloor, arrival of every listed player, a one-enemy wave and its defeat. Calls carry the
 * run's current epoch, and several checks show that a call with an older epoch is refused. The
 * saved-data test writes one run, damages one field per case and expects load to throw
 * IllegalArgumentException.
 */
package net.dorvavan.ffbox.common.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** The rules a tower run rests on: its phases, lives, epochs and milestones, the store's sites, and the strict saved data. */
class TowerRunRulesTest {
    /**
     * One shared return point, with x and z of 0.5 at the centre of block 0,0 and y 63.
     */
    private static final TowerRun.ReturnPoint HOME = new TowerRun.ReturnPoint("minecraft:overworld", 0.5, 63, 0.5, 0, 0);
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    private static Map<UUID, TowerRun.ReturnPoint> roster(UUID... players) {
        // LinkedHashMap keeps the players in argument order.
        Map<UUID, TowerRun.ReturnPoint> roster = new LinkedHashMap<>();
        for (UUID p : players) roster.put(p, HOME);
        return roster;
    }

    /** Takes the run from its current floor through one wave of one enemy to FLOOR_CLEAR. */
    private static UUID clearNextFloor(TowerRun run, UUID... players) {
        assertTrue(run.prepareFloor(run.epoch(), 1));
        for (UUID p : players) assertTrue(run.arrive(p, run.epoch()));
        UUID enemy = UUID.randomUUID();
        assertTrue(run.startWave(run.epoch(), List.of(enemy)));
        assertTrue(run.defeat(enemy, run.epoch()));
        return enemy;
    }

    @Test
    void aRunClimbsToARestWhereMilestonesAreBankedOnlyOnExtract() {
        TowerRun run = TowerRun.create(UUID.randomUUID(), roster(a, b), 50, () -> {});
        // Trace: a arrives and a's repeat is refused; then b arrives and the phase moves to
        // WAVE_READY. The epoch read before startWave is refused afterwards, so starting the wave
        // moved the epoch on.
        assertTrue(run.prepareFloor(run.epoch(), 1));
        assertTrue(run.arrive(a, run.epoch()));
        assertEquals(TowerRun.Phase.FLOOR_TRANSFER, run.phase(), "the transfer waits for every member");
        assertFalse(run.arrive(a, run.epoch()));
        assertTrue(run.arrive(b, run.epoch()));
        assertEquals(TowerRun.Phase.WAVE_READY, run.phase());
        UUID enemy = UUID.randomUUID();
        long beforeWave = run.epoch();
        assertTrue(run.startWave(run.epoch(), List.of(enemy)));
        assertFalse(run.defeat(enemy, beforeWave), "a stale epoch is refused");
        assertTrue(run.defeat(enemy, run.epoch()));
        assertEquals(TowerRun.Phase.FLOOR_CLEAR, run.phase());
        assertFalse(run.prepareRest(run.epoch()), "floor 1 has no rest");
        // Clearing floors 2 to 5 leaves the run on floor 5, which has a milestone, so prepareFloor
        // is refused there until the rest is prepared and both players arrive.
        for (int floor = 2; floor <= 5; floor++) clearNextFloor(run, a, b);
        assertFalse(run.prepareFloor(run.epoch(), 1), "a milestone floor goes through a rest");
        assertTrue(run.prepareRest(run.epoch()));
        assertTrue(run.arrive(a, run.epoch()) && run.arrive(b, run.epoch()));
        assertEquals(TowerRun.Phase.REST, run.phase());
        // Floor 5 is pending for a in the rest; extract moves it to banked. b's abandon empties
        // b's pending set, and after it the phase is FINISHED.
        assertEquals(Set.of(5), run.member(a).pending());
        assertTrue(run.extract(a, run.epoch()));
        assertEquals(Set.of(5), run.member(a).banked());
        assertTrue(run.abandon(b, run.epoch()));
        assertEquals(Set.of(), run.member(b).pending(), "leaving without extracting forfeits the milestone");
        assertEquals(TowerRun.Phase.FINISHED, run.phase());
        assertTrue(run.confirmReturn(a, run.epoch()) && run.confirmReturn(b, run.epoch()) && run.allReturned());
    }

    @Test
    void eachLifeIsLostOnceAndTheLastOneEndsTheRun() {
        TowerRun run = TowerRun.create(UUID.randomUUID(), roster(a), 50, () -> {});
        assertFalse(run.eliminate(a, run.epoch(), 0), "no lives are lost outside combat");
        run.prepareFloor(run.epoch(), 1);
        run.arrive(a, run.epoch());
        run.startWave(run.epoch(), List.of(UUID.randomUUID()));
        // The loop traces three lives. Each eliminate with life index 0, 1 and 2 succeeds once, a
        // repeat with the same index is refused, and resumePlayer with the next index brings the
        // player back after the first two. After the third, a is OUT with 0 lives and the run has
        // FAILED.
        for (int life = 0; life < 3; life++) {
            assertTrue(run.eliminate(a, run.epoch(), life));
            assertFalse(run.eliminate(a, run.epoch(), life), "a second report of the same death");
            if (life < 2) assertTrue(run.resumePlayer(a, run.epoch(), life + 1));
        }
        assertEquals(TowerRun.Status.OUT, run.member(a).status());
        assertEquals(0, run.member(a).lives());
        assertEquals(TowerRun.Phase.FAILED, run.phase());
    }

    @Test
    void aRestoredRunWaitsInRecoveryUntilTheWorldMatches() {
        TowerRun live = TowerRun.create(UUID.randomUUID(), roster(a), 50, () -> {});
        live.prepareFloor(live.epoch(), 2);
        live.arrive(a, live.epoch());
        UUID enemy = UUID.randomUUID();
        live.startWave(live.epoch(), List.of(enemy));
        // Restoring a run saved in combat gives RECOVERY with an epoch one past the live run's, so
        // calls carrying the live run's epoch no longer match.
        TowerRun run = TowerRun.restore(live.snapshot(), () -> {});
        assertEquals(TowerRun.Phase.RECOVERY, run.phase());
        assertEquals(live.epoch() + 1, run.epoch());
        // resumeRecovery is given the enemies and the players found in the world. An empty enemy
        // set is refused, and the wave's one enemy lets the run return to COMBAT.
        assertFalse(run.resumeRecovery(run.epoch(), Set.of(), Set.of(a)), "an enemy is missing");
        assertTrue(run.resumeRecovery(run.epoch(), Set.of(enemy), Set.of(a)));
        assertEquals(TowerRun.Phase.COMBAT, run.phase());
        run.abort();
        assertEquals(TowerRun.Phase.FAILED, run.phase());
    }

    @Test
    void theStoreGivesTheLowestFreeSiteAndKeepsAPlayerInOneRun() {
        // Two sites: a's first run takes one and a second run for a is refused; b's run gets site
        // 1, and a run for a new player is refused while both are held.
        TowerRunStore store = new TowerRunStore(2, () -> {});
        TowerRun first = store.create(UUID.randomUUID(), roster(a), 50);
        assertThrows(IllegalStateException.class, () -> store.create(UUID.randomUUID(), roster(a), 50), "a is still in a run");
        TowerRun second = store.create(UUID.randomUUID(), roster(b), 50);
        assertEquals(1, store.site(second.id()));
        assertThrows(IllegalStateException.class, () -> store.create(UUID.randomUUID(), roster(UUID.randomUUID()), 50), "both sites held");
        first.abort();
        // After abort, cleanup is acknowledged only once a's return is confirmed, and only once;
        // the next run then gets site 0, the lowest free one.
        assertFalse(store.acknowledgeCleanup(first.id(), first.epoch()), "a has not come back yet");
        first.confirmReturn(a, first.epoch());
        assertTrue(store.acknowledgeCleanup(first.id(), first.epoch()));
        assertFalse(store.acknowledgeCleanup(first.id(), first.epoch()));
        assertEquals(0, store.site(store.create(UUID.randomUUID(), roster(a), 50).id()), "the cleaned site is free again");
        List<TowerRunStore.Entry> saved = store.snapshot();
        // A snapshot with the same entry listed twice is refused on restore.
        assertThrows(IllegalArgumentException.class, () -> TowerRunStore.restore(2, List.of(saved.get(1), saved.get(1)), () -> {}));
        // Cleaned runs make room once the record cap is reached, so the tower stays usable.
        TowerRunStore busy = new TowerRunStore(1, () -> {});
        // The loop runs MAX_RECORDS + 1 times on a single site. Each create succeeding shows that
        // the previous run's cleanup freed the site, and the final count shows that the store
        // keeps no more than MAX_RECORDS records.
        for (int i = 0; i <= TowerRunStore.MAX_RECORDS; i++) {
            TowerRun done = busy.create(UUID.randomUUID(), roster(b), 50);
            done.abort();
            done.confirmReturn(b, done.epoch());
            assertTrue(busy.acknowledgeCleanup(done.id(), done.epoch()));
        }
        assertEquals(TowerRunStore.MAX_RECORDS, busy.snapshot().size());
    }

    @Test
    void savedDataRoundTripsAndRefusesAnyDamagedField() {
        TowerSavedData data = new TowerSavedData();
        TowerRun run = data.runs().create(UUID.randomUUID(), roster(a, b), 50);
        run.prepareFloor(run.epoch(), 1);
        // The run was saved after prepareFloor and comes back in RECOVERY with the same players.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        TowerRun loaded = TowerSavedData.load(saved.m_6426_()).runs().get(run.id());
        assertEquals(TowerRun.Phase.RECOVERY, loaded.phase());
        assertEquals(run.players(), loaded.players());
        // One damaged field per case: schema 2, SiteCount removed, Floor as a string, the phase
        // name LOBBY, floor 51, a repeated pending 5, a banked 5 on a floor-1 run, 4 lives, a
        // dimension id with upper case and a space, and the same Arrived id twice.
        List<Consumer<CompoundTag>> damage = List.of(
                t -> t.m_128405_("Schema", 2),
                t -> t.m_128473_("SiteCount"),
                t -> run(t).m_128359_("Floor", "1"),
                t -> run(t).m_128359_("Phase", "LOBBY"),
                t -> run(t).m_128405_("Floor", 51),
                t -> member(t).m_128385_("Pending", new int[] {5, 5}),
                t -> member(t).m_128385_("Banked", new int[] {5}),
                t -> member(t).m_128405_("Lives", 4),
                t -> member(t).m_128469_("Origin").m_128359_("Dimension", "Over World"),
                t -> { ListTag ids = run(t).m_128437_("Arrived", 10); CompoundTag id = new CompoundTag(); id.m_128362_("Id", a); ids.add(id); ids.add(id.m_6426_()); });
        for (Consumer<CompoundTag> change : damage) {
            CompoundTag broken = saved.m_6426_();
            change.accept(broken);
            assertThrows(IllegalArgumentException.class, () -> TowerSavedData.load(broken));
        }
    }

    /**
     * run and member reach the Run compound of the first Runs entry and the first entry of its
     * Members list.
     */
    private static CompoundTag run(CompoundTag saved) { return saved.m_128437_("Runs", 10).m_128728_(0).m_128469_("Run"); }

    private static CompoundTag member(CompoundTag saved) { return run(saved).m_128437_("Members", 10).m_128728_(0); }
}
