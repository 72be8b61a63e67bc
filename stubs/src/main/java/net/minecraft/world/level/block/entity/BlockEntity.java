// Stand-in for Minecraft's BlockEntity, with Forge's additions (not the real class): the extra data of a block at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    /** level */
    protected Level f_58857_;
    private boolean removed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos;
        this.blockState = state;
    }

    /** getLevel */
    public Level m_58904_() { return f_58857_; }

    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState */
    public BlockState m_58900_() { return blockState; }

    /** setBlockState: the block's new state, when its block entity is kept */
    public void m_155250_(BlockState state) { blockState = state; }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }

    /** isRemoved */
    public boolean m_58901_() { return removed; }

    /** setRemoved */
    public void m_7651_() { removed = true; }

    /** setChanged */
    public void m_6596_() {
    }

    /** load: reads the block entity's own data back */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional: writes the block entity's own data */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata: the block entity's own data, without its id and position */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** getUpdateTag: the data sent to clients when the chunk is sent (none unless the block entity says) */
    public CompoundTag m_5995_() { return new CompoundTag(); }

    /** getUpdatePacket: the packet sent to clients when the block changes, or null for none */
    public Packet<ClientGamePacketListener> m_58483_() { return null; }

    /** Forge: called once the block entity is in a loaded level. */
    public void onLoad() {
    }

    /** Forge: the capability offered on a side (null for no side in particular), or empty. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }

    /** Forge: the capability offered with no side in particular. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    /** Forge: the block entity withdraws its capabilities (it is being removed or unloaded). */
    public void invalidateCaps() {
    }

    /** Forge: the block entity offers its capabilities again (it was reloaded). */
    public void reviveCaps() {
    }

    /** Forge: the box the renderer culls the block entity by (the stand-in draws nothing). */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}
