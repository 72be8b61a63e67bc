/*
 * Builds two unmodifiable face lists for one static model out of three primitives: outlines
 * extruded into beveled plates, eight-sided hollow tubes, and axis-aligned boxes. Each primitive
 * appends quads to a shared list. Every quad holds four xyz vertices, a packed RGB color with its
 * shading already applied, and a material index. Mirrored parts come from one loop run with side
 * -1 and 1. NEAR differs from FAR only by the boxes gated on the detail flag.
 */
package net.dorvavan.ffbox.client.praetor;

import java.util.ArrayList;
import java.util.List;

/** Static mesh; NEAR adds detail faces that FAR leaves out. */
public final class PraetorMesh {
    // material indexes TEXTURES
    public record Face(float[] xyz, int color, int material) {}
    /**
     * Both lists are built once when the class loads. NEAR carries 396 more faces than FAR: 48
     * boxes from the per-side detail loop and 18 centre boxes, six faces each.
     */
    public static final List<Face> FAR = build(false), NEAR = build(true);
    public static final String[] TEXTURES = {"minecraft:textures/block/iron_block.png",
            "minecraft:textures/block/deepslate_tiles.png", "minecraft:textures/block/white_concrete.png"};
    private PraetorMesh() {}

    /**
     * Detail only adds faces and never moves shared ones, so FAR's faces appear in NEAR in the
     * same relative order.
     */
    private static List<Face> build(boolean detail) {
        var out = new ArrayList<Face>();
        plate(out, new float[][]{{-9, -34}, {9, -34}, {16, -22}, {10, 8}, {4, 32}, {-4, 32}, {-10, 8}, {-16, -22}}, -5, 3, 0x75818B, 0);
        plate(out, new float[][]{{-7, -29}, {7, -29}, {10, -19}, {6, 7}, {2, 24}, {-2, 24}, {-6, 7}, {-10, -19}}, 3, 6, 0xB9BEC1, 0);
        plate(out, new float[][]{{-5, -23}, {5, -23}, {6, 2}, {2, 16}, {-2, 16}, {-6, 2}}, -10, -6, 0x47545A, 1);


        box(out, 0, -10.7f, -4, 5, 1.3f, 12, 0xBC792D, 0);
        box(out, 0, -11.5f, -4, 3.5f, 0.25f, 9, 0xFFA75A, 2);
        plate(out, new float[][]{{-5, -25}, {5, -25}, {7, -18}, {4, -8}, {-4, -8}, {-7, -18}}, 6, 10, 0x838C93, 0);
        box(out, 0, 10.6f, -16, 8, 1, 3, 0x24353D, 1);
        box(out, 0, 10.65f, -14.45f, 6, 0.35f, 0.15f, 0xFFC679, 2);
        box(out, 0, 12f, -21, 1, 6, 1, 0xC1C7C9, 0);

        // side -1 builds the negative-X half and side 1 the positive half. mirror flips fresh
        // literal arrays in place, so the change never leaks into the other pass.
        for (int side : new int[]{-1, 1}) {
            plate(out, mirror(new float[][]{{9, -24}, {21, -33}, {25, -26}, {24, -4}, {19, 6}, {13, -3}}, side), -3, 2, 0x66747E, 0);
            plate(out, mirror(new float[][]{{17, -27}, {21, -29}, {23, -24}, {22, -9}, {19, -5}, {17, -12}}, side), 2, 4, 0xA9B1B5, 0);
            plate(out, mirror(new float[][]{{7, -9}, {15, -9}, {17, -3}, {17, 12}, {14, 19}, {9, 18}, {7, 9}}, side), -4, 4, 0xAEB6BB, 0);
            tube(out, side * 12, 0.2f, 13, 42.8f, 3.1f, 1.6f, 0xA1ABB2);
            for (int i = 0; i < 3; i++) tube(out, side * 12, 0.2f, 18 + i * 8, 20 + i * 8, 3.65f, 3.1f, 0x52626D);
            box(out, side * 12, 0.2f, 41.8f, 2.5f, 2.5f, 0.1f, 0x201A15, 1);

            box(out, side * 15.8f, 0, 8, .5f, 3, 13, 0xB97A38, 0);
            box(out, side * 21, -3, 6, 5, 5, 8, 0x53626C, 1);
            tube(out, side * 21, -3, 9, 25, 1.25f, .65f, 0xABB1B4);
            box(out, side * 7, -5, 14, 3.5f, 3.5f, 15, 0x303E48, 1);
            for (int i = 0; i < 3; i++) box(out, side * (6.1f + i * .85f), -5, 21.9f, .5f, 2.1f, .2f, 0xDFAA60, 2);
            tube(out, side * 12, 0, -37, -30, 4, 2.8f, 0x505F69);
            box(out, side * 12, 0, -36.5f, 3.6f, 3.6f, .12f, 0xFFC979, 2);
            tube(out, side * 21, 0, -33, -28, 2.3f, 1.5f, 0x59666E);
            box(out, side * 21, 0, -32.5f, 2, 2, .1f, 0xFFB75F, 2);
            for (int i = 0; i < 5; i++) {
                box(out, side * 20, 5.2f, -24 + i * 3, 3, .35f, 1, 0x394952, 1);
                box(out, side * 5.8f, 5.8f, -6 + i * 4, .3f, .4f, 1.8f, 0xF3C985, 2);
            }
            box(out, side * 8, -1, -15, 2, 3, 9, 0x222D36, 1);
            if (detail) for (int i = 0; i < 8; i++) {
                box(out, side * 13, 5.9f, -5 + i * 2.5f, 5, .15f, .3f, 0x3D4F58, 1);
                box(out, side * 23.7f, 0, -25 + i * 2.6f, .4f, 2.5f, 1, 0x2B3B44, 1);
                box(out, side * 5, -7.8f, -16 + i * 3, .4f, .5f, 1.2f, 0xF6B56B, 2);
            }
        }
        // k picks one of three spots: 0 gives (0, 15, -21), 1 gives (-8, 7, -18) and 2 gives (8,
        // 7, -18). The second box of each pair is a smaller material 2 insert half a unit higher.
        for (int k = 0; k < 3; k++) {
            box(out, k == 0 ? 0 : k == 1 ? -8 : 8, k == 0 ? 15 : 7, k == 0 ? -21 : -18, 2.5f, .8f, 3, 0xBAC0C7, 0);
            box(out, k == 0 ? 0 : k == 1 ? -8 : 8, k == 0 ? 15.5f : 7.5f, k == 0 ? -21 : -18, 1.5f, .25f, 2, 0xE4994C, 2);
        }
        if (detail) for (int i = 0; i < 9; i++) { box(out, 0, 7.8f, -8 + i * 3, 4, .2f, .25f, 0x55606B, 1);
            box(out, 0, -8.3f, -20 + i * 3, 4, .2f, .5f, 0xB9874B, 0); }
        return List.copyOf(out);
    }
    /**
     * With s = 1 nothing changes; the same array comes back either way.
     */
    private static float[][] mirror(float[][] p, int s) { for (float[] P : p) P[0] *= s; return p; }

