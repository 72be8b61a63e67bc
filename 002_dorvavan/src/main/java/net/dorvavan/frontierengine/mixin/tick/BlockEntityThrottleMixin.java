/*
 * Ticking of block entities outside active chunks is throttled to one tick in every
 * beThrottleInterval game ticks. Each block entity gets a phase from its position so the throttled
 * ticks are staggered rather than all landing on the same tick. Active chunks and exempt types
 * always tick normally, and the counters in BeThrottleStats record how many checks were made and
 * how many ticks were skipped.
 */
package net.dorvavan.frontierengine.mixin.tick;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.dorvavan.frontierengine.tick.ActiveChunks;
import net.dorvavan.frontierengine.tick.BeThrottleExempt;
import net.dorvavan.frontierengine.tick.BeThrottleStats;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public class BlockEntityThrottleMixin {

    /**
     * This is the block entity that the bound ticker drives. Its level, position and type decide
     * whether the tick runs.
     */
    @Shadow @Final private BlockEntity f_156428_;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void frontierengine$throttleUnobserved(CallbackInfo ci) {
        if (!FrontierEngineConfig.beThrottle) return;
        int interval = FrontierEngineConfig.beThrottleInterval;
        if (interval <= 1) return;

        BlockEntity be = this.f_156428_;
        Level level = be.m_58904_();
        if (level == null || level.f_46443_) return;

        BlockPos pos = be.m_58899_();
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so x = -17 gives chunk -2.
        if (ActiveChunks.isActive(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return;
        if (BeThrottleExempt.isExempt(be.m_58903_())) return;
        BeThrottleStats.seen.incrementAndGet();

        // Spread throttled ticks across game ticks by position
        long phase = pos.m_123341_() * 31L + pos.m_123343_() * 7L;
        // With x = 3 and z = 2 the phase is 93 + 14 = 107. With an interval of 4 and a counter of
        // 1000, 1107 % 4 is 3, so that tick is cancelled. The tick runs only when the counter plus
        // 107 is a multiple of 4.
        if ((level.m_46467_() + phase) % interval != 0) {
            BeThrottleStats.cancelled.incrementAndGet();
            ci.cancel();
        }
    }
}
