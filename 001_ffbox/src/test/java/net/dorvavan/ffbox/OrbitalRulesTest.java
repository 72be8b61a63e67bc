/*
 * Exercises the encounter rules as plain static calls and data objects, without starting a game.
 * It covers Citadel phase boundaries and cue times, PRAETOR phases and the prelude schedule,
 * doctrine and weapon authorization, ballistic rounds and payloads, dossier offense bookkeeping
 * and heat, and session advancing and saved-data validation. Most assertions pin exact edge values
 * one millisecond or tick apart, so a change to a threshold shows up here first.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.dorvavan.ffbox.common.praetor.PraetorBallistics;
import net.dorvavan.ffbox.common.praetor.PraetorCombatData;
import net.dorvavan.ffbox.common.praetor.PraetorPrelude;
import net.dorvavan.ffbox.common.praetor.PraetorRules;
import net.dorvavan.ffbox.common.praetor.PraetorRules.Offense;
import net.dorvavan.ffbox.common.praetor.PraetorRules.Weapon;
import net.dorvavan.ffbox.common.praetor.PraetorSavedData;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The pure rules the Citadel and PRAETOR jobs rest on: timelines and cues, doctrine, ballistics, dossiers and saved sessions. */
class OrbitalRulesTest {
    @Test
    void citadelTimelinePhasesAndCues() {
        long impact = 50_000L;
        float lead = CitadelTimeline.DEFAULT_AUDIO_LEAD;
        // The Detection phase ends one millisecond before the 20 s arrival ping start.
        assertEquals(CitadelTimeline.Phase.DETECTION, CitadelTimeline.phase(19_999, impact, lead));
        assertEquals(CitadelTimeline.Phase.ARRIVAL, CitadelTimeline.phase(20_000, impact, lead));
        assertEquals(CitadelTimeline.Phase.APPROACH, CitadelTimeline.phase(40_000, impact, lead));
        // The Contact phase ends at 63 370 ms and Aftermath starts at 63 371 ms with the default
        // audio lead.
        assertEquals(CitadelTimeline.Phase.CONTACT, CitadelTimeline.phase(63_370, impact, lead));
        assertEquals(CitadelTimeline.Phase.AFTERMATH, CitadelTimeline.phase(63_371, impact, lead));
        assertEquals(CitadelTimeline.Phase.ORBIT, CitadelTimeline.phase(80_000, impact, lead));
        // Cue 4 at 64 871 ms falls 1 500 ms into Aftermath, and cue 5 at 71 371 ms falls 8 000 ms
        // into it.
        assertEquals(List.of(0L, 20_000L, 35_000L, 44_000L, 64_871L, 71_371L),
                List.of(0, 1, 2, 3, 4, 5).stream().map(i -> CitadelTimeline.cueAt(i, impact, lead)).toList());
        // Arrival pings start at 20 000 ms and are spaced one second apart, whatever the impact
        // time.
        assertEquals(List.of(20_000L, 21_000L, 22_000L), List.of(0, 1, 2).stream().map(i -> CitadelTimeline.arrivalPingAt(i, impact)).toList());
        // Bits 0 to 3 cover the cues at 0, 20 000, 35 000 and 44 000 ms, so a cue at exactly the
        // queried time counts as already past.
        assertEquals(0b1111, CitadelTimeline.cuesBefore(44_000L, impact, lead));
        // The countdown shows from 5 000 ms inclusive up to the impact time exclusive.
        assertTrue(CitadelTimeline.countdownVisible(5_000, impact) && !CitadelTimeline.countdownVisible(4_999, impact) && !CitadelTimeline.countdownVisible(impact, impact));
    }

