package net.dorvavan.frontierengine.tick;

import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;

/** Accessor for the set of player connections that currently see an entity. */
public interface ServerEntityViewers {
    /**
     * The prefixed names keep these accessors apart from any same-named methods on the
     * implementing type.
     */
    void frontierengine$setSeenBy(Set<ServerPlayerConnection> seenBy);
    Set<ServerPlayerConnection> frontierengine$getSeenBy();
}
