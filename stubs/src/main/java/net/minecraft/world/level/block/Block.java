// Stand-in for Minecraft's Block (not the real class): a kind of block, with its states.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.build(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** box, in sixteenths of a block */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** isShapeFullBlock: whether the shape's boxes together fill the whole cube */
    public static boolean m_49916_(VoxelShape shape) {
        java.util.List<net.minecraft.world.phys.AABB> boxes = shape.m_83299_();
        java.util.TreeSet<Double> xs = new java.util.TreeSet<>(java.util.List.of(0.0, 1.0)), ys = new java.util.TreeSet<>(xs), zs = new java.util.TreeSet<>(xs);
        for (net.minecraft.world.phys.AABB b : boxes) {
            xs.add(clamp(b.f_82288_)); xs.add(clamp(b.f_82291_));
            ys.add(clamp(b.f_82289_)); ys.add(clamp(b.f_82292_));
            zs.add(clamp(b.f_82290_)); zs.add(clamp(b.f_82293_));
        }
        // Every cell of the grid the box edges cut the cube into must lie inside some box.
        Double[] x = xs.toArray(Double[]::new), y = ys.toArray(Double[]::new), z = zs.toArray(Double[]::new);
        for (int i = 0; i + 1 < x.length; i++) for (int j = 0; j + 1 < y.length; j++) for (int k = 0; k + 1 < z.length; k++) {
            double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
            boolean covered = false;
            for (net.minecraft.world.phys.AABB b : boxes) {
                covered |= cx > b.f_82288_ && cx < b.f_82291_ && cy > b.f_82289_ && cy < b.f_82292_ && cz > b.f_82290_ && cz < b.f_82293_;
            }
            if (!covered) return false;
        }
        return true;
    }

    private static double clamp(double v) { return Math.max(0, Math.min(1, v)); }

    /** updateFromNeighbourShapes: the state as its neighbours shape it; no block of the stand-in changes with its neighbours */
    public static BlockState m_49931_(BlockState state, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        return state;
    }

    /** createBlockStateDefinition: a block adds its properties here */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) { defaultState = state; }

    /** defaultBlockState */
    public final BlockState m_49966_() { return defaultState; }

    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** Air lets everything through and is what an empty place holds. */
    public boolean isAir() { return false; }

    /** asItem: the item registered under the same id, or null */
    @Override
    public Item m_5456_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
