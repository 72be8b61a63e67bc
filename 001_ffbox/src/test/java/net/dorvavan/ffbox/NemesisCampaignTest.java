/*
 * Drives a whole game through the host launcher's Main.Game console and asserts on the text that
 * each command, wait or login prints, testing contracts, doctrine, heat, the planetary event,
 * defences and bridges from start to finish. Each test starts its own world in a JUnit temp
 * directory. restart quits and starts the same directory so that saved data is read back, while
 * pointing run at a subfolder gives a fresh world inside the same temp directory. Game classes
 * loaded by the launcher are reached by reflection through call. setGameTime and savedState edit
 * or read the world's files while the game is stopped.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Nemesis campaign's jobs, played through the host launcher's console: contracts, doctrine, heat, the planetary event, defences, bridges, Albedo. */
class NemesisCampaignTest {
    /**
     * A new directory for each test; the subfolders some tests switch to live inside it and are
     * removed with it.
     */
    @TempDir
    File run;
    /**
     * The running game, quit after each test so that the next test starts from nothing.
     */
    private Main.Game game;

    private Main.Game start() throws Exception {
        game = Main.start(run, "world");
        return game;
    }

    /**
     * Reuses the same run directory, so the next start reads the data files the quit wrote.
     */
    private void restart() throws Exception {
        game.quit();
        start();
    }

    @AfterEach
    void quit() {
        // Stays null when a test fails before start is called.
        if (game != null) game.quit();
    }

