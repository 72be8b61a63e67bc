/*
 * Draws the nemesis watch console on a 500x340 canvas from one world-state snapshot and one
 * frontier console report. render lays down the shell, grid and header, then fills three areas in
 * turn: emission readings on the left, the doctrine ladder with escalation and recovery on the
 * right, and a platform footer across the bottom. A faint scanline overlay goes on last. All text
 * goes through text, right, row or paragraph, which shrink a line or wrap a block to fit its box.
 * Several colour break points match the thresholds in ConsoleDoctrineForecast.
 */
package net.dorvavan.ffbox.client.screen;

import java.util.List;
import java.util.Locale;

import net.dorvavan.ffbox.common.console.FrontierConsoleReport;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrine;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrineRules;
import net.dorvavan.ffbox.common.nemesis.NemesisPlatformState;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Draws the nemesis watch console: emission readings, doctrine ladder and platform footer. */
final class NemesisWatchPanel {
    /**
     * Canvas size in the same units as every coordinate below.
     */
    static final int WIDTH = 500;
    static final int HEIGHT = 340;

    /**
     * Colours are ARGB with full alpha. The overlay and grid colours are written inline where they
     * are used.
     */
    private static final int SHELL = 0xFF12171C;
    private static final int PANEL = 0xFF171E24;
    private static final int EDGE = 0xFF34404A;
    private static final int INK = 0xFFE0E7EC;
    private static final int DIM = 0xFF81909A;
    private static final int TRACK = 0xFF252E35;
    private static final int AMBER = 0xFFE9B84A;
    private static final int RED = 0xFFE15B55;
    private static final int GREEN = 0xFF66C58A;
    private static final int CYAN = 0xFF70B7C8;
    /**
     * Translation key prefixes: old() builds keys under OLD and tr() builds keys under CONSOLE.
     */
    private static final String OLD = "screen.ffbox.watch_console.";
    private static final String CONSOLE =
            "screen.ffbox.frontier_console.";
    /**
     * The six steps shown as ladder cells, in drawing order. SUPPRESSED is not among them, so it
     * never gets a cell.
     */
    private static final NemesisDoctrine[] LADDER = {
            NemesisDoctrine.DORMANT, NemesisDoctrine.WATCH,
            NemesisDoctrine.HUNT, NemesisDoctrine.LOCKDOWN,
            NemesisDoctrine.EXTERMINATE,
            NemesisDoctrine.PLANETARY_ANNIHILATION
    };

    private final Font font;

    NemesisWatchPanel(Font font) {
        this.font = font;
    }

    void render(GuiGraphics graphics, WorldStateSnapshot state,
            FrontierConsoleReport report) {
        // The header pip is red when the doctrine is hostile. For the cover label, sheltered takes
        // priority over sky-exposed, and anything else reads as thin.
        graphics.m_280509_(7, 7, 493, 333, SHELL);
        border(graphics, 7, 7, 493, 333, EDGE);
        for (int x = 20; x < 492; x += 24) {
            graphics.m_280509_(x, 32, x + 1, 332, 0xFF202A31);
        }
        for (int y = 40; y < 332; y += 24) {
            graphics.m_280509_(8, y, 492, y + 1, 0xFF202A31);
        }
        graphics.m_280509_(8, 8, 492, 32, 0xFF0D1116);
        graphics.m_280509_(15, 14, 18, 26,
                state.doctrineHostile() ? RED : GREEN);
        text(graphics, old("header"), 24, 15, 300, INK, 1.1F);
        right(graphics, old(state.sheltered() ? "cover.sheltered"
                        : state.skyExposed() ? "cover.exposed"
                                : "cover.thin"),
                485, 16, 150, state.sheltered() ? GREEN : AMBER, 0.95F);

        emission(graphics, state);
        doctrine(graphics, state);
        footer(graphics, state, report);
        // Nearly transparent white lines every 4 pixels, drawn after all sections so they lie over
        // the text and gauges.
        for (int y = 9; y < 332; y += 4) {
            graphics.m_280509_(8, y, 492, y + 1, 0x04FFFFFF);
        }
    }

