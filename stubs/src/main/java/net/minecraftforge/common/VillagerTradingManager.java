// Stand-in for Forge's VillagerTradingManager (not the real class): as the server starts, each profession's trade lists go through VillagerTradesEvent into VillagerTrades.TRADES.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraftforge.event.village.VillagerTradesEvent;

public final class VillagerTradingManager {
    private VillagerTradingManager() {}

    /** loadTrades: the stand-in's one profession, with no vanilla listings of its own (levels 1 to 5), as listeners leave them. */
    public static void loadTrades() {
        for (VillagerProfession profession : List.of(VillagerProfession.f_35594_)) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
            MinecraftForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectMap<VillagerTrades.ItemListing[]> kept = new Int2ObjectOpenHashMap<>();
            trades.forEach((level, listings) -> kept.put((int) level, listings.toArray(new VillagerTrades.ItemListing[0])));
            VillagerTrades.f_35627_.put(profession, kept);
        }
    }
}
