// Stand-in for Minecraft's ClientGamePacketListener (not the real interface): the client's handlers of play packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    /** handleCustomPayload */
    void m_7413_(ClientboundCustomPayloadPacket packet);

    /** handleTeleportEntity */
    void m_6435_(ClientboundTeleportEntityPacket packet);

    /** handleRemoveEntities */
    void m_182633_(ClientboundRemoveEntitiesPacket packet);

    /** A block entity's update tag arrived. */
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    /** handleBlockUpdate */
    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    /** handleAddEntity */
    void handleAddEntity(ClientboundAddEntityPacket packet);

    /** handleSetEntityData */
    void handleSetEntityData(ClientboundSetEntityDataPacket packet);
}
