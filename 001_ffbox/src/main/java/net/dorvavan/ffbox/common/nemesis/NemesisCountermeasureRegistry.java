/*
 * Keeps, per dimension key, a concurrent set of block positions registered as countermeasure
 * emitters, and answers sample queries by checking only those positions. register and unregister
 * maintain the sets. sample picks the strongest jammer and the strongest non-jammer for a target,
 * asks each winner to consumeForTick, and packs the result into a clamped CountermeasureSample.
 * Loaded positions that no longer hold an emitter are pruned during sampling.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.dorvavan.ffbox.common.blockentity.NemesisCountermeasureBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Concurrent registry of loaded countermeasure emitter positions per dimension. Sampling
 * only checks the registered emitters instead of scanning the world, and picks the strongest
 * jammer and the strongest decoy for a target position.
 */
public final class NemesisCountermeasureRegistry {
    /**
     * unregister drops a dimension's entry once its set is empty, so a missing entry and an empty
     * set both mean no emitters.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED = new ConcurrentHashMap<>();

    private NemesisCountermeasureRegistry() {
    }

    public static void register(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        // Creates the dimension's concurrent set on first registration.
        LOADED.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
    }

    public static void unregister(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        Set<BlockPos> positions = LOADED.get(level.m_46472_());
        if (positions != null) {
            positions.remove(pos);
            if (positions.isEmpty()) {
                LOADED.remove(level.m_46472_());
            }
        }
    }

    /**
     * The compact constructor clamps both strengths to 0..1 and replaces null positions with
     * Vec3.f_82478_; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    public record CountermeasureSample(float jammerStrength, Vec3 jammerPosition, float decoyStrength, Vec3 decoyPosition) {
        public CountermeasureSample {
            jammerStrength = Math.max(0.0f, Math.min(1.0f, jammerStrength));
            decoyStrength = Math.max(0.0f, Math.min(1.0f, decoyStrength));
            jammerPosition = jammerPosition == null ? Vec3.f_82478_ : jammerPosition;
            decoyPosition = decoyPosition == null ? Vec3.f_82478_ : decoyPosition;
        }

        public static CountermeasureSample none() {
            return new CountermeasureSample(0.0f, Vec3.f_82478_, 0.0f, Vec3.f_82478_);
        }
    }

    public static CountermeasureSample sample(ServerLevel level, Vec3 target) {
        if (level == null || target == null) {
            return CountermeasureSample.none();
        }
        Set<BlockPos> positions = LOADED.get(level.m_46472_());
        if (positions == null || positions.isEmpty()) {
            return CountermeasureSample.none();
        }
        Candidate bestJammer = null;
        Candidate bestDecoy = null;
        // Iterates over a copy so entries can be removed from the live set mid-loop. Unloaded
        // positions stay registered; only loaded positions holding something other than an emitter
        // are dropped.
        for (BlockPos pos : new ArrayList<>(positions)) {
            // Unloaded emitters do not contribute. Remove stale entries opportunistically.
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockEntity be = level.m_7702_(pos);
            if (!(be instanceof NemesisCountermeasureBlockEntity emitter)) {
                positions.remove(pos);
                continue;
            }
            float strength = emitter.peekStrength(target);
            if (strength <= 0.0f) {
                continue;
            }
            Candidate candidate = new Candidate(emitter, strength);
            // Any mode other than JAMMER is ranked as a decoy, and the strict comparison keeps the
            // first candidate on ties.
            if (emitter.mode() == NemesisCountermeasureMode.JAMMER) {
                if (bestJammer == null || strength > bestJammer.strength) {
                    bestJammer = candidate;
                }
            } else if (bestDecoy == null || strength > bestDecoy.strength) {
                bestDecoy = candidate;
            }
        }
        // Only the two winners are consumed; if a winner's consumeForTick returns false, its
        // strength becomes 0 and its position Vec3.f_82478_, even when a weaker emitter of that
        // mode was present. Example: jammers at 0.4 and 0.7 pick 0.7; if it fails, jammerStrength
        // is 0.
        float actualJammer = consume(bestJammer);
        float actualDecoy = consume(bestDecoy);
        Vec3 jammerPosition = actualJammer > 0.0f ? Vec3.m_82512_(bestJammer.blockEntity.m_58899_()) : Vec3.f_82478_;
        Vec3 decoyPosition = actualDecoy > 0.0f ? Vec3.m_82512_(bestDecoy.blockEntity.m_58899_()) : Vec3.f_82478_;
        return new CountermeasureSample(actualJammer, jammerPosition, actualDecoy, decoyPosition);
    }

    /**
     * Acts only when the position is loaded and holds an emitter in DECOY mode; otherwise nothing
     * happens.
     */
    public static void burnOutDecoy(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos)) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof NemesisCountermeasureBlockEntity emitter && emitter.mode() == NemesisCountermeasureMode.DECOY) {
            emitter.burnOutDecoy();
        }
    }

    /**
     * Empties every dimension at once; emitters are listed again only when register is called for
     * them.
     */
    public static void clear() {
        LOADED.clear();
    }

    /**
     * Returns the candidate's strength when its emitter accepts this tick's consumption, else 0.
     */
    private static float consume(Candidate candidate) {
        if (candidate == null) {
            return 0.0f;
        }
        return candidate.blockEntity.consumeForTick() ? candidate.strength : 0.0f;
    }

    private record Candidate(NemesisCountermeasureBlockEntity blockEntity, float strength) {
    }
}
