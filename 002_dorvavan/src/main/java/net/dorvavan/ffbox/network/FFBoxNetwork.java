/*
 * Creates one Forge SimpleChannel and registers five server-to-client message types on it, each
 * with an encoder, a decoder and a handler run on the main thread. register must run before any of
 * these packets is sent. The flag makes repeat calls do nothing, so each type gets its id only
 * once.
 */
package net.dorvavan.ffbox.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FFBoxNetwork {
    /**
     * The same string is returned as this side's version and checked by both acceptance
     * predicates, so a peer reporting any other value is refused.
     */
    private static final String PROTOCOL = "9";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals
    );

    /**
     * Counter for message ids, starting at zero: the first type registered below gets 0 and the
     * fifth gets 4.
     */
    private static int packetId = 0;
    private static boolean registered = false;

    private FFBoxNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;

        // Ids follow the order of these calls, so reordering them changes which id each packet
        // uses on the wire.
        CHANNEL.messageBuilder(NemesisOrbitPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NemesisOrbitPacket::encode)
                .decoder(NemesisOrbitPacket::decode)
                .consumerMainThread(NemesisOrbitPacket::handle)
                .add();

        CHANNEL.messageBuilder(NemesisOrbitStatePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NemesisOrbitStatePacket::encode)
                .decoder(NemesisOrbitStatePacket::decode)
                .consumerMainThread(NemesisOrbitStatePacket::handle)
                .add();

        CHANNEL.messageBuilder(NemesisVisualEventPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NemesisVisualEventPacket::encode)
                .decoder(NemesisVisualEventPacket::decode)
                .consumerMainThread(NemesisVisualEventPacket::handle)
                .add();

        CHANNEL.messageBuilder(NemesisPlanetaryStatePacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NemesisPlanetaryStatePacket::encode)
                .decoder(NemesisPlanetaryStatePacket::decode)
                .consumerMainThread(NemesisPlanetaryStatePacket::handle)
                .add();

        CHANNEL.messageBuilder(WatchConsoleSyncPacket.class, nextId(), NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WatchConsoleSyncPacket::encode)
                .decoder(WatchConsoleSyncPacket::decode)
                .consumerMainThread(WatchConsoleSyncPacket::handle)
                .add();
    }

    private static int nextId() {
        // Post-increment returns the current value, then advances the counter for the next
        // registration.
        return packetId++;
    }
}
