/*
 * Checks the rules the war jobs rest on, partly through full games and partly against a bare
 * server or a byte buffer. Kill credit and the end of a campaign are checked by play. The snapshot
 * packet is encoded and decoded directly, including input that must be refused. Map operations and
 * world tension are driven through their static helpers against a server started in the temporary
 * folder, whose ticks and restarts show expiry and saving.
 */
package net.dorvavan.frontierengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.List;

import net.dorvavan.frontierengine.api.GalaxyMapOperation;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.dorvavan.frontierengine.api.WorldTension;
import net.dorvavan.frontierengine.network.GalaxyWarSnapshotPacket;
import net.dorvavan.frontierengine.war.GalaxyWarSnapshot;
import net.minecraft.client.main.Main;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the campaign jobs rest on: kill credit, front moves, the snapshot wire format, operations and tension. */
class GalaxyWarRulesTest {
    @TempDir
    File run;

    @Test
    void onlyPlayerKillsInTheFrontsDimensionCount() throws Exception {
        Main.Game game = Main.start(run, "world");
        // The front is The nether and the zombies are elsewhere; one dies to the player's attack
        // and the rest to /kill, and neither counts, so progress stays at 99.8% with no
        // liberation.
        game.run("/galaxy front minecraft:the_nether", "/galaxy add 99.8",
                "/summon minecraft:zombie 2 63 2 {Health:1.0f}", "/summon minecraft:zombie 4 63 4");
        String out = game.run("attack @e[type=minecraft:zombie,limit=1]", "/kill @e[type=minecraft:zombie]", "/galaxy status");
        assertFalse(out.contains("LIBERATED"), out);
        assertTrue(out.contains("> The nether            99.8%"), out);
        game.quit();
    }

    @Test
    void liberatingTheLastPlanetEndsTheCampaignAndALoneFrontMakesALastStand() throws Exception {
        Main.Game game = Main.start(run, "world");
        // The end is the only planet, so liberating it ends the campaign: the front then reads the
        // core, and /galaxy add finds no active front.
        String liberated = game.run("/galaxy addplanet minecraft:the_end", "/galaxy add 100");
        assertTrue(liberated.contains("[GALAXY WAR] The galaxy is liberated. For now.") && liberated.contains("[galaxy] The end -> 100.0%"), liberated);
        assertTrue(game.run("/galaxy status").contains("front: the core"));
        assertTrue(game.run("/galaxy add 5").contains("[galaxy] no active front"));
        // After a reseed, The nether at the 100 pressure maximum makes the driver's next run
        // within 1.05 seconds report a last stand instead of a fall back.
        game.run("/galaxy reseed", "/galaxy front minecraft:the_nether", "/galaxy pressure 100");
        String out = game.run("wait 1.05");
        assertTrue(out.contains("[GALAXY WAR] The enemy is at the gates of The nether. It holds by a thread."), out);
        game.quit();
    }

