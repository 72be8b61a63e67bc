/*
 * Listens on the game bus (the default for this annotation) and appends two warning lines to the
 * tooltip of six listed flight items, matched by registry id.
 */
package net.dorvavan.ffbox.client;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Adds the flight rule note to the tooltips of the listed flight gear. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class FlightRuleTooltips {

    /**
     * Matched against the full "namespace:path" string of the registry key, so entries must
     * include the namespace.
     */
    private static final java.util.Set<String> FLIGHT_ITEMS = java.util.Set.of(
            "mekanism:mekasuit_bodyarmor",
            "mekanism:module_gravitational_modulating_unit",
            "draconicevolution:wyvern_chestpiece",
            "draconicevolution:draconic_chestpiece",
            "draconicevolution:chaotic_chestpiece",
            "botania:flight_tiara");

    private FlightRuleTooltips() { }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // getKey can return null for an item without a registry entry; such stacks get no extra
        // lines.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
        if (id == null || !FLIGHT_ITEMS.contains(id.toString())) {
            return;
        }
        // Added after any existing tooltip lines, in this order: the red rule, then the grey hint.
        event.getToolTip().add(Component.m_237113_("Creative flight only functions inside your own claimed land.")
                .m_130940_(ChatFormatting.DARK_RED));
        event.getToolTip().add(Component.m_237113_("(Claim chunks with Open Parties and Claims - or build a ship.)")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