    /**
     * Only the first four vertices are copied, three floats each. Passing one point twice yields a
     * triangle stored as a quad, which plate's caps rely on.
     */
    private static void face(List<Face> out, int color, int material, float[]... v) {
        float[] a = new float[12];
        for (int i = 0; i < 4; i++) System.arraycopy(v[i], 0, a, i * 3, 3);
        out.add(new Face(a, color, material));
    }

    /** Shared top/side/bottom plate prism. */
    private static void plate(List<Face> out, float[][] poly, float bottom, float top,
                              int color, int material) {
        // The centre is the plain average of the outline points, not an area centroid. The first
        // hull outline gives (0, -4).
        float cx = 0, cz = 0; for (float[] p : poly) { cx += p[0]; cz += p[1]; }
        cx /= poly.length; cz /= poly.length;
        float shoulder = top + 1.7f;
        // Each edge emits four faces, so an n-point outline yields 4n faces. The modulo joins the
        // last point back to point 0.
        for (int i = 0; i < poly.length; i++) {
            float[] a = poly[i], b = poly[(i + 1) % poly.length];
            float[] al = {a[0], bottom, a[1]}, bl = {b[0], bottom, b[1]};
            float[] ah = {a[0], top, a[1]}, bh = {b[0], top, b[1]};
            // Bevel points keep 82% of their distance from the centre. With centre (0, -4), point
            // (16, -22) becomes (13.12, -18.76), raised to top + 1.7.
            float[] ai = {cx + (a[0] - cx) * .82f, shoulder, cz + (a[1] - cz) * .82f};
            float[] bi = {cx + (b[0] - cx) * .82f, shoulder, cz + (b[1] - cz) * .82f};
            face(out, shade(color, .60f), material, al, bl, bh, ah);      // side wall
            face(out, shade(color, .82f), material, ah, bh, bi, ai);      // shoulder bevel
            face(out, color, material, ai, bi, new float[]{cx, shoulder, cz}, new float[]{cx, shoulder, cz});
            face(out, shade(color, .46f), material, bl, al, new float[]{cx, bottom, cz}, new float[]{cx, bottom, cz});
        }
    }

