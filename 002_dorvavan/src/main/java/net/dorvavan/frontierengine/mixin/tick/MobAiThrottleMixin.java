/*
 * Mob AI steps are thinned out when no player is found within aiThrottleDistance. Such mobs run AI
 * only on ticks where the level counter plus the mob's m_19879_ value is a multiple of
 * aiThrottleInterval.
 */
package net.dorvavan.frontierengine.mixin.tick;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.dorvavan.frontierengine.tick.BeThrottleStats;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public class MobAiThrottleMixin {

    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void frontierengine$throttleDistantAi(CallbackInfo ci) {
        if (!FrontierEngineConfig.aiThrottle) return;
        int interval = FrontierEngineConfig.aiThrottleInterval;
        if (interval <= 1) return;

        Mob self = (Mob) (Object) this;
        Level level = self.m_9236_();
        if (level.f_46443_) return;
        BeThrottleStats.aiSeen.incrementAndGet();

        // aiSeen is already counted above, so it includes mobs near players that then run at full
        // rate. Adding m_19879_ in the modulo staggers distant mobs so they do not all think on
        // the same tick.
        Player near = level.m_45930_(self, FrontierEngineConfig.aiThrottleDistance);
        if (near != null) return; // a player is close — always full rate
        if ((level.m_46467_() + self.m_19879_()) % interval != 0) {
            BeThrottleStats.aiCancelled.incrementAndGet();
            ci.cancel();
        }
    }
}
