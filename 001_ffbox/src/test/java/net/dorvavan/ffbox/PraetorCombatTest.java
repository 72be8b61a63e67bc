/*
 * Drives PRAETOR's combat through saved world data and /ffpraetor commands in a real game, then
 * checks chat, sounds, HUD entity counts and the combat data written back on quit. Each test
 * writes ffbox_praetor_encounter and ffbox_praetor_combat (or ffbox_praetor_gas) before
 * Main.start. Several tests re-read the .dat file after quitting and unwrap its "data" compound to
 * inspect mission phases, reasons and dossier status. The optional integrations Soldats and Warium
 * are absent, so the tests expect the refusal and failure paths.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.dorvavan.ffbox.common.praetor.PraetorCombatData;
import net.dorvavan.ffbox.common.praetor.PraetorRules;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PRAETOR's combat director through /ffpraetor and a mission saved with the world. */
class PraetorCombatTest {
    /**
     * Builds the UUID from "OfflinePlayer:" plus the name, the scheme the game uses for offline
     * players, so it matches the player Dev in the started game.
     */
    static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    @TempDir
    File run;

    /** A world saved while the Soldats mod was loaded: an operator's pod test stands in WARNING over a recovered station. */
    void savePodMission(UUID station) throws Exception {
        // The session sits at 108 000 ms, the first millisecond of PRAETOR's orbit phase, with
        // full capacitor, three relays and cooling on. Marking it escaped does not quarantine it
        // because the session is not early. The test-only flag is left set for the pod test.
        CompoundTag session = new CompoundTag();
        session.m_128362_("id", station);
        session.m_128356_("elapsed", 108_000L);
        session.m_128405_("cues", 0xff);
        session.m_128350_("elevation", 58F);
        session.m_128350_("capacitor", 100F);
        session.m_128405_("relays", 3);
        session.m_128379_("cooling", true);
        session.m_128379_("testOnly", true);
        CompoundTag encounter = new CompoundTag();
        encounter.m_128405_("schema", 3);
        encounter.m_128379_("escaped", true);
        encounter.m_128365_("session", session);
        CitadelEventTest.save(run, "ffbox_praetor_encounter", encounter);
        PraetorCombatData combat = new PraetorCombatData();
        // One PODS mission against Dev at (0, 63, 0), flagged debug and stored in the combat data
        // under its own id.
        PraetorCombatData.Mission m = new PraetorCombatData.Mission(DEV, station, PraetorRules.Weapon.PODS, "minecraft:overworld", new BlockPos(0, 63, 0), 0, 20L);
        m.debug = true;
        m.stage = 4;
        m.total = 1;
        combat.missions.put(m.id, m);
        CitadelEventTest.save(run, "ffbox_praetor_combat", combat.m_7176_(new CompoundTag()));
    }

