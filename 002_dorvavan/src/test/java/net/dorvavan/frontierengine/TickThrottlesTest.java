/*
 * Measures the three tick throttles through their counters. Most tests place blocks or mobs near
 * and far from the player, zero the counters with /fe bereset, run a fixed number of ticks, then
 * read seen and cancelled totals from /fe status. A new game is started before every test and
 * stopped after it, so counters and settings always begin at their defaults.
 */
package net.dorvavan.frontierengine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tick throttles, as the mixins the launcher applies make them work in the game loop. */
class TickThrottlesTest {
    @TempDir
    File run;
    private Main.Game game;

    @BeforeEach
    void start() throws Exception {
        game = Main.start(run, "world");
    }

    @AfterEach
    void quit() {
        game.quit();
    }

    @Test
    void farBlockEntitiesTickOnceAnIntervalWhileNearAndExemptOnesAlwaysTick() {
        // One furnace is far and one near, and the hopper is far too but exempt.
        game.run("/setblock 1000 63 1000 minecraft:furnace", "/setblock 3 63 3 minecraft:furnace",
                "/setblock 1001 63 1000 minecraft:hopper", "/fe bereset");
        game.ticks(40);
        assertTrue(game.run("/fe status").contains("beSeen=0 beCancelled=0"), "the throttle is off by default");
        game.run("/fe beinterval 4", "/fe be true", "/fe bereset");
        game.ticks(40);
        String status = game.run("/fe status");
        // Only the far furnace counts: 40 ticks seen, and at interval 4 it runs 1 tick in 4, so 30
        // are cancelled.
        assertTrue(status.contains("be=true (1/4) | beSeen=40 beCancelled=30"), status);
        String reset = game.run("/fe bereset", "/fe status");
        assertTrue(reset.contains("beSeen=0 beCancelled=0 aiSeen=0 aiCancelled=0 trkSeen=0 trkCancelled=0"), reset);
    }

    @Test
    void mobsFarFromPlayersThinkOneTickInFour() {
        game.run("/summon minecraft:zombie 100 63 100", "/summon minecraft:zombie 5 63 5", "/fe bereset");
        game.ticks(40);
        // Both zombies are seen on each of the 40 ticks, 80 in all; only the far one runs 1 tick
        // in 4, so 30 of its 40 are cancelled.
        assertTrue(game.run("/fe status").contains("aiSeen=80 aiCancelled=30"));
        game.run("/fe ai false", "/fe bereset");
        game.ticks(40);
        assertTrue(game.run("/fe status").contains("aiSeen=0 aiCancelled=0"));
    }

    @Test
    void entitiesNoPlayerSeesSendNoChanges() {
        game.run("/summon minecraft:zombie 500 63 500", "/summon minecraft:zombie 5 63 5", "/fe bereset");
        game.ticks(20);
        String status = game.run("/fe status");
        // With the zombie at 500,500 out of every player's view, 20 ticks must give 60 seen and 40
        // cancelled.
        assertTrue(status.contains("trkSeen=60 trkCancelled=40"), status);
    }

    @Test
    void shadowCullIsAppliedToTheBlockEntityRenderer() {
        // Only the startup log shows this: it must name the renderer class the mixins were applied
        // to.
        assertTrue(game.output().contains("[host] mixins applied to net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher"));
    }
}
