// Stand-in for Forge's IEventBus (not the real interface): listeners register, events are posted.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods of an object (instance methods) or of a Class (static methods). */
    void register(Object target);

    /** Removes the listeners that register(target) added. */
    void unregister(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer);

    /** Posts an event to every listener of its type; true when a listener canceled it. */
    boolean post(Event event);
}
