/*
 * Builds a model of the citadel from coloured boxes, split into flat four-corner faces, at two
 * detail levels, and decides which faces damage hides. build places boxes through box, or through
 * radialBox, which first spins a box around the vertical axis. After each arm is added, its faces
 * are re-tagged in place from a saved start index, with the arm index and a fracture id. hidden
 * compares a damage value, such as the one from damage(), against the threshold of the face's
 * fracture in FRACTURES. Both face lists are built once, when the class loads.
 */
package net.dorvavan.ffbox.client.citadel;

import java.util.ArrayList;
import java.util.List;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.world.phys.Vec3;

public final class CitadelMesh {
    /**
     * xyz holds the four corners as twelve floats, in x, y, z order. arm is -1 for faces outside
     * the six arms. fracture is 0 for none; otherwise it is a 1-based id.
     */
    public record Face(float[] xyz, int color, boolean armour, int arm, int fracture) {}
    public record Fracture(int id, int arm, Vec3 vent, double threshold, double smokeSize) {}

    /**
     * hidden looks up a fracture by fracture() - 1, so the ids must stay 1 to 6 in this order.
     * Each vent is rotated to its arm's angle, in steps of 60 degrees.
     */
    public static final List<Fracture> FRACTURES = List.of(
        new Fracture(1, 2, radialPoint(5.5, -0.35, 0, 2), 0.25, 1.7),
        new Fracture(2, 3, radialPoint(5.5, -0.35, 0, 3), 0.50, 1.7),
        new Fracture(3, 4, radialPoint(5.5, -0.35, 0, 4), 0.75, 1.7),
        new Fracture(4, 0, radialPoint(8.7, -0.65, -1.8, 0), 0.58, 0.85),
        new Fracture(5, 5, radialPoint(8.7, -0.65, 1.8, 5), 0.84, 0.85),
        new Fracture(6, 1, radialPoint(11.3, -0.70, 0, 1), 0.92, 0.70));

    /**
     * FAR uses 16 ring segments and no detail boxes. NEAR adds the detail boxes and uses 32
     * segments.
     */
    public static final List<Face> FAR = build(false);
    public static final List<Face> NEAR = build(true);
    private CitadelMesh() {}

