/*
 * Turns an Attention snapshot of threat scores into doctrine decisions. entryDoctrine picks a
 * starting doctrine from absolute thresholds, and shouldHold keeps an existing doctrine using
 * lower thresholds. forecast reports, for the current doctrine, how close escalation to the next
 * tier is and how close recovery to the tier below is. Each progress value is the ratio of a score
 * to its threshold, clamped to 0..1. Escalation takes the strongest signal, and recovery treats
 * the strongest remaining signal as the blocker.
 */
package net.dorvavan.ffbox.common.nemesis;

public final class NemesisDoctrineRules {
	public static final float HUNT_WANTED = 25.0f;
	public static final float HUNT_SIGNATURE = 35.0f;
	public static final float HUNT_EMISSION = 55.0f;
	public static final float HUNT_CERTAINTY = 12.0f;

	public static final float LOCKDOWN_WANTED = 55.0f;
	public static final float LOCKDOWN_SIGNATURE = 70.0f;
	public static final float LOCKDOWN_EMISSION = 110.0f;
	public static final float LOCKDOWN_CERTAINTY = 28.0f;
	public static final float LOCKDOWN_JAMMER = 38.0f;

	public static final float EXTERMINATE_WANTED = 90.0f;
	public static final float EXTERMINATE_ANGER = 70.0f;
	public static final float EXTERMINATE_CERTAINTY = 42.0f;
	public static final float EXTERMINATE_JAMMER = 68.0f;
	public static final int EXTERMINATE_KILLS = 24;

	private NemesisDoctrineRules() {
	}

	/**
	 * Tiers are tested from highest down, so the first satisfied tier wins. DORMANT needs every
	 * score near zero and no global awakening; anything else lands on WATCH. Without combat mode,
	 * HUNT and above are capped to WATCH.
	 */
	public static NemesisDoctrine entryDoctrine(
			boolean globallyAwake, boolean combatMode, Attention attention) {
		NemesisDoctrine doctrine;
		if (exterminateReady(attention)) {
			doctrine = NemesisDoctrine.EXTERMINATE;
		} else if (lockdownReady(attention)) {
			doctrine = NemesisDoctrine.LOCKDOWN;
		} else if (huntReady(attention)) {
			doctrine = NemesisDoctrine.HUNT;
		} else if (!globallyAwake && attention.wanted() <= 0.0f
				&& attention.signature() <= 5.0f && attention.emission() <= 5.0f
				&& attention.certainty() <= 3.0f) {
			doctrine = NemesisDoctrine.DORMANT;
		} else {
			doctrine = NemesisDoctrine.WATCH;
		}

		if (!combatMode && doctrine.threatTier() > NemesisDoctrine.WATCH.threatTier()) {
			return NemesisDoctrine.WATCH;
		}
		return doctrine;
	}

	/**
	 * Hold thresholds sit below entry thresholds, which keeps a doctrine from flickering. For
	 * example, HUNT is entered at wanted 25 but held while wanted stays at or above 16. DORMANT,
	 * SUPPRESSED and PLANETARY_ANNIHILATION always return false here.
	 */
	public static boolean shouldHold(
			NemesisDoctrine doctrine, boolean globallyAwake, Attention attention) {
		return switch (doctrine) {
			case EXTERMINATE -> attention.wanted() >= 72.0f
					|| attention.anger() >= 24.0f
					|| attention.certainty() >= 30.0f;
			case LOCKDOWN -> attention.wanted() >= 42.0f
					|| attention.signature() >= 55.0f
					|| (attention.emission() >= 85.0f
							&& attention.certainty() >= 20.0f)
					|| attention.jammer() >= 25.0f
					|| (attention.groupCount() >= 4
							&& attention.certainty() >= 10.0f);
			case HUNT -> attention.wanted() >= 16.0f
					|| attention.signature() >= 25.0f
					|| (attention.emission() >= 35.0f
							&& attention.certainty() >= 7.0f);
			case WATCH -> globallyAwake || attention.wanted() > 0.0f
					|| attention.signature() > 3.0f
					|| attention.emission() > 3.0f
					|| attention.certainty() > 2.0f;
			default -> false;
		};
	}