    /** Calls a static method or a server member of the game's own classes (loaded by the launcher's class loader). */
    static Object call(Object target, String className, String method, Object... args) throws Exception {
        // With a target, the class comes from the target and className is ignored. Without one,
        // the class is loaded through the context class loader and the method is invoked
        // statically. Public methods, inherited ones included, are matched only by name and
        // argument count, and the first that getMethods lists is invoked. If none matches,
        // NoSuchMethodException is thrown.
        Class<?> type = target != null ? target.getClass() : Thread.currentThread().getContextClassLoader().loadClass(className);
        for (var m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    static Object server() throws Exception {
        // A static method, so no target is passed.
        return call(null, "net.minecraftforge.server.ServerLifecycleHooks", "getCurrentServer");
    }

    private static String blockAt(int x, int y, int z) throws Exception {
        // Returns the string form of what m_8055_ gives for a BlockPos on the object m_129783_
        // returns. Callers only search that string for block names such as magma_block and air.
        Object level = call(server(), null, "m_129783_");
        // BlockPos is loaded through the context loader so that its class is the one the game's
        // methods accept.
        Object pos = Thread.currentThread().getContextClassLoader().loadClass("net.minecraft.core.BlockPos")
                .getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
        return String.valueOf(call(level, null, "m_8055_", pos));
    }

    private static String debug(Main.Game game) {
        return game.run("/ffbox_nemesis_campaign_debug Dev");
    }

    @Test
    void contractCommandsAnswerPlayersOnly() throws Exception {
        start();
        // The status line of a player who has done nothing yet.
        assertTrue(game.run("/nemesis_contract status")
                .contains("[Dev] Nemesis contract=CIVILIAN voluntary=false forcedRemainingTicks=0 reason=none"));
        String engage = game.run("/nemesis_contract engage");
        assertTrue(engage.contains("[Dev] §4Nemesis contract engaged.§r You may be targeted beyond WATCH."), engage);
        // Engaging also logs a provocation with the fixed deltas of anger 2 and certainty 10.
        assertTrue(engage.contains("provocation player=Dev reason=voluntary_contract angerDelta=2.00 certaintyDelta=10.00"), engage);
        assertTrue(game.run("/nemesis_contract status").contains("contract=COMBATANT voluntary=true forcedRemainingTicks=0 reason=voluntary_contract"));
        assertTrue(game.run("/nemesis_contract peaceful")
                .contains("[Dev] §7Nemesis contract set to peaceful. Automatic doctrine is capped at WATCH.§r"));
        Object server = server();
        // Sends the status command through the server's members with a source taken from the
        // server rather than a player. The reply goes to the console tagged [Server], so the whole
        // game output is searched.
        call(call(server, null, "m_129892_"), null, "m_230957_", call(server, null, "m_129893_"), "nemesis_contract status");
        assertTrue(game.output().contains("[Server] This command requires a player."), game.output());
    }

    @Test
    void combatantMarkFloorsWantedRemindsAtLoginAndClears() throws Exception {
        start();
        game.run("join Bob");
        // Bob is not an operator, so the command does not exist for him.
        assertTrue(game.run("as Bob /ffbox_nemesis_combatant Bob mark").contains("[Bob] Unknown or incomplete command"));
        String mark = game.run("/ffbox_nemesis_combatant Bob mark");
        assertTrue(mark.contains("[Bob] §4WARIUM COMBATANT PROFILE RECORDED§r"), mark);
        assertTrue(mark.contains("[Bob] §8Nemesis may now escalate beyond WATCH. /nemesis_contract status§r"), mark);
        assertTrue(mark.contains("[Bob] Bob has made the advancement [Warium Warzone]"), mark);
        // Marking moves Bob straight from DORMANT to HUNT with wanted set to 28, which is above
        // the wanted 25 that enters HUNT in the rules test.
        assertTrue(mark.contains("transition player=Bob from=DORMANT to=HUNT wanted=28.00"), mark);
        assertTrue(mark.contains("[Dev] Marked Bob as Nemesis combatant."), mark);
        assertTrue(game.run("as Bob /nemesis_contract status").contains("contract=COMBATANT voluntary=false forcedRemainingTicks=432000 reason=operator"));
        game.run("leave Bob");
        // The login reminder survives leaving and rejoining. After clear, the same rejoin prints
        // nothing, as the last assertion checks.
        assertTrue(game.run("join Bob").contains("[Bob] §8Nemesis combatant profile remains active. /nemesis_contract status§r"));
        assertTrue(game.run("/ffbox_nemesis_combatant Bob clear").contains("[Dev] Cleared Nemesis combatant state for Bob."));
        assertTrue(game.run("/ffbox_nemesis_combatant Bob status").contains("[Dev] Nemesis contract=CIVILIAN voluntary=false forcedRemainingTicks=0 reason=none"));
        game.run("leave Bob");
        assertFalse(game.run("join Bob").contains("profile remains active"));
    }

    @Test
    void doctrineClimbsForCombatantsOnlyAndFollowsTheOverride() throws Exception {
        start();
        // The arguments are anger, certainty and a reason, as the provoke reply in the orbit test
        // shows. Anger 80 and certainty 60 leave a civilian at WATCH.
        game.run("/ffbox_nemesis_provoke Dev 80 60 civilian");
        assertTrue(debug(game).contains("doctrine=WATCH"), "a civilian is capped at WATCH");
        game.quit();
        // A subfolder gives a world without the first world's saved pressure.
        run = new File(run, "fresh");
        start();
        // The tag makes Albedo speak within the next 5 waited.
        game.run("/nemesis_contract engage", "/tag Dev add ff_albedo_guide_unlocked");
        String albedo = game.run("wait 5");
        assertTrue(albedo.contains("[Dev] [Albedo] I am with you now."), albedo);
        // Each provocation adds to the stored values: certainty 250 brings HUNT, 100 more brings
        // LOCKDOWN, and anger 80 then brings EXTERMINATE, each with its own advancement.
        String hunt = game.run("/ffbox_nemesis_provoke Dev 0 250 a");
        assertTrue(hunt.contains("transition player=Dev from=WATCH to=HUNT") && hunt.contains("[Dev] Dev has made the advancement [Hunted]"), hunt);
        String lockdown = game.run("/ffbox_nemesis_provoke Dev 0 100 b");
        assertTrue(lockdown.contains("from=HUNT to=LOCKDOWN") && lockdown.contains("[Dev] Dev has made the advancement [Lockdown]"), lockdown);
        String exterminate = game.run("/ffbox_nemesis_provoke Dev 80 0 c");
        assertTrue(exterminate.contains("from=LOCKDOWN to=EXTERMINATE") && exterminate.contains("[Dev] Dev has reached the goal [Exterminate]"), exterminate);
        String later = game.run("wait 5");
        // The DOCTRINE_SHIFT event and Albedo's line arrive in a later wait, not with the
        // transition itself.
        assertTrue(later.contains("type=DOCTRINE_SHIFT"), later);
        assertTrue(later.contains("[Dev] [Albedo] EXTERMINATE."), later);
        // The operator override forces HUNT over the stored attention. Returning to auto
        // recomputes the doctrine and climbs straight back to EXTERMINATE.
        assertTrue(game.run("/ffbox_nemesis_doctrine Dev hunt").contains("[Dev] Nemesis doctrine for Dev set to HUNT."));
        assertTrue(debug(game).contains("doctrine=HUNT override=HUNT overrideSource=operator contract=COMBATANT"));
        assertTrue(game.run("/ffbox_nemesis_doctrine Dev auto").contains("from=HUNT to=EXTERMINATE"));
        String status = debug(game);
        assertTrue(status.contains("doctrine=EXTERMINATE override=AUTO") && status.contains("careerKills=0 sectorKills=0 group=1"), status);
        // Bob has no Albedo tag: the guide never speaks to him.
        game.run("join Bob");
        assertFalse(game.run("wait 6").contains("[Bob] [Albedo]"));
    }

    @Test
    void deescalationHoldsACombatantThreeMinutesUnlessTheOldDoctrineStillApplies() throws Exception {
        start();
        game.run("/nemesis_contract engage", "/ffbox_nemesis_doctrine Dev exterminate");
        // The forced EXTERMINATE has no attention behind it, so auto would drop it. Nothing
        // happens for 170, then the drop to WATCH comes before 190.
        assertFalse(game.run("/ffbox_nemesis_doctrine Dev auto").contains("transition"), "the drop is held");
        assertFalse(game.run("wait 170").contains("transition"));
        assertTrue(game.run("wait 20").contains("transition player=Dev from=EXTERMINATE to=WATCH"));
        // Certainty at or above 30 keeps EXTERMINATE: the hold restarts instead of running out.
        game.run("/ffbox_nemesis_provoke Dev 0 35 doubt", "/ffbox_nemesis_doctrine Dev exterminate", "/ffbox_nemesis_doctrine Dev auto");
        assertFalse(game.run("wait 200").contains("transition"));
        // A civilian drops at once.
        game.run("/nemesis_contract peaceful", "/ffbox_nemesis_doctrine Dev lockdown");
        // After peaceful, the return to auto moves LOCKDOWN to WATCH at once, with no hold.
        assertTrue(game.run("/ffbox_nemesis_doctrine Dev auto").contains("from=LOCKDOWN to=WATCH"));
    }

    @Test
    void personalPressureCapsAndDecaysPerSecondFasterInTheSector() throws Exception {
        start();
        // Signature takes 35% of the anger and 20% of the certainty; personal values cap at 100, the sector's at 250.
        assertTrue(game.run("/ffbox_nemesis_provoke Dev 80 250 a").contains("personal=78.00/80.00/100.00 sector=80.00/250.00"));
        // 100 seconds later: x0.9988, x0.9993, x0.9995 per second for the player, x0.9985 for the sector.
        String later = game.run("wait 100", "/ffbox_nemesis_provoke Dev 0 0 b");
        // For example, the first personal value 78 × 0.9988^100 ≈ 78 × 0.8867 ≈ 69.17.
        assertTrue(later.contains("personal=69.17/74.59/95.12 sector=68.95/215.48"), later);
    }

    @Test
    void heatDecaysIsSavedAndTheJammerMarksItsBuilder() throws Exception {
        start();
        game.run("/nemesis_contract engage", "/ffbox_nemesis_provoke Dev 80 60 test");
        // Captures the numeric signature value from a debug line.
        Pattern signature = Pattern.compile("signature=([0-9.]+)");
        Matcher before = signature.matcher(debug(game));
        Matcher after = signature.matcher(game.run("wait 60", "/ffbox_nemesis_campaign_debug Dev"));
        assertTrue(before.find() && after.find());
        assertTrue(Float.parseFloat(after.group(1)) < Float.parseFloat(before.group(1)), "personal signature decays");
        // Nothing in this world emits, so every source reads zero.
        assertTrue(debug(game).contains("thermal=0.00 rf=0.00 industry=0.00 create=0.00 mekanism=0.00 frontierworks=0.00"));
        restart();
        // Both data files must exist once the quit inside restart has saved.
        assertTrue(new File(run, "world/data/ffbox_nemesis_emissions.dat").isFile());
        assertTrue(new File(run, "world/data/ffbox_nemesis_campaign.dat").isFile());
        Matcher sector = Pattern.compile("sector=([0-9.]+)/").matcher(game.run("/ffbox_nemesis_provoke Dev 80 0 again"));
        // Adding 80 to a sector that started from zero would read about 80. A value over 150 shows
        // that the earlier, partly decayed sector anger was loaded.
        assertTrue(sector.find() && Float.parseFloat(sector.group(1)) > 150.0F, "the sector's anger was read back: " + sector);
        game.run("join Bob", "/give Bob ffbox:nemesis_signal_jammer");
        // Placed by Bob, so Bob is the one marked and given the advancement, not Dev.
        String jammer = game.run("as Bob place 3 63 3");
        assertTrue(jammer.contains("[Bob] Bob has made the advancement [Signal Jammer]"), jammer);
        assertTrue(jammer.contains("marked player=Bob reason=signal_jammer_constructed"), jammer);
    }

    @Test
    void orbitMarksGrantTheirAdvancementsAndTheSiegeReward() throws Exception {
        start();
        game.run("/nemesis_contract engage", "/ffbox_nemesis_provoke Dev 30 20 test", "/ffbox_nemesis_awaken_now Dev 8");
        String open = game.run("wait 40");
        for (String made : new String[] {"First Pulse", "Trace Lost", "Acquired", "Lockdown", "First Interdiction"}) {
            assertTrue(open.contains("[Dev] Dev has made the advancement [" + made + "]"), made);
        }
        // A 13 by 13 roof of reinforced concrete at y 67, from -6 to 6 on x and z, covers Dev.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) game.run("/setblock " + x + " 67 " + z + " ffbox:reinforced_concrete");
        }
        String covered = game.run("wait 10");
        for (String made : new String[] {"Reinforced Cover", "Survive the Lock", "Suppression", "Suppressed"}) {
            assertTrue(covered.contains("[Dev] Dev has made the advancement [" + made + "]"), made);
        }
        // Under cover the campaign doctrine ends at SUPPRESSED.
        assertTrue(game.run("wait 10").contains("from=WATCH to=SUPPRESSED"));
        game.quit();
        run = new File(run, "siege");
        start();
        // A second fresh world: a full interdiction runs for 30, then clear sends Nemesis home.
        // The survival challenge and the reward must follow within 240.
        game.run("/nemesis_contract engage", "/ffbox_nemesis_provoke Dev 80 60 test", "/ffbox_nemesis_force_full_interdiction Dev", "wait 30",
                "/ffbox_nemesis_clear");
        String home = game.run("wait 240");
        assertTrue(home.contains("[Dev] Dev has completed the challenge [Survivor]"), home);
        assertTrue(home.contains("[Dev] §6Nemesis siege survived: 500 XP and an Annihilation Core recovered.§r"), home);
    }

    @Test
    void planetaryAnnihilationPurgesVentsAndIsRestoredInItsPhase() throws Exception {
        start();
        // The reply confirms that the arguments are seconds (60) and severity (1).
        String started = game.run("/ffbox_nemesis_planetary start Dev 60 1");
        assertTrue(started.contains("[Dev] Planetary Annihilation started around Dev for 60 seconds at severity 1."), started);
        assertTrue(started.contains("[Dev] Dev has reached the goal [Planetary Annihilation]"), started);
        String purge = game.run("wait 32");
        // The CHARGE to PURGE change at now=600 falls at 30 seconds of 20 ticks, inside the 32
        // waited.
        assertTrue(purge.contains("CHARGE -> PURGE now=600") && purge.contains("BEAM ONLINE"), purge);
        // The campaigns' Warium rounds belong to an absent mod: the summon fails and the code logs it.
        assertTrue(purge.contains("campaign summon failed event=1 campaign=1 entity=crusty_chunks:gas_artillery_projectile"), purge);
        assertTrue(purge.contains("campaign second event=1 campaign=1 second=0 gasSuccess=0/3 artillerySuccess=0"), purge);
        // The client state is read through static methods in the same process, so it shows what
        // the client received.
        assertEquals("PURGE", String.valueOf(call(null, "net.dorvavan.ffbox.client.NemesisPlanetaryClientState", "phase")));
        assertEquals(true, call(null, "net.dorvavan.ffbox.client.NemesisPlanetaryClientState", "beamVisible"));
        // Captures the beam's x and z and skips its y.
        Matcher beam = Pattern.compile("beam=(-?[0-9.]+),[0-9.]+,(-?[0-9.]+)").matcher(game.run("/ffbox_nemesis_planetary debug"));
        assertTrue(beam.find());
        int x = (int) Math.floor(Double.parseDouble(beam.group(1))), z = (int) Math.floor(Double.parseDouble(beam.group(2)));
        // The zombie stands in the beam's column, so the next tick must vaporize it.
        game.run("/summon minecraft:zombie " + x + " 63 " + z);
        assertTrue(game.run("wait 1").contains("beam vaporization event=1"));
        assertTrue(game.run("/ffbox_nemesis_planetary debug").contains("damagedEntities=1"));
        int magma = 0;
        // Counts magma blocks from y 40 to 62 along 17 columns on x at the beam's z, keeping only
        // columns whose block at y 63 is air. One is enough to pass.
        for (int dx = -8; dx <= 8; dx++) {
            for (int y = 40; y < 63; y++) {
                if (blockAt(x + dx, y, z).contains("magma_block") && blockAt(x + dx, 63, z).contains("air")) magma++;
            }
        }
        assertTrue(magma > 0, "the beam leaves a magma floor");
        String venting = game.run("wait 63");
        // VENTING begins at now=1800, the start that the restore times below are measured from.
        assertTrue(venting.contains("PURGE -> VENTING now=1800") && venting.contains("[Dev] Dev has completed the challenge [Still Standing]"), venting);
        restart();
        assertTrue(game.output().contains("restoring event=1 phase=VENTING"), game.output());
        game.quit();
        setGameTime(1_297_900L); // past the saved venting end (1,800 + 1,296,000)
        start();
        assertTrue(game.output().contains("VENTING -> RETURNING now=1297900"), game.output());
        assertTrue(game.output().contains("restoring event=1 phase=RETURNING"), game.output());
        game.quit();
        setGameTime(1_321_900L); // past the saved return end
        start();
        assertTrue(game.output().contains("LIFECYCLE COMPLETE event=1 reason=restored_complete"), game.output());
        assertTrue(game.run("/ffbox_nemesis_planetary debug").contains("[Dev] Nemesis planetary active=false event=1 phase=INACTIVE"));
        assertEquals(false, call(null, "net.dorvavan.ffbox.client.NemesisPlanetaryClientState", "active"));
    }

    /** Writes the world's clock into its level.dat, as a world saved that much later would hold it. */
    private void setGameTime(long time) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(run, "world/level.dat"))))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(10);
            out.writeUTF("Data");
            for (String key : new String[] {"Time", "DayTime"}) {
                out.writeByte(4);
                out.writeUTF(key);
                out.writeLong(time);
            }
            out.writeByte(0);
            out.writeByte(0);
        }
    }

    @Test
    void defenceCommandsAnswerWithoutAPlatform() throws Exception {
        start();
        String status = game.run("/ffnemesis_defense status");
        // This world has no platform, so the reason is wrong_dimension and none of the 192 slots
        // is active.
        assertTrue(status.contains("[Dev] Nemesis defenses: platform=WARIUM_CONTROLLED ready=false dimension=cosmos:solar_system"), status);
        assertTrue(status.contains("active=0/192 fired=0 failed=0 blocked=0") && status.contains("reason=wrong_dimension"), status);
        assertTrue(game.run("/ffnemesis_defense test confirm")
                .contains("[Dev] Test requires a live player within 320 blocks of a powered, Warium-controlled Nemesis."));
        assertTrue(game.run("/ffnemesis_defense test stop").contains("[Dev] Creative test targeting stopped."));
        game.run("join Bob");
        // A non-operator does not see the command.
        assertTrue(game.run("as Bob /ffnemesis_defense status").contains("[Bob] Unknown or incomplete command"));
    }

    @Test
    void bridgesPublishOperationsOnTheMapAndRecordNemesisWarEvents() throws Exception {
        start();
        // Builds a bugs front on the End with pressure and escalation set high enough that it
        // fortifies within 3.
        game.run("/galaxy addplanet minecraft:the_end", "/galaxy faction minecraft:the_end bugs", "/galaxy front minecraft:the_end",
                "/galaxy escalate 59.5", "/galaxy pressure 99.5");
        assertTrue(game.run("wait 3").contains("The bugs fortify The end"));
        game.quit();
        // A fortify on a bugs front leaves no trace in the nemesis state file.
        assertFalse(savedState().contains("fortified"), "only fronts held by nemesis are recorded");
        start();
        game.run("/galaxy faction minecraft:the_end nemesis", "/galaxy pressure 99.5", "wait 3");
        game.run("/ffbox_nemesis_awaken_now Dev 8", "/ffbox_nemesis_planetary start Dev 60 1", "wait 2", "/galaxy map", "wait 1");
        // Clicks the open galaxy map and dumps the screen; the dump must show the planetary
        // operation while it is charging.
        String map = game.run("click 224 123", "wait 1", "screen");
        for (String line : new String[] {"Planetary annihilation", "Charging", "Nemesis over Earth"}) {
            assertTrue(map.contains(line), map);
        }
        assertTrue(game.run("/ffbox_nemesis_planetary stop").contains("[Dev] Planetary Annihilation stopped."));
        // Once stopped, the operation leaves the map within 5.
        assertFalse(game.run("wait 5", "screen").contains("Planetary annihilation"));
        game.quit();
        String saved = savedState();
        // The saved file must hold a counterattack naming the End and nemesis, written while the
        // front was held by nemesis.
        assertTrue(saved.contains("counterattack") && saved.contains("minecraft:the_end") && saved.contains("nemesis"), saved);
    }

    private String savedState() throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(run, "world/data/ffbox_nemesis_state.dat")))) {
            // ISO-8859-1 maps every byte to one character, so ASCII names inside the decompressed
            // NBT can be found with contains.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
