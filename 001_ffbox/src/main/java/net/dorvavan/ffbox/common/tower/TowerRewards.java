/*
 * Turns floors a player has banked in a tower run into items. bank records one receipt per run and
 * floor in the player's persistent data and values it with preview, whose bundle choice is fixed
 * by index. deliver then moves each receipt's stack into the inventory and writes back whatever is
 * left.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class TowerRewards {
    private static final String RECEIPTS = "FFTowerRewards";

    private TowerRewards() {
    }

    // deterministic per run, player and floor: mixes the ids and finalizes with a 64-bit hash
    static int index(UUID run, UUID player, int floor, int size) {
        // size must be positive, since Long.remainderUnsigned throws on zero; treating the mixed
        // seed as unsigned keeps the result between 0 and size - 1.
        long seed = run.getMostSignificantBits()
                ^ Long.rotateLeft(run.getLeastSignificantBits(), 19)
                ^ player.getMostSignificantBits()
                ^ Long.rotateLeft(player.getLeastSignificantBits(), 37) ^ floor;
        seed = (seed ^ (seed >>> 30)) * -4658895280553007687L;
        seed = (seed ^ (seed >>> 27)) * -7723592293110705685L;
        return (int) Long.remainderUnsigned(seed ^ (seed >>> 31), size);
    }

    static ItemStack preview(TowerContent content, TowerRun run,
            UUID player, int floor) {
        // The same run, player and floor always map to the same bundle, so the preview and the
        // later receipt agree.
        List<TowerContent.Bundle> pool = content.reward(floor).pool();
        TowerContent.Bundle bundle = pool.get(index(run.id(), player, floor, pool.size()));
        return new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation(bundle.item())), bundle.count());
    }

    static void bank(ServerPlayer player, TowerContent content, TowerRun run) {
        // Only members whose status is EXTRACTED get receipts.
        if (run.member(player.m_20148_()).status() != TowerRun.Status.EXTRACTED) return;
        CompoundTag receipts = player.getPersistentData().m_128469_(RECEIPTS);
        for (int floor : run.member(player.m_20148_()).banked()) {
            // The key joins the run id and floor number, so each run and floor pair gets one
            // receipt slot per player.
            String key = run.id() + "_" + floor;
            // 10 is the compound tag type
            if (!receipts.m_128425_(key, 10)) {
                CompoundTag receipt = new CompoundTag();
                receipt.m_128365_("Remaining", preview(content, run, player.m_20148_(),
                        floor).m_41739_(new CompoundTag()));
                receipts.m_128365_(key, receipt);
            }
        }
        player.getPersistentData().m_128365_(RECEIPTS, receipts);
        deliver(player);
    }

    static void deliver(ServerPlayer player) {
        CompoundTag receipts = player.getPersistentData().m_128469_(RECEIPTS);
        for (String key : receipts.m_128431_()) {
            CompoundTag receipt = receipts.m_128469_(key);
            ItemStack stack = ItemStack.m_41712_(receipt.m_128469_("Remaining"));
            // Empty stacks, including fully delivered receipts, are skipped; receipts themselves
            // are never removed.
            if (stack.m_41619_()) continue;
            // Whatever the inventory did not take stays in the stack and is saved back, to be
            // retried on the next deliver call.
            player.m_150109_().m_36054_(stack);
            receipt.m_128365_("Remaining", stack.m_41739_(new CompoundTag()));
        }
        player.getPersistentData().m_128365_(RECEIPTS, receipts);
        player.f_36096_.m_38946_();
        player.f_8924_.m_6846_().m_11302_();
    }
}
