// Stand-in for Forge's NamedGuiOverlay (not the real class): one overlay of the in-game HUD, by its id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id) {}
