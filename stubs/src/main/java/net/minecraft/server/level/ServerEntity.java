// Stand-in for Minecraft's ServerEntity (not the real class): sends a tracked entity's changes to the players that see it.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity entity;
    private final int updateInterval;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastSent;
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.broadcast = broadcast;
        this.lastSent = entity.m_20182_();
    }

    /** Every updateInterval ticks, a moved entity's new position, then its changed synched data, go to everyone who sees it. */
    public void sendChanges() {
        if (tickCount++ % updateInterval != 0) return;
        if (!entity.m_20182_().equals(lastSent)) {
            lastSent = entity.m_20182_();
            broadcast.accept(new ClientboundTeleportEntityPacket(entity.m_19879_(), lastSent.f_82479_, lastSent.f_82480_, lastSent.f_82481_));
        }
        List<SynchedEntityData.DataValue<?>> changed = entity.m_20088_().m_135378_();
        if (changed != null) broadcast.accept(new ClientboundSetEntityDataPacket(entity.m_19879_(), changed));
    }

    /** addPairing: a player starts seeing the entity: its spawn packet, then its synched data */
    public void m_8541_(ServerPlayer player) {
        player.f_8906_.m_9829_(entity.m_5654_());
        List<SynchedEntityData.DataValue<?>> values = entity.m_20088_().all();
        if (!values.isEmpty()) player.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(entity.m_19879_(), values));
    }

    /** removePairing: a player stops seeing the entity */
    public void m_8534_(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
    }
}
