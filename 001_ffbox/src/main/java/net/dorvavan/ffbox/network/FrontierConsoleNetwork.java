/*
 * Runs a request and response for a frontier console at a block position on the
 * ffbox:frontier_console channel. Refresh goes from client to server, where the sending player and
 * position are passed to FrontierConsoleSessions.refresh. Report is the server-to-client message
 * that carries a position and a FrontierConsoleReport to ClientNemesisData.acceptReport.
 */
package net.dorvavan.ffbox.network;

import java.util.function.Supplier;

import net.dorvavan.ffbox.client.ClientNemesisData;
import net.dorvavan.ffbox.common.console.FrontierConsoleReport;
import net.dorvavan.ffbox.common.console.FrontierConsoleSessions;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FrontierConsoleNetwork {
    /**
     * Both sides must report version "1"; a peer without this channel is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ffbox", "frontier_console"),
            () -> "1", "1"::equals, "1"::equals);

    private FrontierConsoleNetwork() {
    }

    public static void register() {
        // Refresh is accepted only from client to server and Report only from server to client,
        // under ids 0 and 1 on this channel alone.
        CHANNEL.messageBuilder(Refresh.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Refresh::encode).decoder(Refresh::decode).consumerMainThread(Refresh::handle).add();
        CHANNEL.messageBuilder(Report.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Report::encode).decoder(Report::decode).consumerMainThread(Report::handle).add();
    }

    public record Refresh(BlockPos pos) {
        static void encode(Refresh p, FriendlyByteBuf b) {
            b.m_130064_(p.pos);
        }

        static Refresh decode(FriendlyByteBuf b) {
            return new Refresh(b.m_130135_());
        }

        static void handle(Refresh p, java.util.function.Supplier<NetworkEvent.Context> c) {
            // getSender gives null when no player connection is attached; such a packet is ignored
            // but still marked handled.
            ServerPlayer player = c.get().getSender();
            if (player != null) FrontierConsoleSessions.refresh(player, p.pos);
            c.get().setPacketHandled(true);
        }
    }

    public record Report(BlockPos pos, FrontierConsoleReport report) {
        static void encode(Report p, FriendlyByteBuf b) {
            // The position is written before the report, and decode reads them back in that same
            // order.
            b.m_130064_(p.pos);
            p.report.encode(b);
        }

        static Report decode(FriendlyByteBuf b) {
            return new Report(b.m_130135_(), FrontierConsoleReport.decode(b));
        }

        static void handle(Report p, java.util.function.Supplier<NetworkEvent.Context> c) {
            // Runs only on the client distribution, on the main thread chosen by
            // consumerMainThread.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNemesisData.acceptReport(p.pos, p.report));
            c.get().setPacketHandled(true);
        }
    }
}
