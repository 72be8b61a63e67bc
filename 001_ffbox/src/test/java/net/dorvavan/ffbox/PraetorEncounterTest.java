/*
 * Drives a started game through the PRAETOR operator commands and checks their replies in the
 * console text each step returns. encounter builds the saved record that the second test plants
 * under ffbox_praetor_encounter before starting, so the game loads a session part-way through; the
 * Citadel record and the real-time wait come from CitadelEventTest's helpers. Each test quits the
 * game and then asserts that no exception text appeared in the whole output. The first test also
 * reads the combat file written on quit.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ffpraetor and the PRAETOR session it drives: arrival, dialogue, the warp and its refusals. */
class PraetorEncounterTest {
    /**
     * JUnit gives each test its own temporary directory, so every game starts with a fresh world
     * and saved files.
     */
    @TempDir
    File run;

    /**
     * Builds a schema-3, armed record whose session is at the given elapsed milliseconds and cues
     * value; a negative elapsed is before arrival, as -1000 puts the session one second ahead of
     * it. The other session fields are fixed: elevation 58, capacitor 100, three relays and
     * cooling on.
     */
    static CompoundTag encounter(long elapsed, int cues) {
        CompoundTag session = new CompoundTag();
        session.m_128362_("id", UUID.randomUUID());
        session.m_128356_("elapsed", elapsed);
        session.m_128405_("cues", cues);
        session.m_128350_("elevation", 58F);
        session.m_128350_("capacitor", 100F);
        session.m_128405_("relays", 3);
        session.m_128379_("cooling", true);
        CompoundTag data = new CompoundTag();
        data.m_128405_("schema", 3);
        data.m_128379_("armed", true);
        data.m_128365_("session", session);
        return data;
    }

    @Test
    void operatorCommandsAndTheirRefusals() throws Exception {
        Main.Game game = Main.start(run, "world");
        game.ticks(20);
        // With no session yet, pause is refused, gas reports every figure at zero, and an unknown
        // weapon name is refused; the last command starts the Citadel event the later steps check.
        String out = game.run("/ffpraetor pause", "/ffpraetor gas", "/ffpraetor test nuke", "/ffcitadel start 45 confirm");
        assertTrue(out.contains("[Dev] No PRAETOR encounter."), out);
        assertTrue(out.contains("[Dev] Field 0% | Air-path exposure 0% | Hazmat 0% | Doomed unavailable"), out);
        assertTrue(out.contains("[Dev] Unknown weapon nuke."), out);
        // The operator test lifts a test-only session to recovery, then each weapon is refused as its absent mod requires;
        // the running Citadel event is left running.
        out = game.run("/ffpraetor test pods 2", "/ffpraetor test artillery", "/ffpraetor test breach", "wait 1", "/ffpraetor status", "/ffcitadel status");
        assertTrue(out.contains("[Dev] Matched Soldats PRAETOR API missing; refusing unrestricted troops"), out);
        assertTrue(out.contains("[Dev] Warium payloads unavailable; no placeholder substitute will be fired"), out);
        assertTrue(out.contains("[Dev] Continuity Breach requires an offender in the End"), out);
        // Both status replies land in one string, so each check matches a fragment rather than a
        // whole line.
        assertTrue(out.contains("escaped=false") && out.contains("phase=ORBIT elapsedMs=108000 paused=false") && out.contains("relays=3") && out.contains("online=true"), out);
        assertTrue(out.contains("completed=false") && out.contains("phase=DETECTION"), out);
        // While PRAETOR holds the encounter, pausing the Citadel is refused. One relay disruption
        // takes relays from 3 to 2, and status then shows online=false.
        out = game.run("/ffcitadel pause", "/ffpraetor disrupt relay", "/ffpraetor disrupt bogus", "/ffpraetor pause", "/ffpraetor status");
        assertTrue(out.contains("[Dev] PRAETOR controls the current encounter. Use /ffpraetor pause, resume or abort."), out);
        assertTrue(out.contains("[Dev] PRAETOR relay disrupted.") && out.contains("[Dev] Cannot disrupt bogus now"), out);
        assertTrue(out.contains("paused=true") && out.contains("relays=2") && out.contains("online=false"), out);
        // Abort from a pause ends the session and releases the combat director.
        out = game.run("/ffpraetor abort", "/ffpraetor status");
        assertTrue(out.contains("[Dev] PRAETOR encounter: abort"), out);
        assertTrue(out.contains("armed=false escaped=false idle"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
        // The file is read only after quit, when the game has written it; the paused flag in its
        // data compound must be false.
        assertFalse(net.minecraft.nbt.NbtIo.m_128937_(new File(run, "world/data/ffbox_praetor_combat.dat")).m_128469_("data").m_128471_("paused"));
    }

    @Test
    void arrivalDialogueAndWarp() throws Exception {
        // A saved prelude one second before arrival comes back paused; resumed, it arrives and grants the root advancement.
        CitadelEventTest.save(run, "ffbox_praetor_encounter", encounter(-1_000L, 128));
        Main.Game game = Main.start(run, "world");
        // The 2,800 ms of real time take the -1,000 ms prelude past arrival. The disrupt sent
        // before resume is refused while the session is still in the prelude.
        String out = game.run("/ffpraetor status", "/ffpraetor disrupt relay", "/ffpraetor resume") + CitadelEventTest.realTime(game, 2_800);
        assertTrue(out.contains("phase=PRELUDE elapsedMs=-1000 paused=true"), out);
        assertTrue(out.contains("[Dev] Cannot disrupt relay now"), out);
        assertTrue(out.contains("[Dev] [PRAETOR] This is PRAETOR. Orbital enforcement has arrived over Earth."), out);
        assertTrue(out.contains("[Dev] Dev has made the advancement [PRAETOR]"), out);
        game.quit();

        // Just before the warp: the Citadel departs (its completion kept) and PRAETOR is marked escaped.
        CitadelEventTest.save(run, "ffbox_praetor_encounter", encounter(54_500L, 128 | 0b11111));
        // The completed flag is set on top of the helper's record so the test can check that it
        // survives the departure.
        CompoundTag citadel = CitadelEventTest.record(50_000L, 80_000L, 0b111111);
        citadel.m_128379_("completed", true);
        CitadelEventTest.save(run, "ffbox_citadel_encounter", citadel);
        game = Main.start(run, "world");
        // The pieces are joined in order: resume, then one real second, then both status replies.
        out = game.run("/ffpraetor resume") + CitadelEventTest.realTime(game, 1_000) + game.run("/ffpraetor status", "/ffcitadel status");
        assertTrue(out.contains("[Dev] [PRAETOR] The Citadel has warped away. Contact lost."), out);
        assertTrue(out.contains("escaped=true") && out.contains("phase=WITHDRAWAL"), out);
        assertTrue(out.contains("completed=true") && out.contains(" idle"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }
}
