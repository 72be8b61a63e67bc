/*
 * Drives the mod end to end through the host launcher: each test starts a game in a fresh
 * temporary folder, sends console lines and slash commands through run, and checks the text the
 * game prints back. The game made by start is held in the game field so quit can stop it after
 * every test, even one that failed. A test that restarts the game must put the new one in that
 * field too. Throttle commands, galaxy commands, the war driver, kill credit, the map screen and
 * saving are covered in turn.
 */
package net.dorvavan.frontierengine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the mod, played from the start through the host launcher's console. */
class FrontierEngineJobsTest {
    /**
     * JUnit gives each test a new empty folder, so worlds and saved data never carry over from one
     * test to the next.
     */
    @TempDir
    File run;
    private Main.Game game;

    /**
     * The game is stored before it is returned, so quit can still stop it when a later assertion
     * fails.
     */
    private Main.Game start() throws Exception {
        game = Main.start(run, "world");
        return game;
    }

    @AfterEach
    void quit() {
        // The game is null when a test failed before start returned.
        if (game != null) game.quit();
    }

    @Test
    void startsWithContentChannelAndLog() throws Exception {
        // The startup log must show the mod online, its projection table registered as a block and
        // as an item and listed in the functional blocks tab, and its network channel accepted at
        // protocol 2.
        String out = start().output();
        assertTrue(out.contains("[FrontierEngine] online. oculus=false"), out);
        assertTrue(out.contains("registered block frontierengine:campaign_projection_table"), out);
        assertTrue(out.contains("registered item frontierengine:campaign_projection_table"), out);
        assertTrue(out.contains("creative tab minecraft:functional_blocks: frontierengine:campaign_projection_table"), out);
        assertTrue(out.contains("channel frontierengine:main protocol 2 accepted"), out);
    }

    @Test
    void feCommandsSetTheThrottlesForOperatorsOnly() throws Exception {
        start();
        assertTrue(game.run("/fe beinterval 8").contains("[FE] beThrottleInterval=8"));
        assertTrue(game.run("/fe ai false").contains("[FE] aiThrottle=false"));
        String status = game.run("/fe status");
        // ai keeps its interval of 4 while be shows the 8 set above, and tracking stays on; status
        // prints each interval as 1/n.
        assertTrue(status.contains("ai=false (1/4) tracking=true be=false (1/8)"), status);
        // The error is the command parser's integer range message, so 64 is the upper bound of the
        // argument itself.
        assertTrue(game.run("/fe aiinterval 65").contains("Integer must not be more than 64, found 65"));
        // Bob joins without operator rights, so the /fe tree is hidden from him: his command fails
        // as unknown and prints no [FE] line.
        game.run("join Bob");
        String refused = game.run("as Bob /fe status");
        assertTrue(refused.contains("[Bob] Unknown or incomplete command"), refused);
        assertFalse(refused.contains("[FE]"), refused);
    }

    @Test
    void galaxyCommandsEditTheCampaign() throws Exception {
        start();
        assertTrue(game.run("/galaxy front minecraft:the_nether").contains("[galaxy] front set to The nether"));
        // add puts 12.5 on the front's progress and escalate puts 7 on its fort, so The nether
        // reads 12.5% with the default hostile faction and fort 7.0, while The end reads 0.0% with
        // its new bugs faction.
        game.run("/galaxy addplanet minecraft:the_end", "/galaxy faction minecraft:the_end bugs", "/galaxy add 12.5",
                "/galaxy escalate 7");
        String status = game.run("/galaxy status");
        // The front is marked by a leading >, and either spacing after it is accepted.
        assertTrue(status.contains(">The nether") || status.contains("> The nether"), status);
        assertTrue(status.contains("12.5%  [hostile] fort 7.0"), status);
        assertTrue(status.contains("The end                0.0%  [bugs]"), status);
        // Pressure 120 is echoed as given, above the 100 maximum, and status then flags a
        // counterattack.
        assertTrue(game.run("/galaxy pressure 120").contains("[galaxy] pressure = 120.0"));
        assertTrue(game.run("/galaxy status").contains("[COUNTERATTACK]"));
        // With the planet source set to minecraft, 3 planets are found; reseed rebuilds the list
        // from it and puts the front on Overworld at 0%.
        assertTrue(game.run("/galaxy source minecraft").contains("provider = 'minecraft' -> 3 planets"));
        String reseeded = game.run("/galaxy reseed", "/galaxy status");
        assertTrue(reseeded.contains("reseeded -> 3 planets"), reseeded);
        assertTrue(reseeded.contains("> Overworld              0.0%"), reseeded);
    }

