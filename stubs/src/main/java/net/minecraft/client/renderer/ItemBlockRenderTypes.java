// Stand-in for Minecraft's ItemBlockRenderTypes (not the real class): the render layer a block or fluid is drawn in; nothing is drawn here, so setting one only prints it.
package net.minecraft.client.renderer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {}

    /** setRenderLayer of a block */
    public static void setRenderLayer(Block block, RenderType type) {
        System.out.println("[host] render layer of block " + BuiltInRegistries.f_256975_.m_7981_(block) + ": " + type);
    }

    /** setRenderLayer of a fluid */
    public static void setRenderLayer(Fluid fluid, RenderType type) {
        System.out.println("[host] render layer of fluid " + BuiltInRegistries.f_257020_.m_7981_(fluid) + ": " + type);
    }
}
