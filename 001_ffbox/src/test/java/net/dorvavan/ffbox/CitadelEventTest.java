package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Citadel event through /ffcitadel: refusals, cues on the wall clock, the stall pause, saving, the beam's end and quarantine. */
class CitadelEventTest {
    @TempDir
    File run;

    /** Lets real time pass in steps, as the server's wall clock sees it, and returns what the game printed. */
    static String realTime(Main.Game game, int millis) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < millis / 100; i++) {
            Thread.sleep(100);
            out.append(game.ticks(2));
        }
        return out.toString();
    }

    /** Writes a saved-data record under the world's data folder, as the stand-in's SavedData does. */
    static void save(File run, String name, CompoundTag data) throws Exception {
        File file = new File(run, "world/data/" + name + ".dat");
        file.getParentFile().mkdirs();
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        NbtIo.m_128944_(root, file);
    }

    @Test
    void startRefusalsCuesStallPauseAndSavedSession() throws Exception {
        Main.Game game = Main.start(run, "world");
        String out = game.run("/ffcitadel start 44 confirm", "/ffcitadel start 45 confirm", "/ffcitadel start 45 confirm");
        assertTrue(out.contains("Integer must not be less than 45"), out);
        assertTrue(out.contains("[Dev] Actual global Citadel event started. Countdown: 45 seconds"), out);
        assertTrue(out.contains("[Dev] An encounter already exists or has completed."), out);
        assertTrue(game.ticks(2).contains("[Dev] [Console] Unidentified contact detected beyond high orbit."));
        Thread.sleep(2_200);
        assertTrue(game.ticks(1).contains("[Dev] Orbital event paused after a server stall. Continue with /ffcitadel resume"));
        out = game.run("/ffcitadel status", "/ffpraetor status");
        assertTrue(out.contains("phase=DETECTION") && out.contains("paused=true"), out);
        assertTrue(out.contains("PRAETOR schema=3 valid=true armed=true escaped=false idle"), out);
        assertTrue(game.run("/ffcitadel resume").contains("[Dev] Global Citadel encounter: resume"));
        game.quit();

        // After quit and a new start the session comes back paused; abort disarms PRAETOR and reset clears the chain.
        game = Main.start(run, "world");
        out = game.run("/ffcitadel status", "/ffcitadel abort", "/ffpraetor status", "/ffcitadel reset confirm", "/ffcitadel start 45 confirm");
        assertTrue(out.contains("phase=DETECTION") && out.contains("paused=true"), out);
        assertTrue(out.contains("[Dev] Global Citadel encounter: abort") && out.contains("armed=false"), out);
        assertTrue(out.contains("Citadel/PRAETOR event chain reset for replay.") && out.contains("Countdown: 45"), out);
        // The running contact is the one critical operation on frontierengine's galaxy map, gone after a reset.
        out = game.run("/give Dev frontierengine:campaign_projection_table", "place 2 63 0", "wait 1", "use 2 63 0", "wait 1", "screen", "close");
        assertTrue(out.contains("Critical: 1"), out);
        out = game.run("/ffcitadel pause", "/ffcitadel reset confirm", "wait 1", "use 2 63 0", "wait 1", "screen");
        assertTrue(out.contains("Critical: 0"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void beamEndCompletesAndGaunaFollowsSixtyFiveSeconds() throws Exception {
        // A 60 s countdown (impact 65 s) paused just before 65 s: resuming crosses it and grants gauna.
        save(run, "ffbox_citadel_encounter", record(65_000L, 64_600L, 0b111));
        Main.Game game = Main.start(run, "world");
        String out = game.run("/ffcitadel resume") + realTime(game, 1_000);
        assertTrue(out.contains("[Dev] Dev has made the advancement [Gauna]"), out);
        game.quit();

        // A 45 s countdown (impact 50 s, beam end 63.37 s) reaches completion and then the next transmission.
        save(run, "ffbox_citadel_encounter", record(50_000L, 63_000L, 0b1111));
        CompoundTag praetor = new CompoundTag();
        praetor.m_128405_("schema", 3);
        praetor.m_128379_("armed", true);
        save(run, "ffbox_praetor_encounter", praetor);
        game = Main.start(run, "world");
        out = game.run("/ffcitadel resume") + realTime(game, 2_200) + game.run("/ffcitadel status", "/ffpraetor status");
        assertTrue(out.contains("completed=true") && out.contains("phase=AFTERMATH"), out);
        assertTrue(out.contains("[Dev] [Sidonia] Beam contact confirmed. The target has been struck."), out);
        // The armed chain's PRAETOR prelude starts once the Citadel has completed.
        assertTrue(out.contains("[Dev] Orbital alarm: PRAETOR") && out.contains("phase=PRELUDE"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    static CompoundTag record(long impact, long elapsed, int cues) {
        CompoundTag session = new CompoundTag();
        session.m_128362_("id", UUID.randomUUID());
        session.m_128356_("impact", impact);
        session.m_128356_("elapsed", elapsed);
        session.m_128405_("cues", cues);
        session.m_128350_("elevation", 58F);
        session.m_128350_("audioLead", 2.7333333F);
        CompoundTag data = new CompoundTag();
        data.m_128405_("schema", 1);
        data.m_128365_("session", session);
        return data;
    }

    @Test
    void unreadableRecordIsQuarantinedAndLeftAsItWas() throws Exception {
        CompoundTag bad = record(50_000L, 1_000L, 0);
        bad.m_128469_("session").m_128473_("id");
        save(run, "ffbox_citadel_encounter", bad);
        File file = new File(run, "world/data/ffbox_citadel_encounter.dat");
        Main.Game game = Main.start(run, "world");
        String out = game.run("/ffcitadel status", "/ffcitadel start 45 confirm", "/ffcitadel reset confirm");
        assertTrue(out.contains("Citadel schema=1 valid=false") && out.contains(" idle"), out);
        assertTrue(out.contains("[Dev] Encounter data is quarantined; refusing to reset it."), out);
        assertTrue(out.contains("[Dev] Quarantined encounter data must be inspected, not reset blindly."), out);
        game.quit();
        assertEquals(bad, NbtIo.m_128937_(file).m_128469_("data"));
        assertTrue(Files.size(file.toPath()) > 0);
    }
}
