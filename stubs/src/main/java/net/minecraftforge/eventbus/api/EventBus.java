// Stand-in for Forge's event bus implementation (not the real one): plain dispatch by priority, then registration order; a canceled event reaches only the listeners that receive canceled events.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
            Set<Class<?>> refused) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        if (listeners.stream().anyMatch(l -> l.owner == target)) return;
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            }
            m.setAccessible(true);
            Object owner = statics ? null : target;
            add(target, m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), event -> {
                try {
                    m.invoke(owner, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /**
     * The event type of a lambda is erased, so such a listener is offered every event: the cast at the top of the
     * lambda refuses the wrong types, and each refused type is remembered.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(consumer, Event.class, EventPriority.NORMAL, false, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> consumer) {
        add(consumer, type, priority, receiveCanceled, (Consumer<Event>) consumer);
    }

    /** Removes every listener that register(target) added. */
    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    private void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(new Listener(owner, type, priority, receiveCanceled, call, ConcurrentHashMap.newKeySet()));
        next.sort(Comparator.comparing(Listener::priority));
        listeners.clear();
        listeners.addAll(next);
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (!l.type.isInstance(event) || l.refused.contains(event.getClass()) || event.isCanceled() && !l.receiveCanceled) continue;
            try {
                l.call.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                // Lambda frames are hidden from stack traces, so a cast refused by the lambda itself tops out here.
                String top = trace.length == 0 ? "" : trace[0].getClassName();
                if (l.type != Event.class || !(top.equals(EventBus.class.getName()) || top.equals(l.call.getClass().getName()))) throw e;
                l.refused.add(event.getClass());
            }
        }
        return event.isCanceled();
    }
}
