/*
 * Static rules that decide whether a defense engagement is active, when each weapon may fire and
 * where a shot starts and aims. A caller builds a Cadence per engagement, asks due() each tick,
 * and takes a slot from the shared Budget before firing. It then reports the outcome through
 * attempted() so the next fire time is rescheduled. inactiveReason gates the whole sequence, and
 * shot() turns a chosen Weapon into a muzzle, an aim point and a range.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NemesisDefenseRules {
	public static final double WARNING_RADIUS = 360.0;
	public static final double FLAK_RADIUS = 320.0;
	public static final double PEELER_RADIUS = 220.0;
	public static final int WARNING_TICKS = 40;
	public static final int SHELL_LIFETIME = 80;
	public static final int FRAGMENT_LIFETIME = 60;
	public static final int MAX_ACTIVE = 192;
	public static final int SHOTS_PER_SECOND = 4;

	public static final Weapon FLAK = new Weapon(
			"crusty_chunks:small_flak_shell_projectile",
			6.0f, 1.0, 1, 4.0f);
	public static final Weapon PEELER = new Weapon(
			"crusty_chunks:rocket",
			6.0f, 5.0, 1, 1.0f);

	private NemesisDefenseRules() {
	}

	/**
	 * Checks run in a fixed order and the first failing one names the reason; an empty reason
	 * means the target is engageable. A non-controlled platform reports its lowercased state name
	 * after "platform_".
	 */
	public static String inactiveReason(
			boolean sameDimension,
			boolean living,
			boolean spectator,
			boolean creative,
			boolean test,
			NemesisPlatformState platformState,
			boolean platformReady,
			double distance) {
		if (!sameDimension) {
			return "wrong_dimension";
		}
		if (!living || spectator) {
			return "not_a_live_target";
		}
		if (creative && !test) {
			return "creative_use_test_command";
		}
		if (platformState != NemesisPlatformState.WARIUM_CONTROLLED) {
			return "platform_" + platformState.name().toLowerCase(Locale.ROOT);
		}
		if (!platformReady) {
			return "platform_not_verified";
		}
		return distance > WARNING_RADIUS ? "out_of_range" : "";
	}

	/**
	 * Targets inside PEELER_RADIUS draw flak twice as often: 10 ticks apart instead of 20.
	 */
	public static int flakInterval(double distance) {
		return distance <= PEELER_RADIUS ? 10 : 20;
	}

	public static boolean armed(long now, long engagementStartedAt) {
		return now - engagementStartedAt >= WARNING_TICKS;
	}

	/**
	 * The hull-to-target direction falls back to straight up when the target sits at the hull
	 * center, so the boundary scale never divides a zero vector. Flight time is capped at 8 and
	 * the lead offset at 12 blocks, which keeps fast targets from pulling the aim far off. The
	 * horizontal offset is applied sideways to the line of fire, and the vertical offset is added
	 * on the world Y axis.
	 */
	public static Shot shot(
			Vec3 target,
			Vec3 targetVelocity,
			Weapon weapon,
			AABB hull,
			double horizontal,
			double vertical) {
		Vec3 center = hull.m_82399_();
		Vec3 outward = target.m_82546_(center);
		if (outward.m_82556_() < 0.001) {
			outward = new Vec3(0.0, 1.0, 0.0);
		}
		// Mount point on the inflated hull boundary facing the target; outside targets get a muzzle at most 48 blocks away.
		AABB boundary = hull.m_82400_(8.0);
		// The smallest per-axis ratio of the half extent of the box inflated by 8 to the matching
		// direction component gives the distance from the center to the first face the ray
		// crosses.
		double scale = Math.min(
				(boundary.m_82362_() / 2.0) / Math.max(1.0e-6, Math.abs(outward.f_82479_)),
				Math.min(
						(boundary.m_82376_() / 2.0) / Math.max(1.0e-6, Math.abs(outward.f_82480_)),
						(boundary.m_82385_() / 2.0) / Math.max(1.0e-6, Math.abs(outward.f_82481_))));
		Vec3 exteriorMount = center.m_82549_(outward.m_82490_(scale));
		Vec3 nearestMount = exteriorMount.m_82546_(target);
		Vec3 muzzle = hull.m_82390_(target)
				? exteriorMount
				: target.m_82549_(nearestMount.m_82490_(Math.min(1.0, 48.0 / Math.max(0.001, nearestMount.m_82553_()))));
		double flight = Math.min(8.0, muzzle.m_82554_(target) / weapon.speed());
		Vec3 lead = targetVelocity.m_82490_(flight);
		if (lead.m_82553_() > 12.0) {
			lead = lead.m_82541_().m_82490_(12.0);
		}
		Vec3 right = target.m_82546_(muzzle).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
		Vec3 aim = target.m_82549_(lead).m_82549_(right.m_82490_(horizontal)).m_82520_(0.0, vertical, 0.0);
		return new Shot(muzzle, aim, muzzle.m_82554_(aim));
	}

	public record Weapon(String id, float speed, double damage, int knockback, float spread) {
	}

	public record Shot(Vec3 origin, Vec3 aim, double range) {
	}

	/**
	 * Per-engagement fire schedule. The first flak is due WARNING_TICKS after entry and the first
	 * peeler 20 ticks after that. For example, entering at tick 100 gives flak at 140 and peeler
	 * at 160.
	 */
	public static final class Cadence {
		public final long entered;
		public long nextFlak;
		public long nextPeeler;
		public long nextWarning;
		public int fired;
		public int failed;
		public String reason = "acquiring";

		public Cadence(long now) {
			this.entered = now;
			this.nextFlak = now + WARNING_TICKS;
			this.nextPeeler = nextFlak + 20;
		}

		/**
		 * Returns null while still in the warning window or beyond FLAK_RADIUS. Inside
		 * PEELER_RADIUS a due peeler takes precedence over flak.
		 */
		public Weapon due(long now, double distance) {
			if (!armed(now, entered)) {
				return null;
			}
			if (distance > FLAK_RADIUS) {
				return null;
			}
			if (distance <= PEELER_RADIUS && now >= nextPeeler) {
				return PEELER;
			}
			return now >= nextFlak ? FLAK : null;
		}

		/**
		 * Failed attempts still push the schedule forward, so a failing weapon retries only after
		 * its normal interval: 80 ticks for the peeler, 10 or 20 for flak.
		 */
		public void attempted(Weapon weapon, long now, double distance, boolean success) {
			if (weapon == PEELER) {
				nextPeeler = now + 80;
			} else {
				nextFlak = now + flakInterval(distance);
			}
			if (success) {
				fired++;
			} else {
				failed++;
			}
		}
	}

	/**
	 * Rate limit over 20-tick windows: at most SHOTS_PER_SECOND grants per window, and none while
	 * MAX_ACTIVE projectiles are live. The window restarts on first use, after 20 ticks, or if the
	 * clock goes backwards. A refused take() does not count toward the window.
	 */
	public static final class Budget {
		private long second = Long.MIN_VALUE;
		private int shots;

		public boolean take(long now, int active) {
			if (second == Long.MIN_VALUE || now < second || now - second >= 20) {
				second = now;
				shots = 0;
			}
			if (active >= MAX_ACTIVE || shots >= SHOTS_PER_SECOND) {
				return false;
			}
			shots++;
			return true;
		}
	}
}
