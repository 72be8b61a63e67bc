// Stand-in for Minecraft's VillagerTrades (not the real class): the trades villagers offer.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** TRADES: each profession's listings by villager level (Forge's VillagerTradingManager fills it as the server starts) */
    public static final java.util.Map<VillagerProfession, it.unimi.dsi.fastutil.ints.Int2ObjectMap<ItemListing[]>> f_35627_ = new java.util.HashMap<>();

    /** One kind of trade: makes a fresh offer each time a villager restocks. */
    public interface ItemListing {
        /** getOffer, or null */
        MerchantOffer m_213663_(Entity trader, RandomSource random);
    }
}