    /**
     * Red, green and blue are scaled by k and truncated; with k at most 1, no channel spills into
     * its neighbour. For 0x75818B at .60, the channels 117, 129 and 139 become 70, 77 and 83,
     * which gives 0x464D53.
     */
    private static int shade(int c, float k) {
        return ((int) (((c >> 16) & 255) * k) << 16) | ((int) (((c >> 8) & 255) * k) << 8) | (int) ((c & 255) * k);
    }

    /**
     * The tube runs along Z from back to front around (x, y). It is made of eight 45-degree
     * segments with three faces each, 24 in all. No ring closes the back end.
     */
    private static void tube(List<Face> out, float x, float y, float back, float front, float outer, float inner, int color) {
        for (int i = 0; i < 8; i++) {
            // Wall brightness uses each segment's start angle: segment 2 (sa = 1) gets .95 and
            // segment 6 (sa = -1) gets .65.
            double a = Math.PI * i / 4, b = Math.PI * (i + 1) / 4;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
            float[] ofa = {x + ca * outer, y + sa * outer, front}, ofb = {x + cb * outer, y + sb * outer, front};
            float[] oba = {x + ca * outer, y + sa * outer, back}, obb = {x + cb * outer, y + sb * outer, back};
            float[] ia = {x + ca * inner, y + sa * inner, front}, ib = {x + cb * inner, y + sb * inner, front};
            // outer wall shaded by height, then front rim, then dark inner bore
            face(out, shade(color, .65f + .30f * (sa + 1) / 2), 0, oba, obb, ofb, ofa);
            face(out, shade(color, .85f), 0, ofa, ofb, ib, ia);
            face(out, 0x202C33, 1, ia, ib, new float[]{ib[0], ib[1], back}, new float[]{ia[0], ia[1], back});
        }
    }

    private static void box(List<Face> out, float cx, float cy, float cz, float sx, float sy, float sz, int color, int material) {
        float[][] p = {
            {-sx / 2, -sy / 2, -sz / 2}, {sx / 2, -sy / 2, -sz / 2}, {sx / 2, sy / 2, -sz / 2}, {-sx / 2, sy / 2, -sz / 2},
            {-sx / 2, -sy / 2, sz / 2}, {sx / 2, -sy / 2, sz / 2}, {sx / 2, sy / 2, sz / 2}, {-sx / 2, sy / 2, sz / 2}};
        // Faces run -Z, +Z, -X, +X, +Y, -Y, paired index by index with the factors below, so +Y is
        // brightest and -Y darkest.
        int[][] idx = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        float[] shade = {0.80f, 0.92f, 0.72f, 0.85f, 1.0f, 0.55f};
        for (int f = 0; f < 6; f++) {
            float[] xyz = new float[12];
            for (int i = 0; i < 4; i++) {
                float[] v = p[idx[f][i]]; xyz[i * 3] = cx + v[0]; xyz[i * 3 + 1] = cy + v[1]; xyz[i * 3 + 2] = cz + v[2];
            }
            float s = material == 2 ? 1 : shade[f]; // material 2 faces keep full brightness
            int c = ((int) (((color >> 16) & 255) * s) << 16) | ((int) (((color >> 8) & 255) * s) << 8) | (int) ((color & 255) * s);
            out.add(new Face(xyz, c, material));
        }
    }
}
