/*
 * Drives ffbox's items, commands and gameplay changes through the game host as a player would. It
 * asserts on the printed log, sounds, action bar, tooltips and HUD draw calls. Most tests start a
 * fresh world in a temporary folder. The librarian test instead calls LibrarianBookCap directly on
 * a hand-built trade table, with no game running.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dorvavan.ffbox.common.trade.LibrarianBookCap;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sea mine, the mob capsule, the Oathbreaker's Heart, /tpa and the gameplay tweaks. */
class ItemsAndTweaksTest {
    @TempDir
    File run;

    @Test
    void seaMineWaitsForAPlayerWithinTenBlocksNotASpectator() throws Exception {
        Main.Game game = Main.start(run, "world");
        // The mine at x 30 and the spectator at x 25 are five blocks apart, inside the ten-block
        // range, so only the spectator mode keeps it from firing.
        assertFalse(game.run("/give Dev ffbox:nemesis_sea_mine", "place 30 63 0", "wait 2", "/gamemode spectator", "/tp Dev 25 63 0", "wait 1")
                .contains("explode"));
        // Switching the same player to survival, without moving, is enough to trigger it within a
        // second.
        String out = game.run("/gamemode survival", "wait 1");
        assertTrue(out.contains("[sound] minecraft:block.beacon.deactivate at 30.5 63.5 0.5")
                && out.contains("[sound] minecraft:entity.generic.explode at 30.5 63.5 0.5"), out);
        game.quit();
    }

    @Test
    void capsuleCarriesAZombieButNotAPlayer() throws Exception {
        Main.Game game = Main.start(run, "world");
        // Captures the zombie, then kills every zombie; the reply that no entity was found proves
        // the capsule took it out of the world.
        String out = game.run("/give Dev ffbox:mob_capsule", "/summon minecraft:zombie 3 63 3", "useon @e[type=minecraft:zombie]", "tooltip",
                "/kill @e[type=minecraft:zombie]");
        assertTrue(out.contains("[Dev action bar] Captured Zombie.") && out.contains("[tooltip] Contains: Zombie"), out);
        assertTrue(out.contains("No entity was found"), out);
        // Releasing puts a zombie back that the second kill finds, and the tooltip returns to its
        // empty-capsule text.
        out = game.run("use 4 62 4", "tooltip", "/kill @e[type=minecraft:zombie]");
        assertTrue(out.contains("[Dev action bar] Released Zombie.") && out.contains("[tooltip] Right-click a creature to carry it safely."), out);
        assertTrue(out.contains("Killed Zombie"), out);
        out = game.run("join Bob", "useon Bob");
        // A player target is refused, and the use on Bob ends as PASS.
        assertTrue(out.contains("[Dev action bar] This creature resists the capsule.") && out.contains("use on ServerPlayer['Bob'") && out.contains(": PASS"), out);
        game.quit();
    }

    @Test
    void heartGivesLastStandOnceAPerCooldown() throws Exception {
        Main.Game game = Main.start(run, "world");
        // 480 ticks is 24 seconds of Last Stand and absorption; regeneration lasts 160 ticks, or 8
        // seconds.
        String out = game.run("/give Dev ffbox:oathbreakers_heart", "use", "wait 0.1", "hud");
        assertTrue(out.contains("[sound] ffbox:last_stand_sound_effect") && out.contains("use 1 ffbox:oathbreakers_heart: SUCCESS"), out);
        assertTrue(out.contains("[Dev effect] ffbox:last_stand for 480 ticks") && out.contains("[Dev effect] minecraft:absorption for 480 ticks")
                && out.contains("[Dev effect] minecraft:regeneration for 160 ticks"), out);
        // The overlay: a dark red tint and four red edge bands (the warning bars only come in the last 80 ticks).
        assertTrue(out.contains(": 0 texts\n") && fills(out) == 5 && out.contains("3C0005") && out.contains("fill 0,0 427,4 #6E9C1018"), out);
        // 0.1 + 21 seconds is about 422 ticks, which leaves about 58 of the 480. That is inside
        // the last 80, so the two warning bars join the five fills.
        assertEquals(7, fills(game.run("wait 21", "hud")));
        // Once Last Stand is over, the HUD is clear; the heart stays refused until the cooldown ends.
        out = game.run("wait 3", "hud", "/give Dev ffbox:oathbreakers_heart", "use");
        assertTrue(out.contains("nothing drawn") && out.contains("use 1 ffbox:oathbreakers_heart: FAIL"), out);
        // After 66 more seconds, about 90 since the first use, the heart works again.
        assertTrue(game.run("wait 66", "use").contains("use 1 ffbox:oathbreakers_heart: SUCCESS"));
        game.quit();
    }

