/*
 * Grants the advancements under the ffbox namespace with the "praetor/" path prefix, and decides
 * whether their conditions are met from saved sessions, combat missions, dossiers and gas zones.
 * Each condition check is a small package-private predicate. A public method collects the players
 * involved and calls grant. Gas escapes need two steps: exposed records a zone together with the
 * player's death count, and escapes later checks every recorded zone, then grants or drops each
 * entry.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Grants the Praetor advancements to players. */
public final class PraetorAdvancements {
    /**
     * Elapsed session time that recognized requires. GAUNA_MILLIS is the crossing point that
     * gaunaDue tests.
     */
    public static final long ARRIVAL_MILLIS = 1_500L;
    public static final long GAUNA_MILLIS = 65_000L;
    private PraetorAdvancements() {}

    /**
     * Returns silently for null players, players failing the m_6084_ or m_5833_ checks, and
     * unknown paths. Already-completed progress is skipped, so repeated calls are harmless.
     */
    public static void grant(ServerPlayer player, String path) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("ffbox", "praetor/" + path));
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (!progress.m_8193_()) player.m_8960_().m_135988_(advancement, "event");
    }

    /**
     * True only for the step that first reaches at. For example, before 1400 and after 1600 with
     * at 1500 gives true, and the next step from 1600 gives false.
     */
    public static boolean crossed(long before, long after, long at) { return before < at && after >= at; }
    public static boolean gaunaDue(long before, long after, long impact) {
        // The impact time must also be at least 65000, so an impact of 60000 never becomes due
        // however far time runs.
        return impact >= GAUNA_MILLIS && crossed(before, after, GAUNA_MILLIS);
    }

    public static void overworld(MinecraftServer server, String path) {
        // Grants only to players whose dimension key equals Level.f_46428_.
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_9236_().m_46472_().equals(Level.f_46428_)) grant(p, path);
    }

    /** Dimensions from which the orbital Praetor can be witnessed. */
    static boolean orbitalWitness(String dimension) {
        // Compares the dimension strings exactly.
        return dimension.equals("minecraft:overworld") || dimension.equals("cosmos:solar_system");
    }

    public static void arrival(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (orbitalWitness(p.m_9236_().m_46472_().m_135782_().toString())) grant(p, "root");
        }
    }

    /** True once a valid saved session has run past the arrival time. */
    static boolean recognized(MinecraftServer server) {
        PraetorSavedData data = PraetorSavedData.get(server);
        // A null session counts as not recognized rather than throwing.
        return data.valid && data.session != null && data.session.elapsed >= ARRIVAL_MILLIS;
    }

    static String offensePath(PraetorRules.Offense offense) {
        return switch (offense) {
            case DOOMED -> "pre_existing_condition";
            case WMD_MANUFACTURE -> "nuclear_manufacture";
            case NEMESIS_DESTRUCTION -> "stupid_games";
            // Any other offense has no advancement and returns null.
            default -> null;
        };
    }

    public static void offense(ServerPlayer p, PraetorRules.Offense offense) {
        String path = offensePath(offense);
        // Unmapped offenses return before the saved data is read.
        if (path != null && recognized(p.f_8924_)) grant(p, path);
    }

    /** Stores the current doctrine and reports whether it dropped from siege level or above. */
    static boolean doctrineReduced(PraetorCombatData.Dossier dossier, int current) {
        // The stored value is updated on every call. For example, a drop from SIEGE to a lower
        // doctrine returns true once; a further drop returns false unless the stored value is
        // still at SIEGE or above.
        boolean reduced = dossier.lastRecognizedDoctrine >= PraetorRules.Doctrine.SIEGE.ordinal()
                && current < dossier.lastRecognizedDoctrine;
        dossier.lastRecognizedDoctrine = current;
        return reduced;
    }

    public static void dossier(ServerPlayer p, PraetorCombatData.Dossier dossier) {
        if (!recognized(p.f_8924_)) return;
        // Each active offense is granted again on every call, which is harmless because grant
        // skips finished progress.
        for (PraetorRules.Offense offense : dossier.activeOffenses()) offense(p, offense);
        if (doctrineReduced(dossier, PraetorRules.doctrine(dossier.activeOffenses()).ordinal()))
            grant(p, "clerical_error");
    }

    static boolean bombardmentSurvived(PraetorCombatData.Mission m, boolean alive,
                                       boolean survival, int deaths) {
        // The deaths argument must still equal the count stored on the mission, so any death since
        // the mission began disqualifies. All shots must be fired, no payloads may remain, and the
        // weapon must be one of the five listed kinds.
        return m.active() && m.advancementEligible && alive && survival && deaths == m.deaths
                && m.confirmedImpact && m.shots == m.total && m.payloads.isEmpty()
                && switch (m.weapon) {
                    case ARTILLERY, BUNKER, SHELL, GAS, MISSILE -> true;
                    default -> false;
                };
    }

    /** An entire deployed squad is destroyed, not merely deployed. */
    static boolean squadDefeated(PraetorCombatData.Mission m) {
        // For example, total 4, deployed 4, killed 4, shots 4 and no troops left gives true.
        // Killed 3 gives false, and deployed 0 is always false.
        return m.active() && m.advancementEligible && m.deployedTroops > 0
                && m.deployedTroops == m.total && m.killedTroops == m.deployedTroops
                && m.shots == m.total && m.troops.isEmpty() && m.payloads.isEmpty();
    }

    public static void completed(MinecraftServer server, PraetorCombatData.Mission m) {
        ServerPlayer target = server.m_6846_().m_11259_(m.target);
        // When the target is offline, fails m_6084_ or has died since the mission began, both
        // checks are skipped, including the squad grant for contributors.
        if (target == null || !target.m_6084_() || PraetorCombat.deaths(target) != m.deaths) return;
        if (bombardmentSurvived(m, target.m_6084_(), !target.m_7500_() && !target.m_5833_(),
                PraetorCombat.deaths(target))) grant(target, "iron_eagle");
        if (squadDefeated(m)) for (var entry : m.squadContributors.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(entry.getKey());
            // Each contributor is compared with their own recorded death count. Offline
            // contributors and those passing m_7500_ are skipped.
            if (p != null && !p.m_7500_() && PraetorCombat.deaths(p) == entry.getValue())
                grant(p, "remain_available");
        }
    }

    public static void bridge(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Covers the Level.f_46430_ dimension plus both orbital-witness dimensions.
            if (p.m_9236_().m_46472_().equals(Level.f_46430_)
                    || orbitalWitness(p.m_9236_().m_46472_().m_135782_().toString()))
                grant(p, "jurisdiction_unlimited");
        }
    }

    static boolean nearGround(Vec3 relative) {
        // A box around the zone centre: the f_82479_ and f_82481_ offsets within 214, and the
        // f_82480_ offset within 120.
        return Math.abs(relative.f_82479_) <= 214.0
                && Math.abs(relative.f_82481_) <= 214.0
                && Math.abs(relative.f_82480_) <= 120.0;
    }

    /** Reports the ground arrival once, after more than 140 units have been emitted. */
    static boolean groundArrived(PraetorGas.Zone zone) {
        // The flag makes this fire once per zone. An emitted value of 140 gives false and 141
        // gives true; later calls give false.
        if (!zone.groundWitnessed && zone.emitted > 140) {
            zone.groundWitnessed = true;
            return true;
        }
        return false;
    }

    public static void ground(MinecraftServer server, PraetorGas.Zone zone) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Compares the player's position with the zone centre, taken as a Vec3 through
            // m_82512_.
            if (p.m_9236_().m_46472_().m_135782_().toString().equals(zone.dimension)
                    && nearGround(p.m_20182_().m_82546_(Vec3.m_82512_(zone.center))))
                grant(p, "air_is_not_yours");
        }
    }

    public static void exposed(ServerPlayer p, PraetorCombatData combat, PraetorGas.Zone zone) {
        Map<UUID, Integer> visits = combat.dossier(p.m_20148_()).gasExposures;
        // At most 8 zones are tracked per player. A ninth new zone is ignored, and a zone already
        // present keeps its first death count because of putIfAbsent. The data is marked dirty
        // even when nothing was added.
        if (visits.size() < 8 || visits.containsKey(zone.id)) visits.putIfAbsent(zone.id, PraetorCombat.deaths(p));
        combat.m_77762_();
    }

    /**
     * WAIT keeps the entry, ESCAPED grants and removes it, DISCARD only removes it.
     */
    enum Escape { WAIT, ESCAPED, DISCARD }

    /** Decides whether a recorded gas exposure ended in an escape; invalid exposures are discarded. */
    static Escape escape(PraetorGas.Zone zone, int originalDeaths, int deaths,
                         boolean eligible, String dimension, Vec3 at, long now) {
        // The entry is dropped when the player is ineligible, has died since exposure, or the zone
        // is gone or expired.
        if (!eligible || deaths != originalDeaths || zone == null || now >= zone.expires)
            return Escape.DISCARD;
        // Being in another dimension counts as escaping.
        if (!dimension.equals(zone.dimension)) return Escape.ESCAPED;
        double geometric = PraetorGas.density(at.f_82479_ - zone.center.m_123341_(),
                at.f_82480_ - zone.center.m_123342_(), at.f_82481_ - zone.center.m_123343_(),
                PraetorGas.spread(zone.emitted), 1.0);
        // Any density above zero at the player's position means they are still inside.
        return geometric <= 0.0 ? Escape.ESCAPED : Escape.WAIT;
    }

    public static void escapes(MinecraftServer server, PraetorCombatData combat,
                               PraetorGas gas, long now) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Map<UUID, Integer> visits = combat.dossier(p.m_20148_()).gasExposures;
            // Iterates over a copy so that removing entries inside the loop is allowed.
            for (Map.Entry<UUID, Integer> entry : new ArrayList<>(visits.entrySet())) {
                // A zone missing from gas.zones arrives as null and is discarded.
                Escape result = escape(gas.zones.get(entry.getKey()), entry.getValue(),
                        PraetorCombat.deaths(p), p.m_6084_() && !p.m_7500_() && !p.m_5833_(),
                        p.m_9236_().m_46472_().m_135782_().toString(), p.m_146892_(), now);
                if (result == Escape.ESCAPED) grant(p, "exposure_inconclusive");
                if (result != Escape.WAIT) {
                    visits.remove(entry.getKey());
                    combat.m_77762_();
                }
            }
        }
    }
}