    @Test
    void praetorTimelineAndPreludeSchedule() {
        // Any negative elapsed time counts as the prelude.
        assertEquals(PraetorTimeline.Phase.PRELUDE, PraetorTimeline.phase(-1));
        assertEquals(PraetorTimeline.Phase.EMP, PraetorTimeline.phase(45_000));
        assertEquals(PraetorTimeline.Phase.WITHDRAWAL, PraetorTimeline.phase(59_999));
        assertEquals(PraetorTimeline.Phase.ORBIT, PraetorTimeline.phase(108_000));
        // The battle charge still reads 14 at 47 999 ms and drops to 0 at 48 000 ms.
        assertEquals(14f, PraetorTimeline.battleCharge(47_999), 1e-4);
        assertEquals(0f, PraetorTimeline.battleCharge(48_000), 1e-4);
        // The prelude: two windows around the silence, the last cue 5.3 s before arrival at full volume.
        List<PraetorTimeline.SoundCue> cues = PraetorPrelude.cues(new UUID(7L, 11L));
        assertEquals(cues, PraetorPrelude.cues(new UUID(7L, 11L)));
        assertEquals(-300_000L, cues.get(0).at());
        assertEquals(-5_300L, cues.get(cues.size() - 1).at());
        assertEquals(1f, cues.get(cues.size() - 1).volume(), 1e-6);
        // Prelude start plus 173 s to 260 s is -127 000 to -40 000 ms, and no cue may fall
        // strictly inside that window.
        assertTrue(cues.stream().noneMatch(c -> c.at() > -300_000L + 173_000L && c.at() < -300_000L + 260_000L));
        for (int i = 1; i < cues.size(); i++) assertTrue(cues.get(i).at() - cues.get(i - 1).at() >= 10_000L);
    }

    @Test
    void doctrineAuthorizationRelaysAndSectors() {
        // An empty offense set means observation. Doomed alone means interdiction, adding spore
        // cultivation means siege, and WMD detonation means extermination.
        assertEquals(PraetorRules.Doctrine.OBSERVATION, PraetorRules.doctrine(Set.of()));
        assertEquals(PraetorRules.Doctrine.INTERDICTION, PraetorRules.doctrine(Set.of(Offense.DOOMED)));
        assertEquals(PraetorRules.Doctrine.SIEGE, PraetorRules.doctrine(Set.of(Offense.DOOMED, Offense.SPORE_CULTIVATION)));
        assertEquals(PraetorRules.Doctrine.EXTERMINATION, PraetorRules.doctrine(Set.of(Offense.WMD_DETONATION)));
        assertFalse(PraetorRules.authorized(Set.of(), Weapon.MISSILE, 100f));
        assertTrue(PraetorRules.authorized(Set.of(Offense.DOOMED), Weapon.PODS, 0f));
        assertFalse(PraetorRules.authorized(Set.of(Offense.SPORE_CULTIVATION), Weapon.SANCTION, 100f));
        // The sanction weapon needs the nemesis-destruction offense and a third argument of at
        // least 65. The value 64.9 is refused and 65 is allowed.
        assertFalse(PraetorRules.authorized(Set.of(Offense.NEMESIS_DESTRUCTION), Weapon.SANCTION, 64.9f));
        assertTrue(PraetorRules.authorized(Set.of(Offense.NEMESIS_DESTRUCTION), Weapon.SANCTION, 65f));
        assertEquals(3, PraetorRules.relaysRequired(Weapon.SANCTION, false));
        assertEquals(2, PraetorRules.relaysRequired(Weapon.BREACH, true));
        assertEquals(1, PraetorRules.relaysRequired(Weapon.MISSILE, false));
        // The block coordinates -1 and 511 map to sector indices -1 and 0, so negative coordinates
        // round down.
        assertEquals("minecraft:overworld:-1:0", PraetorRules.sectorKey("minecraft:overworld", -1, 511));
        // 2 400 ticks at 1 per 1 200 ticks takes 5 down to 3. A negative age leaves the value
        // unchanged and does not raise it.
        assertEquals(3f, PraetorRules.cool(5f, 2_400L), 1e-6);
        assertEquals(5f, PraetorRules.cool(5f, -100L), 1e-6);
    }

