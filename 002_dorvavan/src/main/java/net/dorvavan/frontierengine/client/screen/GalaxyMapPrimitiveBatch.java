/*
 * Batches flat-coloured 2D shapes into one quad buffer for the galaxy map screen. begin enables
 * blending, sets a shader, starts a quad buffer and captures a matrix from the graphics. Each
 * shape appends four vertices per quad, and flush hands the finished buffer to BufferUploader and
 * resets the state. Calls must run begin, then shapes, then flush: shapes need the builder that
 * begin creates, and a second begin without a flush throws.
 */
package net.dorvavan.frontierengine.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

final class GalaxyMapPrimitiveBatch {
    private BufferBuilder builder;
    private Matrix4f matrix;
    private boolean drawing;

    void begin(GuiGraphics graphics) {
        if (drawing) {
            throw new IllegalStateException("Galaxy map batch is already drawing");
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        matrix = graphics.m_280168_().m_85850_().m_252922_();
        drawing = true;
    }

    void flush() {
        if (!drawing) {
            return;
        }
        // Clearing the fields lets begin run again; calling flush without begin does nothing.
        BufferUploader.m_231202_(builder.m_231175_());
        builder = null;
        matrix = null;
        drawing = false;
    }

    void rect(float left, float top, float right, float bottom, int color) {
        quad(left, top, right, top, right, bottom, left, bottom, color);
    }

    void quad(
            float x0, float y0,
            float x1, float y1,
            float x2, float y2,
            float x3, float y3,
            int color) {
        // Colour is ARGB, and an alpha of zero skips the quad entirely, so fully transparent
        // shapes add no vertices.
        if (color >>> 24 == 0) {
            return;
        }
        vertex(x0, y0, color);
        vertex(x1, y1, color);
        vertex(x2, y2, color);
        vertex(x3, y3, color);
    }

    void line(float x0, float y0, float x1, float y1, float thickness, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A near-zero length would divide by zero, so a degenerate line draws a square centred on
        // the start point, with a side of at least 1.
        if (length < 0.001F) {
            float half = Math.max(0.5F, thickness * 0.5F);
            rect(x0 - half, y0 - half, x0 + half, y0 + half, color);
            return;
        }
        float half = Math.max(0.5F, thickness * 0.5F);
        // The offset is (-dy, dx) normalised and scaled by half the thickness; a horizontal line
        // with dx=10, dy=0 and thickness 2 gives nx=0, ny=1, a 2-unit band.
        float nx = -dy / length * half;
        float ny = dx / length * half;
        quad(x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny, color);
    }

    void ellipse(
            float centerX,
            float centerY,
            float radiusX,
            float radiusY,
            float startDegrees,
            float endDegrees,
            int segments,
            float thickness,
            int color) {
        // At least 3 segments; the arc moves from start to end degrees in equal angular steps,
        // each drawn as a line, so 0 to 90 over 3 segments visits 0, 30, 60 and 90.
        int safeSegments = Math.max(3, segments);
        double previous = Math.toRadians(startDegrees);
        float previousX = centerX + (float) Math.cos(previous) * radiusX;
        float previousY = centerY + (float) Math.sin(previous) * radiusY;
        for (int segment = 1; segment <= safeSegments; segment++) {
            float progress = (float) segment / safeSegments;
            double angle = Math.toRadians(startDegrees + (endDegrees - startDegrees) * progress);
            float nextX = centerX + (float) Math.cos(angle) * radiusX;
            float nextY = centerY + (float) Math.sin(angle) * radiusY;
            line(previousX, previousY, nextX, nextY, thickness, color);
            previousX = nextX;
            previousY = nextY;
        }
    }

    /**
     * The corners lie at top, right, bottom and left, each at radius from the centre.
     */
    void diamond(float centerX, float centerY, float radius, int color) {
        quad(
                centerX, centerY - radius,
                centerX + radius, centerY,
                centerX, centerY + radius,
                centerX - radius, centerY,
                color);
    }

    private void vertex(float x, float y, int color) {
        builder.m_252986_(matrix, x, y, 0.0F)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF,
                        color & 0xFF, color >>> 24)
                .m_5752_();
    }
}
