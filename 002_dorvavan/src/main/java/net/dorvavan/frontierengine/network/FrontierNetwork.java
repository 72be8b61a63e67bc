/*
 * Sets up the mod's single network channel and registers two packet types on it. One is a
 * server-to-client galaxy war snapshot and the other is a client-to-server map request.
 * sendGalaxySnapshot captures the current snapshot from the player's server and sends it only to
 * that player.
 */
package net.dorvavan.frontierengine.network;

import net.dorvavan.frontierengine.war.GalaxyWarSnapshot;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FrontierNetwork {
    private static final String PROTOCOL = "2";
    /**
     * Both acceptance predicates are PROTOCOL::equals, so a peer reporting any version other than
     * "2" is refused on either side.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("frontierengine", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    private static int packetId;
    private static boolean registered;

    private FrontierNetwork() {
    }

    public static void register() {
        // The flag makes repeated calls harmless. Without it, a second call would register the
        // same classes again under new ids.
        if (registered) return;
        registered = true;
        // Ids come from packetId in registration order, so the snapshot packet gets 0 and the
        // request gets 1. Both sides must register in this order for the ids to match.
        CHANNEL.messageBuilder(GalaxyWarSnapshotPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GalaxyWarSnapshotPacket::encode)
                .decoder(GalaxyWarSnapshotPacket::decode)
                .consumerMainThread(GalaxyWarSnapshotPacket::handle)
                .add();
        CHANNEL.messageBuilder(GalaxyMapRequestPacket.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GalaxyMapRequestPacket::encode)
                .decoder(GalaxyMapRequestPacket::decode)
                .consumerMainThread(GalaxyMapRequestPacket::handle)
                .add();
    }

    public static void sendGalaxySnapshot(ServerPlayer player, boolean open) {
        // The snapshot is captured at send time, so each call reflects the current war state.
        GalaxyWarSnapshot snapshot = GalaxyWarSnapshot.capture(player.m_20194_());
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GalaxyWarSnapshotPacket(open, snapshot));
    }
}
