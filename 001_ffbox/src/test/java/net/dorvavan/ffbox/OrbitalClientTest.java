/*
 * Checks what the client shows and plays for the Citadel and PRAETOR encounters by starting a real
 * game over a temporary run directory and reading its captured text output. Each test first writes
 * the encounter record with CitadelEventTest.save and only then calls Main.start, so the world
 * loads it. Output from ticks, commands, real-time waits and "hud" dumps is joined into one
 * string, and each assertion searches that string. Every test ends with quit and then confirms
 * that the full game output contains no "Exception".
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side of the Citadel and PRAETOR: snapshots received, pings, score and alarms played, the HUD panel, frames drawn. */
class OrbitalClientTest {
    @TempDir
    File run;

    @Test
    void citadelPingsScoreCountdownPanelAndVisualsCommand() throws Exception {
        // Paused 100 ms before the arrival pings of a 45 s countdown (impact 50 s, pings from 20 s).
        CitadelEventTest.save(run, "ffbox_citadel_encounter", CitadelEventTest.record(50_000L, 19_900L, 0b1));
        Main.Game game = Main.start(run, "world");
        // The five ticks pass while the encounter is paused, so the HUD should still show the
        // Detection phase.
        String out = game.ticks(5) + game.run("hud");
        assertTrue(out.contains("Detection") && out.contains("Paused"), out);
        // Resuming and letting 1 500 ms of real time pass moves elapsed from 19.9 s to about 21.4
        // s, past the first arrival ping.
        out = game.run("/ffcitadel resume") + CitadelEventTest.realTime(game, 1_500) + game.run("hud");
        assertTrue(out.contains("[sound] ffbox:nemesis_sector_ping") && out.contains("[sound] ffbox:citadel_beam_score"), out);
        assertTrue(out.contains("[Dev] [Unknown]"), out);
        // Exactly two HUD texts are expected: the Arrival label and a countdown. With impact at 50
        // s and about 21.4 s elapsed, roughly 28.6 s remain, which matches 00:2x.xxx.
        assertTrue(out.matches("(?s).*\\[hud] frame \\d+, Dev in minecraft:overworld: 2 texts\n\\s+\\d+,\\d+ Arrival\n\\s+\\d+,\\d+ 00:2\\d\\.\\d{3}\n.*"), out);
        // The atmosphere value 1.5 is above the 1.0 limit and is rejected. Only the shake value
        // takes effect, which is why status shows shake=0.5 next to an unchanged flash value.
        out = game.run("/ffcitadel_visuals shake 0.5", "/ffcitadel_visuals atmosphere 1.5", "/ffcitadel_visuals status");
        assertTrue(out.contains("[Dev] Citadel shake: 0.5 (this client session only)"), out);
        assertTrue(out.contains("Float must not be more than 1.0"), out);
        assertTrue(out.matches("(?s).*\\[Dev] Citadel render: [1-9]\\d* quads, \\d+ CPU us; shake=0.5 flash=0.65.*"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void praetorPreludeAlarmAndArrivalCuesPlayOnTheClient() throws Exception {
        // The start of the five-minute prelude: its first alarm cue falls at once.
        CitadelEventTest.save(run, "ffbox_praetor_encounter", PraetorEncounterTest.encounter(-300_000L, 128));
        Main.Game game = Main.start(run, "world");
        String out = game.ticks(5) + game.run("/ffpraetor resume") + game.ticks(10);
        assertTrue(out.contains("[sound] ffbox:nemesis.escalation_alarm\n"), out);
        // The game must quit before the record is saved again, so the next start reads the new
        // data.
        game.quit();
        // The same second argument with bit 0 also set, now 300 ms after arrival. Resuming plus
        // 500 ms of real time is enough to hear the beacon cue.
        CitadelEventTest.save(run, "ffbox_praetor_encounter", PraetorEncounterTest.encounter(300L, 128 | 1));
        game = Main.start(run, "world");
        out = game.run("/ffpraetor resume") + CitadelEventTest.realTime(game, 500);
        assertTrue(out.contains("[sound] minecraft:block.beacon.activate\n"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }
}
