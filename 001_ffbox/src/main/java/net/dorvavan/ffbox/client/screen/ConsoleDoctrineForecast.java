/*
 * Builds the console line that explains what is pushing toward the next doctrine: the escalation
 * reason as a label and, when that reason has a threshold for that doctrine, the current reading
 * against it. The reason and the target doctrine come as ordinals from the snapshot. The reading
 * comes from the snapshot field that matches the reason, and the target comes from a fixed table
 * keyed by doctrine and reason. A reason with no threshold, or a doctrine with no row in the
 * table, yields the bare label.
 */
package net.dorvavan.ffbox.client.screen;

import java.util.Locale;

import net.dorvavan.ffbox.common.nemesis.NemesisDoctrine;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrineRules;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Localized escalation forecast toward the next doctrine. */
final class ConsoleDoctrineForecast {
    private ConsoleDoctrineForecast() {
    }

    /**
     * The result is either the reason label alone or a progress component holding the label, the
     * value and the target, each number formatted to one decimal. For example, with next doctrine
     * HUNT, reason WANTED and wanted 12.34, the arguments are the label, "12.3" and "25.0".
     */
    static Component escalation(WorldStateSnapshot state) {
        NemesisDoctrineRules.Reason reason = NemesisDoctrineRules.Reason.byOrdinal(
                state.escalationReasonOrdinal());
        Component basis = Component.m_237115_(
                "screen.ffbox.watch_console.reason." + reason.name().toLowerCase(Locale.ROOT));
        float target = threshold(state.nextDoctrineOrdinal(), reason);
        // A threshold of zero means the table has no entry for this pair, so a "value of 0.0" line
        // is never shown.
        if (target <= 0.0F) {
            return basis;
        }
        return Component.m_237110_("screen.ffbox.watch_console.progress", basis,
                String.format(Locale.ROOT, "%.1f", reasonValue(state, reason)),
                String.format(Locale.ROOT, "%.1f", target));
    }

    /**
     * Clamps into the enum's ordinal range, so an out-of-range ordinal picks the first or last
     * doctrine instead of indexing past the array.
     */
    private static int safeDoctrine(int ordinal) {
        return Mth.m_14045_(ordinal, 0, NemesisDoctrine.values().length - 1);
    }

    /**
     * Maps each reason to the snapshot reading it is measured by. Any other reason reads as zero.
     */
    private static float reasonValue(WorldStateSnapshot s,
            NemesisDoctrineRules.Reason reason) {
        return switch (reason) {
            case SECTOR_EMISSION -> s.heat();
            case PERSONAL_SIGNATURE -> s.personalSignature();
            case WANTED -> s.wanted();
            case CERTAINTY -> s.certainty();
            case ANGER -> s.anger();
            case KILLS -> s.kills();
            case GROUP -> s.groupCount();
            case JAMMER -> s.jammerExposure();
            default -> 0.0F;
        };
    }

    /**
     * Returns the value the reason's reading must reach for the given doctrine. Doctrines without
     * a case here, and reasons not listed under a doctrine, give 0, which escalation treats as
     * having no target. NemesisWatchPanel uses several of these numbers as its colour break
     * points.
     */
    private static float threshold(int doctrine,
            NemesisDoctrineRules.Reason reason) {
        return switch (NemesisDoctrine.values()[safeDoctrine(doctrine)]) {
            case WATCH -> switch (reason) {
                case SECTOR_EMISSION, PERSONAL_SIGNATURE -> 5.0F;
                case WANTED -> 1.0F;
                case CERTAINTY -> 3.0F;
                default -> 0.0F;
            };
            case HUNT -> switch (reason) {
                case SECTOR_EMISSION -> 55.0F;
                case PERSONAL_SIGNATURE -> 35.0F;
                case WANTED -> 25.0F;
                case CERTAINTY -> 12.0F;
                default -> 0.0F;
            };
            case LOCKDOWN -> switch (reason) {
                case SECTOR_EMISSION -> 110.0F;
                case PERSONAL_SIGNATURE -> 70.0F;
                case WANTED -> 55.0F;
                case CERTAINTY -> 28.0F;
                case GROUP -> 4.0F;
                case JAMMER -> 38.0F;
                default -> 0.0F;
            };
            case EXTERMINATE -> switch (reason) {
                case WANTED -> 90.0F;
                case ANGER -> 70.0F;
                case CERTAINTY -> 42.0F;
                case KILLS -> 24.0F;
                case JAMMER -> 68.0F;
                default -> 0.0F;
            };
            default -> 0.0F;
        };
    }
}
