// Stand-in for Minecraft's ClientboundTeleportEntityPacket (not the real class): where a tracked entity now is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * The game also sends the facing as bytes and an on-ground flag; this stub sends only the id and
 * position.
 */
public record ClientboundTeleportEntityPacket(int id, double x, double y, double z) implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(id);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.m_6435_(this); }
}
