package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.client.main.Main;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The watch console and the hellstar engine, placed and used as a player does. */
class ConsoleAndEngineTest {
    @TempDir
    File run;

    @Test
    void watchConsoleShowsItsTabsStaysLiveAndClosesOutOfReachOrBroken() throws Exception {
        Main.Game game = Main.start(run, "world");
        String out = game.run("/give Dev ffbox:watch_console", "place 2 63 0", "use 2 63 0", "wait 1", "screen");
        assertTrue(out.contains("[screen] opened net.dorvavan.ffbox.client.screen.WatchConsoleScreen"), out);
        for (String text : new String[] {"World tension", "0.0 / 100", "NEMESIS WATCH", "Doctrine", "Dormant", "Storm", "Galaxy", "Unknown"}) {
            assertTrue(out.contains(text), text);
        }
        out = game.run("click 141 41", "screen");
        assertTrue(out.contains("click 141 41: handled") && out.contains("Storm gate"), out);
        out = game.run("click 285 51", "scroll 200 150 1", "screen");
        assertTrue(out.contains("scroll 1: handled") && out.contains("Galaxy Map") && out.contains("Galaxy War campaign"), out);
        // The link shows STALE five seconds after the last sync: only the refreshes the server answers keep it LIVE.
        Thread.sleep(5100);
        out = game.run("wait 1.1", "screen");
        assertTrue(out.contains("LIVE") && !out.contains("STALE"), out);
        // Within 7 blocks it stays open; beyond, it closes.
        out = game.run("/tp Dev 8 63 0", "wait 1.5");
        assertFalse(out.contains("[screen] closed"), out);
        out = game.run("/tp Dev 10 63 0", "wait 0.5");
        assertTrue(out.contains("[screen] closed net.dorvavan.ffbox.client.screen.WatchConsoleScreen"), out);
        out = game.run("/tp Dev 3 63 0", "use 2 63 0", "wait 0.5", "break 2 63 0", "wait 0.5");
        assertTrue(out.contains("[screen] opened") && out.indexOf("[screen] closed") > out.indexOf("broke block at 2 63 0"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void hellstarEngineDetonatesTwiceAndCarriesOnAfterARestart() throws Exception {
        Main.Game game = Main.start(run, "world");
        // High up, so its waves only meet the blocks set here: one inside radius 48, one beyond it.
        String out = game.run("/give Dev ffbox:hellstar_engine", "/setblock 5 310 20 minecraft:stone", "/setblock 5 300 80 minecraft:stone",
                "/setblock 5 200 5 minecraft:stone", "place 5 300 5", "use 5 300 5");
        assertTrue(out.contains("[Dev] Dev has completed the challenge [Hellstar]"), out);
        assertTrue(out.contains("[sound] ffbox:hellstar_engine_sound at 5.5 300.5 5.5"), out);
        assertFalse(game.ticks(200).contains("explode"));
        game.quit();
        assertTrue(forced().length > 0);

        game = Main.start(run, "world");
        out = game.ticks(205);
        assertTrue(out.contains("[sound] minecraft:entity.generic.explode at 5.5 300.8 5.5"), out);
        // The first wave cleared radius 48 and left the block beyond it; the exploding star stands above the engine.
        assertTrue(game.run("/setblock 5 310 20 minecraft:stone").contains("Changed the block at 5, 310, 20"));
        assertTrue(game.run("/setblock 5 300 80 minecraft:stone").contains("Could not set the block"));
        assertTrue(game.run("/setblock 5 301 6 ffbox:exploding_star").contains("Could not set the block"));
        out = game.ticks(600);
        assertEquals(1, out.split("entity.generic.explode", -1).length - 1, out);
        // The final wave reached the far block and the engine's own column below it; the star and the engine are gone.
        out = game.run("/setblock 5 300 80 minecraft:stone", "/setblock 5 200 5 minecraft:stone", "/setblock 5 300 5 minecraft:stone", "/setblock 5 301 6 minecraft:air");
        assertTrue(out.contains("Changed the block at 5, 300, 80") && out.contains("Changed the block at 5, 200, 5")
                && out.contains("Changed the block at 5, 300, 5") && out.contains("Could not set the block"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
        assertEquals(0, forced().length);
    }

    private long[] forced() throws Exception {
        return NbtIo.m_128937_(new File(run, "world/data/chunks.dat")).m_128469_("data").m_128467_("Forced");
    }
}
