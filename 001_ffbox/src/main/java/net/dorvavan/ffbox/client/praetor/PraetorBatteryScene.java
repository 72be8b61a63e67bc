/*
 * Computes the battery's model matrix from the Praetor timeline and the combat aim, finds muzzle
 * points through that matrix, and draws charge and discharge effects into a
 * CitadelScene.VertexSink with PraetorScene's glow and ring helpers. The matrix from model feeds
 * muzzle, whose points anchor the charge effects; discharge takes a muzzle point directly. Before
 * RECOVERED the battery just follows PraetorScene.transform. After that it turns from facing the
 * citadel toward aimPoint and is pushed back by a recoil kick. All members are static and keep no
 * state.
 */
package net.dorvavan.ffbox.client.praetor;

import java.util.UUID;

import net.dorvavan.ffbox.client.citadel.CitadelScene;
import net.dorvavan.ffbox.common.praetor.PraetorBallistics;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Transforms and draws the separately modelled Praetor Ordnance battery. */
public final class PraetorBatteryScene {

    private PraetorBatteryScene() {}

    /**
     * With present true, the target is built from PraetorScene.position at RECOVERED time and the
     * constants (0, -110, 100). Otherwise it is the fixed point (0, 45, 80).
     */
    public static Vec3 aimPoint(boolean present, float partial) {
        return present
            ? PraetorScene.position(PraetorTimeline.RECOVERED, partial).m_82520_(0, -110, 100)
            : new Vec3(0, 45, 80);
    }