    @Test
    void tpaRequestReplacementStillnessAndTravel() throws Exception {
        Main.Game game = Main.start(run, "world");
        // In order: a request to oneself is refused, Dev asks Bob twice so the second request
        // replaces the first, and Carl also asks Bob.
        String out = game.run("join Bob", "join Carl", "/tp Bob 20 63 20", "/tpa Dev", "/tpa Bob", "as Carl /tpa Bob");
        assertTrue(out.contains("[Dev] You cannot send a TPA request to yourself.") && out.contains("[Dev] TPA request sent to Bob."), out);
        assertTrue(out.contains("[Dev] Your previous TPA request was replaced.") && out.contains("[Bob] Carl wants to teleport to you."), out);
        // Bob accepts Carl's request; moving Carl during the ten-second stillness window cancels
        // it on the next tick.
        out = game.run("as Bob /tpaccept", "wait 5", "/tp Carl 1 63 1");
        assertTrue(out.contains("[Carl] Stand still for 10 seconds to lock the teleport."), out);
        assertTrue(game.ticks(1).contains("[Carl] Teleport cancelled because someone moved."));
        out = game.run("/tpa Bob", "as Bob /tpaccept", "wait 10.1");
        assertTrue(out.contains("[Dev] Teleport locked. Arrival in 20 seconds.") && out.contains("[Bob] Teleport locked. You can move freely now."), out);
        // Bob moves after the lock, yet Dev arrives at 20, 63, 20, where Bob stood, as the
        // teleport sound position shows.
        out = game.run("/tp Bob 40 63 40", "wait 20");
        assertTrue(out.contains("[Dev] Teleport arriving soon.") && out.contains("[Dev] Teleport complete."), out);
        assertTrue(out.contains("[sound] minecraft:entity.enderman.teleport at 20.0 63.0 20.0"), out);
        // Once locked, the target may log out and the requester still arrives.
        out = game.run("/tpa Bob", "as Bob /tpaccept", "wait 10.1", "leave Bob", "wait 20");
        assertTrue(out.contains("[Dev] Teleport complete."), out);
        // An unanswered request expires; a logout cancels a session.
        assertTrue(game.run("as Carl /tpa Dev", "wait 90.1").contains("[Carl] Your TPA request to Dev expired."));
        // Dev accepts Carl's request and Carl logs out before it locks, so Dev is told the session
        // ended.
        out = game.run("as Carl /tpa Dev", "/tpaccept", "leave Carl");
        assertTrue(out.contains("[Dev] Teleport cancelled because someone disconnected."), out);
        game.quit();
    }

    @Test
    void flightOnlyInsideTheFlyersOwnClaim() throws Exception {
        Main.Game game = Main.start(run, "world");
        String out = game.run("fly", "wait 0.5");
        assertTrue(out.contains("[Dev action bar] Creative flight only works on your own claimed land."), out);
        assertTrue(game.run("hud").contains("nothing drawn"));
        // After claiming, Dev flies with no warning, while Bob, who has made no claim, is refused.
        out = game.run("claim", "fly", "wait 0.5", "join Bob", "as Bob fly", "wait 0.5");
        assertTrue(out.contains("claimed by Dev") && !out.contains("[Dev action bar]"), out);
        assertTrue(out.contains("[Bob action bar] Creative flight only works on your own claimed land."), out);
        // In creative mode no action bar message is sent at all.
        assertFalse(game.run("/gamemode creative", "fly", "wait 0.5").contains("action bar"));
        game.quit();
    }

