// Stand-in for Minecraft's TicketType (not the real class): a named kind of chunk ticket; a ticket of a type with a lifespan lapses that many ticks after it was last added.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final long lifespan;

    private TicketType(String name, long lifespan) {
        this.name = name;
        this.lifespan = lifespan;
    }

    /** create(name, comparator, lifespan in ticks; 0 never lapses) */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    /** The lifespan in ticks (0: none). */
    long lifespan() { return lifespan; }

    @Override
    public String toString() { return name; }
}
