/*
 * Static helpers that turn a strike order into concrete shots. They set how many rounds fly, which
 * payload each round uses, where it lands around the target, where it spawns relative to the
 * station and how it moves to impact. Weapon and tier choose counts, radii and payloads. Payload
 * ids choose the firing interval, cost and muzzle point. Bits of the mission and entity UUIDs give
 * variation that repeats for the same ids, and no state is kept between calls.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PraetorBallistics {
    private PraetorBallistics() {}

    /**
     * Tier 2 flies 240 ticks, tier 3 flies 160 and every other tier flies 200.
     */
    public static int flightTicks(final int tier) { return tier == 2 ? 240 : tier == 3 ? 160 : 200; }
    public static int rounds(final PraetorRules.Weapon weapon) { return rounds(weapon, 100.0F); }
    /**
     * hpRisk is clamped to 0..100 before scaling. At 50, h is 0.5, so PODS get 3, ARTILLERY 21,
     * SHELL 25, GAS 33 (17.5 rounds up) and the default 18. SANCTION always gets 5, and the
     * one-argument overload uses 100.
     */
    public static int rounds(final PraetorRules.Weapon weapon, final float hpRisk) {
        final double h = Math.max(0, Math.min(100, hpRisk)) / 100.0;
        return weapon == PraetorRules.Weapon.SANCTION ? 5
                : weapon == PraetorRules.Weapon.PODS || weapon == PraetorRules.Weapon.BREACH ? 1 + (int)Math.ceil(h * 4.0)
                : weapon == PraetorRules.Weapon.ARTILLERY || weapon == PraetorRules.Weapon.BUNKER ? 7 * (1 + (int)Math.ceil(h * 4.0))
                : weapon == PraetorRules.Weapon.SHELL ? 10 + (int)Math.round(h * 30.0)
                : weapon == PraetorRules.Weapon.GAS ? 15 + (int)Math.round(h * 35.0)
                : 6 + (int)Math.round(h * 24.0);
    }
    /**
     * Payloads other than POD and BUNKER share the 10-tick interval and the cost of 1.
     */
    public static int interval(final String payload) { return payload.equals(POD) ? 40 : payload.equals(BUNKER) ? 25 : 10; }
    public static int cost(final String payload) { return payload.equals(POD) ? 10 : payload.equals(BUNKER) ? 8 : 1; }
    /**
     * The radius caps the spread in offset: 65 for SANCTION, PODS and BREACH, 75 for SHELL, 100
     * for GAS and 55 otherwise.
     */
    public static double radius(final PraetorRules.Weapon weapon) { return weapon == PraetorRules.Weapon.SANCTION || weapon == PraetorRules.Weapon.PODS || weapon == PraetorRules.Weapon.BREACH ? 65.0 : weapon == PraetorRules.Weapon.SHELL ? 75.0 : weapon == PraetorRules.Weapon.GAS ? 100.0 : 55.0; }

    // Spreads shots over a golden-angle spiral, rotated per mission and pulled inward per pass.
    public static Vec3 offset(final PraetorRules.Weapon weapon, final int shot, final int total, final UUID mission, final int pass) {
        // The low 16 bits of the mission id map onto [0, 2π), so one mission keeps the same
        // pattern while different missions turn it.
        final double rotation = (mission.getLeastSignificantBits() & 0xFFFFL) * Math.PI / 32768.0;
        final double angle = rotation + shot * 2.399963229728653 + pass * 0.55;
        // The square root spreads shots evenly over the disc's area rather than its radius. With
        // the default 55 radius, shot 0 of 4 sits at about 19.4. Each pass shrinks the distance by
        // 4.5%.
        final double distance = radius(weapon) * Math.sqrt((shot + 0.5) / Math.max(1, total)) * (1.0 - pass * 0.045);
        return new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }
    public static final float STATION_SCALE = 0.36F;
    public static final String BUNKER = "crusty_chunks:bunker_buster_projectile", SHELL = "crusty_chunks:artillery_fire_projectile", GAS = "crusty_chunks:gas_artillery_projectile", MISSILE = "crusty_chunks:ir_missile", POD = "ffbox:praetor_ordnance";
    public static final Set<String> PAYLOADS = Set.of(BUNKER, SHELL, GAS, MISSILE, POD);

    public static Vector3f muzzleLocal(final String payload, final UUID importance) {
        // The lowest bit of the id picks the side: even gives -1 and odd gives +1. This mirrors
        // the x of every muzzle except POD, which has no sideways offset.
        final int side = ((importance.getLeastSignificantBits() & 1L) == 0 ? -1 : 1);
        return payload.equals(POD) ? new Vector3f(0.0F, -13.0F, -4.0F) : payload.equals(BUNKER) ? new Vector3f(12 * side, 0.2F, 43.0F) : payload.equals(MISSILE) ? new Vector3f(7 * side, -5.0F, 22.0F) : new Vector3f(21 * side, -3.0F, 25.0F);
    }
    /**
     * It tests steps + 1 points between station and end at fractions i/steps, so the gap between
     * samples is at most 4 units. It returns false at the first point the predicate rejects.
     * Max(1, steps) avoids dividing by zero when both ends coincide.
     */
    public static boolean corridor(final Vec3 station, final BlockPos target, final Predicate<BlockPos> air) {
        final Vec3 end = Vec3.m_82512_(target);
        final int steps = (int)Math.ceil(station.m_82554_(end) / 4.0);
        for (int i = 0; i <= steps; ++i) if (!air.test(BlockPos.m_274446_(station.m_165921_(end, (double)i / Math.max(1, steps))))) return false;
        return true;
    }
    /**
     * Pitch rises from 0.35 to 1.10 along the ease curve.
     */
    public static float alarmPitch(final double progress) { return (float)(0.35 + 0.75 * ease(progress)); }

    /**
     * This is the elapsed fraction of start..impact, clamped to 0..1. The divisor is at least 1,
     * so an impact at or before the start cannot divide by zero.
     */
    public static double charge(final long tick, final long start, final long impact) { return Math.max(0.0, Math.min(1.0, (double)(tick - start) / Math.max(1L, impact - start))); }
    /**
     * Smoothstep with a clamped input: ease(0.25) is 0.15625 and ease(0.5) is 0.5.
     */
    public static double ease(final double t) { final double x = Math.max(0.0, Math.min(1.0, t)); return x * x * (3.0 - 2.0 * x); }

    /**
     * Tier overrides the weapon here: tier 2 always fires POD and tier 3 always fires BUNKER.
     */
    public static String payload(final PraetorRules.Weapon weapon, final int shot, final int tier) {
        if (tier == 2) return POD;
        if (tier == 3) return BUNKER;
        if (weapon == PraetorRules.Weapon.GAS) return GAS;
        if (weapon == PraetorRules.Weapon.SHELL) return shot % 3 == 2 ? GAS : SHELL;
        // The multiple-of-7 test runs first, so shot 14 is BUNKER even though 14 % 3 is 2. Shot 2
        // is GAS and shot 1 is SHELL.
        return weapon == PraetorRules.Weapon.ARTILLERY || weapon == PraetorRules.Weapon.BUNKER
                ? (shot % 7 == 0 ? BUNKER : shot % 3 == 2 ? GAS : SHELL)
                : MISSILE;
    }
    /**
     * Speed is 3.8 per tick for tier 2 and 3.75 otherwise, pointed from apex toward impact.
     */
    public static Vec3 velocity(final int tier, final Vec3 apex, final Vec3 impact) { return impact.m_82546_(apex).m_82541_().m_82490_(tier == 2 ? 3.8 : 3.75); }

    /**
     * The tier picks the payload, and tier % 2 becomes the side bit: odd tiers get +1 and even
     * tiers get -1.
     */
    public static Vec3 sourceOffset(final float heading, final float elevation, final int tier, final boolean far) { return sourceOffset(heading, elevation, tier == 2 ? POD : tier == 1 ? MISSILE : BUNKER, new UUID(0L, tier % 2), far); }
    public static Vec3 sourceOffset(final float heading, final float elevation, final String payload, final UUID importance, final boolean far) {
        // A far source ignores elevation and payload. It uses a fixed point high above and behind
        // the target, turned by the heading.
        if (far) {
            final Vector3f v = new Vector3f(0.0F, 4200.0F, 3000.0F).rotateY((float)Math.toRadians(-heading));
            return new Vec3(v.x, v.y, v.z);
        }
        // The pivot rises with the tangent of the elevation, 360 units of height per unit of
        // tangent.
        final Vector3f pivot = new Vector3f(-220.0F, (float)(87.0 + Math.tan(Math.toRadians(elevation)) * 360.0), 460.0F);
        final Vector3f forward = new Vector3f(0.0F, 45.0F, 80.0F).sub(pivot).normalize();
        // The matrix turns +Z toward the aim point, tilts 0.2 rad around Z and shrinks by
        // STATION_SCALE. The muzzle is then doubled and turned by the heading.
        final Matrix4f t = new Matrix4f().translate(pivot).rotate(new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F, forward.x, forward.y, forward.z)).rotateZ(0.2F).scale(STATION_SCALE);
        final Vector3f v = t.transformPosition(muzzleLocal(payload, importance)).mul(2.0F).rotateY((float)Math.toRadians(-heading));
        return new Vec3(v.x, v.y, v.z);
    }
    // Cubic Hermite curve from apex to impact, continuing straight along velocity after the flight ends.
    public static Vec3 position(final Vec3 apex, final Vec3 impact, final Vec3 velocity, final double elapsed, final int flight) { if (elapsed >= flight) return impact.m_82549_(velocity.m_82490_(elapsed - flight)); final double t = Math.max(0.0, elapsed / flight), t2 = t * t, t3 = t2 * t; return apex.m_82490_(2.0 * t3 - 3.0 * t2 + 1.0).m_82549_(impact.m_82546_(apex).m_82490_(t3 - 2.0 * t2 + t)).m_82549_(impact.m_82490_(-2.0 * t3 + 3.0 * t2)).m_82549_(velocity.m_82490_(flight * (t3 - t2))); }
    /**
     * This is the derivative of position per tick, hence the division by flight. At t = 1 it
     * equals velocity, which matches the straight run after the flight ends.
     */
    public static Vec3 tangent(final Vec3 apex, final Vec3 impact, final Vec3 velocity, final double elapsed, final int flight) { if (elapsed >= flight) return velocity; final double t = Math.max(0.0, elapsed / flight), t2 = t * t; return apex.m_82490_((6.0 * t2 - 6.0 * t) / flight).m_82549_(impact.m_82546_(apex).m_82490_((3.0 * t2 - 4.0 * t + 1.0) / flight)).m_82549_(impact.m_82490_((-6.0 * t2 + 6.0 * t) / flight)).m_82549_(velocity.m_82490_(3.0 * t2 - 2.0 * t)); }
}
