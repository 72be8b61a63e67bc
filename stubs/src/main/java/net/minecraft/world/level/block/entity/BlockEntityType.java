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

    /** Builds a block entity type for the blocks whose block entity it is. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory) {
            this.factory = factory;
        }

        /** of: the factory and the blocks that carry this type (the stand-in's chunks ask the block, so the list is not kept) */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, net.minecraft.world.level.block.Block... validBlocks) {
            return new Builder<>(factory);
        }

        /** build: the data-fixer type is not used (the stand-in has no data fixers), so mods pass null */
        public BlockEntityType<T> m_58966_(Object dataType) { return new BlockEntityType<>(factory); }
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create */
        T m_155267_(BlockPos pos, BlockState state);
    }
}
