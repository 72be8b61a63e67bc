/*
 * Runs a timed two-stage block-clearing sequence around the engine once start succeeds. Each
 * active server tick advances a timer, keeps the engine's chunk forced and emits phase-dependent
 * particles. The first detonation fires at tick 400 and the final one at tick 605. Each detonation
 * begins clearing blocks in expanding shells, with per-tick budgets and saved scan cursors so the
 * work can resume across ticks and saves. Forced chunks are tracked in two sets, so chunks that
 * were already forced stay forced on release. Clients count their own timer for the progress
 * getters, and the whole state travels as NBT.
 */
package net.dorvavan.ffbox.common.blockentity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class HellstarEngineBlockEntity extends BlockEntity {
    public static final int AUDIO_TICKS = 736;
    public static final int FIRST_DETONATION_TICK = 400;
    /**
     * Derived phase boundaries: the final detonation is at 400 + 205 = 605 and star expansion ends
     * at 500. The progress getters split the gap as expansion over 400–500 and implosion over
     * 500–605.
     */
    public static final int FINAL_DETONATION_TICK = FIRST_DETONATION_TICK + 205;
    public static final int STAR_EXPAND_END_TICK = FIRST_DETONATION_TICK + 100;
    public static final int SEQUENCE_END_TICK = 736;
    /**
     * The first stage clears a sphere of this radius. The final stage clears columns within a
     * horizontal radius of 400, and the columns shrink to a vertical half-height of at most 192.
     */
    private static final int FIRST_BLAST_RADIUS = 48;
    private static final int FINAL_DESTRUCTION_RADIUS = 400;
    private static final int FINAL_VERTICAL_DESTRUCTION_RADIUS = 192;
    /**
     * The first blast grows in 6-block shells (0–6, 6–12, … 42–48), which is eight shells. The
     * final wave grows in 16-block rings, which is 25 rings ending at 384–400.
     */
    private static final int FIRST_WAVE_THICKNESS = 6;
    private static final int FINAL_WAVE_THICKNESS = 16;
    // Marks that the next column scan starts at the bottom of the column.
    private static final int FINAL_Y_CURSOR_RESET = Integer.MIN_VALUE;
    /**
     * Per-tick budgets for the first blast. Whichever limit is reached first stops the scan, and
     * the saved cursor resumes it on the next tick.
     */
    private static final int FIRST_BLAST_MAX_SCAN_CHECKS_PER_TICK = 600_000;
    private static final int FIRST_BLAST_MAX_DESTROYS_PER_TICK = 24_000;
    /**
     * Per-tick budgets for the final wave: columns visited, in-range block checks and destroyed
     * blocks.
     */
    private static final int FINAL_MAX_COLUMNS_PER_TICK = 2_048;
    private static final int FINAL_MAX_BLOCK_CHECKS_PER_TICK = 350_000;
    private static final int FINAL_MAX_DESTROYS_PER_TICK = 18_000;
    /**
     * Chunks are forced 32 blocks beyond the ring being swept. They are released only when they
     * lie entirely 32 blocks inside the ring's inner edge.
     */
    private static final int FINAL_CHUNK_FORCE_MARGIN_BLOCKS = 32;
    private static final int FINAL_CHUNK_RELEASE_MARGIN_BLOCKS = 32;
    /**
     * Limits newly forced chunks per tick. Chunks already tracked are refreshed without counting
     * against it.
     */
    private static final int MAX_CHUNK_FORCES_PER_TICK = 96;

    /**
     * Every chunk key this entity has taken on through forceAndLoadChunk, whether it forced the
     * chunk itself or found it already forced. Both release paths walk this set.
     */
    private final Set<Long> forcedHellstarChunks = new HashSet<>();
    /**
     * Keys that were already in the level's forced set when first touched. Release leaves these
     * forced and only drops them from tracking.
     */
    private final Set<Long> preExistingForcedChunks = new HashSet<>();

    /**
     * Phase flags, set in order: active, first detonation, first blast cleared, final detonation,
     * final destruction cleared. placedStarMarker stops the marker from being written twice.
     */
    private boolean active;
    private boolean firstDetonationDone;
    private boolean finalDetonationDone;
    private boolean firstBlastDestructionComplete;
    private boolean finalDestructionComplete;
    private boolean placedStarMarker;

    /**
     * Ticks since start. On the server it increases on every active tick without a cap. On the
     * client it stops at SEQUENCE_END_TICK + 200 = 936.
     */
    private int timer;
    /**
     * Outer radius of the shell or ring currently being swept.
     */
    private int firstWaveRadius = FIRST_WAVE_THICKNESS;
    private int finalWaveRadius = FINAL_WAVE_THICKNESS;
    /**
     * First-blast cursor, as offsets from the engine. X advances fastest, then Z, then Y. The
     * shell is complete once Y passes the outer radius.
     */
    private int firstScanX = -FIRST_WAVE_THICKNESS;
    private int firstScanY = -FIRST_WAVE_THICKNESS;
    private int firstScanZ = -FIRST_WAVE_THICKNESS;
    /**
     * Final-wave cursor. X advances fastest, then Z. finalScanY is a resume point inside one
     * column and holds FINAL_Y_CURSOR_RESET at each column boundary.
     */
    private int finalScanX = -FINAL_WAVE_THICKNESS;
    private int finalScanY = FINAL_Y_CURSOR_RESET;
    private int finalScanZ = -FINAL_WAVE_THICKNESS;

    public HellstarEngineBlockEntity(BlockPos pos, BlockState state) {
        super(FFContent.HELLSTAR_ENGINE_BE.get(), pos, state);
    }

    /**
     * Runs tickClient when level.f_46443_ is true. Otherwise it casts the level to ServerLevel and
     * runs tickServer.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, HellstarEngineBlockEntity engine) {
        if (level.f_46443_) {
            engine.tickClient();
        } else {
            engine.tickServer((ServerLevel) level);
        }
    }

    /**
     * Returns false without changing anything if a sequence is already running, the level is null,
     * or level.f_46443_ is true. Otherwise it resets every phase flag, the timer, both cursors and
     * both chunk sets before forcing the engine's own chunk. It then awards the advancement to a
     * ServerPlayer, plays the engine sound and syncs.
     */
    public boolean start(Player player) {
        if (active || f_58857_ == null || f_58857_.f_46443_) {
            return false;
        }

        active = true;
        firstDetonationDone = false;
        finalDetonationDone = false;
        firstBlastDestructionComplete = false;
        finalDestructionComplete = false;
        placedStarMarker = false;
        timer = 0;
        resetFirstBlastCursor();
        resetFinalCursor();
        forcedHellstarChunks.clear();
        preExistingForcedChunks.clear();
        forceAndLoadChunk((ServerLevel) f_58857_, f_58858_.m_123341_() >> 4, f_58858_.m_123343_() >> 4);

        if (player instanceof ServerPlayer serverPlayer) {
            awardHellstarAdvancement(serverPlayer);
        }

        f_58857_.m_5594_(null, f_58858_, FFContent.HELLSTAR_ENGINE_SOUND.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        sync();
        return true;
    }

    /**
     * Advances the client's own timer for the progress getters between syncs. A sync every 20
     * server ticks overwrites it through m_142466_.
     */
    private void tickClient() {
        if (!active) {
            return;
        }

        if (timer < SEQUENCE_END_TICK + 200) {
            timer++;
        }
    }

    /**
     * Returns early when player.m_20194_() is null, when no advancement has that id, or when
     * progress.m_8193_() is true. Otherwise it grants each criterion returned by m_8219_.
     */
    private static void awardHellstarAdvancement(ServerPlayer player) {
        if (player.m_20194_() == null) {
            return;
        }

        Advancement advancement = player.m_20194_().m_129889_().m_136041_(FFContent.id("hellstar_engine_advancement"));
        if (advancement == null) {
            return;
        }

        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }

        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    /**
     * The checks run in sequence, so one tick can both fire a detonation and start its clearing.
     * For example, at timer 400 the first shell scan begins in the same tick. The first blast
     * stops being processed once the final detonation has fired, whether or not it finished. When
     * the final destruction completes, the method returns before the periodic sync.
     */
    private void tickServer(ServerLevel serverLevel) {
        if (!active) {
            return;
        }

        timer++;
        // The engine's chunk is re-forced every tick so that the entity keeps ticking while the
        // sequence runs.
        forceAndLoadChunk(serverLevel, f_58858_.m_123341_() >> 4, f_58858_.m_123343_() >> 4);
        emitServerParticles(serverLevel);

        if (!firstDetonationDone && timer >= FIRST_DETONATION_TICK) {
            fireFirstDetonation(serverLevel);
        }

        if (firstDetonationDone && !firstBlastDestructionComplete && !finalDetonationDone) {
            firstBlastDestructionComplete = processFirstBlastDestruction(serverLevel);
        }

        if (!finalDetonationDone && timer >= FINAL_DETONATION_TICK) {
            fireFinalDetonation(serverLevel);
        }

        if (finalDetonationDone && !finalDestructionComplete) {
            finalDestructionComplete = processFinalDestruction(serverLevel);

            if (finalDestructionComplete) {
                finishSequence(serverLevel);
                return;
            }
        }

        // Sends state every 20 ticks, which keeps the clients' timers close to the server's.
        if (timer % 20 == 0) {
            sync();
        }
    }

    /**
     * Clears active first so no further tick runs the sequence. The engine position is then
     * rewritten with the Blocks.f_50016_ default state. Chunk release comes last, after all block
     * writes.
     */
    private void finishSequence(ServerLevel level) {
        active = false;
        removeWhiteStarMarker(level);
        m_6596_();
        level.m_7731_(f_58858_, Blocks.f_50016_.m_49966_(), 35);
        releaseAllHellstarChunks(level);
    }

    /**
     * The explosion is made with ExplosionInteraction.NONE, so block removal comes only from the
     * shell scan that starts on this and later ticks.
     */
    private void fireFirstDetonation(ServerLevel level) {
        firstDetonationDone = true;
        double x = f_58858_.m_123341_() + 0.5D;
        double y = f_58858_.m_123342_() + 0.8D;
        double z = f_58858_.m_123343_() + 0.5D;

        level.m_255391_(null, x, y, z, 50.0F, false, Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123812_, x, y, z, 6, 3.0D, 3.0D, 3.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 0.8D, z, 120, 4.0D, 4.0D, 4.0D, 0.22D);
        placeWhiteStarMarker(level);
        sync();
    }

    /**
     * Stronger burst than the first detonation. It also removes the star marker placed at the
     * first detonation, and from this tick the final-wave processing takes over.
     */
    private void fireFinalDetonation(ServerLevel level) {
        finalDetonationDone = true;
        double x = f_58858_.m_123341_() + 0.5D;
        double y = f_58858_.m_123342_() + 0.8D;
        double z = f_58858_.m_123343_() + 0.5D;

        level.m_255391_(null, x, y, z, 80.0F, false, Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123812_, x, y, z, 10, 7.0D, 5.0D, 7.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 0.6D, z, 160, 10.0D, 6.0D, 10.0D, 0.35D);
        level.m_8767_(ParticleTypes.f_123755_, x, y, z, 60, 7.0D, 4.0D, 7.0D, 0.08D);
        removeWhiteStarMarker(level);
        sync();
    }

    /**
     * Picks one of three particle phases from the detonation flags. Before the first detonation,
     * charge = timer/400. For example, at timer 200 the charge is 0.5 and the intensity is 3 +
     * (int)(0.25 × 18) = 7. Between detonations, radius = 1 + 10 × (timer − 400)/205, which is
     * about 5.9 at timer 500. After the final detonation, the wave size is clamped to at most 400.
     */
    private void emitServerParticles(ServerLevel level) {
        double x = f_58858_.m_123341_() + 0.5D;
        double y = f_58858_.m_123342_() + 0.8D;
        double z = f_58858_.m_123343_() + 0.5D;

        if (!firstDetonationDone) {
            float charge = Mth.m_14036_((float) timer / FIRST_DETONATION_TICK, 0.0F, 1.0F);
            int intensity = 3 + (int) (charge * charge * 18.0F);
            if (timer % 10 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, x, y + 0.25D + charge * 1.3D, z, intensity, 0.25D + charge * 1.2D, 0.20D + charge * 0.8D, 0.25D + charge * 1.2D, 0.02D + charge * 0.05D);
            }
            // Extra burst every 10 ticks during the last 80 ticks before detonation, that is at
            // timers 330 through 390.
            if (timer > FIRST_DETONATION_TICK - 80 && timer % 10 == 0) {
                level.m_8767_(ParticleTypes.f_123760_, x, y + 0.6D, z, 12, 1.4D, 0.7D, 1.4D, 0.16D);
            }
            return;
        }

        if (!finalDetonationDone) {
            float star = Mth.m_14036_((float) (timer - FIRST_DETONATION_TICK) / (FINAL_DETONATION_TICK - FIRST_DETONATION_TICK), 0.0F, 1.0F);
            double radius = 1.0D + star * 10.0D;
            if (timer % 10 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, x, y + 1.4D, z, 24, radius * 0.45D, 1.1D, radius * 0.45D, 0.12D);
            }
            if (timer > STAR_EXPAND_END_TICK && timer % 12 == 0) {
                level.m_8767_(ParticleTypes.f_123789_, x, y + 1.2D, z, 18, radius * 0.30D, 1.0D, radius * 0.30D, 0.22D);
            }
            return;
        }

        int afterFinal = timer - FINAL_DETONATION_TICK;
        // Every 20 ticks after the final detonation. The wave size is the larger of the current
        // ring radius and 1.9 blocks per tick. For example, 100 ticks in gives 190 unless the ring
        // is already wider.
        if (afterFinal >= 0 && afterFinal % 20 == 0) {
            double wave = Math.min(FINAL_DESTRUCTION_RADIUS, Math.max(finalWaveRadius, afterFinal * 1.9D));
            level.m_8767_(ParticleTypes.f_123813_, x, y, z, 10, wave * 0.08D, wave * 0.025D + 1.0D, wave * 0.08D, 0.04D);
        }
    }

    /**
     * Writes EXPLODING_STAR at starMarkerCenter and six positions derived from it. A position is
     * written only where m_60795_ holds or canDestroy allows, so protected blocks are left in
     * place.
     */
    private void placeWhiteStarMarker(ServerLevel level) {
        if (placedStarMarker) {
            return;
        }

        BlockState starState = FFContent.EXPLODING_STAR.get().m_49966_();
        BlockPos center = starMarkerCenter();
        BlockPos[] marker = new BlockPos[] {
                center,
                center.m_7494_(), center.m_7495_(),
                center.m_122012_(), center.m_122019_(), center.m_122029_(), center.m_122024_()
        };

        for (BlockPos pos : marker) {
            BlockState current = level.m_8055_(pos);
            if (current.m_60795_() || canDestroy(current)) {
                level.m_7731_(pos, starState, 35);
            }
        }

        placedStarMarker = true;
    }

    /**
     * Clears only positions that still hold EXPLODING_STAR, so blocks that the placement skipped
     * are untouched.
     */
    private void removeWhiteStarMarker(ServerLevel level) {
        BlockPos center = starMarkerCenter();
        BlockPos[] marker = new BlockPos[] {
                center,
                center.m_7494_(), center.m_7495_(),
                center.m_122012_(), center.m_122019_(), center.m_122029_(), center.m_122024_()
        };

        for (BlockPos pos : marker) {
            if (level.m_8055_(pos).m_60713_(FFContent.EXPLODING_STAR.get())) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 35);
            }
        }
    }

    private BlockPos starMarkerCenter() {
        return f_58858_.m_7494_();
    }

    /**
     * Returns true once the 48-block sphere is done. Each completed shell moves the radius on by 6
     * and resets the cursor, for example outer 6/inner 0, then 12/6, up to 48/42. A partial shell
     * returns false and resumes next tick.
     */
    private boolean processFirstBlastDestruction(ServerLevel level) {
        if (firstWaveRadius > FIRST_BLAST_RADIUS) {
            return true;
        }

        int outer = Math.min(firstWaveRadius, FIRST_BLAST_RADIUS);
        int inner = Math.max(0, outer - FIRST_WAVE_THICKNESS);
        boolean shellComplete = processFirstShell(level, inner, outer);
        if (!shellComplete) {
            return false;
        }

        if (outer >= FIRST_BLAST_RADIUS) {
            return true;
        }

        firstWaveRadius += FIRST_WAVE_THICKNESS;
        resetFirstBlastCursorForRadius(firstWaveRadius);
        return false;
    }

    /**
     * Walks the cube from −outer to +outer on each axis but acts only on offsets whose squared
     * distance lies in (inner², outer²]. For example, with inner 6 and outer 12, the offset
     * (7,0,0) gives 49, which is within (36, 144]. At outer 48 the cube holds 97³ = 912,673
     * positions, more than the 600,000-check budget, so that shell spans at least two ticks.
     */
    private boolean processFirstShell(ServerLevel level, int innerRadius, int outerRadius) {
        int checks = 0;
        int destroyed = 0;
        int innerSq = innerRadius * innerRadius;
        int outerSq = outerRadius * outerRadius;
        BlockPos.MutableBlockPos target = new BlockPos.MutableBlockPos();

        while (firstScanY <= outerRadius && checks < FIRST_BLAST_MAX_SCAN_CHECKS_PER_TICK && destroyed < FIRST_BLAST_MAX_DESTROYS_PER_TICK) {
            int dx = firstScanX;
            int dy = firstScanY;
            int dz = firstScanZ;
            checks++;

            int distanceSq = dx * dx + dy * dy + dz * dz;
            if (distanceSq <= outerSq && distanceSq > innerSq) {
                target.m_122178_(f_58858_.m_123341_() + dx, f_58858_.m_123342_() + dy, f_58858_.m_123343_() + dz);
                // The engine position itself is never cleared here. finishSequence replaces it at
                // the end.
                if (!target.equals(f_58858_)) {
                    BlockState state = level.m_8055_(target);
                    if (canDestroy(state)) {
                        level.m_7731_(target, Blocks.f_50016_.m_49966_(), 34);
                        destroyed++;
                    }
                }
            }

            advanceFirstBlastScan(outerRadius);
        }

        // Particles appear only on ticks that destroyed something and fall on a multiple of 10.
        if (destroyed > 0 && timer % 10 == 0) {
            double wave = firstWaveRadius;
            level.m_8767_(ParticleTypes.f_123813_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.7D, f_58858_.m_123343_() + 0.5D, 6, wave * 0.08D, wave * 0.03D + 0.5D, wave * 0.08D, 0.04D);
        }

        return firstScanY > outerRadius;
    }

    /**
     * Forces chunks for the ring before scanning it. If the chunk budget was hit, nothing is
     * scanned this tick and the same ring is retried. After a full ring, chunks well inside it are
     * released and the radius grows by 16 until the ring reaching 400 is done.
     */
    private boolean processFinalDestruction(ServerLevel level) {
        if (finalWaveRadius > FINAL_DESTRUCTION_RADIUS) {
            return true;
        }

        int outer = Math.min(finalWaveRadius, FINAL_DESTRUCTION_RADIUS);
        int inner = Math.max(0, outer - FINAL_WAVE_THICKNESS);
        if (!ensureChunksForFinalShell(level, inner, outer)) {
            return false;
        }

        boolean shellComplete = processFinalShell(level, inner, outer);
        if (!shellComplete) {
            return false;
        }

        releaseChunksBehindFinalWave(level, inner);

        if (outer >= FINAL_DESTRUCTION_RADIUS) {
            return true;
        }

        finalWaveRadius += FINAL_WAVE_THICKNESS;
        resetFinalCursorForRadius(finalWaveRadius);
        return false;
    }

    /**
     * Sweeps column by column over the square from −outer to +outer in X and Z, acting on columns
     * with horizontal squared distance in (inner², outer²]. When inner is 0, the center column at
     * distance 0 is also included. A column is scanned only if level.m_46749_ accepts its
     * position, from −halfHeight to +halfHeight around the engine's Y.
     */
    private boolean processFinalShell(ServerLevel level, int innerRadius, int outerRadius) {
        int columns = 0;
        int checks = 0;
        int destroyed = 0;
        int innerSq = innerRadius * innerRadius;
        int outerSq = outerRadius * outerRadius;
        BlockPos.MutableBlockPos target = new BlockPos.MutableBlockPos();

        while (finalScanZ <= outerRadius && columns < FINAL_MAX_COLUMNS_PER_TICK && checks < FINAL_MAX_BLOCK_CHECKS_PER_TICK && destroyed < FINAL_MAX_DESTROYS_PER_TICK) {
            int dx = finalScanX;
            int dz = finalScanZ;
            int horizontalDistanceSq = dx * dx + dz * dz;

            if (horizontalDistanceSq <= outerSq && (horizontalDistanceSq > innerSq || innerRadius == 0)) {
                target.m_122178_(f_58858_.m_123341_() + dx, f_58858_.m_123342_(), f_58858_.m_123343_() + dz);
                if (level.m_46749_(target)) {
                    int halfHeight = getFinalColumnHalfHeight(horizontalDistanceSq);
                    if (halfHeight > 0) {
                        // A fresh column starts at its bottom, and a resumed one at the saved Y.
                        // The clamp keeps a saved value inside the column's range.
                        int dy = finalScanY == FINAL_Y_CURSOR_RESET ? -halfHeight : finalScanY;
                        dy = Mth.m_14045_(dy, -halfHeight, halfHeight + 1);
                        while (dy <= halfHeight && checks < FINAL_MAX_BLOCK_CHECKS_PER_TICK && destroyed < FINAL_MAX_DESTROYS_PER_TICK) {
                            int targetY = f_58858_.m_123342_() + dy;
                            // Heights outside [level.m_141937_(), level.m_151558_()) are stepped
                            // over without using the check budget.
                            if (targetY >= level.m_141937_() && targetY < level.m_151558_()) {
                                checks++;
                                target.m_122178_(f_58858_.m_123341_() + dx, targetY, f_58858_.m_123343_() + dz);
                                if (!target.equals(f_58858_)) {
                                    BlockState state = level.m_8055_(target);
                                    if (canDestroy(state)) {
                                        level.m_7731_(target, Blocks.f_50016_.m_49966_(), 34);
                                        destroyed++;
                                    }
                                }
                            }

                            dy++;
                        }

                        // Y stopped inside the column, so a budget ran out. The Y is saved, and
                        // returning here leaves the X/Z cursor on this column for the next tick.
                        if (dy <= halfHeight) {
                            finalScanY = dy;
                            return false;
                        }
                    }
                }
            }

            advanceFinalScan(outerRadius);
            columns++;
        }

        if (destroyed > 0 && timer % 20 == 0) {
            double wave = finalWaveRadius;
            level.m_8767_(ParticleTypes.f_123813_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.7D, f_58858_.m_123343_() + 0.5D, 12, wave * 0.08D, wave * 0.025D + 1.0D, wave * 0.08D, 0.04D);
        }

        return finalScanZ > outerRadius;
    }

    /**
     * Forces every chunk that touches the ring widened by 32 blocks on each side. For example,
     * inner 48 and outer 64 give an annulus from 16 to 96, searched within a square padded by
     * another 16 blocks. Returns true only when no chunk was left out by the 96-per-tick limit.
     */
    private boolean ensureChunksForFinalShell(ServerLevel level, int innerRadius, int outerRadius) {
        forceAndLoadChunk(level, f_58858_.m_123341_() >> 4, f_58858_.m_123343_() >> 4);

        int minRadius = Math.max(0, innerRadius - FINAL_CHUNK_FORCE_MARGIN_BLOCKS);
        int maxRadius = Math.min(FINAL_DESTRUCTION_RADIUS, outerRadius + FINAL_CHUNK_FORCE_MARGIN_BLOCKS);
        int centerChunkX = f_58858_.m_123341_() >> 4;
        int centerChunkZ = f_58858_.m_123343_() >> 4;
        int minChunkX = Math.floorDiv(f_58858_.m_123341_() - maxRadius - 16, 16);
        int maxChunkX = Math.floorDiv(f_58858_.m_123341_() + maxRadius + 16, 16);
        int minChunkZ = Math.floorDiv(f_58858_.m_123343_() - maxRadius - 16, 16);
        int maxChunkZ = Math.floorDiv(f_58858_.m_123343_() + maxRadius + 16, 16);
        int forcedThisTick = 0;
        boolean hitBudget = false;

        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                if (!chunkIntersectsAnnulus(chunkX, chunkZ, minRadius, maxRadius)) {
                    continue;
                }

                long key = ChunkPos.m_45589_(chunkX, chunkZ);
                if (forcedHellstarChunks.contains(key)) {
                    forceAndLoadChunk(level, chunkX, chunkZ);
                } else if (forcedThisTick >= MAX_CHUNK_FORCES_PER_TICK) {
                    hitBudget = true;
                } else {
                    forceAndLoadChunk(level, chunkX, chunkZ);
                    forcedThisTick++;
                }
            }
        }

        // Forces the engine's chunk once more after the loop.
        forceAndLoadChunk(level, centerChunkX, centerChunkZ);
        return !hitBudget;
    }

    /**
     * Idempotent per chunk: an already tracked key is only forced again when the level no longer
     * holds it forced, then gets the m_6325_ call. A chunk found in the level's forced set is
     * recorded as pre-existing instead of being forced again, so release leaves it as it was.
     */
    private void forceAndLoadChunk(ServerLevel level, int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        if (forcedHellstarChunks.contains(key)) {
            if (!preExistingForcedChunks.contains(key) && !level.m_8902_().contains(key)) {
                level.m_8602_(chunkX, chunkZ, true);
            }
            level.m_6325_(chunkX, chunkZ);
            return;
        }

        if (level.m_8902_().contains(key)) {
            preExistingForcedChunks.add(key);
        } else {
            level.m_8602_(chunkX, chunkZ, true);
        }

        forcedHellstarChunks.add(key);
        level.m_6325_(chunkX, chunkZ);
    }

    /**
     * Releases tracked chunks whose farthest cell lies within inner − 32 blocks horizontally,
     * always keeping the engine's chunk. For example, with the ring inner edges at 0, 16, 32 and
     * 48, the first release happens at inner 48 with a radius of 16. Keys in the pre-existing set
     * are dropped from tracking without being unforced.
     */
    private void releaseChunksBehindFinalWave(ServerLevel level, int innerRadius) {
        int releaseRadius = innerRadius - FINAL_CHUNK_RELEASE_MARGIN_BLOCKS;
        if (releaseRadius <= 0) {
            return;
        }

        int centerChunkX = f_58858_.m_123341_() >> 4;
        int centerChunkZ = f_58858_.m_123343_() >> 4;
        long centerChunkKey = ChunkPos.m_45589_(centerChunkX, centerChunkZ);
        int releaseRadiusSq = releaseRadius * releaseRadius;

        Iterator<Long> iterator = forcedHellstarChunks.iterator();
        while (iterator.hasNext()) {
            long key = iterator.next();
            if (key == centerChunkKey) {
                continue;
            }

            int chunkX = decodeChunkX(key);
            int chunkZ = decodeChunkZ(key);
            if (chunkMaxDistanceSquared(chunkX, chunkZ) < releaseRadiusSq) {
                if (!preExistingForcedChunks.contains(key)) {
                    level.m_8602_(chunkX, chunkZ, false);
                }
                iterator.remove();
                preExistingForcedChunks.remove(key);
            }
        }
    }

    /**
     * Unforces every chunk this entity forced itself, leaves pre-existing ones forced, and empties
     * both sets.
     */
    private void releaseAllHellstarChunks(ServerLevel level) {
        Iterator<Long> iterator = forcedHellstarChunks.iterator();
        while (iterator.hasNext()) {
            long key = iterator.next();
            int chunkX = decodeChunkX(key);
            int chunkZ = decodeChunkZ(key);
            if (!preExistingForcedChunks.contains(key)) {
                level.m_8602_(chunkX, chunkZ, false);
            }
            iterator.remove();
        }
        preExistingForcedChunks.clear();
    }

    /**
     * A chunk counts if its farthest cell is at least the inner radius away and its nearest cell
     * is at most the outer radius away. Both are measured as squared horizontal offsets from the
     * engine.
     */
    private boolean chunkIntersectsAnnulus(int chunkX, int chunkZ, int innerRadius, int outerRadius) {
        int minDistanceSq = chunkMinDistanceSquared(chunkX, chunkZ);
        int maxDistanceSq = chunkMaxDistanceSquared(chunkX, chunkZ);
        return maxDistanceSq >= innerRadius * innerRadius && minDistanceSq <= outerRadius * outerRadius;
    }

    /**
     * The chunk covers offsets minX..minX+15 and minZ..minZ+15 relative to the engine. Each axis
     * contributes its offset closest to zero.
     */
    private int chunkMinDistanceSquared(int chunkX, int chunkZ) {
        int minX = chunkX * 16 - f_58858_.m_123341_();
        int maxX = minX + 15;
        int minZ = chunkZ * 16 - f_58858_.m_123343_();
        int maxZ = minZ + 15;
        int closestX = closestAxisDistanceToZero(minX, maxX);
        int closestZ = closestAxisDistanceToZero(minZ, maxZ);
        return closestX * closestX + closestZ * closestZ;
    }

    private int chunkMaxDistanceSquared(int chunkX, int chunkZ) {
        int minX = chunkX * 16 - f_58858_.m_123341_();
        int maxX = minX + 15;
        int minZ = chunkZ * 16 - f_58858_.m_123343_();
        int maxZ = minZ + 15;
        int farthestX = Math.max(Math.abs(minX), Math.abs(maxX));
        int farthestZ = Math.max(Math.abs(minZ), Math.abs(maxZ));
        return farthestX * farthestX + farthestZ * farthestZ;
    }

    /**
     * Returns zero when the range straddles the engine's coordinate. Otherwise it returns the
     * nearer end.
     */
    private static int closestAxisDistanceToZero(int min, int max) {
        if (min <= 0 && max >= 0) {
            return 0;
        }
        return Math.min(Math.abs(min), Math.abs(max));
    }

    /**
     * Takes X from the low 32 bits of the key. decodeChunkZ takes Z from the high 32 bits.
     */
    private static int decodeChunkX(long chunkKey) {
        return (int) chunkKey;
    }

    private static int decodeChunkZ(long chunkKey) {
        return (int) (chunkKey >> 32);
    }

    /**
     * Gives an ellipsoidal profile: floor(192 × sqrt(1 − d²/400²)), at least 1 inside the radius.
     * For example, d = 240 gives sqrt(1 − 0.36) = 0.8, so 153. At the center it is 192. At 400 or
     * beyond it is 0 and the column is skipped.
     */
    private static int getFinalColumnHalfHeight(int horizontalDistanceSq) {
        double normalized = (double) horizontalDistanceSq / (FINAL_DESTRUCTION_RADIUS * FINAL_DESTRUCTION_RADIUS);
        if (normalized >= 1.0D) {
            return 0;
        }

        return Math.max(1, (int) Math.floor(FINAL_VERTICAL_DESTRUCTION_RADIUS * Math.sqrt(1.0D - normalized)));
    }

    /**
     * Wraps X from bound back to −bound, then steps Z, then Y. A Y beyond bound is what
     * processFirstShell reads as completion.
     */
    private void advanceFirstBlastScan(int bound) {
        firstScanX++;
        if (firstScanX > bound) {
            firstScanX = -bound;
            firstScanZ++;
            if (firstScanZ > bound) {
                firstScanZ = -bound;
                firstScanY++;
            }
        }
    }

    /**
     * Moving to a new column always resets the Y cursor, so the next column starts at its bottom.
     */
    private void advanceFinalScan(int bound) {
        finalScanY = FINAL_Y_CURSOR_RESET;
        finalScanX++;
        if (finalScanX > bound) {
            finalScanX = -bound;
            finalScanZ++;
        }
    }

    /**
     * Restores the first shell (radius 6) and points the cursor at its corner offset (−6, −6, −6).
     */
    private void resetFirstBlastCursor() {
        firstWaveRadius = FIRST_WAVE_THICKNESS;
        resetFirstBlastCursorForRadius(firstWaveRadius);
    }

    private void resetFirstBlastCursorForRadius(int radius) {
        firstScanX = -radius;
        firstScanY = -radius;
        firstScanZ = -radius;
    }

    /**
     * Restores the first ring (radius 16) with the cursor at (−16, −16) and a bottom-start Y.
     */
    private void resetFinalCursor() {
        finalWaveRadius = FINAL_WAVE_THICKNESS;
        resetFinalCursorForRadius(finalWaveRadius);
    }

    private void resetFinalCursorForRadius(int radius) {
        finalScanX = -radius;
        finalScanY = FINAL_Y_CURSOR_RESET;
        finalScanZ = -radius;
    }

    /**
     * Returns false for states where m_60795_ holds, for the engine and star-marker blocks, and
     * for the eight listed Blocks constants. Every other block may be removed.
     */
    private static boolean canDestroy(BlockState state) {
        if (state.m_60795_()) {
            return false;
        }

        Block block = state.m_60734_();
        return block != FFContent.HELLSTAR_ENGINE.get()
                && block != FFContent.EXPLODING_STAR.get()
                && block != Blocks.f_50752_
                && block != Blocks.f_50272_
                && block != Blocks.f_50448_
                && block != Blocks.f_50447_
                && block != Blocks.f_50677_
                && block != Blocks.f_50375_
                && block != Blocks.f_50257_
                && block != Blocks.f_50258_;
    }

    /**
     * Does nothing without a level. Otherwise it calls m_6596_ and then m_7260_ with the current
     * state passed as both states and flag 2.
     */
    private void sync() {
        if (f_58857_ != null) {
            m_6596_();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Active", active);
        tag.m_128379_("FirstDetonationDone", firstDetonationDone);
        tag.m_128379_("FinalDetonationDone", finalDetonationDone);
        tag.m_128379_("FirstBlastDestructionComplete", firstBlastDestructionComplete);
        tag.m_128379_("FinalDestructionComplete", finalDestructionComplete);
        tag.m_128379_("PlacedStarMarker", placedStarMarker);
        tag.m_128405_("Timer", timer);
        tag.m_128405_("FirstWaveRadius", firstWaveRadius);
        tag.m_128405_("FinalWaveRadius", finalWaveRadius);
        tag.m_128405_("FirstScanX", firstScanX);
        tag.m_128405_("FirstScanY", firstScanY);
        tag.m_128405_("FirstScanZ", firstScanZ);
        tag.m_128405_("FinalScanX", finalScanX);
        tag.m_128405_("FinalScanY", finalScanY);
        tag.m_128405_("FinalScanZ", finalScanZ);
        tag.m_128388_("ForcedHellstarChunks", toLongArray(forcedHellstarChunks));
        tag.m_128388_("PreExistingHellstarChunks", toLongArray(preExistingForcedChunks));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        active = tag.m_128471_("Active");
        firstDetonationDone = tag.m_128471_("FirstDetonationDone") || tag.m_128471_("DetonationStarted");
        finalDetonationDone = tag.m_128471_("FinalDetonationDone") || tag.m_128471_("DetonationStarted");
        firstBlastDestructionComplete = tag.m_128471_("FirstBlastDestructionComplete");
        finalDestructionComplete = tag.m_128471_("FinalDestructionComplete") || tag.m_128471_("DestructionComplete");
        placedStarMarker = tag.m_128471_("PlacedStarMarker");
        timer = tag.m_128451_("Timer");
        firstWaveRadius = tag.m_128441_("FirstWaveRadius") ? tag.m_128451_("FirstWaveRadius") : FIRST_WAVE_THICKNESS;
        finalWaveRadius = tag.m_128441_("FinalWaveRadius") ? tag.m_128451_("FinalWaveRadius") : FINAL_WAVE_THICKNESS;
        firstScanX = tag.m_128441_("FirstScanX") ? tag.m_128451_("FirstScanX") : -firstWaveRadius;
        firstScanY = tag.m_128441_("FirstScanY") ? tag.m_128451_("FirstScanY") : -firstWaveRadius;
        firstScanZ = tag.m_128441_("FirstScanZ") ? tag.m_128451_("FirstScanZ") : -firstWaveRadius;
        finalScanX = tag.m_128441_("FinalScanX") ? tag.m_128451_("FinalScanX") : tag.m_128441_("ScanX") ? tag.m_128451_("ScanX") : -finalWaveRadius;
        finalScanY = tag.m_128441_("FinalScanY") ? tag.m_128451_("FinalScanY") : tag.m_128441_("ScanY") ? tag.m_128451_("ScanY") : FINAL_Y_CURSOR_RESET;
        finalScanZ = tag.m_128441_("FinalScanZ") ? tag.m_128451_("FinalScanZ") : tag.m_128441_("ScanZ") ? tag.m_128451_("ScanZ") : -finalWaveRadius;
        forcedHellstarChunks.clear();
        preExistingForcedChunks.clear();
        for (long chunkKey : tag.m_128467_("ForcedHellstarChunks")) {
            forcedHellstarChunks.add(chunkKey);
        }
        for (long chunkKey : tag.m_128467_("PreExistingHellstarChunks")) {
            preExistingForcedChunks.add(chunkKey);
        }
    }

    private static long[] toLongArray(Set<Long> values) {
        long[] result = new long[values.size()];
        int index = 0;
        for (Long value : values) {
            result[index++] = value;
        }
        return result;
    }

    @Override
    public void m_7651_() {
        Level currentLevel = f_58857_;
        if (currentLevel instanceof ServerLevel serverLevel) {
            releaseAllHellstarChunks(serverLevel);
        }
        super.m_7651_();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasFirstDetonated() {
        return firstDetonationDone;
    }

    public boolean hasFinalDetonated() {
        return finalDetonationDone;
    }

    public int getTimer() {
        return timer;
    }

    /**
     * Each getter returns 0 when inactive and otherwise maps the timer plus partialTick onto 0..1.
     * Charge spans ticks 0–400, expansion 400–500 and implosion 500–605. The final flash spans
     * 605–736, which is 131 ticks ending at SEQUENCE_END_TICK. For example, at timer 200 with
     * partialTick 0.5, the charge is 200.5/400 ≈ 0.501.
     */
    public float getChargeProgress(float partialTick) {
        if (!active) {
            return 0.0F;
        }
        return Mth.m_14036_((timer + partialTick) / (float) FIRST_DETONATION_TICK, 0.0F, 1.0F);
    }

    public float getStarExpansionProgress(float partialTick) {
        if (!active) {
            return 0.0F;
        }
        return Mth.m_14036_((timer + partialTick - FIRST_DETONATION_TICK) / 100.0F, 0.0F, 1.0F);
    }

    public float getStarImplosionProgress(float partialTick) {
        if (!active) {
            return 0.0F;
        }
        return Mth.m_14036_((timer + partialTick - STAR_EXPAND_END_TICK) / (float) (FINAL_DETONATION_TICK - STAR_EXPAND_END_TICK), 0.0F, 1.0F);
    }

    public float getFinalFlashProgress(float partialTick) {
        if (!active) {
            return 0.0F;
        }
        return Mth.m_14036_((timer + partialTick - FINAL_DETONATION_TICK) / 131.0F, 0.0F, 1.0F);
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
