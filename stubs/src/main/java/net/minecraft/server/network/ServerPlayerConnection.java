// Stand-in for Minecraft's ServerPlayerConnection (not the real interface): a player's connection as the server sees it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public interface ServerPlayerConnection {
    /** getPlayer */
    ServerPlayer m_142253_();

    /** send */
    void m_9829_(Packet<?> packet);
}
