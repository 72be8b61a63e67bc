// Stand-in for Forge's Event (not the real class): the base of everything posted on an event bus; a listener may cancel it.
package net.minecraftforge.eventbus.api;

public class Event {
    /** What a listener decides for an event that asks for one: deny, leave to the default, or allow. */
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;

    public boolean isCanceled() { return canceled; }

    /** A canceled event reaches only the listeners that receive canceled events, and its poster skips what it guards. */
    public void setCanceled(boolean cancel) { canceled = cancel; }
}
