// Stand-in for Forge's NetworkHooks (not the real class): the packet that shows a mod's entity to a client.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private NetworkHooks() {}

    /** The host's client knows entities by id and place, so the spawn packet is the entity's id and position. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new ClientboundTeleportEntityPacket(entity.m_19879_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }
}
