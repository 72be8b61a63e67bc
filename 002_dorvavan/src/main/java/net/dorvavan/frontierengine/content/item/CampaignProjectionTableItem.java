/*
 * A block item for the campaign projection table that adds two translated lines to its tooltip
 * list, the first grey and the second dark aqua.
 */
package net.dorvavan.frontierengine.content.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class CampaignProjectionTableItem extends BlockItem {
    public CampaignProjectionTableItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.frontierengine.campaign_projection_table.1")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.frontierengine.campaign_projection_table.2")
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
