// Stand-in for Forge's NetworkRegistry (not the real class): the mods' named channels, checked at login and dispatched by name.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** The version a side reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered");
        return channel;
    }

    /** The login check: every channel's version must be accepted by both sides; the refused channels are returned. */
    public static Map<ResourceLocation, String> refusedChannels() {
        Map<ResourceLocation, String> refused = new LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> {
            if (!channel.accepts()) refused.put(name, channel.version());
        });
        return refused;
    }

    /** The channels, by name. */
    public static Map<ResourceLocation, SimpleChannel> channels() { return CHANNELS; }

    /** Hands a received payload to its channel; a payload on an unknown channel is dropped, as Forge does. */
    public static void dispatch(ResourceLocation name, FriendlyByteBuf data, NetworkDirection direction, ServerPlayer sender) {
        SimpleChannel channel = CHANNELS.get(name);
        if (channel != null) channel.dispatch(data, direction, sender);
    }
}
