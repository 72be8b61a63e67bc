// Stand-in for Forge's ClientPlayerNetworkEvent (not the real class): the client's player logging in to or out of a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server: client state is dropped. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
