// Stand-in for Minecraft's BlockEntityType (not the real class): a kind of block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<TickerBlockEntity> FURNACE = register("furnace", (pos, state) -> new TickerBlockEntity(BlockEntityType.FURNACE, pos, state));
    public static final BlockEntityType<TickerBlockEntity> HOPPER = register("hopper", (pos, state) -> new TickerBlockEntity(BlockEntityType.HOPPER, pos, state));

    private final BlockEntitySupplier<? extends T> factory;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory) {
        this.factory = factory;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory) {
        return BuiltInRegistries.f_257049_.register(new ResourceLocation(name), new BlockEntityType<>(factory));
    }

    /** getKey: the registered id of a type, or null */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return BuiltInRegistries.f_257049_.m_7981_(type);
    }

    /** create */
    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create */
        T m_155267_(BlockPos pos, BlockState state);
    }
}