    @Test
    void ballisticsRoundsPayloadsAndCosts() {
        assertEquals(5, PraetorBallistics.rounds(Weapon.SANCTION, 0f));
        assertEquals(1, PraetorBallistics.rounds(Weapon.PODS, 0f));
        assertEquals(5, PraetorBallistics.rounds(Weapon.BREACH, 150f));
        assertEquals(7, PraetorBallistics.rounds(Weapon.ARTILLERY, 0f));
        assertEquals(35, PraetorBallistics.rounds(Weapon.BUNKER, 100f));
        assertEquals(25, PraetorBallistics.rounds(Weapon.SHELL, 50f));
        assertEquals(50, PraetorBallistics.rounds(Weapon.GAS, 100f));
        // A negative third argument still yields six missile rounds.
        assertEquals(6, PraetorBallistics.rounds(Weapon.MISSILE, -5f));
        // Artillery payloads are chosen by salvo index: 0 is bunker, 1 shell, 2 gas and 4 shell
        // again.
        assertEquals(List.of(PraetorBallistics.BUNKER, PraetorBallistics.SHELL, PraetorBallistics.GAS, PraetorBallistics.SHELL),
                List.of(0, 1, 2, 4).stream().map(s -> PraetorBallistics.payload(Weapon.ARTILLERY, s, 0)).toList());
        assertEquals(PraetorBallistics.GAS, PraetorBallistics.payload(Weapon.SHELL, 5, 0));
        assertEquals(PraetorBallistics.POD, PraetorBallistics.payload(Weapon.SANCTION, 0, 2));
        assertEquals(PraetorBallistics.MISSILE, PraetorBallistics.payload(Weapon.MISSILE, 3, 1));
        assertEquals(10, PraetorBallistics.cost(PraetorBallistics.POD));
        assertEquals(40, PraetorBallistics.interval(PraetorBallistics.POD));
        assertEquals(8, PraetorBallistics.cost(PraetorBallistics.BUNKER));
        assertEquals(1, PraetorBallistics.cost(PraetorBallistics.MISSILE));
        // The corridor is sampled every 4 blocks from the entry down to the target: one solid sample blocks it.
        BlockPos target = new BlockPos(0, 63, 0);
        assertTrue(PraetorBallistics.corridor(new net.minecraft.world.phys.Vec3(0.5, 138, 0.5), target, p -> true));
        // Samples whose coordinate from that accessor lies between 96 and 99 fail the predicate.
        // The vertical path from 138 down to 63 crosses that band.
        assertFalse(PraetorBallistics.corridor(new net.minecraft.world.phys.Vec3(0.5, 138, 0.5), target, p -> p.m_123342_() < 96 || p.m_123342_() > 99));
    }

    @Test
    void dossierRepeatsAndHeat() {
        // A dossier is fetched by player UUID from a fresh combat data object.
        PraetorCombatData.Dossier d = new PraetorCombatData().dossier(UUID.randomUUID());
        BlockPos pos = new BlockPos(10, 64, 10);
        // true means the offense is fresh.
        assertTrue(d.record(Offense.SPORE_CULTIVATION, 0L, "minecraft:overworld", pos, "Installed spore:incubator"));
        // A repeat at the same block within 1200 ticks is dropped; a later or elsewhere one is kept but not fresh.
        assertFalse(d.record(Offense.SPORE_CULTIVATION, 1_000L, "minecraft:overworld", pos, "again"));
        // The dropped repeat leaves the earlier source text in place.
        assertEquals("Installed spore:incubator", d.offenses.get(Offense.SPORE_CULTIVATION).source);
        // At 1 300 ticks the 1 200-tick window has passed: the source text is replaced, but the
        // call still returns false because the offense was already known.
        assertFalse(d.record(Offense.SPORE_CULTIVATION, 1_300L, "minecraft:overworld", pos, "later"));
        assertEquals("later", d.offenses.get(Offense.SPORE_CULTIVATION).source);
        assertEquals(EnumSet.of(Offense.SPORE_CULTIVATION), d.activeOffenses());
        // Heat cools 1 per 1200 ticks from the severity.
        assertEquals(64f, d.heat("minecraft:overworld", pos, 2_500L), 1e-4);
        d.clear(Offense.SPORE_CULTIVATION);
        assertTrue(d.activeOffenses().isEmpty());
        // Once cleared, the offense counts as fresh again, yet its first-seen tick stays 0 rather
        // than becoming 2 600.
        assertTrue(d.record(Offense.SPORE_CULTIVATION, 2_600L, "minecraft:overworld", pos, "again"));
        assertEquals(0L, d.offenses.get(Offense.SPORE_CULTIVATION).first);
        // An active Doomed designation keeps at least 35 heat everywhere.
        d.record(Offense.DOOMED, 2_700L, "minecraft:overworld", pos, "Active Doomed hard-mode state");
        // The Doomed floor holds even in a dimension with no recorded offense.
        assertEquals(35f, d.heat("minecraft:the_end", pos, 2_700L), 1e-4);
    }

