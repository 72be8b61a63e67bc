/*
 * Checks the pure campaign rule classes directly, with no game running. Each test feeds hand-built
 * Attention values or plain arguments to the static rules and pins the result at, or one small
 * step past, each threshold, so a boundary that moves fails here first. The Cadence and Budget
 * checks keep state between calls: each assertion depends on the calls made before it, so their
 * order matters.
 */
package net.dorvavan.ffbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dorvavan.ffbox.common.nemesis.NemesisDefenseRules;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrine;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrineRules;
import net.dorvavan.ffbox.common.nemesis.NemesisDoctrineRules.Attention;
import net.dorvavan.ffbox.common.nemesis.NemesisEmissionMath;
import net.dorvavan.ffbox.common.nemesis.NemesisPlatformState;

import org.junit.jupiter.api.Test;

/** The pure rules the Nemesis campaign's jobs rest on: doctrine entry and hold, emission maths, defence eligibility and cadence. */
class NemesisCampaignRulesTest {
    /**
     * Keeps the Attention argument order (emission, signature, wanted, anger, certainty, jammer,
     * group, kills) readable at the call sites below.
     */
    private static Attention attention(float emission, float signature, float wanted, float anger, float certainty, float jammer, int group, int kills) {
        return new Attention(emission, signature, wanted, anger, certainty, jammer, group, kills);
    }

    /**
     * Fixes the first flag false and the second true. The last assertion of the next test shows
     * that a false second flag caps the result at WATCH, so this helper tests the uncapped path.
     */
    private static NemesisDoctrine entry(Attention a) {
        return NemesisDoctrineRules.entryDoctrine(false, true, a);
    }

    @Test
    void doctrineEntryMeetsEachThresholdAndCapsCivilians() {
        // Emission 5 with signature 5 and certainty 3 stays DORMANT, while emission 5.1 alone
        // reaches WATCH, so WATCH entry lies just above an emission of 5.
        assertEquals(NemesisDoctrine.DORMANT, entry(attention(5, 5, 0, 0, 3, 0, 1, 0)));
        // With the first flag set, WATCH is returned even when every attention value is zero.
        assertEquals(NemesisDoctrine.WATCH, NemesisDoctrineRules.entryDoctrine(true, true, attention(0, 0, 0, 0, 0, 0, 1, 0)));
        assertEquals(NemesisDoctrine.WATCH, entry(attention(5.1F, 0, 0, 0, 0, 0, 1, 0)));
        assertEquals(NemesisDoctrine.HUNT, entry(attention(0, 0, 25, 0, 0, 0, 1, 0)));
        // Emission 55 reaches HUNT only with certainty 12; at 11.9 it falls back to WATCH.
        assertEquals(NemesisDoctrine.HUNT, entry(attention(55, 0, 0, 0, 12, 0, 1, 0)));
        assertEquals(NemesisDoctrine.WATCH, entry(attention(55, 0, 0, 0, 11.9F, 0, 1, 0)), "emission needs certainty");
        assertEquals(NemesisDoctrine.LOCKDOWN, entry(attention(0, 70, 0, 0, 0, 0, 1, 0)));
        assertEquals(NemesisDoctrine.LOCKDOWN, entry(attention(0, 0, 0, 0, 14, 0, 4, 0)), "a group of four");
        assertEquals(NemesisDoctrine.LOCKDOWN, entry(attention(0, 0, 0, 0, 0, 38, 1, 0)));
        // EXTERMINATE needs certainty 42 together with anger 70 or wanted 90. The 41.9 case below
        // shows that too little certainty blocks it even at anger 100.
        assertEquals(NemesisDoctrine.EXTERMINATE, entry(attention(0, 0, 0, 70, 42, 0, 1, 0)));
        assertEquals(NemesisDoctrine.EXTERMINATE, entry(attention(0, 0, 90, 0, 42, 0, 1, 0)));
        // Kills provoke, but anger 34 or wanted 90 must back them.
        assertEquals(NemesisDoctrine.WATCH, entry(attention(0, 0, 0, 33, 42, 0, 1, 24)));
        assertEquals(NemesisDoctrine.EXTERMINATE, entry(attention(0, 0, 0, 34, 42, 0, 1, 24)));
        assertEquals(NemesisDoctrine.WATCH, entry(attention(0, 0, 0, 100, 41.9F, 0, 1, 0)), "too uncertain");
        // With the second flag false, even wanted 90, anger 100 and certainty 100 give only WATCH.
        assertEquals(NemesisDoctrine.WATCH, NemesisDoctrineRules.entryDoctrine(false, false, attention(0, 0, 90, 100, 100, 0, 1, 0)));
    }