    /**
     * The heat colour turns amber at 55 and red at 110, which match the HUNT and LOCKDOWN emission
     * thresholds. The trend has a dead band of plus or minus 0.5 and is printed with its sign, so
     * 1.234 shows as "+1.2". A rising trend is drawn red and a falling one green.
     */
    private void emission(GuiGraphics graphics, WorldStateSnapshot state) {
        panel(graphics, 14, 38, 228, 200);
        int color = state.heat() >= 110.0F ? RED
                : state.heat() >= 55.0F ? AMBER : GREEN;
        text(graphics, old("local_emission"), 22, 45, 165, DIM, 0.9F);
        right(graphics, number(state.heat()), 234, 44, 44, color, 1.2F);
        String trend = state.heatTrend() > 0.5F ? "rising"
                : state.heatTrend() < -0.5F ? "falling" : "stable";
        text(graphics,
                old("trend." + trend,
                        String.format(Locale.ROOT, "%+.1f", state.heatTrend())),
                22, 58, 212, state.heatTrend() > 0.5F ? RED
                        : state.heatTrend() < -0.5F ? GREEN : DIM,
                0.82F);
        // The gauge is full at 180. Markers for 5, 55 and 110 sit at x = 22 + round(212 * t /
        // 180), which gives x = 28, 87 and 152.
        gauge(graphics, 22, 71, 212, 8, state.heat() / 180.0F, color);
        for (float threshold : new float[] { 5.0F, 55.0F, 110.0F }) {
            int x = 22 + Math.round(212.0F * threshold / 180.0F);
            graphics.m_280509_(x, 69, x + 1, 81, AMBER);
        }

        signal(graphics, 87, "thermal", state.thermalHeat());
        signal(graphics, 106, "power", state.rfHeat());
        signal(graphics, 125, "industry", state.industryHeat());
        graphics.m_280509_(21, 147, 235, 148, EDGE);

        // Break points 35 and 70 match the HUNT and LOCKDOWN signature thresholds. A doomed state
        // raises a green reading to amber, but it never turns the reading red by itself.
        int signature = state.personalSignature() >= 70.0F ? RED
                : state.personalSignature() >= 35.0F || state.doomed() ? AMBER
                        : GREEN;
        text(graphics, old("personal_signature"), 22, 155, 165, DIM, 0.9F);
        right(graphics, number(state.personalSignature()), 234, 154, 44,
                signature, 1.1F);
        gauge(graphics, 22, 170, 212, 7, state.personalSignature() / 100.0F,
                signature);

        // The metric break points are 25, 28, 70 and 38. They match the HUNT wanted, LOCKDOWN
        // certainty, EXTERMINATE anger and LOCKDOWN jammer thresholds in ConsoleDoctrineForecast.
        metric(graphics, 22, 185, 101, old("metric.wanted"),
                number(state.wanted()),
                state.wanted() >= 25.0F ? RED : INK);
        metric(graphics, 131, 185, 103, old("metric.certainty"),
                number(state.certainty()),
                state.certainty() >= 28.0F ? AMBER : INK);
        metric(graphics, 22, 208, 101, old("metric.anger"),
                number(state.anger()),
                state.anger() >= 70.0F ? RED : INK);
        metric(graphics, 131, 208, 103, old("metric.jammer"),
                number(state.jammerExposure()),
                state.jammerExposure() >= 38.0F ? RED : INK);
        text(graphics,
                old("personal_history", state.searches(), state.escapes(),
                        state.kills()),
                22, 229, 212, DIM, 0.75F);
    }

