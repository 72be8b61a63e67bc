/*
 * Draws the watch console's decoration: a tilted cube planet made of 384 coloured quads, spinning
 * and bobbing above the block, with a flat ring beneath it. The planet quads are built once in a
 * static list, and the ring's unit-circle points are precomputed. The render pass only transforms
 * and emits vertices through one buffer. Time comes from the level's game time, so nothing is
 * drawn for a console that has no level.
 */
package net.dorvavan.ffbox.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.dorvavan.ffbox.common.blockentity.WatchConsoleBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.joml.Matrix4f;

/** Watch console — a small pixel planet turning slowly above the console, with a thin
 *  ring drawn beneath it. */
public final class FrontierConsoleRenderer implements BlockEntityRenderer<WatchConsoleBlockEntity> {

    // Sea, land, paler land, and snow at the poles.
    private static final List<Pixel> EARTH = earth();

    private static final int SEGMENTS = 48;
    /**
     * One more entry than SEGMENTS so segment i can read i + 1 on the last segment; entry 48 is at
     * angle 2π, the same point as entry 0, closing the ring.
     */
    private static final float[] RING_X = new float[SEGMENTS + 1];
    private static final float[] RING_Z = new float[SEGMENTS + 1];
    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            RING_X[i] = (float) Math.cos(i * Math.PI * 2 / SEGMENTS);
            RING_Z[i] = (float) Math.sin(i * Math.PI * 2 / SEGMENTS);
        }
    }

    public FrontierConsoleRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void m_6922_(WatchConsoleBlockEntity console, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (console.m_58904_() == null) {
            return;
        }
        // Game time wraps at 24000 ticks, so 48010 ticks with partial 0.5 gives 10.5. At 0.18
        // degrees per tick, one wrap is 4320 degrees, exactly 12 turns, so the spin has no visible
        // jump at the wrap.
        float time = console.m_58904_().m_46467_() % 24_000 + partial;
        // The planet and the ring both draw through this one consumer.
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110502_());

        // The planet, bobbing gently while it turns.
        pose.m_85836_();
        // Centres on the block, lifts 1.35 blocks, and bobs by at most 0.012 blocks.
        pose.m_85837_(0.5, 1.35 + Math.sin(time * 0.025) * 0.012, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 0.18f));
        // The second rotation is a fixed 12-degree tilt applied after the spin.
        pose.m_252781_(Axis.f_252403_.m_252977_(12.0f));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        for (Pixel pixel : EARTH) {
            float[] xyz = pixel.vertices;
            // Each pixel holds 12 floats, four corners of x, y and z, so the loop emits one quad.
            for (int i = 0; i < 12; i += 3) {
                vertex(vertices, matrix, xyz[i], xyz[i + 1], xyz[i + 2], pixel.color);
            }
        }
        pose.m_85849_();

        // A thin ring below the planet, every fourth segment brighter.
        pose.m_85836_();
        pose.m_85837_(0.5, 1.08, 0.5);
        matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i < SEGMENTS; i++) {
            // Segments 0, 4, 8 … 44 (12 of 48) use the brighter, more opaque colour: alpha 0xa0
            // against 0x58.
            int color = i % 4 == 0 ? 0xa0c2f1f0 : 0x5867cbbb;
            // Each quad spans radius 0.43 to 0.419 between two adjacent angles, a band 0.011 wide.
            vertex(vertices, matrix, RING_X[i] * 0.43f, 0, RING_Z[i] * 0.43f, color);
            vertex(vertices, matrix, RING_X[i] * 0.419f, 0, RING_Z[i] * 0.419f, color);
            vertex(vertices, matrix, RING_X[(i + 1)] * 0.419f, 0, RING_Z[(i + 1)] * 0.419f, color);
            vertex(vertices, matrix, RING_X[(i + 1)] * 0.43f, 0, RING_Z[(i + 1)] * 0.43f, color);
        }
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        return 48;
    }

    /**
     * Twelve floats of corner positions plus one ARGB colour.
     */
    private record Pixel(float[] vertices, int color) {}

    /** Six 8×8 faces of coloured quads forming a small cube planet. */
    private static List<Pixel> earth() {
        // 6 faces × 8 × 8 = 384 quads.
        List<Pixel> result = new ArrayList<>(6 * 8 * 8);
        for (int face = 0; face < 6; face++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Colour chosen per two-by-two block of pixels, with ice caps near the poles.
                    int cell = Math.floorMod(x / 2 * 173 + y / 2 * 281 + face * 97, 23);
                    // Faces 0 to 3 are the sides and get ice only on their top row, x 2 to 5.
                    // Faces 4 and 5 are top and bottom and get a diamond of Manhattan distance
                    // under 3 from (3,3).
                    boolean pole = face < 4 ? (y == 7 && x >= 2 && x <= 5)
                            : Math.abs(x - 3) + Math.abs(y - 3) < 3;
                    int color = pole ? 0xc0bbe7e8
                            : cell < 9 ? 0xc075c7a0   // land
                            : cell < 11 ? 0xc0b8d6ab  // paler land
                            : 0xb0509cbd;             // sea
                    // Example: x=0, y=0, face 0 sums to 0, so that pixel is a highlight.
                    if (!pole && (x * 3 + y * 5 + face) % 19 == 0) {
                        color = 0xc0cae6e5;           // scattered highlight
                    }
                    // Steps of 0.05 from -0.2: x=7 gives 0.15, and its far edge 0.2, so each face
                    // spans the cube's half-width of 0.2.
                    float u = -0.2f + x * 0.05f;
                    float v = -0.2f + y * 0.05f;
                    float[] xyz = new float[12];
                    corner(xyz, 0, face, u, v);
                    corner(xyz, 3, face, u + 0.05f, v);
                    corner(xyz, 6, face, u + 0.05f, v + 0.05f);
                    corner(xyz, 9, face, u, v + 0.05f);
                    result.add(new Pixel(xyz, color));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Maps a face-local (u,v) onto one of the six cube faces at ±0.2; any face number above 4
     * lands on the bottom face.
     */
    private static void corner(float[] out, int i, int face, float u, float v) {
        switch (face) {
            case 0 -> { out[i] = u; out[i + 1] = v; out[i + 2] = 0.2f; }
            case 1 -> { out[i] = -u; out[i + 1] = v; out[i + 2] = -0.2f; }
            case 2 -> { out[i] = 0.2f; out[i + 1] = v; out[i + 2] = -u; }
            case 3 -> { out[i] = -0.2f; out[i + 1] = v; out[i + 2] = u; }
            case 4 -> { out[i] = u; out[i + 1] = 0.2f; out[i + 2] = -v; }
            default -> { out[i] = u; out[i + 1] = -0.2f; out[i + 2] = v; }
        }
    }

    private static void vertex(VertexConsumer consumer, org.joml.Matrix4f matrix,
                               float x, float y, float z, int color) {
        // The colour is packed ARGB. Alpha uses >>> because 0xc0… is negative as an int: >> 24
        // would give -64, >>> gives 192.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24)
                .m_5752_();
    }
}
