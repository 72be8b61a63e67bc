// Stand-in for Minecraft's NbtUtils (not the real class): writes block states to NBT and reads game values back.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** writeBlockState: {Name: block id, Properties: {name: value}} */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        CompoundTag properties = new CompoundTag();
        for (var p : state.m_61147_()) properties.m_128359_(p.m_61708_(), String.valueOf(state.m_61143_(p)));
        if (!properties.m_128456_()) tag.m_128365_("Properties", properties);
        return tag;
    }

    /**
     * readBlockState: {Name: block id, Properties: {name: value}}; air when the name is missing or unknown, and a
     * property the block lacks (or a value it cannot take) is left at the block's default.
     */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.f_50016_.m_49966_();
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : blocks.m_254926_(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (block.isEmpty()) return Blocks.f_50016_.m_49966_();
        BlockState state = block.get().m_203334_().m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String name : properties.m_128431_()) {
            BlockState next = state.withText(name, properties.m_128461_(name));
            if (next != null) state = next;
        }
        return state;
    }
}
