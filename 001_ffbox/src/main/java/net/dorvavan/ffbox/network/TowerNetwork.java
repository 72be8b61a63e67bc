/*
 * Carries the tower transition handshake on the ffbox:tower channel. send delivers a Transition
 * with a token, stage, text, dimension name and arrival position to one player, and the client
 * passes it to TowerTransitionScreen. An Ack with a token and stage that arrives at the server
 * goes to TowerTestController.INSTANCE.acknowledgeTransition.
 */
package net.dorvavan.ffbox.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.dorvavan.ffbox.client.TowerTransitionScreen;
import net.dorvavan.ffbox.common.tower.TowerTestController;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TowerNetwork {
    /**
     * NetworkRegistry.ABSENT is accepted on either side, so a peer without this channel can still
     * connect. Only a present version other than "1" is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "tower"),
            () -> "1", v -> v.equals("1") || v.equals(NetworkRegistry.ABSENT),
            v -> v.equals("1") || v.equals(NetworkRegistry.ABSENT));
    /**
     * Guards register so that the two message ids are added only once, even if it is called again.
     */
    private static boolean registered;

    private TowerNetwork() {}

    public static void register() {
        if (registered) return;
        registered = true;
        CHANNEL.messageBuilder(Transition.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Transition::encode).decoder(Transition::decode)
                .consumerMainThread(Transition::handle).add();
        CHANNEL.messageBuilder(Ack.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ack::encode).decoder(Ack::decode)
                .consumerMainThread(Ack::handle).add();
    }

    public static void send(ServerPlayer player, Transition packet) {
        // Sends the packet only over the given player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public record Transition(UUID token, int stage, String text, String dimension, BlockPos arrival) {
        static void encode(Transition p, FriendlyByteBuf b) {
            b.m_130077_(p.token);
            b.m_130130_(p.stage);
            // Text and dimension use the limits 256 and 128. decode uses the same limits and the
            // same field order, so the two methods must change together.
            b.m_130072_(p.text, 256);
            b.m_130072_(p.dimension, 128);
            b.m_130064_(p.arrival);
        }

        static Transition decode(FriendlyByteBuf b) {
            return new Transition(b.m_130259_(), b.m_130242_(), b.m_130136_(256),
                    b.m_130136_(128), b.m_130135_());
        }

        static void handle(Transition p, Supplier<NetworkEvent.Context> ctx) {
            // The screen update is submitted through enqueueWork and runs only on the client
            // distribution.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> TowerTransitionScreen.accept(p)));
            ctx.get().setPacketHandled(true);
        }
    }

    public record Ack(UUID token, int stage) {
        static void encode(Ack p, FriendlyByteBuf b) {
            b.m_130077_(p.token);
            b.m_130130_(p.stage);
        }

        static Ack decode(FriendlyByteBuf b) {
            return new Ack(b.m_130259_(), b.m_130242_());
        }

        static void handle(Ack p, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // Only stages 0 and 1 are forwarded. A packet with any other stage, or with no sending
            // player, is dropped, but it is still marked handled.
            if (player != null && (p.stage == 0 || p.stage == 1)) {
                ctx.get().enqueueWork(() -> TowerTestController.INSTANCE
                        .acknowledgeTransition(player, p.token, p.stage));
            }
            ctx.get().setPacketHandled(true);
        }
    }
}