    @Test
    void tickerGuardDropsTheRemovedPendingTickers() throws Exception {
        Main.Game game = Main.start(run, "world");
        List<String> lines = new ArrayList<>();
        // All 260 commands run before any tick, so each hopper is placed and removed while its
        // ticker is still pending. The guard therefore reports 130 removed pending tickers and
        // none active.
        for (int i = 0; i < 130; i++) lines.add("/setblock " + i + " 70 0 minecraft:hopper");
        for (int i = 0; i < 130; i++) lines.add("/setblock " + i + " 70 0 minecraft:air");
        game.run(lines.toArray(new String[0]));
        String out = game.ticks(1);
        assertTrue(out.contains("[FFBOX_TICKER_GUARD] level=minecraft:overworld removedActive=0 removedPending=130 peakActive=0 peakPending=130"), out);
        game.quit();
    }

    @Test
    void librarianBooksAboveTheVanillaMaximumAreClamped() {
        Int2ObjectOpenHashMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
        // One level-1 pool holding sharpness 7, mending 9 and looting 3 books.
        trades.put(1, new ArrayList<>(List.of((trader, random) -> offer("minecraft:sharpness", 7), (trader, random) -> offer("minecraft:mending", 9),
                (trader, random) -> offer("minecraft:looting", 3))));
        LibrarianBookCap.onVillagerTrades(new VillagerTradesEvent(trades, VillagerProfession.f_35594_));
        // Sharpness 7 comes back as 5, while mending 9 and looting 3 keep their levels.
        assertEquals(5, level(trades.get(1).get(0).m_213663_(null, null)));
        assertEquals(9, level(trades.get(1).get(1).m_213663_(null, null)));
        MerchantOffer kept = trades.get(1).get(2).m_213663_(null, null);
        assertEquals(3, level(kept));
        // Another profession's listings are left as they are.
        VillagerTrades.ItemListing other = (trader, random) -> offer("minecraft:sharpness", 7);
        trades.put(1, new ArrayList<>(List.of(other)));
        LibrarianBookCap.onVillagerTrades(new VillagerTradesEvent(trades, new VillagerProfession("cleric")));
        // For the cleric, the listing object itself is left in place rather than replaced.
        assertEquals(other, trades.get(1).get(0));
    }

    private static int fills(String hud) {
        // Counts HUD fill lines by splitting on the indented fill prefix. The limit of -1 keeps
        // trailing empty parts, so two fills give three parts and a count of 2.
        return hud.split("\n  fill ", -1).length - 1;
    }

    private static MerchantOffer offer(String enchantment, int level) {
        ItemStack book = new ItemStack(Items.f_42690_);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment);
        entry.m_128376_("lvl", (short) level);
        ListTag stored = new ListTag();
        stored.add(entry);
        book.m_41784_().m_128365_("StoredEnchantments", stored);
        // The result is a book whose StoredEnchantments list holds one entry with an id and a
        // short lvl; the offer has 12 uses, 1 xp and a 0.2 price multiplier.
        return new MerchantOffer(new ItemStack(Items.f_42690_), ItemStack.f_41583_, book, 12, 1, 0.2F);
    }

    private static int level(MerchantOffer offer) {
        // Reads the first StoredEnchantments entry of the offer's result book; 10 is the NBT
        // compound type the list is read as.
        return offer.m_45368_().m_41783_().m_128437_("StoredEnchantments", 10).m_128728_(0).m_128448_("lvl");
    }
}
