// Stand-in for Minecraft's MultiBufferSource (not the real interface): where renderers get their vertex buffers.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
