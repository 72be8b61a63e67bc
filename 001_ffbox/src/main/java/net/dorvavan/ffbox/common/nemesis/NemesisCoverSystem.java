/*
 * Estimates how much block cover lies between a station point and a player by casting a ray from
 * the station toward the player's muzzle point and scoring each distinct block it hits.
 * strengthFor turns each block state into a strength and a kind. The strengths combine so that
 * each layer removes its share of what is left, and the result keeps the kind and hit of the
 * strongest layer found. A reinforced-concrete layer ends the walk at once with full strength. The
 * class holds no state between calls.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.HashSet;
import java.util.Set;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NemesisCoverSystem {
    /** Reinforced concrete is impervious. */
    private static final float REINFORCED_CONCRETE_STRENGTH = 1.0F;

    /** Bounds the number of block layers examined per evaluation. */
    private static final int MAX_LAYERS = 10;

    private NemesisCoverSystem() { }

    /**
     * Returns an open result for any null argument, or when station and muzzle lie too close
     * together to give a direction. Each pass clips from rayStart to the muzzle and scores the
     * first block hit, then restarts just beyond it.
     */
    public static CoverResult evaluate(
            ServerLevel level,
            Player player,
            Vec3 stationPosition
    ) {
        if (level == null || player == null || stationPosition == null) {
            return CoverResult.open();
        }

        Vec3 muzzle = player.m_146892_();
        // Only the ray's start is capped; the muzzle end is left unchanged.
        Vec3 station = capToWorldHeight(level, stationPosition, muzzle);
        Vec3 rayStart = station;
        Vec3 firingDirection = muzzle.m_82546_(rayStart);
        // A near-zero vector cannot be normalised into a usable step direction, so this case
        // counts as no cover.
        if (firingDirection.m_82556_() < 1.0E-5D) {
            return CoverResult.open();
        }
        firingDirection = firingDirection.m_82541_();

        // Each layer stops its share of whatever the previous layers let through.
        float combined = 0.0F;
        CoverKind strongestKind = CoverKind.OPEN;
        BlockPos strongestPos = BlockPos.f_121853_;
        Vec3 strongestLocation = muzzle;
        // The next clip can land on the same block again; a repeat only moves the ray forward, so
        // no block is scored twice.
        Set<BlockPos> seenPos = new HashSet<>();

        // After ten passes the walk stops and returns whatever has built up so far, even if more
        // blocks remain.
        for (int i = 0; i < MAX_LAYERS; i++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    rayStart,
                    muzzle,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));

            if (hit.m_6662_() == HitResult.Type.MISS) {
                break;
            }

            // A contact this close to the eye is not counted as cover.
            if (hit.m_82450_().m_82557_(muzzle) < 0.20D) {
                break;
            }

            BlockPos pos = hit.m_82425_();
            if (!seenPos.add(pos)) {
                rayStart = hit.m_82450_().m_82549_(firingDirection.m_82490_(1.05D));
                continue;
            }

            BlockState state = level.m_8055_(pos);
            CoverLayer layer = strengthFor(level, pos, state);

            // Any layers already scored are dropped, and the result is always full strength with
            // line of sight blocked.
            if (layer.strength >= REINFORCED_CONCRETE_STRENGTH) {
                return new CoverResult(
                        REINFORCED_CONCRETE_STRENGTH,
                        CoverKind.REINFORCED_CONCRETE,
                        pos,
                        hit.m_82450_(),
                        true
                );
            }

            // For example, two SOLID layers give 1 - 0.38 × 0.38 = 0.8556; a HEAVY 0.93 layer
            // after them gives about 0.99, which the cap below cuts to 0.985.
            combined = 1.0F - (1.0F - combined) * (1.0F - layer.strength);

            // The test compares against the kind table, not the strongest layer's stored strength.
            // So a second SOLID layer (0.62 > 0.60) replaces the first, a 0.78 HEAVY layer
            // replaces SOLID but never a HEAVY layer, and a 0.93 HEAVY layer replaces another 0.93
            // one.
            if (layer.strength > kindBaseStrength(strongestKind)) {
                strongestKind = layer.kind;
                strongestPos = pos;
                strongestLocation = hit.m_82450_();
            }

            if (combined >= 0.985F) {
                combined = 0.985F;
                break;
            }

            // Stepping 1.05 along the unit direction carries the start past the block just hit, so
            // the next clip finds the block behind it.
            rayStart = hit.m_82450_().m_82549_(firingDirection.m_82490_(1.05D));
            if (rayStart.m_82557_(muzzle) < 0.25D) {
                break;
            }
        }

        // The weakest scored layer is 0.18, so a single non-open layer is enough to block line of
        // sight.
        boolean blocksLineOfSight = combined > 0.08F;
        return new CoverResult(combined, strongestKind, strongestPos, strongestLocation, blocksLineOfSight);
    }

    /**
     * Moves a station that lies more than 24 blocks above the build limit down along its line to the
     * muzzle, so the ray starts no higher than that cap.
     */
    private static Vec3 capToWorldHeight(ServerLevel level, Vec3 station, Vec3 muzzle) {
        // The cap is 24 above the level's height limit.
        double maxY = level.m_151558_() + 24.0D;
        if (station.f_82480_ <= maxY) {
            return station;
        }

        double denom = station.f_82480_ - muzzle.f_82480_;
        // When station and muzzle share a height, the line gives no crossing point, so only the
        // height is lowered.
        if (Math.abs(denom) < 1.0E-6D) {
            return new Vec3(station.f_82479_, maxY, station.f_82481_);
        }

        // For example, with the muzzle at 100, the station at 400 and a cap of 344, t = 244 / 300
        // ≈ 0.81, and the point comes out at height 344.
        double t = (maxY - muzzle.f_82480_) / denom;
        // The clamp keeps the point on the segment; a muzzle already above the cap gives t below
        // 0, so the muzzle itself is returned.
        t = Math.max(0.0D, Math.min(1.0D, t));
        return muzzle.m_82549_(station.m_82546_(muzzle).m_82490_(t));
    }

    /**
     * The first matching branch wins, so the listed blocks and tags take priority over the generic
     * shape checks at the end. A block with an empty shape scores OPEN.
     */
    private static CoverLayer strengthFor(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60713_(FFContent.REINFORCED_CONCRETE.get()) || state.m_60713_(Blocks.f_50752_)) {
            return new CoverLayer(REINFORCED_CONCRETE_STRENGTH, CoverKind.REINFORCED_CONCRETE);
        }

        if (state.m_60713_(Blocks.f_50721_)
                || state.m_60713_(Blocks.f_50080_)
                || state.m_60713_(Blocks.f_50723_)
                || state.m_60713_(Blocks.f_50722_)) {
            return new CoverLayer(0.93F, CoverKind.HEAVY);
        }

        if (state.m_60713_(Blocks.f_50075_)
                || state.m_60713_(Blocks.f_152559_)
                || state.m_60713_(Blocks.f_152589_)
                || state.m_60713_(Blocks.f_220863_)) {
            return new CoverLayer(0.78F, CoverKind.HEAVY);
        }

        if (state.m_204336_(BlockTags.f_13035_)) {
            return new CoverLayer(0.30F, CoverKind.CANOPY);
        }

        if (state.m_60713_(Blocks.f_50058_)
                || state.m_60713_(Blocks.f_152498_)
                || state.m_204336_(BlockTags.f_13089_)) {
            return new CoverLayer(0.18F, CoverKind.WEAK);
        }

        if (state.m_60838_(level, pos)) {
            return new CoverLayer(0.62F, CoverKind.SOLID);
        }

        if (!state.m_60812_(level, pos).m_83281_()) {
            return new CoverLayer(0.38F, CoverKind.PARTIAL);
        }

        return new CoverLayer(0.0F, CoverKind.OPEN);
    }

    /**
     * These thresholds are used only to pick the strongest layer, and each sits just under that
     * kind's per-block strength.
     */
    private static float kindBaseStrength(CoverKind kind) {
        return switch (kind) {
            case REINFORCED_CONCRETE -> 1.0F;
            case HEAVY -> 0.90F;
            case SOLID -> 0.60F;
            case PARTIAL -> 0.35F;
            case CANOPY -> 0.28F;
            case WEAK -> 0.15F;
            case OPEN -> 0.0F;
        };
    }

    private record CoverLayer(float strength, CoverKind kind) { }

    public enum CoverKind {
        OPEN,
        WEAK,
        CANOPY,
        PARTIAL,
        SOLID,
        HEAVY,
        REINFORCED_CONCRETE
    }

    /**
     * The compact constructor clamps strength to 0–1 and replaces null fields with defaults, so
     * readers of a result never get null.
     */
    public record CoverResult(
            float strength,
            CoverKind kind,
            BlockPos hitPos,
            Vec3 hitLocation,
            boolean blocksLineOfSight
    ) {
        public static CoverResult open() {
            return new CoverResult(0.0F, CoverKind.OPEN, BlockPos.f_121853_, Vec3.f_82478_, false);
        }

        public CoverResult {
            strength = Math.max(0.0F, Math.min(1.0F, strength));
            if (kind == null) {
                kind = CoverKind.OPEN;
            }
            if (hitPos == null) {
                hitPos = BlockPos.f_121853_;
            }
            if (hitLocation == null) {
                hitLocation = Vec3.f_82478_;
            }
        }

        public boolean reinforcedConcrete() {
            return kind == CoverKind.REINFORCED_CONCRETE;
        }
    }
}