    @Test
    void warDriverFortifiesAndFallsBackOnAnUndefendedFront() throws Exception {
        start();
        // The end is the front, with fort 59.5 and pressure 99.5, half a point under the 100
        // maximum; within three seconds the driver raises its fort to level 1 and moves the front
        // back to The nether.
        game.run("/galaxy addplanet minecraft:the_nether", "/galaxy addplanet minecraft:the_end",
                "/galaxy front minecraft:the_end", "/galaxy escalate 59.5", "/galaxy pressure 99.5");
        String out = game.run("wait 3");
        assertTrue(out.contains("[GALAXY WAR] The hostile fortify The end (level 1)."), out);
        assertTrue(out.contains("[GalaxyWar] minecraft:the_end fortified to level 1 (faction hostile)"), out);
        assertTrue(out.contains("[GALAXY WAR] The front has FALLEN BACK - The nether is under assault."), out);
        assertTrue(game.run("/galaxy status").contains("front: The nether"));
    }

    @Test
    void warDriverBleedsPressureOnADefendedFront() throws Exception {
        start();
        // On a defended front, pressure 10 drops to 9.0 within two seconds and no fortify message
        // appears.
        game.run("/galaxy front minecraft:overworld", "/galaxy pressure 10");
        String out = game.run("wait 2", "/galaxy status");
        assertTrue(out.contains("pressure: 9.0/100.0"), out);
        assertFalse(out.contains("fortify"), out);
    }

    @Test
    void playerKillsOnTheFrontLiberateIt() throws Exception {
        start();
        // The zombie has 1 health, so one attack kills it; that kill added to the 99.8% liberates
        // Overworld and moves the front on to The nether.
        game.run("/galaxy front minecraft:overworld", "/galaxy addplanet minecraft:the_nether", "/galaxy add 99.8",
                "/summon minecraft:zombie 2 63 2 {Health:1.0f}");
        String out = game.run("attack @e[type=minecraft:zombie]");
        assertTrue(out.contains("[GALAXY WAR] Overworld has been LIBERATED."), out);
        assertTrue(out.contains("[GALAXY WAR] Major Order: the front advances to The nether. Hold the line."), out);
    }

    @Test
    void galaxyMapOpensFocusesZoomsAndRefreshes() throws Exception {
        start();
        game.run("/galaxy addplanet minecraft:the_nether", "/give Dev frontierengine:campaign_projection_table",
                "place 2 63 0");
        String opened = game.run("use 2 63 0", "wait 0.1", "screen");
        assertTrue(opened.contains("[screen] opened net.dorvavan.frontierengine.client.screen.GalaxyMapScreen"), opened);
        assertTrue(opened.contains("Front: The nether"), opened);
        // The map prints each label as x,y followed by its name, and the overworld is labelled
        // Earth.
        Matcher earth = Pattern.compile("(\\d+),(\\d+) Earth").matcher(opened);
        assertTrue(earth.find(), opened);
        // The click goes 14 left of and 4 below the printed label position; a label at 200,100
        // gives a click at 186,104.
        int x = Integer.parseInt(earth.group(1)) - 14;
        int y = Integer.parseInt(earth.group(2)) + 4;

        assertTrue(game.run("click " + x + " " + y).contains("handled"));
        String focused = game.run("wait 0.5", "screen");
        // After half a second the focused planet's detail panel must show Designation and
        // Homeworld.
        assertTrue(focused.contains("Designation") && focused.contains("Homeworld"), focused);
        // A click whose third argument is 1 is handled, and the detail panel is gone half a second
        // later.
        assertTrue(game.run("click 1 1 1").contains(": handled"));
        assertFalse(game.run("wait 0.5", "screen").contains("Designation"));
        assertTrue(game.run("scroll 200 120 1").contains(": handled"));

        game.run("/galaxy front minecraft:the_end");
        // The open map picks up a front change made by command within 1.1 seconds, without being
        // reopened.
        assertTrue(game.run("wait 1.1", "screen").contains("Front: The end"));
        // 256 is GLFW's Escape key code.
        assertTrue(game.run("key 256").contains("[screen] closed"));
        // /galaxy map opens the same screen without using the table.
        assertTrue(game.run("/galaxy map", "wait 0.1").contains("[screen] opened"));
        assertTrue(game.run("click 410 12").contains("[screen] closed"));
    }

    @Test
    void galaxyWarStateIsSavedAndReadBack() throws Exception {
        start().run("/galaxy addplanet minecraft:the_end", "/galaxy add 33");
        game.quit();
        // Quitting writes the war state into the world's data folder; a new game in the same
        // folder must read back The end at 33.0%.
        assertTrue(new File(run, "world/data/frontierengine_galaxywar.dat").isFile());
        game = Main.start(run, "world");
        assertTrue(game.run("/galaxy status").contains("> The end               33.0%"));
    }
}
