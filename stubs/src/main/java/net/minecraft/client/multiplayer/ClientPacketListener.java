// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's handlers of what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Override
    public void m_7413_(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.dispatch(packet.identifier(), packet.data(), NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** The entity is made from its type in the client level, with the server's id, UUID, place, facing and motion (players come another way in the game; none is made here). */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.type() == null ? null : packet.type().m_20615_(minecraft.f_91073_);
        if (entity == null) return;
        entity.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        entity.m_20234_(packet.id());
        entity.m_20084_(packet.uuid());
        entity.m_20256_(packet.motion());
        minecraft.f_91073_.addEntity(packet.id(), entity);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = minecraft.f_91073_.m_6815_(packet.id());
        if (entity != null) entity.m_20088_().m_135356_(packet.packedItems());
    }

    /** The entity moves there over three ticks (lerpTo). */
    @Override
    public void m_6435_(ClientboundTeleportEntityPacket packet) {
        Entity entity = minecraft.f_91073_.m_6815_(packet.id());
        if (entity != null) entity.m_6453_(packet.x(), packet.y(), packet.z(), entity.m_146908_(), entity.m_146909_(), 3, true);
    }

    @Override
    public void m_182633_(ClientboundRemoveEntitiesPacket packet) {
        minecraft.f_91073_.removeEntity(packet.id(), Entity.RemovalReason.DISCARDED);
    }

    /** The update tag is loaded into the client level's block entity of that type at the position, if it has one. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = minecraft.f_91073_.m_7702_(packet.pos());
        if (blockEntity != null && blockEntity.m_58903_() == packet.type()) blockEntity.m_142466_(packet.tag());
    }

    /** The client level's copy of the block is set as the server's now is. */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.f_91073_.m_7731_(packet.pos(), packet.state(), 19);
    }
}
