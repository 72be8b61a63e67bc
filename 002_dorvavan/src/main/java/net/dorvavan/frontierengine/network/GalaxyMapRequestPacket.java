package net.dorvavan.frontierengine.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by an open galaxy map to ask for a fresh snapshot. It carries no payload, so one shared
 * instance serves every request.
 */
public final class GalaxyMapRequestPacket {
    public static final GalaxyMapRequestPacket INSTANCE = new GalaxyMapRequestPacket();

    private GalaxyMapRequestPacket() {
    }

    public static void encode(GalaxyMapRequestPacket packet, FriendlyByteBuf buffer) {
    }

    public static GalaxyMapRequestPacket decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(GalaxyMapRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A refresh answers the sender only and opens no new screen.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                FrontierNetwork.sendGalaxySnapshot(sender, false);
            }
        });
        context.setPacketHandled(true);
    }
}
