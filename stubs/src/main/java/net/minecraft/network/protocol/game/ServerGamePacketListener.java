// Stand-in for Minecraft's ServerGamePacketListener (not the real interface): the server's handlers of play packets.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
    /** handleCustomPayload */
    void m_7423_(ServerboundCustomPayloadPacket packet);
}
