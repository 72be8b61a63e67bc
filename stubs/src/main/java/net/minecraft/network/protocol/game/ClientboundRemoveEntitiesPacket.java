// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (not the real class): entities the client no longer sees.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int id) implements Packet<ClientGamePacketListener> {
    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) { buffer.m_130130_(id); }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.m_182633_(this); }
}
