// Stand-in for Mojang's Window (not the real class): the game window's size in pixels and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getGuiScaledWidth */
    public int m_85445_() { return getGuiScaledWidth(); }

    /** getGuiScaledHeight */
    public int m_85446_() { return getGuiScaledHeight(); }

    public int getGuiScaledWidth() { return (int) Math.ceil((double) width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil((double) height / guiScale); }
}
