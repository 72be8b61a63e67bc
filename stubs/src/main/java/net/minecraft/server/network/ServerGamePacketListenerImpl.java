// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection, ServerGamePacketListener {
    /** player (the new entity after a respawn) */
    public ServerPlayer f_9743_;
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    @Override
    public ServerPlayer m_142253_() { return f_9743_; }

    @Override
    public void m_9829_(Packet<?> packet) { f_9742_.m_129512_(packet); }

    /** Handles what the client sent since the last tick. */
    public void handleReceived() { f_9742_.handleReceived(this); }

    @Override
    public void m_7423_(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.dispatch(packet.identifier(), packet.data(), NetworkDirection.PLAY_TO_SERVER, f_9743_);
    }
}
