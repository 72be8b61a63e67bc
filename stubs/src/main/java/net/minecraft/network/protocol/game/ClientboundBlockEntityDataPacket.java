// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (not the real class): a block entity's update tag, sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    /** create: the block entity's position, type and update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), blockEntity.m_5995_());
    }

    public ClientboundBlockEntityDataPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130135_(), BuiltInRegistries.f_257049_.m_7745_(buffer.m_130281_()), buffer.readNbt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130064_(pos);
        // The game writes the type as its numeric registry id; this stub writes its name.
        buffer.m_130085_(BuiltInRegistries.f_257049_.m_7981_(type));
        buffer.writeNbt(tag);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.handleBlockEntityData(this); }
}
