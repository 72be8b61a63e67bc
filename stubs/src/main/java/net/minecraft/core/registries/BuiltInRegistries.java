// Stand-in for Minecraft's BuiltInRegistries (not the real class): the game's registries themselves.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Plain registries with no default entry, so an unknown id gives null, unlike the game's block,
 * item, fluid and entity type registries, which return a default entry.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    /** ITEM */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    /** FLUID */
    public static final Registry<Fluid> f_257020_ = new Registry<>(Registries.f_256808_);
    /** MOB_EFFECT */
    public static final Registry<MobEffect> f_256974_ = new Registry<>(Registries.f_256929_);
    /** BLOCK_ENTITY_TYPE */
    public static final Registry<BlockEntityType<?>> f_257049_ = new Registry<>(Registries.f_256922_);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_);
    /** SOUND_EVENT */
    public static final Registry<SoundEvent> f_256894_ = new Registry<>(Registries.f_256840_);
    /** CREATIVE_MODE_TAB */
    public static final Registry<CreativeModeTab> f_279662_ = new Registry<>(Registries.f_279569_);
}