    @Test
    void snapshotPacketRoundTripsAndRefusesOversizedInput() {
        ResourceLocation nether = new ResourceLocation("minecraft", "the_nether");
        // Every field of this snapshot must survive encode and decode unchanged.
        GalaxyWarSnapshot snapshot = new GalaxyWarSnapshot(true, nether, 12.5f, 100f, 60f, 77L,
                List.of(new GalaxyWarSnapshot.Planet(nether, "bugs", 40f, 3f, true, 2, false, true)),
                List.of(new GalaxyMapOperation(new ResourceLocation("ffbox", "siege"), nether, "t", "s", "Siege Alert!",
                        7, 1.4f, 500L, 100L)));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        GalaxyWarSnapshotPacket.encode(new GalaxyWarSnapshotPacket(true, snapshot), buf);
        GalaxyWarSnapshotPacket back = GalaxyWarSnapshotPacket.decode(buf);
        assertTrue(back.open());
        assertEquals(snapshot, back.snapshot());
        GalaxyMapOperation op = back.snapshot().operations().get(0);
        // Siege Alert! comes back as siege_alert_, severity 7 as 3, progress 1.4 as 1.0, and the
        // times 500 and 100 as an expiry of 501; since the equality above holds, the original
        // already carries these values.
        assertEquals("siege_alert_", op.category());
        assertEquals(3, op.severity());
        assertEquals(1.0f, op.progress());
        assertEquals(501L, op.expiresGameTime());

        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        // A hand-built header of three booleans, three floats and a long, followed by a count of
        // 129 written with m_130130_; decode must throw rather than read entries that are not
        // there.
        tooMany.writeBoolean(false).writeBoolean(true).writeBoolean(false);
        tooMany.writeFloat(0).writeFloat(0).writeFloat(0).writeLong(0);
        tooMany.m_130130_(129);
        assertThrows(IllegalArgumentException.class, () -> GalaxyWarSnapshotPacket.decode(tooMany));

        // A faction name of 65 characters must make encode fail, so an overlong name is never
        // written.
        GalaxyWarSnapshot longFaction = new GalaxyWarSnapshot(true, null, 0f, 100f, 60f, 0L,
                List.of(new GalaxyWarSnapshot.Planet(nether, "x".repeat(65), 0f, 0f, false, 0, false, true)), List.of());
        assertThrows(RuntimeException.class, () -> GalaxyWarSnapshotPacket.encode(
                new GalaxyWarSnapshotPacket(false, longFaction), new FriendlyByteBuf(Unpooled.buffer())));
    }

    @Test
    void operationsClampTheirTtlEvictTheOldestAndExpire() {
        MinecraftServer server = new MinecraftServer(new File(run, "ops"));
        server.start();
        // An id with a space and capital letters is refused, and publish returns false.
        assertFalse(GalaxyMapOperations.publish(server, "Bad Id", "minecraft:overworld", "t", "s", "c", 1, 0, 100));
        // A TTL of 5 is raised to 20, so this operation expires at 20.
        assertTrue(GalaxyMapOperations.publish(server, "ffbox:short", "minecraft:overworld", "t", "s", "c", 1, 0, 5));
        assertEquals(20L, GalaxyMapOperations.capture(server).get(0).expiresGameTime());
        // 128 more operations, with severities cycling 0 to 3, push short out as the oldest,
        // leaving exactly 128.
        for (int i = 0; i < 128; i++) {
            GalaxyMapOperations.publish(server, "ffbox:op" + i, "minecraft:overworld", "t", "s", "c", i % 4, 0, 100);
        }
        List<GalaxyMapOperation> ops = GalaxyMapOperations.capture(server);
        assertEquals(128, ops.size());
        assertFalse(ops.stream().anyMatch(o -> o.id().m_135815_().equals("short")));
        // The first captured operation has severity 3, the highest of any published.
        assertEquals(3, ops.get(0).severity());
        // Each remaining operation was published with a TTL of 100, so 100 ticks expire all of
        // them.
        for (int i = 0; i < 100; i++) server.tickServer();
        assertTrue(GalaxyMapOperations.capture(server).isEmpty());
        server.stop();
    }

    @Test
    void tensionCountsEachMilestoneOnceAndIsKeptWithTheWorld() {
        File world = new File(run, "tension");
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        // A null server gives a snapshot that is not available, not an exception.
        assertFalse(WorldTension.snapshot(null).available());
        // The repeated id adds nothing; two distinct milestones of 60 would make 120, but tension
        // stops at 100.0, the count is 2, and the 200-character id is kept as its first 128
        // characters.
        WorldTension.applyMilestone(server, "praetor_a", 60);
        WorldTension.applyMilestone(server, "praetor_a", 60);
        WorldTension.applyMilestone(server, "s".repeat(200), 60);
        WorldTension.Snapshot t = WorldTension.snapshot(server);
        assertEquals(new WorldTension.Snapshot(true, 100.0, 2L, "s".repeat(128), 60.0, 2), t);
        server.stop();
        // A new server on the same folder reads back an equal snapshot, so tension is saved with
        // the world.
        MinecraftServer again = new MinecraftServer(world);
        again.start();
        assertEquals(t, WorldTension.snapshot(again));
        again.stop();
    }

}
