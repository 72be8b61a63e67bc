package net.dorvavan.ffbox.network;

import java.util.function.Supplier;

import net.dorvavan.ffbox.client.ClientNemesisData;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The watch console's world-state snapshot for one player (main#4). open=true opens the console
 * screen; open=false refreshes it. Wire: BlockPos, boolean open, then the snapshot's own encoding.
 */
public record WatchConsoleSyncPacket(BlockPos pos, boolean open, WorldStateSnapshot snapshot) {
    static void encode(WatchConsoleSyncPacket p, FriendlyByteBuf b) {
        b.m_130064_(p.pos);
        b.writeBoolean(p.open);
        p.snapshot.encode(b);
    }

    static WatchConsoleSyncPacket decode(FriendlyByteBuf b) {
        return new WatchConsoleSyncPacket(b.m_130135_(), b.readBoolean(), WorldStateSnapshot.decode(b));
    }

    static void handle(WatchConsoleSyncPacket p, Supplier<NetworkEvent.Context> c) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNemesisData.accept(p.pos, p.open, p.snapshot));
        c.get().setPacketHandled(true);
    }
}
