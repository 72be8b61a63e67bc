// Stand-in for Minecraft's SoundEvents (not the real class): the vanilla sounds the mods play, registered by id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub holds only the few vanilla sounds listed below, while Minecraft's SoundEvents defines
 * every vanilla sound.
 */
public final class SoundEvents {
    private SoundEvents() {}

    /** BEACON_ACTIVATE */
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    /** BEACON_AMBIENT */
    public static final SoundEvent f_11737_ = register("block.beacon.ambient");
    /** BEACON_DEACTIVATE */
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    /** ENDERMAN_TELEPORT */
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    /** ITEM_FRAME_ADD_ITEM */
    public static final SoundEvent f_12013_ = register("entity.item_frame.add_item");
    /** ITEM_PICKUP */
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    /** NOTE_BLOCK_BASEDRUM */
    public static final Holder.Reference<SoundEvent> f_12170_ = registerForHolder("block.note_block.basedrum");
    /** NOTE_BLOCK_BELL */
    public static final Holder.Reference<SoundEvent> f_12215_ = registerForHolder("block.note_block.bell");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        return BuiltInRegistries.f_256894_.register(id, SoundEvent.m_262824_(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        SoundEvent sound = register(name);
        return new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256840_, sound.m_11660_()), sound);
    }
}