	/**
	 * Planetary annihilation, operator override and warp suppression short-circuit in that order,
	 * and each gives a fully blocked forecast. The civilian cap keeps the computed next doctrine
	 * and progress but marks escalation blocked with CIVILIAN_CAP.
	 */
	public static Forecast forecast(
			NemesisDoctrine current,
			boolean globallyAwake,
			boolean combatMode,
			boolean operatorOverride,
			boolean warpSuppressed,
			boolean planetaryAnnihilation,
			Attention attention) {
		if (planetaryAnnihilation) {
			return Forecast.blocked(NemesisDoctrine.PLANETARY_ANNIHILATION, Reason.PLANETARY);
		}
		if (operatorOverride) {
			return Forecast.blocked(current, Reason.OVERRIDE);
		}
		if (warpSuppressed) {
			return Forecast.blocked(NemesisDoctrine.WATCH, Reason.SUPPRESSED);
		}

		Escalation escalation = escalation(current, globallyAwake, attention);
		if (!combatMode && escalation.next().threatTier() > NemesisDoctrine.WATCH.threatTier()) {
			escalation = new Escalation(
					escalation.next(), escalation.progress(), Reason.CIVILIAN_CAP, true);
		}
		Recovery recovery = recovery(current, globallyAwake, attention);
		return new Forecast(escalation.next(), clamp01(escalation.progress()), escalation.reason(),
				escalation.blocked(), recovery.target(), clamp01(recovery.readiness()),
				recovery.reason(), recovery.ready());
	}

	/**
	 * EXTERMINATE and PLANETARY_ANNIHILATION cannot escalate further, so they report full progress
	 * as blocked.
	 */
	private static Escalation escalation(
			NemesisDoctrine current, boolean globallyAwake, Attention attention) {
		return switch (current) {
			case EXTERMINATE, PLANETARY_ANNIHILATION -> new Escalation(
					current, 1.0f, Reason.MAXIMUM, true);
			case LOCKDOWN -> {
				Candidate provocation = bestCandidate(
						candidate(attention.wanted(), EXTERMINATE_WANTED, Reason.WANTED),
						candidate(attention.anger(), EXTERMINATE_ANGER, Reason.ANGER),
						candidate(attention.kills(), EXTERMINATE_KILLS, Reason.KILLS),
						candidate(attention.jammer(), EXTERMINATE_JAMMER, Reason.JAMMER));
				// Progress mirrors exterminateReady by taking the weakest of provocation,
				// certainty and the anger-or-wanted gate. For example, wanted 45, anger 20 and
				// certainty 21 give provocation 0.5, certainty 0.5 and gate max(20/34, 45/90) ≈
				// 0.59, so progress is 0.5 with reason WANTED.
				float progress = Math.min(provocation.progress(),
						Math.min(ratio(attention.certainty(), EXTERMINATE_CERTAINTY),
								Math.max(ratio(attention.anger(), 34.0f),
										ratio(attention.wanted(), EXTERMINATE_WANTED))));
				yield new Escalation(NemesisDoctrine.EXTERMINATE, progress,
						provocation.reason(), false);
			}
			case HUNT -> best(NemesisDoctrine.LOCKDOWN,
					candidate(attention.wanted(), LOCKDOWN_WANTED, Reason.WANTED),
					candidate(attention.signature(), LOCKDOWN_SIGNATURE, Reason.PERSONAL_SIGNATURE),
					combined(attention.emission(), LOCKDOWN_EMISSION, attention.certainty(),
							LOCKDOWN_CERTAINTY, Reason.SECTOR_EMISSION),
					combined(attention.groupCount(), 4.0f, attention.certainty(),
							LOCKDOWN_CERTAINTY * 0.50f, Reason.GROUP),
					candidate(attention.jammer(), LOCKDOWN_JAMMER, Reason.JAMMER));
			case WATCH -> best(NemesisDoctrine.HUNT,
					candidate(attention.wanted(), HUNT_WANTED, Reason.WANTED),
					candidate(attention.signature(), HUNT_SIGNATURE, Reason.PERSONAL_SIGNATURE),
					combined(attention.emission(), HUNT_EMISSION, attention.certainty(),
							HUNT_CERTAINTY, Reason.SECTOR_EMISSION));
			case DORMANT -> best(NemesisDoctrine.WATCH,
					candidate(attention.signature(), 5.0f, Reason.PERSONAL_SIGNATURE),
					candidate(attention.emission(), 5.0f, Reason.SECTOR_EMISSION),
					candidate(attention.certainty(), 3.0f, Reason.CERTAINTY),
					candidate(attention.wanted(), 1.0f, Reason.WANTED),
					new Candidate(globallyAwake ? 1.0f : 0.0f, Reason.GLOBAL_AWAKENING));
			case SUPPRESSED -> new Escalation(NemesisDoctrine.WATCH, 0.0f, Reason.SUPPRESSED, true);
		};
	}

