/*
 * Defines the ffbox:citadel channel and its two server-to-client packets, which carry a
 * CitadelSnapshot or a PraetorSnapshot to CitadelClient or PraetorClient. The encoder and decoder
 * of each record delegate entirely to the snapshot's own encode and decode. register must run
 * before either packet is sent.
 */
package net.dorvavan.ffbox.network;

import java.util.function.Supplier;

import net.dorvavan.ffbox.client.citadel.CitadelClient;
import net.dorvavan.ffbox.client.praetor.PraetorClient;
import net.dorvavan.ffbox.common.citadel.CitadelSnapshot;
import net.dorvavan.ffbox.common.praetor.PraetorSnapshot;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CitadelNetwork {
    /**
     * Both sides must report exactly version "4". A peer where this channel is absent reports a
     * different value and is refused, unlike on the tower channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "citadel"),
            () -> "4", version -> "4".equals(version), version -> "4".equals(version));

    private CitadelNetwork() {
    }

    public static void register() {
        // Ids 0 and 1 are local to this channel and do not clash with ids on other channels. This
        // method has no guard of its own; FFBoxNetwork.register calls it behind its flag.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::encode).decoder(State::decode).consumerMainThread(State::handle).add();
        CHANNEL.messageBuilder(PraetorState.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PraetorState::encode).decoder(PraetorState::decode).consumerMainThread(PraetorState::handle).add();
    }

    public record State(CitadelSnapshot value) {
        static void encode(State p, FriendlyByteBuf b) {
            p.value.encode(b);
        }

        static State decode(FriendlyByteBuf b) {
            return new State(CitadelSnapshot.decode(b));
        }

        static void handle(State p, Supplier<NetworkEvent.Context> c) {
            // The lambda runs only on the client distribution, on the main thread chosen by
            // consumerMainThread.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CitadelClient.accept(p.value));
            c.get().setPacketHandled(true);
        }
    }

    public record PraetorState(PraetorSnapshot value) {
        static void encode(PraetorState p, FriendlyByteBuf b) {
            p.value.encode(b);
        }

        static PraetorState decode(FriendlyByteBuf b) {
            return new PraetorState(PraetorSnapshot.decode(b));
        }

        static void handle(PraetorState p, Supplier<NetworkEvent.Context> c) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PraetorClient.accept(p.value));
            c.get().setPacketHandled(true);
        }
    }
}
