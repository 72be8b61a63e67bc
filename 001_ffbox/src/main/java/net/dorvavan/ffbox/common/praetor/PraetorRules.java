/*
 * Static rules with no state. Offense severities decide a doctrine, the doctrine gates each
 * weapon, and small helpers give sector keys, capacitor costs, relay counts and heat decay.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.Collection;
import java.util.Locale;

/** Limits, offense severities and weapon authorization rules for Praetor. */
public final class PraetorRules {
    public static final long GRACE = 12_000L;
    public static final long REPRIEVE = 36_000L;
    public static final long MAJOR_COOLDOWN = 216_000L;
    public static final int MAX_MISSIONS = 2;
    public static final int MAX_TROOPS = 10;
    public static final int MAX_PAYLOADS = 24;

    private PraetorRules() {
    }

    public enum Offense {
        DOOMED(40, "Doomed biological designation"), WMD_MANUFACTURE(70, "Manufacture of a nuclear weapon"),
        WMD_DETONATION(100, "Nuclear weapon detonation"), SPORE_CULTIVATION(65, "Deliberate Spore cultivation"),
        NEMESIS_DESTRUCTION(100, "Destruction of a Bureau orbital asset");
        public final int severity;
        public final String label;

        Offense(int severity, String label) {
            this.severity = severity;
            this.label = label;
        }
    }

    public enum Doctrine { OBSERVATION, INTERDICTION, SIEGE, EXTERMINATION }

    public enum Weapon { ARTILLERY, MISSILE, PODS, BREACH, SANCTION, BUNKER, GAS, SHELL }

    public static Doctrine doctrine(Collection<Offense> offenses) {
        // Only the highest severity counts. DOOMED plus SPORE_CULTIVATION gives a maximum of 65
        // and so SIEGE, and an empty collection gives 0 and OBSERVATION.
        int severity = offenses.stream().mapToInt(o -> o.severity).max().orElse(0);
        return severity >= 100 ? Doctrine.EXTERMINATION : severity >= 65 ? Doctrine.SIEGE : severity > 0 ? Doctrine.INTERDICTION : Doctrine.OBSERVATION;
    }

    public static boolean authorized(Collection<Offense> offenses, Weapon weapon, float propagation) {
        Doctrine doctrine = doctrine(offenses);
        // Nothing is authorized under OBSERVATION. SANCTION also needs EXTERMINATION and a
        // propagation of at least 65, while every other weapon only needs a doctrine above
        // OBSERVATION.
        return doctrine != Doctrine.OBSERVATION && (weapon != Weapon.SANCTION || doctrine == Doctrine.EXTERMINATION && propagation >= 65f);
    }

    public static int sector(int coordinate) {
        // floorDiv keeps negative coordinates in their own sector: -1 gives -1, 511 gives 0 and
        // 512 gives 1.
        return Math.floorDiv(coordinate, 512);
    }

    public static int capacitorCost(int kind) {
        // Kind 3 costs 45 and kind 2 costs 15; every other value, including 0 and out-of-range
        // kinds, costs 8.
        return kind == 3 ? 45 : kind == 2 ? 15 : 8;
    }

    public static int relaysRequired(Weapon weapon, boolean end) {
        return weapon == Weapon.SANCTION ? 3 : end ? 2 : 1;
    }

    public static String sectorKey(String dimension, int x, int z) {
        // For x = -5 and z = 100 the key ends in :-1:0.
        return dimension + ':' + sector(x) + ':' + sector(z);
    }

    public static float cool(float heat, long ticks) {
        // Heat falls one point per 1,200 ticks and never drops below 0, and negative tick counts
        // count as none. Heat 5 after 2,400 ticks becomes 3.
        return Math.max(0, heat - Math.max(0, ticks) / 1_200f);
    }

    public static String name(Enum<?> value) {
        // The root locale keeps the lowercased name independent of the server's language.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