    @Test
    void savedPodMissionFliesLandsAndFailsWithoutSoldats() throws Exception {
        savePodMission(UUID.randomUUID());
        Main.Game game = Main.start(run, "world");
        // WARNING until due, then FLIGHT: the pod is launched, flies in for 240 ticks and lands; the troop deployment finds no Soldats.
        String out = game.ticks(40) + game.run("/ffpraetor status");
        assertTrue(out.contains("[sound] crusty_chunks:rocket_launch"), out);
        assertTrue(out.contains("phase=ORBIT elapsedMs=108000 paused=false") && out.contains("online=true"), out);
        // In its last stretch the pod is an entity of the client's level, drawn by its own renderer; once it is gone, so is the client's.
        out = game.ticks(240) + game.run("hud");
        assertTrue(out.contains("\n  E: 1/1\n"), out);
        out = game.ticks(160) + game.run("hud");
        // The impact sound must come before the deployment failure message. The client's entity
        // count then drops to 0 of 0.
        assertTrue(out.indexOf("[sound] minecraft:entity.generic.explode") < out.indexOf("[Dev] [PRAETOR] Pod deployment failed: Soldats returned no unit"), out);
        assertTrue(out.contains("[Dev] [PRAETOR] Pod deployment failed: Soldats returned no unit") && out.contains("\n  E: 0/0\n"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void savedGasZonePoisonsThePlayerInIt() throws Exception {
        CompoundTag zone = new CompoundTag();
        zone.m_128362_("id", UUID.randomUUID());
        zone.m_128362_("target", DEV);
        zone.m_128359_("dimension", "minecraft:overworld");
        zone.m_128356_("center", new BlockPos(0, 63, 0).m_121878_());
        // The expiry is wall-clock milliseconds 72 hours ahead, so the zone is still live when the
        // world loads.
        zone.m_128356_("expires", System.currentTimeMillis() + 72L * 3_600_000L);
        zone.m_128405_("emitted", 600);
        zone.m_128379_("groundWitnessed", false);
        net.minecraft.nbt.ListTag zones = new net.minecraft.nbt.ListTag();
        zones.add(zone);
        CompoundTag gas = new CompoundTag();
        gas.m_128405_("schema", 1);
        gas.m_128365_("zones", zones);
        CitadelEventTest.save(run, "ffbox_praetor_gas", gas);
        Main.Game game = Main.start(run, "world");
        // Survival mode is set first so the field can affect the player. Forty ticks give it time
        // to apply before /ffpraetor gas reports exposure.
        String out = game.run("/gamemode survival") + game.ticks(40) + game.run("/ffpraetor gas");
        assertTrue(out.contains("[Dev] Dev has made the advancement [The Air Is Not Yours]"), out);
        // The field must read 100%, air-path exposure must be nonzero, hazmat 0%, and vanilla
        // poison between 1.0 and 3.0 s.
        assertTrue(out.matches("(?s).*\\[Dev] Field 100% \\| Air-path exposure [1-9]\\d*% \\| Hazmat 0% \\| Doomed unavailable \\| Vanilla poison [1-3]\\.0s.*"), out);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void savedOffenseIsJudgedAndTheAutoDispatchRefusalKeptInTheDossier() throws Exception {
        // A world saved with Warium present: a recovered station and Dev's dossier holding a manufacture offense.
        savePodMission(UUID.randomUUID());
        // Re-reads the encounter just saved by savePodMission from its "data" compound, so only
        // the test-only flag changes.
        CompoundTag encounter = net.minecraft.nbt.NbtIo.m_128937_(new File(run, "world/data/ffbox_praetor_encounter.dat")).m_128469_("data");
        encounter.m_128469_("session").m_128379_("testOnly", false);
        CitadelEventTest.save(run, "ffbox_praetor_encounter", encounter);
        PraetorCombatData combat = new PraetorCombatData();
        PraetorCombatData.Dossier d = combat.dossier(DEV);
        d.record(PraetorRules.Offense.WMD_MANUFACTURE, 0L, "minecraft:overworld", new BlockPos(3, 63, 3), "Crafted crusty_chunks:fission_bomb");
        // An eligibility tick of 0 and heat of 70 at the offense block let the director judge the
        // offense as soon as the world runs.
        d.eligibleAfter = 0L;
        combat.setHeat("minecraft:overworld", new BlockPos(3, 63, 3), 70F);
        CitadelEventTest.save(run, "ffbox_praetor_combat", combat.m_7176_(new CompoundTag()));
        Main.Game game = Main.start(run, "world");
        String out = game.run("/gamemode survival") + game.ticks(40);
        assertTrue(out.contains("[Dev] Dev has made the advancement [Nuclear Manufacture]"), out);
        game.quit();
        File file = new File(run, "world/data/ffbox_praetor_combat.dat");
        PraetorCombatData saved = PraetorCombatData.load(net.minecraft.nbt.NbtIo.m_128937_(file).m_128469_("data"));
        // The refused dispatch leaves no mission behind. The refusal reason is kept only as the
        // dossier status.
        assertTrue(saved.valid && saved.missions.isEmpty(), saved.missions.toString());
        org.junit.jupiter.api.Assertions.assertEquals("Warium payloads unavailable; no placeholder substitute will be fired", saved.dossier(DEV).status);
        assertFalse(game.output().contains("Exception"), game.output());
    }

    @Test
    void missionPhasesAcrossRefusalsSuspensionAndWithdrawal() throws Exception {
        // Bob's UUID uses the same offline scheme, but no player named Bob joins the game.
        UUID station = UUID.randomUUID(), bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        savePodMission(station);
        File file = new File(run, "world/data/ffbox_praetor_combat.dat");
        PraetorCombatData combat = new PraetorCombatData();
        // Dev's artillery fires first and finds no Warium payload; Bob, offline, is pursued later.
        PraetorCombatData.Mission artillery = new PraetorCombatData.Mission(DEV, station, PraetorRules.Weapon.ARTILLERY, "minecraft:overworld", new BlockPos(0, 63, 0), 0, 20L);
        PraetorCombatData.Mission pods = new PraetorCombatData.Mission(bob, station, PraetorRules.Weapon.PODS, "minecraft:overworld", new BlockPos(0, 63, 0), 0, 20L);
        artillery.debug = pods.debug = true;
        combat.missions.put(artillery.id, artillery);
        combat.missions.put(pods.id, pods);
        CitadelEventTest.save(run, "ffbox_praetor_combat", combat.m_7176_(new CompoundTag()));
        Main.Game game = Main.start(run, "world");
        // Forty ticks are enough for both missions to be processed. Dev's artillery fails on its
        // first payload, and Bob's pods are suspended while he is offline.
        String out = game.ticks(40);
        assertTrue(out.contains("[Dev] [PRAETOR] Required Warium payload unavailable: crusty_chunks:bunker_buster_projectile"), out);
        game.quit();
        PraetorCombatData saved = PraetorCombatData.load(net.minecraft.nbt.NbtIo.m_128937_(file).m_128469_("data"));
        org.junit.jupiter.api.Assertions.assertEquals(PraetorCombatData.Phase.FAILED, saved.missions.get(artillery.id).phase);
        org.junit.jupiter.api.Assertions.assertEquals(PraetorCombatData.Phase.SUSPENDED, saved.missions.get(pods.id).phase);
        org.junit.jupiter.api.Assertions.assertEquals("Quarry offline; pursuit dormant", saved.missions.get(pods.id).reason);
        // Aborting the encounter withdraws the station: the dormant pursuit ends.
        game = Main.start(run, "world");
        // The twenty ticks after the abort let the withdrawal reach the dormant mission before
        // quitting writes the data.
        game.run("/ffpraetor abort");
        game.ticks(20);
        game.quit();
        saved = PraetorCombatData.load(net.minecraft.nbt.NbtIo.m_128937_(file).m_128469_("data"));
        // The suspended pursuit is now resolved, with the withdrawal as its reason.
        org.junit.jupiter.api.Assertions.assertEquals(PraetorCombatData.Phase.RESOLVED, saved.missions.get(pods.id).phase);
        org.junit.jupiter.api.Assertions.assertEquals("Station withdrawn", saved.missions.get(pods.id).reason);
        assertFalse(game.output().contains("Exception"), game.output());
    }
}
