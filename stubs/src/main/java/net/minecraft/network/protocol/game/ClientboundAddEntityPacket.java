// Stand-in for Minecraft's ClientboundAddEntityPacket (not the real class): an entity a client starts seeing: its id, UUID, type, place, facing and motion.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z, float yRot, float xRot, Vec3 motion)
        implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146908_(), entity.m_146909_(), entity.m_20184_());
    }

    public ClientboundAddEntityPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), BuiltInRegistries.f_256780_.m_7745_(buffer.m_130281_()), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        // The game packs both rotations into bytes, sends motion as scaled shorts, sends the type
        // as its numeric registry id and adds a head yaw and a data int; this stub writes the type
        // by name, floats, doubles and neither extra field.
        buffer.m_130130_(id);
        buffer.m_130077_(uuid);
        buffer.m_130085_(BuiltInRegistries.f_256780_.m_7981_(type));
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yRot);
        buffer.writeFloat(xRot);
        buffer.writeDouble(motion.f_82479_);
        buffer.writeDouble(motion.f_82480_);
        buffer.writeDouble(motion.f_82481_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.handleAddEntity(this); }
}
