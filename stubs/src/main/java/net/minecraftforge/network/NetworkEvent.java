// Stand-in for Forge's NetworkEvent (not the real class): what a mod packet handler is given.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** The sender and work queue of one received packet. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent it, on the server; null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** The host handles packets on the game thread, so the work runs at once. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** The host handles every packet it receives, so it keeps no record of this. */
        public void setPacketHandled(boolean handled) {
        }

    }
}
