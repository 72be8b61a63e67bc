// Stand-in for Minecraft's BlockPos (not the real class): an immutable block position (and its mutable cursor).
package net.minecraft.core;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing: the block a point lies in. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(Position) */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** asLong: x and z in 26 bits each, y in 12 */
    public long m_121878_() {
        return ((long) m_123341_() & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS)
                | ((long) m_123343_() & (1L << XZ_BITS) - 1) << Y_BITS
                | (long) m_123342_() & (1L << Y_BITS) - 1;
    }

    /** of(long): the reverse of asLong */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed << (64 - XZ_BITS - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** offset(Vec3i) */
    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** relative */
    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    /** above */
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    /** below */
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    /** north */
    public BlockPos m_122012_() { return m_7918_(0, 0, -1); }
    /** south */
    public BlockPos m_122019_() { return m_7918_(0, 0, 1); }
    /** west */
    public BlockPos m_122024_() { return m_7918_(-1, 0, 0); }
    /** east */
    public BlockPos m_122029_() { return m_7918_(1, 0, 0); }

    /** immutable: this position, or a fixed copy of a mutable one */
    public BlockPos m_7949_() { return this; }

    /** A block position that can be moved in place, for scans. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            setXYZ(x, y, z);
            return this;
        }

        /** setY */
        public MutableBlockPos m_142448_(int y) {
            setXYZ(m_123341_(), y, m_123343_());
            return this;
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(m_123341_(), m_123342_(), m_123343_()); }
    }
}
