package net.dorvavan.frontierengine.mixin.tick;

import java.util.Set;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.dorvavan.frontierengine.tick.BeThrottleStats;
import net.dorvavan.frontierengine.tick.ServerEntityViewers;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@code sendChanges} when the entity has no viewers.
 *
 * <p>The {@code seenBy} set belongs to {@code ChunkMap.TrackedEntity}; it is exposed here via
 * {@link ServerEntityViewers} and set by the tracked-entity mixin. While it is unset, vanilla
 * behavior is kept.
 *
 * <p>Only active when {@code entityTrackingSkip} is enabled in the config.
 */
@Mixin(ServerEntity.class)
public class ServerEntityMixin implements ServerEntityViewers {

    /**
     * This holds the same Set object as the tracked entity's, so it reflects viewers added or
     * removed later.
     */
    @Unique private Set<ServerPlayerConnection> frontierengine$seenBy;

    @Override
    public void frontierengine$setSeenBy(Set<ServerPlayerConnection> seenBy) {
        // This is called from the tracked-entity constructor; until then the field stays null.
        this.frontierengine$seenBy = seenBy;
    }

    @Override
    public Set<ServerPlayerConnection> frontierengine$getSeenBy() {
        return this.frontierengine$seenBy;
    }

    @Inject(method = "sendChanges", at = @At("HEAD"), cancellable = true)
    private void frontierengine$skipWhenUnwatched(CallbackInfo ci) {
        if (!FrontierEngineConfig.entityTrackingSkip) return;
        Set<ServerPlayerConnection> s = this.frontierengine$seenBy;
        if (s == null) return; // TE constructor mixin hasn't set it yet; run vanilla
        // trkSeen counts only entities with a linked set while the feature is on.
        BeThrottleStats.trkSeen.incrementAndGet();
        // An empty set means no viewers, so the change packets are dropped. A non-empty set runs
        // vanilla unchanged.
        if (s.isEmpty()) {
            BeThrottleStats.trkCancelled.incrementAndGet();
            ci.cancel();
        }
    }
}
