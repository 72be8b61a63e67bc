/*
 * Boots the game host with ffbox installed and checks, from the printed log, that the mod loads
 * after frontierengine. It also checks that ffbox registers its content, network channels, mixins
 * and client renderers, that a player can join, and that commands and ticks are answered. Finally
 * it confirms the mod writes its saved data on quit. Each test starts in its own temporary run
 * folder, so nothing carries over between them.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ffbox starts beside frontierengine through the host launcher, as the README's start command runs it. */
class FFBoxStartTest {
    @TempDir
    File run;

    @Test
    void startsRegistersJoinsAndSaves() throws Exception {
        Main.Game game = Main.start(run, "world");
        String out = game.output();
        assertTrue(out.contains("Loading FFBox 1.4.27-praetor-dev"), out);
        // Compares where the two load lines first appear in the startup log, so ffbox must be
        // logged after frontierengine.
        assertTrue(out.indexOf("loaded mod frontierengine") < out.indexOf("loaded mod ffbox"), out);
        for (String id : new String[] {"block ffbox:watch_console", "item ffbox:mob_capsule", "block_entity_type ffbox:nemesis_countermeasure_be",
                "fluid ffbox:flowing_cfoam", "mob_effect ffbox:last_stand", "sound_event ffbox:nemesis.escalation_alarm", "entity_type ffbox:praetor_ordnance"}) {
            assertTrue(out.contains("[host] registered " + id), id);
        }
        // The lang file names the entity.
        assertTrue(game.run("/summon ffbox:praetor_ordnance 0 70 0").contains("[Dev] Summoned new PRAETOR Ordnance"));
        // Each entry pairs a channel id with the protocol version expected in the host's
        // acceptance line.
        for (String channel : new String[] {"ffbox:main protocol 10", "ffbox:tower protocol 1", "ffbox:frontier_console protocol 1",
                "ffbox:citadel protocol 4", "ffbox:praetor_combat protocol 6-basic"}) {
            assertTrue(out.contains("[host] channel " + channel + " accepted"), channel);
        }
        assertTrue(out.contains("[Dev] Dev joined the game"), out);
        // Handlers FFBox registers answer on the Forge bus: PraetorEncounter's command and a tick of the campaign.
        assertTrue(game.run("/ffpraetor status").contains("[Dev] PRAETOR schema=3 valid=true armed=false escaped=false idle"));
        // 220 ticks, about 11 seconds of game time, gives the campaign and the other tick handlers
        // time to run before the quit.
        game.ticks(220);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
        // Checked after quit, so the save on shutdown has had the chance to write both files.
        assertTrue(new File(run, "world/data/ffbox_nemesis_state.dat").isFile());
        assertTrue(new File(run, "world/data/ffbox_praetor_combat.dat").isFile());
    }

    @Test
    void clientSideAppliesMixinsAndRunsFrames() throws Exception {
        Main.Game game = Main.start(run, "world");
        // Joins the startup log with the output of 100 ticks, so registrations printed at start
        // and those printed while running are both searched.
        String out = game.output() + game.ticks(100);
        for (String target : new String[] {"world.level.LevelTimeAccess", "client.renderer.GameRenderer", "server.PlayerAdvancements"}) {
            assertTrue(out.contains("[host] mixins applied to net.minecraft." + target), target);
        }
        for (String registration : new String[] {"client setup work of ffbox", "render layer of block ffbox:exploding_star: cutout",
                "render layer of fluid ffbox:cfoam: translucent", "entity renderer for ffbox:praetor_ordnance",
                "block entity renderer for ffbox:hellstar_engine_be", "shader ffbox:nemesis_projected_light"}) {
            assertTrue(out.contains("[host] " + registration), registration);
        }
        // hud draws one frame and prints it; the frame line, the player's name and the dimension
        // show that the client renders in the overworld.
        String hud = game.run("hud");
        assertTrue(hud.contains("[hud] frame ") && hud.contains("Dev in minecraft:overworld"), hud);
        game.quit();
        assertFalse(game.output().contains("Exception"), game.output());
    }
}
