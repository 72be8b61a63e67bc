/*
 * Caps the levels of stored enchantments on books sold by villagers of profession
 * VillagerProfession.f_35594_, using a fixed table of maximum levels keyed by enchantment id. When
 * the trades event fires, each listing is wrapped in CappedListing. Later, when a wrapped listing
 * produces an offer whose result stack matches Items.f_42690_, clampBook lowers any level above
 * the cap and the offer is rebuilt around the changed stack. An offer with nothing to cap is
 * returned as the same object.
 */
package net.dorvavan.ffbox.common.trade;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ffbox")
public final class LibrarianBookCap {
    /**
     * Ids are matched exactly against each entry's "id" string, so an enchantment not in this map
     * is never capped, whatever its level.
     */
    private static final Map<String, Integer> VANILLA_MAX = Map.ofEntries(
            Map.entry("minecraft:fortune", 3), Map.entry("minecraft:looting", 3),
            Map.entry("minecraft:efficiency", 5), Map.entry("minecraft:unbreaking", 3),
            Map.entry("minecraft:sharpness", 5), Map.entry("minecraft:smite", 5),
            Map.entry("minecraft:bane_of_arthropods", 5), Map.entry("minecraft:protection", 4),
            Map.entry("minecraft:fire_protection", 4), Map.entry("minecraft:blast_protection", 4),
            Map.entry("minecraft:projectile_protection", 4), Map.entry("minecraft:feather_falling", 4),
            Map.entry("minecraft:respiration", 3), Map.entry("minecraft:thorns", 3),
            Map.entry("minecraft:depth_strider", 3), Map.entry("minecraft:frost_walker", 2),
            Map.entry("minecraft:soul_speed", 3), Map.entry("minecraft:swift_sneak", 3),
            Map.entry("minecraft:sweeping", 3), Map.entry("minecraft:knockback", 2),
            Map.entry("minecraft:fire_aspect", 2), Map.entry("minecraft:power", 5),
            Map.entry("minecraft:punch", 2), Map.entry("minecraft:piercing", 4),
            Map.entry("minecraft:quick_charge", 3), Map.entry("minecraft:loyalty", 3),
            Map.entry("minecraft:riptide", 3), Map.entry("minecraft:impaling", 5),
            Map.entry("minecraft:luck_of_the_sea", 3), Map.entry("minecraft:lure", 3)
    );

    private LibrarianBookCap() {
    }

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (event.getType() != VillagerProfession.f_35594_) {
            return;
        }
        // Each list is rewritten in place, so every listing it holds becomes a CappedListing
        // around the old one.
        for (List<VillagerTrades.ItemListing> trades : event.getTrades().values()) {
            trades.replaceAll(CappedListing::new);
        }
    }

    /**
     * Returns a clamped copy of the book, or null if no enchantment exceeds the cap.
     */
    private static ItemStack clampBook(ItemStack book) {
        CompoundTag nbt = book.m_41783_();
        if (nbt == null) {
            return null;
        }
        // Entries are read from the original stack's list with tag type 10 (compound), but edits
        // go into the list on capped at the same index i, so the two lists must stay in the same
        // order.
        ListTag enchants = nbt.m_128437_("StoredEnchantments", 10);
        boolean dirty = false;
        ItemStack capped = book.m_41777_();
        ListTag cappedEnchants = capped.m_41784_().m_128437_("StoredEnchantments", 10);
        for (int i = 0; i < enchants.size(); i++) {
            CompoundTag ench = enchants.m_128728_(i);
            Integer max = VANILLA_MAX.get(ench.m_128461_("id"));
            // Example: an entry with id "minecraft:sharpness" and lvl 7 is above the table value
            // 5, so the entry in capped gets lvl 5, written as a short, and dirty becomes true. An
            // entry at lvl 5, or one whose id is not in the table, is left alone.
            if (max != null && ench.m_128448_("lvl") > max) {
                cappedEnchants.m_128728_(i).m_128376_("lvl", max.shortValue());
                dirty = true;
            }
        }
        // Returning null instead of the unchanged capped stack tells the caller to keep the
        // original offer.
        return dirty ? capped : null;
    }

    private record CappedListing(VillagerTrades.ItemListing delegate) implements VillagerTrades.ItemListing {
        @Override
        public MerchantOffer m_213663_(Entity trader, RandomSource random) {
            MerchantOffer offer = this.delegate.m_213663_(trader, random);
            // Null offers, and offers whose m_45368_ stack does not match Items.f_42690_, pass
            // through untouched.
            if (offer == null || !offer.m_45368_().m_150930_(Items.f_42690_)) {
                return offer;
            }
            ItemStack capped = clampBook(offer.m_45368_());
            // Only the third constructor argument changes; the other five values are carried over
            // from the generated offer.
            return capped == null ? offer : new MerchantOffer(offer.m_45352_(), offer.m_45364_(), capped, offer.m_45373_(), offer.m_45379_(), offer.m_45378_());
        }
    }
}