	/**
	 * Blocker thresholds match the shouldHold thresholds of the current doctrine, so a simple
	 * candidate reaches 1.0 exactly when the doctrine would still be held. WATCH under global
	 * awakening never cools. The 0.01 wanted threshold makes any positive wanted score block WATCH
	 * from going DORMANT.
	 */
	private static Recovery recovery(
			NemesisDoctrine current, boolean globallyAwake, Attention attention) {
		return switch (current) {
			case DORMANT -> new Recovery(NemesisDoctrine.DORMANT, 1.0f, Reason.NONE, true);
			case WATCH -> globallyAwake
					? new Recovery(NemesisDoctrine.DORMANT, 0.0f, Reason.GLOBAL_AWAKENING, false)
					: cooling(NemesisDoctrine.DORMANT,
							candidate(attention.wanted(), 0.01f, Reason.WANTED),
							candidate(attention.signature(), 3.0f, Reason.PERSONAL_SIGNATURE),
							candidate(attention.emission(), 3.0f, Reason.SECTOR_EMISSION),
							candidate(attention.certainty(), 2.0f, Reason.CERTAINTY));
			case HUNT -> cooling(NemesisDoctrine.WATCH,
					candidate(attention.wanted(), 16.0f, Reason.WANTED),
					candidate(attention.signature(), 25.0f, Reason.PERSONAL_SIGNATURE),
					combined(attention.emission(), 35.0f, attention.certainty(),
							7.0f, Reason.SECTOR_EMISSION));
			case LOCKDOWN -> cooling(NemesisDoctrine.HUNT,
					candidate(attention.wanted(), 42.0f, Reason.WANTED),
					candidate(attention.signature(), 55.0f, Reason.PERSONAL_SIGNATURE),
					combined(attention.emission(), 85.0f, attention.certainty(),
							20.0f, Reason.SECTOR_EMISSION),
					candidate(attention.jammer(), 25.0f, Reason.JAMMER),
					combined(attention.groupCount(), 4.0f, attention.certainty(), 10.0f, Reason.GROUP));
			case EXTERMINATE -> cooling(NemesisDoctrine.LOCKDOWN,
					candidate(attention.wanted(), 72.0f, Reason.WANTED),
					candidate(attention.anger(), 24.0f, Reason.ANGER),
					candidate(attention.certainty(), 30.0f, Reason.CERTAINTY));
			case SUPPRESSED -> new Recovery(NemesisDoctrine.WATCH, 1.0f, Reason.SUPPRESSED, true);
			case PLANETARY_ANNIHILATION -> new Recovery(
					NemesisDoctrine.EXTERMINATE, 0.0f, Reason.PLANETARY, false);
		};
	}

	private static boolean huntReady(Attention attention) {
		return attention.wanted() >= HUNT_WANTED
				|| attention.signature() >= HUNT_SIGNATURE
				|| (attention.emission() >= HUNT_EMISSION
						&& attention.certainty() >= HUNT_CERTAINTY);
	}

	private static boolean lockdownReady(Attention attention) {
		return attention.wanted() >= LOCKDOWN_WANTED
				|| attention.signature() >= LOCKDOWN_SIGNATURE
				|| (attention.emission() >= LOCKDOWN_EMISSION
						&& attention.certainty() >= LOCKDOWN_CERTAINTY)
				|| (attention.groupCount() >= 4
						&& attention.certainty() >= LOCKDOWN_CERTAINTY * 0.50f)
				|| attention.jammer() >= LOCKDOWN_JAMMER;
	}

	private static boolean exterminateReady(Attention attention) {
		boolean deliberateProvocation = attention.wanted() >= EXTERMINATE_WANTED
				|| attention.anger() >= EXTERMINATE_ANGER
				|| attention.kills() >= EXTERMINATE_KILLS
				|| attention.jammer() >= EXTERMINATE_JAMMER;
		return deliberateProvocation
				&& attention.certainty() >= EXTERMINATE_CERTAINTY
				&& (attention.anger() >= 34.0f
						|| attention.wanted() >= EXTERMINATE_WANTED);
	}

