// Stand-in for Minecraft's MerchantOffer (not the real class): one trade a villager offers: up to two costs for a result.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack baseCostA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** getBaseCostA */
    public ItemStack m_45352_() { return baseCostA; }

    /** getCostB */
    public ItemStack m_45364_() { return costB; }

    /** getResult */
    public ItemStack m_45368_() { return result; }

    /** getMaxUses */
    public int m_45373_() { return maxUses; }

    /** getXp */
    public int m_45379_() { return xp; }

    /** getPriceMultiplier */
    public float m_45378_() { return priceMultiplier; }

    @Override
    public String toString() { return baseCostA + " + " + costB + " -> " + result; }
}
