// Stand-in for Minecraft's VillagerTrades (not the real class): the trades villagers offer.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    /** One kind of trade: makes a fresh offer each time a villager restocks. */
    public interface ItemListing {
        /** getOffer, or null */
        MerchantOffer m_213663_(Entity trader, RandomSource random);
    }
}