    private void doctrine(GuiGraphics graphics, WorldStateSnapshot state) {
        panel(graphics, 248, 38, 238, 200);
        row(graphics, 256, 45, 222, old("doctrine"),
                name(state.doctrineOrdinal()),
                doctrineColor(state.doctrineOrdinal()), 0.9F);
        // Clamped so that the outline check below compares against a valid ordinal.
        int current = Mth.m_14045_(state.doctrineOrdinal(), 0,
                NemesisDoctrine.values().length - 1);
        for (int i = 0; i < LADDER.length; i++) {
            NemesisDoctrine step = LADDER[i];
            int x = 256 + i * 37;
            // When the current doctrine is SUPPRESSED, no cell lights up, and because SUPPRESSED
            // has no cell, no cell gets an outline either. Otherwise a step lights up when its
            // threat tier is at or below the state's tier.
            boolean reached = current != NemesisDoctrine.SUPPRESSED.ordinal()
                    && step.threatTier() <= state.doctrineTier();
            // Cells are 34 wide and start every 37 pixels from x = 256, so the sixth cell ends at
            // 475, inside the panel's right edge at 486.
            graphics.m_280509_(x, 62, x + 34, 70,
                    reached ? doctrineColor(step.ordinal()) : TRACK);
            if (step.ordinal() == current) {
                border(graphics, x - 1, 61, x + 35, 71, INK);
            }
        }

        row(graphics, 256, 84, 222, old("escalation"),
                name(state.nextDoctrineOrdinal()),
                doctrineColor(state.nextDoctrineOrdinal()), 0.9F);
        // The gauge is dimmed while escalation is blocked, and the forecast text turns amber in
        // the same case.
        gauge(graphics, 256, 97, 222, 7, state.escalationProgress(),
                state.escalationBlocked() ? DIM
                        : doctrineColor(state.nextDoctrineOrdinal()));
        paragraph(graphics, ConsoleDoctrineForecast.escalation(state), 256, 109,
                222, 25, state.escalationBlocked() ? AMBER : INK);
        graphics.m_280509_(255, 140, 479, 141, EDGE);

        row(graphics, 256, 148, 222, old("deescalation"),
                name(state.recoveryDoctrineOrdinal()),
                doctrineColor(state.recoveryDoctrineOrdinal()), 0.9F);
        gauge(graphics, 256, 161, 222, 7, state.recoveryProgress(),
                state.recoveryReady() ? GREEN : DIM);
        // A running cooling timer takes priority over the ready state. If neither applies, the
        // text names the blocking reason through the same reason keys the forecast uses.
        Component recovery = state.recoverySeconds() > 0L
                ? old("recovery.cooling", clock(state.recoverySeconds()))
                : state.recoveryReady() ? old("recovery.ready")
                        : old("recovery.blocked",
                                old("reason." + NemesisDoctrineRules.Reason
                                        .byOrdinal(state.recoveryReasonOrdinal())
                                        .name().toLowerCase(Locale.ROOT)));
        paragraph(graphics, recovery, 256, 173, 222, 25,
                state.recoveryReady() ? GREEN : INK);
        graphics.m_280509_(255, 200, 479, 201, EDGE);

        // A non-combatant is always civilian. Among combatants, doomed takes priority over forced.
        String profile = !state.combatant() ? "civilian"
                : state.doomed() ? "anomalous"
                        : state.forcedCombatant() ? "forced" : "combatant";
        row(graphics, 256, 208, 222, old("target_profile"),
                old("profile." + profile), state.combatant() ? RED : GREEN,
                0.84F);
        // With no override, an empty component is passed. row then gives the value no width, and
        // the label takes nearly the whole row.
        row(graphics, 256, 223, 222,
                old("group", state.groupCount()),
                state.doctrineOverride() ? old("override")
                        : Component.m_237119_(),
                AMBER, 0.8F);
    }

