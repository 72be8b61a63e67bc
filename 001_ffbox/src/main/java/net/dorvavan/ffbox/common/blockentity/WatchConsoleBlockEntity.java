/*
 * Console block entity that, once FrontierConsoleSessions.open accepts a player, sends only that
 * player two packets keyed by the block position. One is a WatchConsoleSyncPacket carrying a
 * WorldStateReader snapshot, the other a FrontierConsoleNetwork.Report built by
 * FrontierConsoleReader.
 */
package net.dorvavan.ffbox.common.blockentity;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.console.FrontierConsoleReader;
import net.dorvavan.ffbox.common.console.FrontierConsoleSessions;
import net.dorvavan.ffbox.common.nemesis.WorldStateReader;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.dorvavan.ffbox.network.FFBoxNetwork;
import net.dorvavan.ffbox.network.FrontierConsoleNetwork;
import net.dorvavan.ffbox.network.WatchConsoleSyncPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public class WatchConsoleBlockEntity extends BlockEntity {
    public static final int REFRESH_INTERVAL_TICKS = 20;
    public static final double VIEWER_RANGE = 7.0;

    public WatchConsoleBlockEntity(BlockPos pos,
                                   BlockState state) {
        super(FFContent.WATCH_CONSOLE_BE.get(), pos, state);
    }

    public void openFor(ServerPlayer player) {
        // When open returns false nothing is sent, so a refused session leaves the client
        // untouched.
        if (FrontierConsoleSessions.open(player, f_58858_)) {
            sendTo(player, true);
        }
    }

    /**
     * The open flag passes straight into the sync packet, and openFor passes true. Each call reads
     * both states afresh from the receiving player, so two players can get different content.
     */
    public void sendTo(ServerPlayer player,
                       boolean open) {
        WorldStateSnapshot snapshot = WorldStateReader.read(player);
        FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new WatchConsoleSyncPacket(f_58858_, open, snapshot));
        FrontierConsoleNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new FrontierConsoleNetwork.Report(f_58858_, FrontierConsoleReader.read(player)));
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82363_(0.0, 1.2, 0.0);
    }
}
