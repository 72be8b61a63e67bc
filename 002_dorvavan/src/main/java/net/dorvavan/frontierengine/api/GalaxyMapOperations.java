/*
 * Keeps operations per server in a weak map keyed by server, so entries for a discarded server can
 * be collected. publish builds a record that expires at now plus a clamped TTL and stores it,
 * evicting the least recently updated entry when the map is full. capture prunes expired entries
 * and returns a sorted, unmodifiable list, while remove and clear drop one entry or the whole map.
 * Every public method is synchronized on the class, which guards the shared map.
 */
package net.dorvavan.frontierengine.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Temporary tactical Galaxy Map operation contacts, kept per server.
 *
 * <p>Operations expire automatically once their time to live has passed.</p>
 */
public final class GalaxyMapOperations {
    /**
     * Per-server cap; publishing a new id once this many entries are present triggers eviction.
     */
    private static final int MAX_OPERATIONS = 128;
    /**
     * Requested TTLs are clamped into 20..12000 ticks.
     */
    private static final long MIN_TTL = 20L;
    private static final long MAX_TTL = 12_000L;

    private static final Map<MinecraftServer, Map<ResourceLocation, GalaxyMapOperation>> BY_SERVER =
            new WeakHashMap<>();

    private GalaxyMapOperations() {
    }

    public static synchronized boolean publish(
            MinecraftServer server,
            String operationId,
            String worldId,
            String titleKey,
            String statusKey,
            String category,
            int severity,
            double progress,
            long ttlTicks) {
        ResourceLocation id = ResourceLocation.m_135820_(operationId);
        ResourceLocation world = ResourceLocation.m_135820_(worldId);
        // The ids are parsed before the server check; a null result for either one makes publish
        // return false and store nothing.
        if (server == null || id == null || world == null) {
            return false;
        }

        long now = Math.max(0L, server.m_129783_().m_46467_());
        // For example, ttlTicks 5 gives an expiry of now+20, and 50000 gives now+12000.
        long ttl = Math.max(MIN_TTL, Math.min(MAX_TTL, ttlTicks));
        GalaxyMapOperation operation = new GalaxyMapOperation(
                id,
                world,
                titleKey,
                statusKey,
                category,
                severity,
                (float) progress,
                now,
                now + ttl);

        Map<ResourceLocation, GalaxyMapOperation> operations = BY_SERVER.computeIfAbsent(
                server, ignored -> new LinkedHashMap<>());
        // Replacing an existing id never evicts. Only a new id arriving at 128 entries removes the
        // entry with the smallest updatedGameTime, which keeps the size at 128 or below.
        if (!operations.containsKey(id) && operations.size() >= MAX_OPERATIONS) {
            ResourceLocation oldest = operations.values().stream()
                    .min(Comparator.comparingLong(GalaxyMapOperation::updatedGameTime))
                    .map(GalaxyMapOperation::id)
                    .orElse(null);
            if (oldest != null) {
                operations.remove(oldest);
            }
        }
        operations.put(id, operation);
        return true;
    }

    public static synchronized void remove(MinecraftServer server, String operationId) {
        if (server == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(operationId);
        Map<ResourceLocation, GalaxyMapOperation> operations = BY_SERVER.get(server);
        if (id != null && operations != null) {
            operations.remove(id);
        }
    }

    public static synchronized List<GalaxyMapOperation> capture(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        Map<ResourceLocation, GalaxyMapOperation> operations = BY_SERVER.get(server);
        if (operations == null || operations.isEmpty()) {
            return List.of();
        }

        long now = Math.max(0L, server.m_129783_().m_46467_());
        // Expiry pruning happens only here, so stale entries can still fill slots until capture
        // runs; an entry whose expiry equals now already counts as expired.
        operations.values().removeIf(operation -> operation.expiresGameTime() <= now);

        List<GalaxyMapOperation> result = new ArrayList<>(operations.values());
        // Highest severity first, with ties ordered by id, so the order does not depend on when
        // entries were inserted.
        result.sort(Comparator.<GalaxyMapOperation>comparingInt(GalaxyMapOperation::severity)
                .reversed()
                .thenComparing(GalaxyMapOperation::id));
        // Callers get an unmodifiable copy, so they cannot change the stored map through it.
        return List.copyOf(result);
    }

    public static synchronized void clear(MinecraftServer server) {
        if (server != null) {
            BY_SERVER.remove(server);
        }
    }
}