    private static List<Face> build(boolean detail) {
        List<Face> f = new ArrayList<>();
        box(f, 0, 0, 0, 2.4f, 8.0f, 2.4f, 0xc4d8dc, false, 0);
        box(f, 0, 5.3f, 0, 0.8f, 3, 0.8f, 0x88afbc, false, 0);
        box(f, 0, -4.3f, 0, 1.2f, 2, 1.2f, 0x749da8, false, 0);
        box(f, 0, 1.5f, 0, 4.4f, 1.7f, 4.4f, 0x60787f, true, 0);
        if (detail) {
            for (int layer = 0; layer < 5; layer++) {
                // The five bands sit at y = -2.8, -1.35, 0.1, 1.55 and 3.0.
                float y = -2.8f + layer * 1.45f;
                box(f, 0, y, 0, 2.65f, 0.13f, 2.65f, 0x43565e, true, 0);
                for (int side = 0; side < 4; side++) {
                    double a = side * Math.PI / 2;
                    radialBox(f, 1.24f, y + 0.35f, 0, 0.10f, 0.20f, 1.65f, 0xf0dc9a, true, a);
                    radialBox(f, 1.31f, y + 0.32f, 0.52f, 0.12f, 0.30f, 0.09f, 0x526777, true, a);
                }
            }
            for (int exhaust = 0; exhaust < 4; exhaust++) {
                double a = exhaust * Math.PI / 2;
                radialBox(f, 1.10f, 5.0f, 0, 0.42f, 4.1f, 0.42f, 0x526975, false, a);
                radialBox(f, 1.15f, 6.6f, 0, 0.15f, 0.16f, 0.15f, 0xb9f7f0, true, a);
            }
        }
        int rings = detail ? 32 : 16;
        for (int i = 0; i < rings; i++) {
            double a = i * Math.PI * 2 / rings;
            for (int r = 0; r < 2; r++) {
                float rr = r == 0 ? 5.6f : 4.4f;
                float y = r == 0 ? 0 : 2.0f;
                // Passing -a turns each segment's width to point outward and its depth along the
                // ring. The depth is the arc per segment times 1.05, so neighbours overlap. For
                // the outer FAR ring: 5.6 * 2π / 16 * 1.05 ≈ 2.31.
                box(f, (float) Math.cos(a) * rr, y, (float) Math.sin(a) * rr,
                    0.65f, r == 0 ? 0.65f : 0.25f, (float) (rr * 2 * Math.PI / rings * 1.05), i % 4 == 0 ? 0xbccbc9 : 0x526d78, true, -a);
                if (detail && r == 0 && i % 2 == 0) {
                    float yy = 0.39f;
                    box(f, (float) Math.cos(a) * rr, yy, (float) Math.sin(a) * rr, 0.50f, 0.08f, 0.65f, i % 4 == 0 ? 0xd4b46c : 0x244959, true, -a);
                }
            }
        }
        for (int arm = 0; arm < 6; arm++) {
            // The loop at the end of this arm re-tags every face from this index onward.
            int start = f.size();
            double a = arm * Math.PI / 3.0;
            radialBox(f, 7.0f, -0.8f, 0, 7.5f, 0.9f, 1.35f, 0x728c96, false, a);
            radialBox(f, 4.0f, -0.2f, 0, 3.4f, 1.2f, 2.0f, 0xb0bbba, true, a);
            radialBox(f, 10.7f, -0.6f, 0, 1.5f, 1.8f, 2.4f, 0x97aab0, true, a);
            radialBox(f, 6.0f, 0, 0, 0.5f, 2.0f, 0.5f, 0x8cd5d0, true, a);
            if (detail) {
                for (int lane = 0; lane < 6; lane++) {
                    float len = 4.3f + lane * 1.0f;
                    radialBox(f, len, -0.22f, 0, 0.14f, 0.14f, 1.45f, 0xbbd6d9, true, a);
                    radialBox(f, len, -0.30f, 0.72f, 0.22f, 0.15f, 0.09f, 0xffe6a0, true, a);
                    radialBox(f, len, -0.35f, -0.72f, 0.22f, 0.15f, 0.09f, 0xffe6a0, true, a);
                    radialBox(f, len, -0.12f, 0, 0.58f, 0.11f, 0.76f, lane % 2 == 0 ? 0x425c6c : 0x8c5d5a, true, a);
                }
                radialBox(f, 3.9f, 1.2f, 0, 0.75f, 3.3f, 0.75f, 0x72828b, true, a);
                radialBox(f, 10.7f, 0.33f, 0, 1.7f, 0.12f, 2.6f, 0x475c69, true, a);
                radialBox(f, 10.8f, -0.3f, 1.23f, 0.8f, 0.25f, 0.05f, 0xddc98a, true, a);
                radialBox(f, 10.8f, -0.3f, -1.23f, 0.8f, 0.25f, 0.05f, 0xddc98a, true, a);
            }
            // Side plates; the outer plate and the outer cells carry the side fracture, if any.
            for (int side : new int[]{-1, 1}) {
                // Only the outer side of arm 0 and of arm 5 gets a fracture, 4 and 5. Every other
                // side passes 0.
                int fracture = arm == 0 && side == -1 ? 4 : arm == 5 && side == 1 ? 5 : 0;
                radialBox(f, 8.05f, -0.75f, side * 1.8f, 1.3f, 0.12f, 1.8f, 0x386378, true, a);
                // The tagging starts at foot, so only the outer plate's six faces are tagged, not
                // the inner plate added just before.
                int foot = f.size(); radialBox(f, 9.35f, -0.75f, side * 1.8f, 1.3f, 0.12f, 1.8f, 0x386378, true, a); fracture(f, foot, fracture);
                for (int seg = 0; detail && seg < 4; seg++) {
                    int leg = f.size();
                    radialBox(f, 7.7f + seg * 0.64f, -0.65f, side * 1.8f, 0.045f, 0.06f, 1.8f, 0xadc1a1, true, a);
                    // Only the two outermost cells, segments 2 and 3, take the side fracture.
                    if (seg >= 2) fracture(f, leg, fracture);
                }
            }
            int crystal = f.size(); radialBox(f, 12.0f, -0.8f, 0, 1.4f, 0.22f, 0.7f, 0xbcccd0, true, a);
            // The tip crystal of arm 1 is the one part that fracture 6 hides.
            if (arm == 1) fracture(f, crystal, 6);
            // Face is immutable, so each face is replaced. Its arm index is written here, and its
            // fracture is kept unless an override applies.
            for (int i = start; i < f.size(); i++) f.set(i, new Face(f.get(i).xyz(), f.get(i).color(), f.get(i).armour(), arm,
                // Arms 2-4 belong entirely to fractures 1-3.
                (arm >= 2 && arm <= 4) ? arm - 1 : f.get(i).fracture()));
        }
        return List.copyOf(f);
    }

