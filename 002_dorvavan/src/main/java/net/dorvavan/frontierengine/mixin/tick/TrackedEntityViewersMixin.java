package net.dorvavan.frontierengine.mixin.tick;

import java.util.Set;

import net.dorvavan.frontierengine.tick.ServerEntityViewers;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Links the {@code seenBy} set from a {@code ChunkMap.TrackedEntity} to its {@link ServerEntity}.
 * Without this, {@link ServerEntityMixin} can't see viewers and the entity tracking skip does
 * nothing (vanilla runs normally).
 *
 * <p>{@code TrackedEntity} is not accessible from here, so it is targeted by name.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public class TrackedEntityViewersMixin {

    @Shadow @Final ServerEntity f_140471_;
    @Shadow @Final private Set<ServerPlayerConnection> f_140475_;

    /**
     * TAIL runs after the constructor has assigned both final fields, so neither is read unset.
     * The cast only works because ServerEntityMixin adds ServerEntityViewers to ServerEntity.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void frontierengine$linkSeenBy(CallbackInfo ci) {
        ((ServerEntityViewers) f_140471_).frontierengine$setSeenBy(f_140475_);
    }
}
