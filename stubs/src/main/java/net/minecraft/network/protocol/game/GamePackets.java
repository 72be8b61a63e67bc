// Stand-in for Minecraft's play protocol table (not the real one): the packet ids of each direction.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public final class GamePackets {
    private GamePackets() {}

    /**
     * The game's play protocol has many more packets each way; these lists hold only seven
     * clientbound and one serverbound.
     */
    private static final List<Class<?>> CLIENTBOUND = List.of(ClientboundCustomPayloadPacket.class,
            ClientboundTeleportEntityPacket.class, ClientboundRemoveEntitiesPacket.class, ClientboundBlockEntityDataPacket.class,
            ClientboundBlockUpdatePacket.class, ClientboundAddEntityPacket.class, ClientboundSetEntityDataPacket.class);
    private static final List<Function<FriendlyByteBuf, ? extends Packet<?>>> CLIENTBOUND_DECODERS = List.of(
            ClientboundCustomPayloadPacket::new, ClientboundTeleportEntityPacket::new, ClientboundRemoveEntitiesPacket::new, ClientboundBlockEntityDataPacket::new,
            ClientboundBlockUpdatePacket::new, ClientboundAddEntityPacket::new, ClientboundSetEntityDataPacket::new);
    private static final List<Class<?>> SERVERBOUND = List.of(ServerboundCustomPayloadPacket.class);
    private static final List<Function<FriendlyByteBuf, ? extends Packet<?>>> SERVERBOUND_DECODERS = List.of(
            ServerboundCustomPayloadPacket::new);

    /** The server's end: it sends clientbound packets and receives serverbound ones. */
    public static Connection serverEnd() { return new Connection(SERVERBOUND_DECODERS, CLIENTBOUND); }

    /** The client's end. */
    public static Connection clientEnd() { return new Connection(CLIENTBOUND_DECODERS, SERVERBOUND); }
}