    @Test
    void praetorSessionAdvanceDisruptAndQuarantine() {
        PraetorSavedData.Session s = new PraetorSavedData.Session(0f, 58f);
        // A 5 000 ms step from the -300 000 ms start moves elapsed only to -298 000.
        s.advance(5_000L);
        assertEquals(-298_000L, s.elapsed);
        s.elapsed = 47_000L;
        // From 47 000 to 48 500 ms the capacitor drains to 0 and heat reaches 70.
        s.advance(1_500L);
        assertEquals(0f, s.capacitor, 1e-6);
        assertEquals(70f, s.heat, 1e-6);
        s.advance(1_000L);
        // One more second cools heat from 70 to 68.8, a drop of 1.2.
        assertEquals(68.8f, s.heat, 1e-4);
        // At about 49 500 ms a relay disruption is still refused. At 65 000 ms relay and cooling
        // disruptions are accepted.
        assertFalse(s.disrupt("relay"));
        s.elapsed = 65_000L;
        assertTrue(s.disrupt("relay") && s.disrupt("cooling"));
        assertEquals(2, s.relays);
        assertFalse(s.disrupt("bogus"));
        // A repair brings the relays back from 2 to 3 and switches cooling back on.
        assertTrue(s.disrupt("repair"));
        assertTrue(s.relays == 3 && s.cooling);
        s.elapsed = 107_900L;
        s.advance(500L);
        // Advancing 500 ms from 107 900 stops at 108 000 instead of 108 400.
        assertEquals(108_000L, s.elapsed);
        // A saved session comes back paused before 65 s; an escaped record whose session precedes the warp is quarantined and kept.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("schema", 3);
        PraetorSavedData.Session early = new PraetorSavedData.Session(0f, 58f);
        early.elapsed = 50_000L;
        tag.m_128365_("session", early.save());
        PraetorSavedData loaded = PraetorSavedData.load(tag);
        // Elapsed of 50 000 ms is below 65 s, so the loaded session is paused and its revision is
        // 1.
        assertTrue(loaded.valid && loaded.session.paused && loaded.session.revision == 1L);
        tag.m_128379_("escaped", true);
        PraetorSavedData bad = PraetorSavedData.load(tag);
        assertFalse(bad.valid);
        // An invalid record saves back exactly the tag it was loaded from.
        assertEquals(tag, bad.m_7176_(new CompoundTag()));
        tag.m_128379_("escaped", false);
        // A cue value of 256 makes an otherwise acceptable record invalid.
        tag.m_128469_("session").m_128405_("cues", 256);
        assertFalse(PraetorSavedData.load(tag).valid);
        // Schema 3 is accepted and schema 4 is rejected.
        tag.m_128405_("schema", 4);
        assertFalse(PraetorSavedData.load(tag).valid);
    }
}
