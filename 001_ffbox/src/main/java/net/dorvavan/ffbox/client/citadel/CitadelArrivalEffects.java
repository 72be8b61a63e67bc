/*
 * Builds the arrival's vertex geometry: a centre point that moves in over time, three expanding
 * rings, and a hemispherical shield shell. Each band and each shell cell sends four vertices to
 * the sink in order. Both effects take a basis from the direction from the centre toward the
 * origin and the vector (0,1,0). Timing comes from CitadelTimeline, using the same impact time and
 * angle.
 */
package net.dorvavan.ffbox.client.citadel;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.world.phys.Vec3;

/**
 * Client geometry for the citadel arrival's ping rings and shield shell. Every
 * geometry method emits vertices into the scene's vertex sink; the shield is a
 * vertex grid facing the camera.
 */
public final class CitadelArrivalEffects {
    /** Shield radius used when rendering the shell. */
    public static final double SHIELD_RADIUS = 23;

    private static final int SEGMENTS = 64;
    private static final int SHELL_ROWS = 8;
    /**
     * The tables hold SEGMENTS + 1 entries so that index i + 1 is valid for the last segment;
     * entry 64 repeats the angle of entry 0.
     */
    private static final double[] SIN = new double[SEGMENTS + 1];
    private static final double[] COS = new double[SEGMENTS + 1];

    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            SIN[i] = Math.sin(i * Math.PI * 2 / SEGMENTS);
            COS[i] = Math.cos(i * Math.PI * 2 / SEGMENTS);
        }
    }

    private CitadelArrivalEffects() {}

    public static Vec3 center(double ms, long impact, float angle) {
        // Where descend is 0 the centre sits 210 further along x from the contact point, and where
        // it is 1 it sits on the contact point; y is always 3 lower.
        double descend = CitadelTimeline.smooth(impact - 30_000, impact - 20_000, ms);
        return CitadelScene.contactPoint(angle).m_82520_(210 * (1 - descend), -3, 0);
    }

    public static void pings(CitadelScene.VertexSink sink, double ms, long impact, float angle) {
        Vec3 c = center(ms, impact, angle);
        Vec3 look = c.m_82541_().m_82490_(-1);
        Vec3 x = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 y = x.m_82537_(look);
        for (int wave = 0; wave < 3; wave++) {
            double age = ms - CitadelTimeline.arrivalPingAt(wave, impact);
            // Each wave shows for 4800 ms from its ping time and is skipped before and after that.
            if (age < 0 || age >= 4800.0) continue;
            double t = age / 4800.0;
            // At age 2400, t is 0.5, which gives radius 112, thickness 3.25 and alpha 105.
            double radius = 12 + t * 200;
            double thickness = 2 + t * 2.5;
            int alpha = (int) (210 * (1 - t));
            for (int i = 0; i < SEGMENTS; i++) {
                Vec3 a0 = x.m_82490_(COS[i]).m_82549_(y.m_82490_(SIN[i]));
                Vec3 a1 = x.m_82490_(COS[i + 1]).m_82549_(y.m_82490_(SIN[i + 1]));
                // Two bands share the edge at radius: the inner one rises from alpha 0 to alpha
                // and the outer one falls back to 0, so each ring is brightest at its radius.
                band(sink, c, a0, a1, radius - thickness, radius, 0, alpha);
                band(sink, c, a0, a1, radius, radius + thickness, alpha, 0);
            }
        }
    }

    private static void band(CitadelScene.VertexSink sink, Vec3 c, Vec3 a0, Vec3 a1,
                             double inner, double outer, int innerAlpha, int outerAlpha) {
        sink.vertex(c.m_82549_(a0.m_82490_(inner)), 0xFF941F, innerAlpha);
        sink.vertex(c.m_82549_(a1.m_82490_(inner)), 0xFF941F, innerAlpha);
        sink.vertex(c.m_82549_(a1.m_82490_(outer)), 0xFF941F, outerAlpha);
        sink.vertex(c.m_82549_(a0.m_82490_(outer)), 0xFF941F, outerAlpha);
    }

    public static void shield(CitadelScene.VertexSink sink, double ms, long impact, float angle, float lead) {
        // Returns at once when the timeline strength is not positive, so no vertices are sent.
        double opacity = CitadelTimeline.shieldStrength(ms, impact, lead);
        if (opacity <= 0) return;
        Vec3 c = center(ms, impact, angle);
        Vec3 forward = c.m_82541_().m_82490_(-1);
        Vec3 x = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 y = x.m_82537_(forward);
        double damage = CitadelTimeline.smooth(impact,
                CitadelTimeline.shieldEnd(impact, lead), ms);
        // For damage 0 the colour is (102, 216, 255), and for damage 1 it is (255, 170, 68);
        // values from 0 to 1 keep each channel within 0 to 255.
        int red = (int) (102 + damage * 153);
        int green = (int) (216 - damage * 46);
        int blue = (int) (255 - damage * 187);
        int color = red << 16 | green << 8 | blue;
        for (int row = 0; row < SHELL_ROWS; row++) {
            for (int column = 0; column < SEGMENTS; column++) {
                sphereVertex(sink, c, forward, x, y, row, column, opacity, damage, color);
                sphereVertex(sink, c, forward, x, y, row, column + 1, opacity, damage, color);
                sphereVertex(sink, c, forward, x, y, row + 1, column + 1, opacity, damage, color);
                sphereVertex(sink, c, forward, x, y, row + 1, column, opacity, damage, color);
            }
        }
    }

    private static void sphereVertex(CitadelScene.VertexSink sink, Vec3 c, Vec3 forward,
                                     Vec3 x, Vec3 y, int row, int column,
                                     double opacity, double damage, int color) {
        // Rows 0 to 8 map phi from 0 to pi/2, so the shell is a hemisphere running from the pole
        // on the forward axis (ring 0) to its rim (ring 1).
        double phi = Math.PI * row / (SHELL_ROWS * 2);
        double ring = Math.sin(phi);
        Vec3 normal = forward.m_82490_(Math.cos(phi))
                .m_82549_(x.m_82490_(ring * COS[column]))
                .m_82549_(y.m_82490_(ring * SIN[column]));
        // ring to the power 12 puts almost all of the alpha at the rim; at opacity 1 and damage 0
        // the pole gets 10 and the rim 135, while row 4 (ring about 0.707) gets only about 12.
        int alpha = (int) (opacity * (10 + 125 * Math.pow(ring, 12) + damage * 20 * ring));
        sink.vertex(c.m_82549_(normal.m_82490_(SHIELD_RADIUS)), color, alpha);
    }
}