    private void footer(GuiGraphics graphics, WorldStateSnapshot state,
            FrontierConsoleReport report) {
        panel(graphics, 14, 244, 472, 82);
        footerMetric(graphics, 22, 251, old("footer.nemesis"),
                old(state.awakened() ? "state.awake" : "state.dormant",
                        Math.round(Mth.m_14036_(state.awakeningFraction(), 0.0F,
                                1.0F) * 100.0F) + "%"),
                state.awakened() ? RED : DIM);
        // A negative titan time means unlinked. The value turns red when it is under five days,
        // 432000 seconds.
        footerMetric(graphics, 176, 251, old("footer.titan"),
                state.titanSecondsLeft() < 0L ? old("state.unlinked")
                        : clock(state.titanSecondsLeft()),
                state.titanSecondsLeft() >= 0L
                        && state.titanSecondsLeft() < 5L * 24L * 60L * 60L
                        ? RED : INK);
        // Only the first matching condition is shown, in the order planetary, apocalypse, spore,
        // then clear.
        String external = state.planetaryActive() ? "planetary"
                : state.apocalypse() ? "apocalypse"
                        : state.sporeStirring() ? "spore" : "clear";
        footerMetric(graphics, 330, 251, old("footer.external"),
                old("external." + external),
                state.planetaryActive() || state.apocalypse() ? RED : AMBER);

        graphics.m_280509_(21, 277, 479, 278, EDGE);
        NemesisPlatformState[] states = NemesisPlatformState.values();
        // The platform state is checked against both ends of the enum range before indexing. Any
        // ordinal outside that range shows as unavailable.
        Component platform = report.platformState() >= 0
                && report.platformState() < states.length
                        ? tr("platform."
                                + states[report.platformState()].name()
                                        .toLowerCase(Locale.ROOT))
                        : tr("unavailable");
        footerMetric(graphics, 22, 284, tr("label.platform"), platform, CYAN);
        footerMetric(graphics, 176, 284, tr("label.custodian"),
                report.owner().isBlank() ? tr("unassigned")
                        : Component.m_237113_(report.owner()),
                INK);
        // Unlike the platform label, the rod count is hidden only for a negative state.
        footerMetric(graphics, 330, 284, tr("label.rods"),
                report.platformState() < 0
                        ? tr("unavailable")
                        : Component.m_237113_(Integer.toString(report.rods())),
                AMBER);
        if (state.planetaryActive()) {
            text(graphics,
                    old("advice.planetary",
                            clock(state.planetarySecondsLeft())),
                    22, 313, 456, RED, 0.9F);
        }
    }

    /**
     * Each signal gauge is full at a reading of 120.
     */
    private void signal(GuiGraphics graphics, int y, String label,
            float value) {
        row(graphics, 22, y, 212, old("signal." + label), number(value),
                INK, 0.82F);
        gauge(graphics, 22, y + 10, 212, 5, value / 120.0F, CYAN);
    }

    private void metric(GuiGraphics graphics, int x, int y, int w,
            Component label, Component value, int color) {
        graphics.m_280509_(x, y, x + w, y + 19, TRACK);
        border(graphics, x, y, x + w, y + 19, EDGE);
        text(graphics, label, x + 5, y + 3, w - 10, DIM, 0.72F);
        right(graphics, value, x + w - 5, y + 10, w - 10, color, 0.86F);
    }

    private void footerMetric(GuiGraphics graphics, int x, int y,
            Component label, Component value, int color) {
        text(graphics, label, x, y, 145, DIM, 0.72F);
        text(graphics, value, x, y + 10, 145, color, 0.86F);
    }

    /**
     * The value gets its measured scaled width, capped at half the row. The label gets what
     * remains, less an 8-pixel gap.
     */
    private void row(GuiGraphics graphics, int x, int y, int w,
            Component label, Component value, int color, float scale) {
        int valueWidth = Math.min(w / 2, Math.round(font.m_92852_(value) * scale));
        text(graphics, label, x, y, w - valueWidth - 8, DIM, scale);
        right(graphics, value, x + w, y, valueWidth, color, scale);
    }

