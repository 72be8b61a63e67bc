/*
 * Starts the FrontierTower_DevTest world with and without the config/ffbox-tower-test.enabled
 * marker file. It checks the dev harness through console output, /fftower commands and the files
 * saved on quit. entranceApi plays the outside mod: it calls TowerTestController's public static
 * methods through NemesisCampaignTest's reflective helper, passing the running server first. The
 * marker must exist before Main.start, because the harness startup line is expected in the output
 * right after starting.
 */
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

/** The Frontier Tower dev harness in a tower test world, as far as it runs without its structure templates. */
class TowerHarnessTest {
    /**
     * A fresh directory per test keeps the marker file, claims and saved entrance data of one test
     * from reaching another.
     */
    @TempDir
    File run;

    @Test
    void harnessSearchesScansAnOfferedSiteAndMeetsTheMissingTemplate() throws Exception {
        Files.createDirectories(run.toPath().resolve("config"));
        Files.createFile(run.toPath().resolve("config/ffbox-tower-test.enabled"));
        Main.Game game = Main.start(run, "FrontierTower_DevTest");
        assertTrue(game.output().contains("Frontier Tower dev harness enabled: 50 floors, 10 reward pools, entranceRequested=true"), game.output());
        // One tick is enough for the search message to appear in chat and on the action bar;
        // nothing is queued yet.
        String out = game.ticks(1) + game.run("/fftower status");
        assertTrue(out.contains("[Dev] [Frontier Tower] Searching for a suitable location...")
                && out.contains("[Dev action bar] Frontier Tower | Searching for a suitable location...") && out.contains("[Dev] queued=0"), out);
        // The outside caller of the entrance API (a world bootstrap) offers a site away from the player's inhabited chunks.
        assertEquals(true, entranceApi("offerEntranceSite", 1024, 1024));
        // Within forty ticks the offered site is selected and placement is tried; it fails with
        // FileNotFoundException on the exterior template, and the player sees the failure in chat
        // and on the action bar.
        out = game.ticks(40);
        assertTrue(out.contains("Tower entrance site selected at [1024, 63, 1024]"), out);
        assertTrue(out.contains("java.io.FileNotFoundException: ffbox:structures/frontier_tower_exterior.nbt")
                && out.contains("[Dev] [Frontier Tower] Frontier Tower placement failed. Check the server log.")
                && out.contains("[Dev action bar] Frontier Tower | Placement failed. Check the server log."), out);
        assertEquals(true, entranceApi("entranceFailed"));
        // requestEntrance answers an int, and after the failed placement it gives 0.
        assertEquals(0, entranceApi("requestEntrance"));
        // /fftower test saves the way back and queues the approach and first floor; their build meets the missing template too.
        out = game.run("/tp Dev 5 63 7", "/fftower test", "/fftower status");
        assertTrue(out.contains("[Dev] queued=2"), out);
        // The exit and raid commands carry random ids that belong to no run of this world.
        // Afterwards status shows the queue back at 0, after the approach build has failed.
        out = game.ticks(2) + game.run("/tp Dev 40 63 40", "/fftower leave", "/fftower exit " + UUID.randomUUID() + " yes",
                "/fftower raid " + UUID.randomUUID() + " " + UUID.randomUUID(), "/fftower status");
        assertTrue(out.contains("java.io.FileNotFoundException: ffbox:structures/frontier_tower_approach.nbt") && out.contains("[Dev] queued=0"), out);
        game.quit();
        // Offline player files are named by the name-based UUID of "OfflinePlayer:" followed by
        // the player name; this rebuilds it to find Dev's file.
        CompoundTag player = NbtIo.m_128937_(new File(run, "FrontierTower_DevTest/playerdata/" + UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes()) + ".dat"));
        // No FFTowerTestReturn key is left under ForgeData, and the entrance data counts exactly
        // one placement attempt.
        assertFalse(player.m_128469_("ForgeData").m_128441_("FFTowerTestReturn"));
        CompoundTag entrance = NbtIo.m_128937_(new File(run, "FrontierTower_DevTest/data/ffbox_tower_entrance.dat")).m_128469_("data");
        assertEquals(1, entrance.m_128451_("Attempts"));
    }

    @Test
    void anOfferedSiteOnAClaimOrNearPlayersIsRejectedAndAnotherMayBeOffered() throws Exception {
        Files.createDirectories(run.toPath().resolve("config"));
        Files.createFile(run.toPath().resolve("config/ffbox-tower-test.enabled"));
        Main.Game game = Main.start(run, "FrontierTower_DevTest");
        game.run("claim");
        game.ticks(1);
        // The player's claim is made first, so the offer at -40, -40 is rejected on the next tick
        // as a foreign claim.
        assertEquals(true, entranceApi("offerEntranceSite", -40, -40));
        String out = game.ticks(1);
        assertTrue(out.contains("candidate 1 rejected at [-40, 0, -40]: foreign claim"), out);
        assertEquals(true, entranceApi("offerEntranceSite", 64, 64));
        out = game.ticks(1);
        // The log gives the second candidate at [104, 0, 112], not the offered 64, 64, so the
        // position checked differs from the one offered.
        assertTrue(out.contains("candidate 2 rejected at [104, 0, 112]: previously inhabited chunk"), out);
        assertEquals(true, entranceApi("entranceNeedsSite"));
        // After the search is failed, one tick brings the placement-failed message, and any later
        // offer returns false.
        entranceApi("failEntranceSearch");
        out = game.ticks(1);
        assertTrue(out.contains("[Dev] [Frontier Tower] Frontier Tower placement failed. Check the server log."), out);
        assertEquals(false, entranceApi("offerEntranceSite", 1024, 1024));
        game.quit();
    }

    @Test
    void withoutTheMarkerTheHarnessStaysOff() throws Exception {
        Main.Game game = Main.start(run, "FrontierTower_DevTest");
        // Without the marker the /fftower command is not registered, so the game answers with its
        // unknown-command message.
        String out = game.run("/fftower status");
        assertFalse(game.output().contains("Frontier Tower dev harness enabled"), out);
        assertTrue(out.contains("[Dev] Unknown or incomplete command"), out);
        game.quit();
    }

    /** Calls a public static entrance method of the game's TowerTestController with the running server, as another mod would. */
    private static Object entranceApi(String method, Object... args) throws Exception {
        // The running server goes ahead of the caller's arguments in the array that is handed to
        // the reflective call.
        Object[] all = new Object[args.length + 1];
        all[0] = NemesisCampaignTest.server();
        System.arraycopy(args, 0, all, 1, args.length);
        return NemesisCampaignTest.call(null, "net.dorvavan.ffbox.common.tower.TowerTestController", method, all);
    }
}
