package net.dorvavan.ffbox.client.citadel;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Holds the projection captured before view bobbing for the current frame. */
public final class CitadelProjection {
    private static Matrix4f unbobbed;
    private CitadelProjection() {}

    /**
     * Cleared each frame so a capture from an earlier frame is never reused.
     */
    public static void beginFrame() { unbobbed = null; }
    /**
     * Copied, so later changes to the caller's matrix do not leak in.
     */
    public static void capture(Matrix4f projection) { unbobbed = new Matrix4f(projection); }

    public static Matrix4f forSky(Matrix4f fallback) {
        return new Matrix4f(unbobbed == null ? fallback : unbobbed);
    }

    public static Matrix4f forOrbital(Matrix4f fallback) {
        if (unbobbed == null) return new Matrix4f(fallback);

        // Keep only the rotational part of the difference to the unbobbed projection.
        Matrix4f motion = new Matrix4f(unbobbed).invert().mul(fallback);
        Quaternionf rotation = motion.getUnnormalizedRotation(new Quaternionf()).normalize();
        // A singular inverse or a zero-length rotation yields NaN. In that case only the unbobbed
        // projection is used.
        if (!Float.isFinite(rotation.x + rotation.y + rotation.z + rotation.w)) {
            return new Matrix4f(unbobbed);
        }
        return new Matrix4f(unbobbed).rotate(rotation);
    }

    /** Unbobbed projection with its far plane moved to 8192, plus the bob motion. */
    public static Matrix4f forDistantWorld(Matrix4f fallback) {
        if (unbobbed == null) return new Matrix4f(fallback);
        Matrix4f motion = new Matrix4f(unbobbed).invert().mul(fallback);
        Matrix4f stable = new Matrix4f(unbobbed);
        float n = stable.perspectiveNear(); float f = 8192;
        // Near must be finite, positive and below 8192, or the depth terms below divide by zero or
        // flip.
        if (!Float.isFinite(n) || n <= 0 || n >= f) return new Matrix4f(fallback);
        // Perspective depth terms for far 8192. With near 0.05, m22 ≈ -1.0000122 and m32 ≈ -0.1.
        stable.m22(-(f + n) / (f - n));
        stable.m32(-2 * f * n / (f - n));
        return stable.mul(motion);
    }

    /** Far plane of the projection in use, or 512 if it is not usable. */
    public static float worldFar(Matrix4f fallback) {
        float far = (unbobbed == null ? fallback : unbobbed).perspectiveFar();
        return Float.isFinite(far) && far > 1 ? far : 512;
    }
}
