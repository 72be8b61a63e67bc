/*
 * Server-side proximity mine. On one tick in every CHECK_INTERVAL_TICKS, picked by a per-position
 * offset, it looks for a non-spectator ServerPlayer near the block centre. The first one inside
 * TRIGGER_RADIUS sets off detonate, which confirms the mine block is still present, clears it,
 * plays sound and particles and then creates the explosion.
 */
package net.dorvavan.ffbox.common.blockentity;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stationary underwater Nemesis mine. It explodes as soon as a non-spectator player
 * comes within the trigger radius of its centre.
 */
public class NemesisSeaMineBlockEntity extends BlockEntity {
    /**
     * Each mine checks on one tick in ten, so a player can stand inside the radius for up to 9
     * ticks before a check sees them.
     */
    private static final int CHECK_INTERVAL_TICKS = 10;
    private static final double TRIGGER_RADIUS = 10.0D;
    private static final double TRIGGER_RADIUS_SQ = TRIGGER_RADIUS * TRIGGER_RADIUS;
    private static final float EXPLOSION_POWER = 6.0F;

    /**
     * -1 means not yet computed. floorMod yields 0 to 9, so the value never returns to -1 after
     * the first server tick. It is not saved, but the same position always gives the same value.
     */
    private int tickOffset = -1;

    public NemesisSeaMineBlockEntity(BlockPos pos,
                                     BlockState blockState) {
        super(FFContent.NEMESIS_SEA_MINE_BE.get(), pos, blockState);
    }

    public static void tick(Level level,
                            BlockPos pos,
                            BlockState blockState,
                            NemesisSeaMineBlockEntity mine) {
        // Server logic runs only when f_46443_ is false, and the cast to ServerLevel relies on
        // that branch.
        if (!level.f_46443_) {
            mine.tickServer((ServerLevel) level, pos);
        }
    }

    private void tickServer(ServerLevel level,
                            BlockPos pos) {
        if (tickOffset < 0) {
            // Deterministically stagger the checks of different mines across ticks.
            tickOffset = Math.floorMod(pos.m_123341_() * 31 + pos.m_123342_() * 17 + pos.m_123343_() * 13,
                    CHECK_INTERVAL_TICKS);
        }
        // For example, a mine at (1, 64, 2) gives 31 + 1088 + 26 = 1145, which is offset 5, so it
        // checks when the m_46467_ value ends in 5. At (-1, 0, 0), floorMod turns -31 into offset
        // 9.
        if ((level.m_46467_() + tickOffset) % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        double centerX = pos.m_123341_() + 0.5D;
        double centerY = pos.m_123342_() + 0.5D;
        double centerZ = pos.m_123343_() + 0.5D;
        AABB search = new AABB(pos).m_82400_(TRIGGER_RADIUS);
        // The box query only gathers candidates, and the comparison with TRIGGER_RADIUS_SQ (100)
        // decides. A player offset (6, 6, 5) from the centre gives 97 and triggers the mine, while
        // one at (8, 8, 0) gives 128 and does not.
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class,
                search,
                candidate -> !candidate.m_5833_())) {
            if (player.m_20275_(centerX, centerY, centerZ) <= TRIGGER_RADIUS_SQ) {
                detonate(level, pos, centerX, centerY, centerZ);
                return;
            }
        }
    }

    private void detonate(ServerLevel level,
                          BlockPos pos,
                          double centerX,
                          double centerY,
                          double centerZ) {
        // Because the mine block is cleared before the blast, this check also prevents a second
        // detonation at the same spot.
        if (!level.m_8055_(pos).m_60713_(FFContent.NEMESIS_SEA_MINE.get())) {
            return;
        }

        // Remove the mine block before the blast (flags 35: update all, suppress drops).
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 35);
        level.m_5594_(null, pos, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.8F, 0.45F);
        level.m_8767_(ParticleTypes.f_123762_,
                centerX,
                centerY,
                centerZ,
                24,
                0.6D,
                0.6D,
                0.6D,
                0.03D);
        level.m_8767_(ParticleTypes.f_175830_,
                centerX,
                centerY,
                centerZ,
                32,
                0.9D,
                0.9D,
                0.9D,
                0.08D);
        level.m_255391_(null,
                centerX,
                centerY,
                centerZ,
                EXPLOSION_POWER,
                false,
                Level.ExplosionInteraction.TNT);
    }
}
