// Stand-in for Mojang's PoseStack (not the real class): a stack of transform matrices, computed with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose */
    public void m_85849_() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    /** last */
    public Pose m_85850_() { return poses.getLast(); }

    /** translate (double) */
    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    /** translate (float) */
    public void m_252880_(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }

    /** mulPose: rotates by a quaternion */
    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** mulPoseMatrix */
    public void m_252931_(Matrix4f matrix) { poses.getLast().pose.mul(matrix); }

    /** mulPoseMatrix, by the plain name ffbox's CitadelProjectionMixin targets */
    public void mulPoseMatrix(Matrix4f matrix) { m_252931_(matrix); }

    /** last, by its plain name */
    public Pose last() { return m_85850_(); }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() { return pose; }

        /** pose, by its plain name */
        public Matrix4f pose() { return pose; }

    }
}
