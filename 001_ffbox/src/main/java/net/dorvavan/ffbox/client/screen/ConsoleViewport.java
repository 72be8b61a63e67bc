/*
 * Holds the scale and top-left offset that fit a fixed-size canvas into the screen. It converts
 * points both ways: localX/localY map screen coordinates into canvas space, and screenX/screenY
 * map them back, rounding to whole pixels.
 */
package net.dorvavan.ffbox.client.screen;

/** Scales and centres a fixed-size canvas on the screen, leaving a 6-pixel margin. */
public record ConsoleViewport(
        int width,
        int height,
        float scale,
        float x,
        float y
) {
    /**
     * Takes the smaller of the two axis ratios so the whole canvas fits, and keeps the scale at
     * 0.01 or more so localX and localY never divide by zero. For example, a 500x340 canvas on a
     * 1012x700 screen gives scale min(2.0, 2.02) = 2.0, with x = 6 and y = 10.
     */
    public static ConsoleViewport fit(int width, int height, int screenWidth,
            int screenHeight) {
        float scale = Math.max(0.01F, Math.min(
                (screenWidth - 12.0F) / width,
                (screenHeight - 12.0F) / height));
        return new ConsoleViewport(width, height,
                scale,
                (screenWidth - width * scale) / 2.0F,
                (screenHeight - height * scale) / 2.0F);
    }

    public double localX(double screenX) {
        return (screenX - x) / scale;
    }

    public double localY(double screenY) {
        return (screenY - y) / scale;
    }

    public int screenX(int localX) {
        return Math.round(x + localX * scale);
    }

    public int screenY(int localY) {
        return Math.round(y + localY * scale);
    }
}
