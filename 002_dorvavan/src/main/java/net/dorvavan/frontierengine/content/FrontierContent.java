/*
 * Declares the campaign projection table block and its item through two deferred registers in the
 * "frontierengine" namespace. Nothing is built until register attaches both to the mod event bus
 * and the registry events run the suppliers.
 */
package net.dorvavan.frontierengine.content;

import net.dorvavan.frontierengine.content.block.CampaignProjectionTableBlock;
import net.dorvavan.frontierengine.content.item.CampaignProjectionTableItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FrontierContent {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "frontierengine");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "frontierengine");

    /**
     * The property lambda returns 5 for every block state, so the value never varies with facing.
     */
    public static final RegistryObject<Block> CAMPAIGN_PROJECTION_TABLE =
            BLOCKS.register("campaign_projection_table", () -> new CampaignProjectionTableBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283927_)
                            .m_60913_(4.0F, 12.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60953_(state -> 5)
                            .m_60999_()
                            .m_60955_()));

    /**
     * CAMPAIGN_PROJECTION_TABLE.get() runs inside the supplier, so it is only evaluated during
     * item registration, which Forge runs after blocks. Calling it at class load would fail,
     * because the block would not exist yet.
     */
    public static final RegistryObject<Item> CAMPAIGN_PROJECTION_TABLE_ITEM =
            ITEMS.register("campaign_projection_table", () -> new CampaignProjectionTableItem(
                    CAMPAIGN_PROJECTION_TABLE.get(),
                    new Item.Properties()));

    private FrontierContent() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}
