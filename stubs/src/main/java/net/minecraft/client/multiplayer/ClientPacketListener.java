// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's handlers of what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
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

    @Override
    public void m_6435_(ClientboundTeleportEntityPacket packet) {
        minecraft.f_91073_.entityPositions().put(packet.id(), new Vec3(packet.x(), packet.y(), packet.z()));
    }

    @Override
    public void m_182633_(ClientboundRemoveEntitiesPacket packet) {
        minecraft.f_91073_.entityPositions().remove(packet.id());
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