    /**
     * Text is drawn at the requested scale unless it would overflow its width, in which case it
     * shrinks. It never grows. For example, text 150 wide in a 100-wide box at scale 0.9 is drawn
     * at 0.667. Zero width or empty text draws nothing.
     */
    private void text(GuiGraphics graphics, Component text, int x, int y,
            int width, int color, float scale) {
        if (width <= 0 || font.m_92852_(text) == 0) {
            return;
        }
        float fitted = Math.min(scale,
                (float) width / Math.max(1, font.m_92852_(text)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(fitted, fitted, 1.0F);
        graphics.m_280614_(font, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Moves the start left by the width the text will take, so the right edge lines up. For
     * example, text 40 wide at scale 1.2 with a cap of 44 starts at right - 44, and text() then
     * fits it at min(1.2, 44/40) = 1.1, so it spans exactly 44.
     */
    private void right(GuiGraphics graphics, Component text, int right, int y,
            int width, int color, float scale) {
        int fittedWidth = Math.min(width, Math.round(font.m_92852_(text) * scale));
        text(graphics, text, right - fittedWidth, y, width, color, scale);
    }

    /**
     * Wraps at width / scale so that the lines span the box width once scaled down. If the block
     * is too tall, the scale drops in steps of 0.02 and the text is wrapped again, until it fits
     * or the scale is no longer above 0.5. For example, three lines with a 9-pixel line height
     * need 3 * 10 * 0.84 = 25.2, which exceeds 25, and at 0.82 they need 24.6, which fits.
     */
    private void paragraph(GuiGraphics graphics, Component text, int x, int y,
            int width, int height, int color) {
        float scale = 0.84F;
        List<FormattedCharSequence> lines =
                font.m_92923_(text, Math.round(width / scale));
        while (lines.size() * (font.f_92714_ + 1) * scale > height
                && scale > 0.5F) {
            scale -= 0.02F;
            lines = font.m_92923_(text, Math.round(width / scale));
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        int lineY = 0;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(font, line, 0, lineY, color, false);
            lineY += font.f_92714_ + 1;
        }
        graphics.m_280168_().m_85849_();
    }

    private static void panel(GuiGraphics graphics, int x, int y, int w,
            int h) {
        graphics.m_280509_(x, y, x + w, y + h, PANEL);
        border(graphics, x, y, x + w, y + h, EDGE);
    }

    /**
     * The fraction is clamped, so readings past the gauge's full value fill it completely and
     * negative readings leave it empty.
     */
    private static void gauge(GuiGraphics graphics, int x, int y, int w, int h,
            float fraction, int color) {
        graphics.m_280509_(x, y, x + w, y + h, TRACK);
        graphics.m_280509_(x, y, x + Math.round(w * Mth.m_14036_(fraction, 0.0F,
                1.0F)), y + h, color);
        border(graphics, x, y, x + w, y + h, EDGE);
    }

    /**
     * Draws four 1-pixel strips inside the rectangle, treating right and bottom as exclusive
     * edges.
     */
    private static void border(GuiGraphics graphics, int x, int y, int right,
            int bottom, int color) {
        graphics.m_280509_(x, y, right, y + 1, color);
        graphics.m_280509_(x, bottom - 1, right, bottom, color);
        graphics.m_280509_(x, y, x + 1, bottom, color);
        graphics.m_280509_(right - 1, y, right, bottom, color);
    }

    /**
     * The ordinal is clamped the same way as in name(), so any int maps to a colour.
     */
    private static int doctrineColor(int ordinal) {
        return switch (NemesisDoctrine.values()[Mth.m_14045_(ordinal, 0,
                NemesisDoctrine.values().length - 1)]) {
            case DORMANT -> GREEN;
            case WATCH -> CYAN;
            case HUNT, LOCKDOWN -> AMBER;
            case EXTERMINATE, PLANETARY_ANNIHILATION -> RED;
            case SUPPRESSED -> DIM;
        };
    }

    private static Component name(int ordinal) {
        return old("doctrine." + NemesisDoctrine.values()[Mth.m_14045_(ordinal, 0,
                        NemesisDoctrine.values().length - 1)]
                .name().toLowerCase(Locale.ROOT));
    }

    private static Component number(float value) {
        return Component.m_237113_(String.format(Locale.ROOT, "%.1f", value));
    }

    private static Component old(String key, Object... args) {
        return Component.m_237110_(OLD + key, args);
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_(CONSOLE + key, args);
    }

    /**
     * Negative values show as zero. The output shows the two largest units: 90061 gives "1d 1h",
     * 3725 gives "1h 2m" and 75 gives "1m 15s".
     */
    private static Component clock(long value) {
        long n = Math.max(0L, value);
        return Component.m_237113_(n >= 86400L
                ? n / 86400L + "d " + (n % 86400L) / 3600L + "h"
                : n >= 3600L ? n / 3600L + "h " + (n % 3600L) / 60L + "m"
                        : n / 60L + "m " + n % 60L + "s");
    }

}
