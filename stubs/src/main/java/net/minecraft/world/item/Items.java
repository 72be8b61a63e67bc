// Stand-in for Minecraft's Items (not the real class): the vanilla items the mods name, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    /** AIR: the item of an empty stack */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** BARRIER */
    public static final Item f_42127_ = register("barrier", new BlockItem(Blocks.f_50375_, new Item.Properties()));
    /** ENCHANTED_BOOK: its enchantments are in the tag's StoredEnchantments list */
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties().m_41487_(1)));

    private static Item register(String name, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(name), item);
    }
}
