// Stand-in for Minecraft's Shapes (not the real class): builds VoxelShapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private Shapes() {}

    /** empty: a shape with no boxes */
    public static VoxelShape m_83040_() { return new VoxelShape(List.of()); }

    /** block: the full cube */
    public static VoxelShape m_83144_() { return m_83048_(0, 0, 0, 1, 1, 1); }

    /** box, in block units */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** or: the union of shapes */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.m_83299_());
        for (VoxelShape s : others) all.addAll(s.m_83299_());
        return new VoxelShape(all);
    }

    /** faceShapeOccludes: whether the two shapes together fill the whole face between them (first on the near side, second across the face in that direction) */
    public static boolean m_83152_(VoxelShape first, VoxelShape second, Direction direction) {
        int axis = direction.m_122429_() != 0 ? 0 : direction.m_122430_() != 0 ? 1 : 2;
        boolean positive = direction.m_122429_() + direction.m_122430_() + direction.m_122431_() > 0;
        List<double[]> rects = new ArrayList<>();
        faceRects(first, axis, positive ? 1 : 0, rects);
        faceRects(second, axis, positive ? 0 : 1, rects);
        List<Double> us = new ArrayList<>(List.of(0.0, 1.0)), vs = new ArrayList<>(List.of(0.0, 1.0));
        for (double[] r : rects) {
            us.add(r[0]); us.add(r[2]); vs.add(r[1]); vs.add(r[3]);
        }
        us.sort(null);
        vs.sort(null);
        for (int i = 0; i + 1 < us.size(); i++) {
            for (int j = 0; j + 1 < vs.size(); j++) {
                double u = (us.get(i) + us.get(i + 1)) / 2, v = (vs.get(j) + vs.get(j + 1)) / 2;
                if (u <= 0 || u >= 1 || v <= 0 || v >= 1 || us.get(i).equals(us.get(i + 1)) || vs.get(j).equals(vs.get(j + 1))) continue;
                boolean covered = false;
                for (double[] r : rects) covered |= u > r[0] && u < r[2] && v > r[1] && v < r[3];
                if (!covered) return false;
            }
        }
        return true;
    }

    /** The parts of a shape's boxes lying on the plane axis = at, as (u0, v0, u1, v1) rectangles over the other two axes. */
    private static void faceRects(VoxelShape shape, int axis, double at, List<double[]> out) {
        for (AABB b : shape.m_83299_()) {
            double[] min = {b.f_82288_, b.f_82289_, b.f_82290_}, max = {b.f_82291_, b.f_82292_, b.f_82293_};
            if (at == 1 ? max[axis] < 1 - 1.0E-7 : min[axis] > 1.0E-7) continue;
            int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
            out.add(new double[] {min[u], min[v], max[u], max[v]});
        }
    }
}
