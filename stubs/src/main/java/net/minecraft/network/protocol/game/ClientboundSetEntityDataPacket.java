// Stand-in for Minecraft's ClientboundSetEntityDataPacket (not the real class): an entity's synched data values, ended by slot 255.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityDataPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), unpack(buffer));
    }

    private static List<SynchedEntityData.DataValue<?>> unpack(FriendlyByteBuf buffer) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        for (int slot; (slot = buffer.readUnsignedByte()) != 255; ) values.add(SynchedEntityData.DataValue.read(buffer, slot));
        return values;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(id);
        for (SynchedEntityData.DataValue<?> value : packedItems) value.write(buffer);
        buffer.writeByte(255);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.handleSetEntityData(this); }
}