    @Test
    void holdAgreesWithTheForecastsRecovery() {
        // Group 4 at certainty 10 holds LOCKDOWN, and the forecast agrees by reporting that
        // recovery is not ready. shouldHold and forecast must stay in step.
        Attention grouped = attention(0, 0, 0, 0, 10, 0, 4, 0);
        assertTrue(NemesisDoctrineRules.shouldHold(NemesisDoctrine.LOCKDOWN, false, grouped));
        assertFalse(NemesisDoctrineRules.forecast(NemesisDoctrine.LOCKDOWN, false, true, false, false, false, grouped).recoveryReady());
        // Anger 23.9 and certainty 29.9 sit just under what holds EXTERMINATE. Anger 24 holds it
        // again, and the forecast names LOCKDOWN as the step down.
        Attention calm = attention(0, 0, 0, 23.9F, 29.9F, 0, 1, 0);
        assertFalse(NemesisDoctrineRules.shouldHold(NemesisDoctrine.EXTERMINATE, false, calm));
        NemesisDoctrineRules.Forecast cooling = NemesisDoctrineRules.forecast(NemesisDoctrine.EXTERMINATE, false, true, false, false, false, calm);
        assertTrue(cooling.recoveryReady());
        assertEquals(NemesisDoctrine.LOCKDOWN, cooling.recoveryDoctrine());
        assertTrue(NemesisDoctrineRules.shouldHold(NemesisDoctrine.EXTERMINATE, false, attention(0, 0, 0, 24, 0, 0, 1, 0)));
        assertTrue(NemesisDoctrineRules.shouldHold(NemesisDoctrine.WATCH, true, attention(0, 0, 0, 0, 0, 0, 1, 0)), "an awake station holds WATCH");
        // SUPPRESSED is not held here even when every attention value is maxed and the first flag
        // is set.
        assertFalse(NemesisDoctrineRules.shouldHold(NemesisDoctrine.SUPPRESSED, true, attention(100, 100, 100, 100, 100, 100, 9, 99)));
        // A civilian still sees how close the next doctrine is, marked blocked.
        NemesisDoctrineRules.Forecast civilian = NemesisDoctrineRules.forecast(NemesisDoctrine.WATCH, false, false, false, false, false,
                attention(0, 0, 25, 0, 0, 0, 1, 0));
        assertTrue(civilian.escalationBlocked());
        assertEquals(NemesisDoctrineRules.Reason.CIVILIAN_CAP, civilian.escalationReason());
    }

    @Test
    void emissionMathsScalesLogarithmicallyAndCaps() {
        // industry(8) must equal 40·ln 2, about 27.73, within 0.01.
        assertEquals(40.0F * (float) Math.log(2.0), NemesisEmissionMath.industry(8.0F), 0.01F);
        // A negative thermal input is floored at 0, and rf saturates at 180 for a huge input.
        assertEquals(0.0F, NemesisEmissionMath.thermal(-3.0F));
        assertEquals(180.0F, NemesisEmissionMath.rf(1.0E12F));
        // total(100, 50, 20) gives 112.6, and 240 for each source is capped at 250.
        assertEquals(112.6F, NemesisEmissionMath.total(100.0F, 50.0F, 20.0F), 0.001F);
        assertEquals(250.0F, NemesisEmissionMath.total(240.0F, 240.0F, 240.0F));
        // combineCells(50, 100) gives 75, their midpoint in this case.
        assertEquals(75.0F, NemesisEmissionMath.combineCells(50.0F, 100.0F));
    }

    @Test
    void defencesTargetOnlyEligiblePlayersAtTheirCadence() {
        NemesisPlatformState held = NemesisPlatformState.WARIUM_CONTROLLED;
        // A false first flag yields wrong_dimension even for a destroyed platform 9999 blocks
        // away, so the dimension check comes before the platform and range checks.
        assertEquals("wrong_dimension", NemesisDefenseRules.inactiveReason(false, false, true, true, false, NemesisPlatformState.DESTROYED, false, 9999));
        assertEquals("not_a_live_target", NemesisDefenseRules.inactiveReason(true, true, true, false, false, held, true, 10));
        assertEquals("creative_use_test_command", NemesisDefenseRules.inactiveReason(true, true, false, true, false, held, true, 10));
        assertEquals("platform_destroyed", NemesisDefenseRules.inactiveReason(true, true, false, true, true, NemesisPlatformState.DESTROYED, true, 10));
        assertEquals("platform_not_verified", NemesisDefenseRules.inactiveReason(true, true, false, false, false, held, false, 10));
        // An empty string means no reason, so the defence is active. 360 is accepted and 360.5 is
        // out_of_range, so the range limit is inclusive.
        assertEquals("", NemesisDefenseRules.inactiveReason(true, true, false, false, false, held, true, 360));
        assertEquals("out_of_range", NemesisDefenseRules.inactiveReason(true, true, false, false, false, held, true, 360.5));

        // The first due argument is a tick and the second a distance. Nothing is due until tick
        // 140, 40 ticks after the 100 given to the constructor, and nothing is due at distance
        // 321.
        NemesisDefenseRules.Cadence cadence = new NemesisDefenseRules.Cadence(100);
        assertNull(cadence.due(139, 100), "the warning comes first");
        assertSame(NemesisDefenseRules.FLAK, cadence.due(140, 100));
        assertNull(cadence.due(140, 321), "nothing fires past flak range");
        // An attempt passed false counts as failed, so failed becomes 1. By the message, flak and
        // peeler are both due at tick 160 and the peeler is chosen; at distance 250 only flak is
        // picked.
        cadence.attempted(NemesisDefenseRules.FLAK, 140, 100, false);
        assertSame(NemesisDefenseRules.PEELER, cadence.due(160, 100), "the peeler wins when both are due");
        assertSame(NemesisDefenseRules.FLAK, cadence.due(160, 250), "no peeler beyond 220");
        assertEquals(1, cadence.failed);

        // Four takes at tick 0 succeed, a fifth at tick 19 is refused and one at tick 20 succeeds.
        // A second argument of MAX_ACTIVE is refused even at tick 40.
        NemesisDefenseRules.Budget budget = new NemesisDefenseRules.Budget();
        for (int i = 0; i < 4; i++) assertTrue(budget.take(0, 0));
        assertFalse(budget.take(19, 0));
        assertTrue(budget.take(20, 0));
        assertFalse(budget.take(40, NemesisDefenseRules.MAX_ACTIVE));
    }
}
