// Stand-in for Minecraft's GameRenderer (not the real class): the camera and the built-in shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    /** getPositionColorShader, by its plain name */
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    /** getMainCamera */
    public Camera m_109153_() { return mainCamera; }

    /** getMainCamera, by its plain name */
    public Camera getMainCamera() { return mainCamera; }
}
