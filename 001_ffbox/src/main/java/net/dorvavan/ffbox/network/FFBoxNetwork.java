/*
 * Sets up the ffbox:main channel. register first registers the tower, frontier console and citadel
 * channels, then adds five server-to-client packets to this channel. Packet ids come from a static
 * counter, so each packet's id depends on the order of the messageBuilder calls.
 */
package net.dorvavan.ffbox.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FFBoxNetwork {
    private static final String PROTOCOL = "10";
    /**
     * A connection is accepted only when the peer reports exactly PROTOCOL for this channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Next id to hand out. It is never reset, so the ids stay unique because the body of register
     * runs at most once.
     */
    private static int packetId = 0;
    private static boolean registered = false;

    private FFBoxNetwork() {
    }

    public static void register() {
        // Idempotent: later calls do nothing.
        if (registered) return;
        // The flag is set before any registration work, so a nested call during registration also
        // returns early.
        registered = true;

        TowerNetwork.register();
        FrontierConsoleNetwork.register();
        net.dorvavan.ffbox.network.CitadelNetwork.register();

        // Ids follow call order: NemesisOrbitPacket 0, NemesisOrbitStatePacket 1,
        // NemesisVisualEventPacket 2, NemesisPlanetaryStatePacket 3, WatchConsoleSyncPacket 4.
        // Reordering these blocks changes the ids used on the wire.
        CHANNEL.messageBuilder(
                        NemesisOrbitPacket.class,
                        nextId(),
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(NemesisOrbitPacket::encode)
                .decoder(NemesisOrbitPacket::decode)
                .consumerMainThread(NemesisOrbitPacket::handle)
                .add();

        CHANNEL.messageBuilder(
                        NemesisOrbitStatePacket.class,
                        nextId(),
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(NemesisOrbitStatePacket::encode)
                .decoder(NemesisOrbitStatePacket::decode)
                .consumerMainThread(NemesisOrbitStatePacket::handle)
                .add();

        CHANNEL.messageBuilder(
                        NemesisVisualEventPacket.class,
                        nextId(),
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(NemesisVisualEventPacket::encode)
                .decoder(NemesisVisualEventPacket::decode)
                .consumerMainThread(NemesisVisualEventPacket::handle)
                .add();

        CHANNEL.messageBuilder(
                        NemesisPlanetaryStatePacket.class,
                        nextId(),
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(NemesisPlanetaryStatePacket::encode)
                .decoder(NemesisPlanetaryStatePacket::decode)
                .consumerMainThread(NemesisPlanetaryStatePacket::handle)
                .add();

        CHANNEL.messageBuilder(
                        WatchConsoleSyncPacket.class,
                        nextId(),
                        NetworkDirection.PLAY_TO_CLIENT
                )
                .encoder(WatchConsoleSyncPacket::encode)
                .decoder(WatchConsoleSyncPacket::decode)
                .consumerMainThread(WatchConsoleSyncPacket::handle)
                .add();
    }

    /**
     * Post-increment: returns the current value, then advances the counter.
     */
    private static int nextId() {
        return packetId++;
    }
}
