/*
 * Computes where the ship, its hardpoints, each shot and each impact lie for a given elapsed time
 * and elevation, and writes glowing quads for them into a CitadelScene.VertexSink. Positions build
 * on each other: citadel feeds position and transform, transform feeds hardpoint, and hardpoint
 * and target together feed trajectory. effects samples trajectory for every entry of
 * PraetorTimeline.SHOTS, then adds three fixed phases around the citadel. The glow, ring,
 * ringPlane and ribbon helpers each write four vertices per quad, and the renderer draws them as
 * quads. There are no fields, so every call is recomputed from its arguments.
 */
package net.dorvavan.ffbox.client.praetor;

import net.dorvavan.ffbox.client.citadel.CitadelScene;
import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PraetorScene {

    private PraetorScene() {
    }

    public static Vec3 citadel(float elevation) {
        // Three units below the citadel's contact point.
        return CitadelScene.contactPoint(elevation).m_82520_(0.0, -3.0, 0.0);
    }

    /**
     * The ship eases in as descent changes with smooth. With descent 1 the offset from the citadel
     * is (-620, 340, 550), and with descent 0 it settles at (-220, 90, 100).
     */
    public static Vec3 position(double elapsed, float elevation) {
        double descent = 1.0 - CitadelTimeline.smooth(0.0, 8_000.0, elapsed);
        double far = 220.0 + descent * 400.0;
        Vec3 center = citadel(elevation);
        return center.m_82520_(-far, 90.0 + descent * 250.0, 100.0 + descent * 450.0);
    }

    /**
     * Builds the ship's model matrix in this order: translate to position, turn local +Z toward
     * the forward vector, roll 0.2 rad about local Z, then scale by 0.36. This order is what lets
     * hardpoint place local offsets in scene space.
     */
    public static Matrix4f transform(double elapsed, float elevation) {
        Vec3 position = position(elapsed, elevation);
        Vec3 forward = citadel(elevation).m_82546_(position).m_82541_();
        return new Matrix4f()
                .translate((float) position.f_82479_, (float) position.f_82480_,
                        (float) position.f_82481_)
                .rotate(new Quaternionf().rotationTo(0.0F, 0.0F, 1.0F,
                        (float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_))
                .rotateZ(0.2F)
                .scale(0.36F);
    }

    /**
     * Indexes 0 and 1 are a pair at local x -12 and 12, z 43. From index 2 on, even and odd
     * indexes alternate between x -20 and 20 and step 5 along z from -18, so index 2 is (-20, 6,
     * -18) and index 3 is (20, 6, -13).
     */
    public static Vec3 hardpoint(int index, double elapsed, float elevation) {
        Vector3f local = index < 2
                ? new Vector3f(index == 0 ? -12.0F : 12.0F, 0.2F, 43.0F)
                : new Vector3f(
                        index % 2 == 0 ? -20.0F : 20.0F, 6.0F,
                        -18 + (index - 2) * 5);
        // JOML transforms local in place, so local already holds the scene position when it is
        // read below.
        transform(elapsed, elevation).transformPosition(local);

        return new Vec3(local.x, local.y, local.z);
    }

    /**
     * Spreads impact points around citadel(elevation) by turning 2.399963 rad per index. For
     * example, index 1 is offset by (5·cos 2.399963, 3·sin 2.399963, 4·sin 1.679974).
     */
    public static Vec3 target(int index, float elevation) {
        double angle = index * 2.399963;
        return citadel(elevation).m_82520_(
                Math.cos(angle) * 5.0, Math.sin(angle) * 3.0,
                Math.sin(angle * 0.7) * 4.0);
    }

    /**
     * progress is clamped to 0..1; launch 1000, flight 2000 and elapsed 2000 give 0.5. The start
     * is the hardpoint at launch time, so a shot leaves from where the ship was when it fired.
     * Missiles are lifted on y by sin(π·progress)·(18 + (index % 3)·9), which is zero at both ends
     * and peaks at 27 for index 4 at progress 0.5.
     */
    public static Vec3 trajectory(
            PraetorTimeline.Shot shot, int index, double elapsed, float elevation) {
        double progress = Math.max(0.0, Math.min(1.0,
                (elapsed - shot.launch()) / shot.flight()));
        Vec3 start = hardpoint(shot.hardpoint(), shot.launch(), elevation);
        Vec3 end = target(index, elevation);
        double arc = shot.missile()
                ? Math.sin(Math.PI * progress) * (18 + index % 3 * 9) : 0.0;

        return start.m_165921_(end, progress).m_82520_(0.0, arc, 0.0);
    }

    public static void effects(CitadelScene.VertexSink sink, double elapsed, float elevation,
            float flash) {
        if (elapsed < 0.0 || elapsed > 65_000.0) {
            return;
        }
        for (int index = 0; index < PraetorTimeline.SHOTS.size(); index++) {
            PraetorTimeline.Shot shot = PraetorTimeline.SHOTS.get(index);
            double age = elapsed - shot.launch();
            if (age >= 0.0 && age < shot.flight()) {
                Vec3 position = trajectory(shot, index, elapsed, elevation);
                // The tail samples the same path 350 earlier for missiles or 130 earlier
                // otherwise. It is clamped at launch so a fresh streak grows out of the hardpoint.
                Vec3 tail = trajectory(shot, index,
                        Math.max(shot.launch(), elapsed - (shot.missile() ? 350 : 130)), elevation);
                ribbon(sink, tail, position, shot.missile() ? 1.1 : 1.7, 0xffb361, 180);
                ribbon(sink, tail, position, 0.35, 0xffffff, 255);
                glow(sink, position, shot.missile() ? 2.5 : 4.0, 0xffe8c1, 210);
            }
            // The muzzle glow lasts 220 after launch and its alpha falls linearly; at age 110 with
            // flash 1 the alpha is 75.
            if (age >= 0.0 && age < 220.0) {
                glow(sink, hardpoint(shot.hardpoint(), shot.launch(), elevation),
                        9.0, 0xffffff, (int) (150.0F * flash * (1.0 - age / 220.0)));
            }
            double impact = elapsed - shot.impact();
            // Impacts last 3200 after shot.impact(). Both glows grow with impact while fade, from
            // smooth over 60..800, dims them. Five shards sit 1.256 rad apart, drift outward and
            // lose alpha linearly over the whole 3200, and their streaks stop at 1600.
            if (impact >= 0.0 && impact < 3_200.0) {
                Vec3 point = target(index, elevation);
                double fade = 1.0 - CitadelTimeline.smooth(60.0, 800.0, impact);
                glow(sink, point, 9.0 + impact * 0.017, 0xff762a, (int) (190.0 * fade));
                glow(sink, point, 7.0 + impact * 0.012, 0xfff8dd, (int) (230.0 * fade * flash));
                for (int shard = 0; shard < 5; shard++) {
                    double angle = index * 2.13 + shard * 1.256;
                    double life = 1.0 - impact / 3_200.0;
                    Vec3 drift = point.m_82520_(Math.cos(angle) * impact * 0.009,
                            Math.sin(angle) * impact * 0.007, Math.sin(angle + 0.4) * impact * 0.006);
                    glow(sink, drift, 2.0 + impact * 0.003, 0x4b4544, (int) (120.0 * life));
                    if (impact < 1_600.0) {
                        ribbon(sink, drift, drift.m_82520_(Math.cos(angle) * 3.0, Math.sin(angle) * 2.0, 0.0),
                                0.35, 0xffbd6f, (int) (200.0 * life));
                    }
                }
            }
        }
        // From 40000 to 45000, a glow gathers at the citadel while its ring shrinks from radius 20
        // to 10.
        Vec3 center = citadel(elevation);
        if (elapsed >= 40_000.0 && elapsed < 45_000.0) {
            double p = CitadelTimeline.smooth(40_000.0, 45_000.0, elapsed);
            glow(sink, center, 12.0 + p * 18.0, 0x89c9ff, (int) (p * 170.0));
            ring(sink, center, 20.0 - p * 10.0, 1.5, 0xbcedff, (int) (p * 180.0));
        }
        // From 45000 for 6000, a ring expands in the plane of normal and right, both derived from
        // the ship position at 48000. The radius reaches the citadel-to-ship distance at age 3000
        // and twice that at 6000, while alpha falls from 190 to 0. The white flash lasts only the
        // first 500.
        if (elapsed >= 45_000.0 && elapsed < 51_000.0) {
            double age = elapsed - 45_000.0;
            double distance = center.m_82554_(position(48_000.0, elevation));
            Vec3 normal = position(48_000.0, elevation).m_82546_(center).m_82541_();
            Vec3 right = normal.m_82537_(center.m_82541_()).m_82541_();
            double radius = age / 3_000.0 * distance;
            ringPlane(sink, center, radius, 3.5, 0xa3e8ff,
                    (int) (190.0 * (1.0 - age / 6_000.0)), normal, right);
            glow(sink, center, 35.0, 0xffffff,
                    (int) (Math.max(0.0, 1.0 - age / 500.0) * 160.0 * flash));
        }
        // p is sin(π·age/2100), so it peaks at 1 at age 1050 and is back to 0 at 2100. The ring
        // widens by 0.04 per unit of age.
        if (elapsed >= 54_400.0 && elapsed < 56_500.0) {
            double age = elapsed - 54_400.0;
            double p = Math.sin(Math.PI * age / 2_100.0);
            glow(sink, center, 50.0, 0x98dbff, (int) (170.0 * p));
            glow(sink, center, 22.0, 0xffffff, (int) (200.0 * p * flash));
            ring(sink, center, 14.0 + age * 0.04, 2.0, 0xbde6ff, (int) (140.0 * p));
        }
    }

    /**
     * Two triangular peaks: 0.12 at 45000, gone 250 either side, and 0.08 at 55000, gone 180
     * either side. For example, 45100 gives 0.6·0.12 = 0.072.
     */
    public static double screenFlash(double elapsed) {
        double fire = Math.max(0.0, 1.0 - Math.abs(elapsed - 45_000.0) / 250.0) * 0.12;
        double decapitation = Math.max(0.0, 1.0 - Math.abs(elapsed - 55_000.0) / 180.0) * 0.08;

        return Math.max(fire, decapitation);
    }

    /**
     * pulseAtAperture defaults to bridge, so with the bridge up a pulse flies into the aperture
     * unless end is set.
     */
    public static void enforcement(CitadelScene.VertexSink sink, double time, float elevation, boolean end,
            boolean bridge, double pulse, int pulseKind) {
        enforcement(sink, time, elevation, end, bridge, pulse, pulseKind, bridge);
    }

    /** Draws the bridge aperture and, while a launch is in progress, its streak. */
    public static void enforcement(CitadelScene.VertexSink sink, double time, float elevation, boolean end,
            boolean bridge, double pulse, int pulseKind, boolean pulseAtAperture) {
        // With end set, the aperture is a fixed scene point. Otherwise it sits 25 along z from
        // hardpoint 0 taken at RECOVERED, so it does not move with elapsed time.
        Vec3 origin = end ? new Vec3(0.0, 2_100.0, 1_500.0)
                : hardpoint(0, PraetorTimeline.RECOVERED, elevation).m_82520_(0.0, 0.0, 25.0);
        if (bridge) {
            double radius = end ? 130.0 : 38.0;
            ring(sink, origin, radius, 4.0, 0xcb71ff, 210);
            ring(sink, origin, radius * 0.82, 2.0, 0xf0c7ff, 190);
            glow(sink, origin, radius * 0.8, 0x321142, 180);
            Vec3 across = right(origin);
            Vec3 vertical = across.m_82537_(origin.m_82541_()).m_82541_();
            // Seven dishes are spaced evenly on the rim and turn 0.65 rad per unit of time. Each
            // draws a wobbling streak reaching up to 0.2·radius along both across and vertical.
            for (int dish = 0; dish < 7; dish++) {
                double angle = time * 0.65 + dish * Math.PI * 2.0 / 7.0;
                Vec3 point = origin.m_82549_(across.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(vertical.m_82490_(Math.sin(angle) * radius));
                ribbon(sink, point, point.m_82549_(across.m_82490_(Math.sin(angle * 3.0 + time) * radius * 0.2))
                        .m_82549_(vertical.m_82490_(Math.cos(angle * 2.0 - time) * radius * 0.2)),
                        1.2, 0xffffff, 200);
            }
        }
        // A pulse lives while pulse is in [0, 1.2). front advances linearly and tail trails it by
        // 0.16, clamped at 0, so pulse 0.6 covers 0.34..0.5 of the path. pulseKind % 2 picks
        // hardpoint 0 or 1, kind 3 draws the wider beam, and the start glow fades over the first
        // 0.25.
        if (pulse >= 0.0 && pulse < 1.2) {
            Vec3 start = end ? origin : hardpoint(pulseKind % 2, PraetorTimeline.RECOVERED, elevation);
            // Without the aperture as its target, the streak heads for a fixed far point whose x
            // is 0.18 of the start's x.
            Vec3 target = pulseAtAperture && !end ? origin : new Vec3(start.f_82479_ * 0.18, 180.0, 1_000.0);
            double front = Math.min(1.0, pulse / 1.2);
            double tail = Math.max(0.0, front - 0.16);
            ribbon(sink, start.m_165921_(target, tail), start.m_165921_(target, front),
                    pulseKind == 3 ? 4.0 : 1.5, 0xffaa55, 210);
            ribbon(sink, start.m_165921_(target, tail), start.m_165921_(target, front),
                    pulseKind == 3 ? 1.4 : 0.4, 0xffffff, 255);
            if (pulse < 0.25) {
                glow(sink, start, 12.0, 0xffeed6, (int) (200.0 * (1.0 - pulse / 0.25)));
            }
        }
    }

    /**
     * Shared by glow and ring, so every disc and ring with the same center uses the same
     * orientation.
     */
    private static Vec3 right(Vec3 center) {
        return center.m_82541_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
    }

    /**
     * Draws a disc of 32 wedges of π/16 each, one full turn. Each wedge is a quad with the center
     * written twice at full alpha and two rim points at alpha 0, so the disc fades from middle to
     * edge. Zero or negative alpha emits nothing, so faded effects add no vertices.
     */
    static void glow(CitadelScene.VertexSink sink, Vec3 center, double radius, int color, int alpha) {
        if (alpha <= 0) return;
        Vec3 right = right(center);
        Vec3 up = right.m_82537_(center.m_82541_()).m_82541_();
        for (int x = 0; x < 32; x++) {
            double a = x * Math.PI / 16.0;
            double b = (x + 1) * Math.PI / 16.0;
            sink.vertex(center, color, alpha);
            sink.vertex(center.m_82549_(right.m_82490_(Math.cos(a) * radius))
                    .m_82549_(up.m_82490_(Math.sin(a) * radius)), color, 0);
            sink.vertex(center.m_82549_(right.m_82490_(Math.cos(b) * radius))
                    .m_82549_(up.m_82490_(Math.sin(b) * radius)), color, 0);
            sink.vertex(center, color, alpha);
        }
    }

    /**
     * Uses the same right/up basis from center as glow, then delegates to ringPlane.
     */
    static void ring(CitadelScene.VertexSink sink, Vec3 center, double radius, double width,
            int color, int alpha) {
        Vec3 right = right(center);
        Vec3 up = right.m_82537_(center.m_82541_()).m_82541_();
        ringPlane(sink, center, radius, width, color, alpha, right, up);
    }

    /**
     * 64 segments of π/32 make one full turn. Inner corners sit at radius - width, clamped at 0 so
     * a small ring cannot cross to the far side, and use full alpha. Outer corners sit at radius +
     * width with alpha 0, giving a band 2·width thick that fades outward.
     */
    private static void ringPlane(CitadelScene.VertexSink sink, Vec3 center, double radius, double width,
            int color, int alpha, Vec3 right, Vec3 up) {
        for (int x = 0; x < 64; x++) {
            double a = x * Math.PI / 32.0;
            double b = (x + 1) * Math.PI / 32.0;
            Vec3 u = right.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            Vec3 v = right.m_82490_(Math.cos(b)).m_82549_(up.m_82490_(Math.sin(b)));
            sink.vertex(center.m_82549_(u.m_82490_(Math.max(0.0, radius - width))), color, alpha);
            sink.vertex(center.m_82549_(v.m_82490_(Math.max(0.0, radius - width))), color, alpha);
            sink.vertex(center.m_82549_(v.m_82490_(radius + width)), color, 0);
            sink.vertex(center.m_82549_(u.m_82490_(radius + width)), color, 0);
        }
    }

    /**
     * Draws one quad from a to b, offset by ±width along normal, so the band is 2·width wide.
     * Nothing is drawn when m_82557_ of the endpoints is below 0.0001.
     */
    static void ribbon(CitadelScene.VertexSink sink, Vec3 a, Vec3 b, double width, int color,
            int alpha) {
        if (a.m_82557_(b) < 0.0001) {
            return;
        }
        Vec3 normal = b.m_82546_(a).m_82537_(a.m_82549_(b)).m_82541_().m_82490_(width);
        sink.vertex(a.m_82549_(normal), color, alpha);
        sink.vertex(b.m_82549_(normal), color, alpha);
        sink.vertex(b.m_82546_(normal), color, alpha);
        sink.vertex(a.m_82546_(normal), color, alpha);
    }
}