	/**
	 * With no positive candidate, the result carries progress 0 and reason NONE.
	 */
	private static Escalation best(NemesisDoctrine next, Candidate... candidates) {
		Candidate best = bestCandidate(candidates);
		return new Escalation(next, best.progress(), best.reason(), false);
	}

	private static Candidate bestCandidate(Candidate... candidates) {
		Candidate best = new Candidate(0.0f, Reason.NONE);
		for (Candidate candidate : candidates) {
			// Strict comparison means that on equal progress the earliest-listed candidate wins,
			// so argument order decides which reason is reported.
			if (candidate.progress() > best.progress()) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Readiness is one minus the strongest blocker's progress. For example, a blocker at 0.75
	 * gives readiness 0.25 with reason COOLING, and a blocker at 1.0 gives readiness 0 and names
	 * that blocker.
	 */
	private static Recovery cooling(NemesisDoctrine target, Candidate... blockers) {
		Candidate blocker = bestCandidate(blockers);
		boolean ready = blocker.progress() < 1.0f;
		return new Recovery(target, ready ? 1.0f - blocker.progress() : 0.0f,
				ready ? Reason.COOLING : blocker.reason(), ready);
	}

	private static Candidate candidate(float value, float threshold, Reason reason) {
		return new Candidate(ratio(value, threshold), reason);
	}

	/**
	 * Both conditions must hold, so progress is the lower ratio, and the reason names whichever
	 * side lags, with CERTAINTY used only when certainty is strictly behind. For example, emission
	 * 110 against 55 clamps to 1.0 and certainty 6 against 12 gives 0.5, so the result is 0.5 with
	 * CERTAINTY.
	 */
	private static Candidate combined(
			float primary, float primaryThreshold, float certainty,
			float certaintyThreshold, Reason evidenceReason) {
		float primaryRatio = ratio(primary, primaryThreshold);
		float certaintyRatio = ratio(certainty, certaintyThreshold);
		return new Candidate(Math.min(primaryRatio, certaintyRatio),
				primaryRatio <= certaintyRatio ? evidenceReason : Reason.CERTAINTY);
	}

	private static float ratio(float value, float threshold) {
		// A non-positive threshold yields 0 rather than dividing by it.
		return threshold <= 0.0f ? 0.0f : clamp01(value / threshold);
	}

	private static float clamp01(float value) {
		return Math.max(0.0f, Math.min(1.0f, value));
	}

	public enum Reason {
		NONE,
		GLOBAL_AWAKENING,
		SECTOR_EMISSION,
		PERSONAL_SIGNATURE,
		WANTED,
		ANGER,
		CERTAINTY,
		GROUP,
		KILLS,
		JAMMER,
		CIVILIAN_CAP,
		OVERRIDE,
		SUPPRESSED,
		PLANETARY,
		COOLING,
		MAXIMUM;

		private static final Reason[] VALUES = values();

		/**
		 * Out-of-range ordinals map to NONE instead of throwing.
		 */
		public static Reason byOrdinal(int ordinal) {
			return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
		}
	}

	public record Attention(
			float emission, float signature, float wanted, float anger,
			float certainty, float jammer, int groupCount, int kills) {
	}

	public record Forecast(
			NemesisDoctrine nextDoctrine, float escalationProgress,
			Reason escalationReason, boolean escalationBlocked,
			NemesisDoctrine recoveryDoctrine, float recoveryReadiness,
			Reason recoveryReason, boolean recoveryReady) {
		/**
		 * A blocked forecast keeps the same doctrine as both next and recovery target, with zero
		 * progress and the same reason on both sides.
		 */
		private static Forecast blocked(NemesisDoctrine current, Reason reason) {
			return new Forecast(current, 0.0f, reason, true, current, 0.0f, reason, false);
		}
	}

	private record Candidate(float progress, Reason reason) {
	}

	private record Escalation(
			NemesisDoctrine next, float progress, Reason reason, boolean blocked) {
	}

	private record Recovery(
			NemesisDoctrine target, float readiness, Reason reason, boolean ready) {
	}
}
