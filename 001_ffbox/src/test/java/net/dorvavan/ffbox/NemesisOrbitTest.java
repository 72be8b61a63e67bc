/*
 * Tests the Nemesis orbit from start to finish through the launcher console. Each test starts a
 * world in a temp directory, issues commands, advances time with wait or ticks, and reads state
 * back through /ffbox_nemesis_debug, whose phase field phase() extracts. The assertions match
 * exact debug, chat and sound lines, so a renamed field or a reworded message breaks them. Some
 * tests quit and start the same directory to check that saved orbit data is restored, and one
 * edits the saved NBT between the two runs.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Nemesis orbit played through the launcher's console: its commands, the sequence machine, countermeasures, the client and saved data. */
class NemesisOrbitTest {
    /**
     * The match needs a space after the name, so it fails if phase is the last field on the debug
     * line.
     */
    private static final Pattern PHASE = Pattern.compile("phase=([A-Z_]+) ");
    @TempDir
    File run;
    private Main.Game game;

    @AfterEach
    void quit() {
        if (game != null) game.quit();
    }

    private String run(String... lines) {
        return game.run(lines);
    }

    /**
     * Fails the test when the debug output has no phase field.
     */
    private String phase() {
        Matcher m = PHASE.matcher(run("/ffbox_nemesis_debug"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void commandsAnswerOperatorsOnly() throws Exception {
        game = Main.start(run, "world");
        run("join Bob");
        assertTrue(run("as Bob /ffbox_nemesis_debug").contains("[Bob] Unknown or incomplete command"));
        // An unknown sequence name falls back to GLOBAL_SWEEP. A speed of 2 is accepted, while 9
        // is rejected by the argument's bound of 8.0.
        assertTrue(run("/ffbox_nemesis_sequence Dev bogus 2").contains("[Dev] Nemesis sequence GLOBAL_SWEEP targeting Dev at 2.0x speed."));
        assertTrue(run("/ffbox_nemesis_sequence Dev ping_pass 9").contains("Float must not be more than 8.0"));
        assertTrue(run("/ffbox_nemesis_detect Dev").contains("Nemesis is not currently searching that target."));
        run("/execute in minecraft:the_nether run tp Bob 0 70 0");
        // Bob is in the Nether, so no sequence can start for him.
        assertTrue(run("/ffbox_nemesis_sequence Bob ping_pass").contains("Nemesis sequence could not start."));
        // An unknown pass name falls back to PING.
        assertTrue(run("/ffbox_nemesis_pass Dev nonsense 0").contains("Nemesis direct phase PING targeting Dev."));
        run("/ffbox_nemesis_orbit Dev 3 200");
        assertEquals("SWEEP", phase());
        assertTrue(run("/ffbox_nemesis_detect Dev").contains("Nemesis detection forced for Dev"));
        assertTrue(run("/ffbox_nemesis_contact_serial Dev").contains("Nemesis detection serial for Dev: 1"));
        assertTrue(run("/ffbox_nemesis_escalate Dev").contains("Nemesis interdiction armed for Dev"));
        assertTrue(run("/ffbox_nemesis_clear").contains("Nemesis egress/return started."));
        run("/ffbox_nemesis_event_pos muzzle_flash 1 10 70 10");
        assertTrue(run("/ffbox_nemesis_visual_debug").contains("last=MUZZLE_FLASH intensity=1.00 gameTime=0 target=10.00,70.00,10.00"));
        assertTrue(run("/ffbox_nemesis_doctrine Dev hunt").contains("Nemesis doctrine for Dev set to HUNT."));
        assertTrue(run("/ffbox_nemesis_provoke Dev 30 40 I was loud").contains("anger +30.0, certainty +40.0, reason=I was loud"));
        assertTrue(run("/ffbox_nemesis_campaign_debug Dev").contains("Nemesis campaign Dev: doctrine=HUNT override=HUNT"));
        assertTrue(run("/ffbox_nemesis_test_artillery Dev").contains("Nemesis artillery test failed."));
        assertTrue(run("/ffbox_nemesis_hard_clear").contains("Nemesis hard-reset to its dormant/home state."));
        // A hard clear leaves the orbit at HOME, and resetting the awakening then returns it to
        // DORMANT.
        assertEquals("HOME", phase());
        assertTrue(run("/ffbox_nemesis_reset_awaken").contains("Nemesis awakening and uptime reset."));
        assertEquals("DORMANT", phase());
        assertTrue(run("/ffbox_nemesis_planetary start Dev 60").contains("Planetary Annihilation started around Dev for 60 seconds at severity 1"));
        // While a planetary event is active, no sequence can start. A second stop reports that
        // nothing is active.
        assertTrue(run("/ffbox_nemesis_sequence Dev ping_pass").contains("Nemesis sequence could not start."));
        assertTrue(run("/ffbox_nemesis_planetary stop").contains("Planetary Annihilation stopped."));
        assertTrue(run("/ffbox_nemesis_planetary stop").contains("No Planetary Annihilation event is active."));
    }

    @Test
    void aSequenceWalksItsPhasesAndComesHome() throws Exception {
        game = Main.start(run, "world");
        run("/ffbox_nemesis_sequence Dev ping_pass 8");
        Set<String> phases = new LinkedHashSet<>();
        // 80 samples taken 4 ticks apart cover 320 ticks at speed 8. LinkedHashSet keeps the order
        // in which phases were first seen and drops repeats, so a phase that lasts under 4 ticks
        // could be missed.
        for (int i = 0; i < 80; i++) {
            phases.add(phase());
            game.ticks(4);
        }
        assertEquals(List.of("DEORBIT", "APPROACH", "PING", "RETRACT", "EGRESS", "RETURN", "HOME"), new ArrayList<>(phases));
    }

    @Test
    void contactRisesInTheOpenAndStaysLowUnderCover() throws Exception {
        game = Main.start(run, "world");
        // The block at y 66 covers Dev, so the sweep cannot acquire him.
        String covered = run("/setblock 0 66 0 ffbox:reinforced_concrete", "/ffbox_nemesis_pass Dev sweep", "wait 15");
        assertTrue(covered.contains("[Dev] Dev has made the advancement [Reinforced Cover]"), covered);
        assertFalse(covered.contains("TARGET ACQUIRED"), covered);
        // Under reinforced concrete, cover is 1.00 and contact stays at 0 of the 27 needed.
        assertTrue(run("/ffbox_nemesis_debug").contains("phase=SWEEP sequenceId=2 target=Dev detected=false authorized=false contact=0.00/27.00 cover=1.00(REINFORCED_CONCRETE)"));
        // Breaking the block removes the cover, and contact rises to 40, past 27.
        String open = run("break 0 66 0", "/ffbox_nemesis_pass Dev sweep", "wait 15");
        assertTrue(open.contains("[Dev effect] minecraft:glowing for 160 ticks\n[Dev action bar] TARGET ACQUIRED"), open);
        assertTrue(run("/ffbox_nemesis_debug").contains("detected=true authorized=true contact=40.00/27.00 cover=0.00(OPEN)"));
    }

    @Test
    void aLockIsLostUnderCoverAndFiresOnlyWhenAuthorized() throws Exception {
        game = Main.start(run, "world");
        // A lock attempted under cover loses its target and moves to REACQUIRE.
        String covered = run("/setblock 0 66 0 ffbox:reinforced_concrete", "/ffbox_nemesis_pass Dev lock", "wait 3");
        assertTrue(covered.contains("[Dev action bar] TARGET LOST — SEARCH RESUMED"), covered);
        assertEquals("REACQUIRE", phase());
        run("break 0 66 0", "/ffbox_nemesis_pass Dev lock", "wait 8");
        // Contact at exactly 27 counts as detected but not authorized, and one more second loses
        // the lock.
        assertTrue(run("/ffbox_nemesis_debug").contains("phase=LOCK sequenceId=3 target=Dev detected=true authorized=false contact=27.00/27.00 cover=0.00(OPEN)"));
        assertTrue(run("wait 1").contains("TARGET LOST — SEARCH RESUMED"));
        run("/ffbox_nemesis_pass Dev lock");
        // Escalating arms the interdiction, so the lock holds for 9 and moves to INTERDICTION
        // instead of being lost.
        String armed = run("/ffbox_nemesis_escalate Dev", "wait 9");
        assertTrue(armed.contains("[Dev action bar] INTERDICTION AUTHORIZED"), armed);
        assertFalse(armed.contains("TARGET LOST"), armed);
        assertEquals("INTERDICTION", phase());
    }

    @Test
    void awakeningAfterUptimeGrantsTheRootAndSchedulesSweeps() throws Exception {
        game = Main.start(run, "world");
        // Bob is in the Nether, so the awakening grants him nothing.
        run("join Bob", "/execute in minecraft:the_nether run tp Bob 0 70 0");
        // Setting the uptime and waiting a single tick is enough to wake the station.
        String woke = run("/ffbox_nemesis_set_uptime 5184000", "wait 0.05");
        assertTrue(woke.contains("[Dev] Dev has made the advancement [Nemesis]"), woke);
        assertFalse(woke.contains("Bob has made the advancement"), woke);
        String debug = run("/ffbox_nemesis_debug");
        assertTrue(debug.contains("sequence=AWAKENING phase=AWAKENING") && debug.contains("autoSweepIn=216000"), debug);
        run("/ffbox_nemesis_hard_clear", "wait 0.05");
        game.quit();
        // The first sweep is due 216,000 ticks after the awakening; the saved due time is brought forward.
        File saved = new File(run, "world/data/ffbox_nemesis_state.dat");
        // Reads the saved file, sets NextAutomaticSweepGameTime under data to 40 and writes it
        // back while the game is stopped.
        CompoundTag file = NbtIo.m_128937_(saved);
        file.m_128469_("data").m_128356_("NextAutomaticSweepGameTime", 40L);
        NbtIo.m_128944_(file, saved);
        game = Main.start(run, "world");
        String swept = game.ticks(60);
        // On failure, the message carries the output, the debug line and the edited tag.
        assertTrue(swept.contains("[FFBOX_NEMESIS_SCHEDULER] automatic global sweep target=Dev"), game.output() + run("/ffbox_nemesis_debug") + file);
        assertEquals("DEORBIT", phase());
    }

    @Test
    void aChargedJammerJamsTheStation() throws Exception {
        game = Main.start(run, "world");
        run("/give Dev ffbox:nemesis_signal_jammer", "place 3 63 0");
        // 50 × 1,000,000 FE fills the jammer to the 50,000,000 its status reports.
        for (int i = 0; i < 50; i++) run("energy 3 63 0 1000000");
        assertTrue(run("use 3 63 0").contains("[Dev action bar] Nemesis signal jammer: off, 50000000 / 50000000 FE"));
        // The first use switches the charged jammer on before the sweep starts.
        run("use 3 63 0", "/ffbox_nemesis_pass Dev sweep", "wait 1");
        assertTrue(run("/ffbox_nemesis_debug").contains("phase=JAMMED sequenceId=2 target=Dev detected=false authorized=false contact=0.00/27.00 cover=0.00(OPEN) jammer=1.00"));
        String off = run("use 3 63 0");
        assertTrue(off.contains("Nemesis signal jammer: off") && off.contains("[lit=true]"), off);
        run("wait 1");
        // With the jammer off, the next second resumes SWEEP.
        assertEquals("SWEEP", phase());
        // Switched on again, a sneak-use starts a burnout and marks it for the player.
        String burnout = run("use 3 63 0", "sneak", "use 3 63 0");
        assertTrue(burnout.contains("Nemesis signal jammer: on, burnout") && burnout.contains("Dev has reached the goal [Burnout]"), burnout);
    }

    @Test
    void aChargedDecoyDrawsTheLockAndBurnsOut() throws Exception {
        game = Main.start(run, "world");
        run("/setblock 0 66 0 ffbox:reinforced_concrete", "/give Dev ffbox:nemesis_signal_decoy", "place 20 63 0");
        // 40 × 1,000,000 FE charges the decoy, and the concrete above Dev keeps the sweep off him.
        for (int i = 0; i < 40; i++) run("energy 20 63 0 1000000");
        String diverted = run("/ffbox_nemesis_pass Dev sweep", "wait 2");
        assertTrue(diverted.contains("[Dev action bar] FALSE SIGNATURE ACCEPTED — NEMESIS DIVERTED"), diverted);
        assertEquals("DECOY_LOCK", phase());
        assertTrue(run("use 20 63 0").contains("[Dev action bar] Nemesis signature decoy: off, cooling down, "));
    }

    @Test
    void theClientReceivesStateAndEventsAndPlaysThePhaseSounds() throws Exception {
        game = Main.start(run, "world");
        String lock = run("/ffbox_nemesis_pass Dev lock", "/ffbox_nemesis_event_pos muzzle_flash 1 10 70 10", "wait 1");
        assertTrue(lock.contains("[FFBOX_NEMESIS_VISUAL_CLIENT] serial=") && lock.contains("type=MUZZLE_FLASH intensity=1.00 target=10.00,70.00,10.00"), lock);
        assertTrue(lock.contains("[sound] ffbox:nemesis_lock_alarm"), lock);
        String home = run("/ffbox_nemesis_hard_clear", "wait 10");
        assertTrue(home.contains("[sound] stopped ffbox:nemesis_lock_alarm"), home);
        // No exception text may appear anywhere in the session's output.
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void aRunningSequenceIsRestoredAfterARestart() throws Exception {
        game = Main.start(run, "world");
        run("/ffbox_nemesis_pass Dev sweep", "wait 1");
        game.quit();
        game = Main.start(run, "world");
        assertTrue(game.output().contains("Restored Nemesis orbit sequence 2 phase SWEEP target Dev"), game.output());
        // The phase goes on from the age it had, as the world's clock goes on.
        String debug = run("/ffbox_nemesis_debug");
        // phaseAge 20 matches the one second of 20 ticks waited before the quit, so the restored
        // phase keeps its age instead of starting again.
        assertTrue(debug.contains("sequence=MANUAL phase=SWEEP sequenceId=2 target=Dev") && debug.contains("phaseAge=20/1320"), debug);
    }

    @Test
    void theInterdictionBridgeRetriesTwentyTimesThenReportsOnce() throws Exception {
        game = Main.start(run, "world");
        assertTrue(run("/ffbox_nemesis_force_full_interdiction Dev").contains("KubeJS payload bridge was requested."));
        // 600 ticks leave time for every retry and the single failure report.
        String out = game.ticks(600);
        assertTrue(out.contains("attempt=20 command='ffw_nemesis_bridge_start Dev 2'"), out);
        assertFalse(out.contains("attempt=21"), out);
        // split with a limit of -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the failure lines even if one ends the output. It must be exactly 1.
        assertEquals(1, out.split("KubeJS payload bridge failed after 20 attempts for target=Dev sequence=2", -1).length - 1, out);
        // ack=0 and ackSequence=-1 show that no acknowledgement came back after all 20 attempts.
        assertTrue(run("/ffbox_nemesis_bridge_debug Dev").contains("interdictionPending=1 interdictionSequence=2 authorized=true ack=0 ackSequence=-1 commandResult=0 attempts=20"));
    }
}