    /**
     * Every face from start to the current end of the list is tagged. It must therefore be called
     * right after the boxes it is meant for.
     */
    private static void fracture(List<Face> faces, int start, int fracture) {
        for (int i = start; i < faces.size(); i++) {
            Face old = faces.get(i);
            faces.set(i, new Face(old.xyz(), old.color(), old.armour(), old.arm(), fracture));
        }
    }

    private static Vec3 radialPoint(double x, double y, double z, int arm) {
        // This is a rotation by arm * 60 degrees about Y; arm 0 leaves the point unchanged.
        double a = arm * Math.PI / 3;
        return new Vec3(x * Math.cos(a) - z * Math.sin(a), y,
            x * Math.sin(a) + z * Math.cos(a));
    }

    private static void radialBox(List<Face> out, float x, float y, float z, float w, float h, float d,
                                  int color, boolean armour, double a) {
        // Rotate the box centre around the Y axis, then turn the box itself to match.
        float rx = (float) (x * Math.cos(a) - z * Math.sin(a));
        float rz = (float) (x * Math.sin(a) + z * Math.cos(a));
        box(out, rx, y, rz, w, h, d, color, armour, -a);
    }

    /**
     * The rotation here uses the opposite sign of the one in radialBox. That is why radialBox
     * passes -a.
     */
    private static void box(List<Face> out, float x, float y, float z, float w, float h, float d,
                            int color, boolean armour, double a) {
        // These are the eight corners, centred on the origin, offset by half the width, height and
        // depth.
        float[][] v = {{-w/2,-h/2,-d/2},{w/2,-h/2,-d/2},{w/2,h/2,-d/2},{-w/2,h/2,-d/2},
                       {-w/2,-h/2,d/2},{w/2,-h/2,d/2},{w/2,h/2,d/2},{-w/2,h/2,d/2}};
        // Each row gives the corner indices of one face, in this order: -z, +z, -x, +x, top,
        // bottom. shade[k] goes with row k, so the top face is full brightness and the bottom face
        // is darkest.
        int[][] q = {{0,1,2,3},{5,4,7,6},{4,0,3,7},{1,5,6,2},{3,2,6,7},{4,5,1,0}};
        // Fixed per-face brightness.
        float[] shade = {0.74f,0.92f,0.62f,0.82f,1,0.48f};
        for (int k = 0; k < 6; k++) {
            float[] flat = new float[12];
            for (int i = 0; i < 4; i++) {
                float[] s = v[q[k][i]];
                flat[i*3] = x + (float) (s[0]*Math.cos(a) + s[2]*Math.sin(a));
                // Height is never rotated, because boxes only turn about the vertical axis.
                flat[i*3+1] = y + s[1];
                flat[i*3+2] = z + (float) (-s[0]*Math.sin(a) + s[2]*Math.cos(a));
            }
            // Each channel is scaled and truncated on its own. Because every shade is at most 1,
            // no channel can go over 255. For example, red 0xc4 (196) * 0.74 becomes 145.
            int rgb = (int) (((color >> 16) & 255) * shade[k]) << 16
                    | (int) (((color >> 8) & 255) * shade[k]) << 8
                    | (int) ((color & 255) * shade[k]);
            // -1 and 0 are placeholders; build overwrites them for arm faces.
            out.add(new Face(flat, rgb, armour, -1, 0));
        }
    }

    /**
     * Arms 2 to 4 are the ones wholly tagged with fractures 1 to 3.
     */
    public static boolean lostArm(Face face) { return face.arm() >= 2 && face.arm() <= 4; }

    public static boolean hidden(Face face, double damage) {
        // The comparison is strict. Damage 0.5 hides fracture 1 (0.25) but not fracture 2 (0.50).
        return face.fracture() > 0 && damage > FRACTURES.get(face.fracture() - 1).threshold();
    }

    public static double damage(double tick, long impact, float lead) {
        // The window runs from 350 after impact until 500 before the beam ends, and tick is placed
        // within it by CitadelTimeline.smooth.
        return CitadelTimeline.smooth(impact + 350L, CitadelTimeline.beamEnd(impact, lead) - 500.0, tick);
    }

    /** Darkened grey of the colour's luminance. */
    public static int damagedColor(int color) {
        // These are the Rec. 709 luma weights, which sum to 1. White gives 255, then 255 * 0.76 =
        // 193.8, which becomes grey 193.
        double luminance = ((color >> 16) & 255) * 0.2126
            + ((color >> 8) & 255) * 0.7152 + (color & 255) * 0.0722;
        int part = (int) (luminance * 0.76);
        return part << 16 | part << 8 | part;
    }
}