    /**
     * Before RECOVERED the result is PraetorScene.transform unchanged, so aim, present and recoil
     * have no effect. After that, +Z is turned onto forward and then slerped toward target by
     * PraetorBallistics.ease(aim), so an aim of 0 keeps the citadel-facing pose.
     */
    public static Matrix4f model(double elapsed, float partial, double aim, boolean present, double recoil) {
        if (elapsed < PraetorTimeline.RECOVERED) return PraetorScene.transform(elapsed, partial);
        Vec3 position = PraetorScene.position(elapsed, partial);
        Vec3 forward = PraetorScene.citadel(partial).m_82546_(position).m_82541_();
        Vec3 target = aimPoint(present, partial).m_82546_(position).m_82541_();
        Quaternionf rotation = new Quaternionf().rotationTo(0, 0, 1,
            (float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_);
        rotation.slerp(new Quaternionf().rotationTo(0, 0, 1,
            (float) target.f_82479_, (float) target.f_82480_, (float) target.f_82481_), (float) PraetorBallistics.ease(aim));
        // Negative recoil gives no kick. Otherwise the sine term rises and falls back as recoil
        // goes from 0 to 1/6, damped by exp(-5·recoil) and scaled by 2.2. At recoil 1/12 the kick
        // is exp(-0.417)·1·2.2 ≈ 1.45. From 1/6 on, min clamps the argument to 1 and sin(π) leaves
        // it near zero.
        double kick = recoil < 0 ? 0
            : Math.exp(-recoil * 5) * Math.sin(Math.min(1, recoil * 6) * Math.PI) * 2.2;
        // The kick scales target, the aim direction, so the recoil moves the battery along the aim
        // axis.
        position = position.m_82546_(target.m_82490_(kick));
        // With this order a model-space point is scaled by 0.36 first, then rolled 0.20 rad about
        // Z, then aimed, then translated.
        return new Matrix4f()
            .translate((float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .rotate(rotation)
            .rotateZ(0.20F)
            .scale(0.36F);
    }

    public static Vec3 muzzle(Matrix4f model, int side) {
        // Side 2 selects the ordnance payload, side 1 the missile and anything else the bunker
        // buster. The id's low bits are side % 2, so sides 0 and 2 share id 0.
        return muzzle(model, side == 2 ? "ffbox:praetor_ordnance"
            : side == 1 ? "crusty_chunks:ir_missile" : "crusty_chunks:bunker_buster_projectile",
            new UUID(0, side % 2));
    }

    public static Vec3 muzzle(Matrix4f model, String payload, UUID muzzleId) {
        Vector3f point = PraetorBallistics.muzzleLocal(payload, muzzleId);
        // transformPosition writes the world point back into the same vector, which is then copied
        // into a Vec3.
        model.transformPosition(point);
        return new Vec3(point.x(), point.y(), point.z());
    }

    public static Vec3 head(Vec3 start, Vec3 aim, double age) {
        // Age is clamped to 0..1 before it reaches m_165921_, so ages outside that range act as
        // the nearest end.
        double t = Math.max(0, Math.min(1, age));
        return start.m_165921_(aim, t);
    }

    public static void charge(CitadelScene.VertexSink sink, Matrix4f model, double charge, double elapsed) {
        // Zero or negative charge draws nothing. Otherwise sides 0 and 1 each get two glows whose
        // size and alpha grow with charge; flare keeps the outer alpha between 0.6 and 1.0 of its
        // peak, flickering faster as charge rises.
        if (charge <= 0) return;
        for (int side = 0; side < 2; ++side) {
            Vec3 mouth = muzzle(model, side);
            double flare = 0.8 + 0.2 * Math.sin(elapsed * (3 + charge * 9));
            PraetorScene.glow(sink, mouth, 5 + charge * 23, 0xFF8A32, (int) (charge * flare * 190));
            PraetorScene.glow(sink, mouth, 2 + charge * 7, 0xFFF6DB, (int) (charge * 220));
            for (int i = 0; i < 3; ++i) {
                // Each ring's phase is offset by a third, so the three rings are staggered. As
                // phase rises the first numeric argument shrinks from 32 toward 4 while the last
                // grows; charge 1 with phase 0.5 gives 18 and 55.
                double phase = (elapsed * (0.35 + charge * 0.55) + i / 3.0) % 1;
                PraetorScene.ring(sink, mouth, 4 + (1 - phase) * 28, 0.6 + charge,
                    0xECA86B, (int) (charge * phase * 110));
            }
        }
    }

    public static void flight(CitadelScene.VertexSink sink, Vec3 start, Vec3 end, double age,
            double total, int side, float partial) {
        // Draws the default bunker-buster discharge at the launch point.
        discharge(sink, start, age, partial);
    }

    public static void discharge(CitadelScene.VertexSink sink, Vec3 muzzle, double age, float partial) {
        discharge(sink, muzzle, age, partial, "crusty_chunks:bunker_buster_projectile");
    }

    public static void discharge(CitadelScene.VertexSink sink, Vec3 muzzle, double age, float partial,
            String payload) {
        // The bunker buster gets a flash for ages below 1.10 and five fading puffs until age 4.
        // Every other payload gets only a short flash that ends after 0.55.
        if (payload.equals("crusty_chunks:bunker_buster_projectile")) {
            if (age < 0 || age >= 4.0) return;
            if (age < 1.10) {
                // Strength falls linearly from 1 at age 0 to 0 at 1.10. At age 0.55 it is 0.5, so
                // the first glow's alpha is 115.
                double strength = Math.max(0, 1 - age / 1.10);
                PraetorScene.glow(sink, muzzle, 38 + age * 100, 0xFF8F38,
                    (int) (strength * 230));
                PraetorScene.glow(sink, muzzle, 18 + age * 30, 0xFFF9EC,
                    (int) (strength * 255 * partial));
                PraetorScene.ring(sink, muzzle, 5 + age * 95, 2.6, 0xFFD2A1,
                    (int) (strength * 180));
            }
            if (age < 4.0) {
                for (int i = 0; i < 5; ++i) {
                    // Steps of 2.399 rad put the five puffs at different headings around the
                    // muzzle. Their offsets grow with age (6·age sideways, 5·age in the middle
                    // component), and alpha falls from 85 to 0 at age 4.
                    double angle = (i * 2.399);
                    Vec3 puff = muzzle.m_82520_(Math.cos(angle) * age * 6,
                        age * 5, Math.sin(angle) * age * 6);
                    PraetorScene.glow(sink, puff, 5 + age * 5, 0x656269,
                        (int) ((1 - age / 4.0) * 85));
                }
            }
            return;
        }
        // Age 0.55 itself is still drawn, with zero strength.
        if (age < 0 || age > 0.55) return;
        double strength = 1 - age / 0.55;
        PraetorScene.glow(sink, muzzle, 4.0 + age * 16.0, 0xFFB666, (int) (strength * 190));
        PraetorScene.glow(sink, muzzle, 2.0 + age * 5.0, 0xFFF6DC, (int) (strength * 230 * partial));
    }
}
