// Stand-in for Minecraft's ServerboundCustomPayloadPacket (not the real class): bytes on a mod's channel, to the server.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ServerboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) implements Packet<ServerGamePacketListener> {
    public ServerboundCustomPayloadPacket(FriendlyByteBuf buffer) {
        // No size check here; the game throws on payloads over 32767 bytes.
        this(buffer.m_130281_(), new FriendlyByteBuf(Unpooled.copiedBuffer(buffer)));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130085_(identifier);
        buffer.writeBytes(data.copy());
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) { handler.m_7423_(this); }
}
