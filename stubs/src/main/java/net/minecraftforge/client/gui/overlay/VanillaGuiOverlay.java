// Stand-in for Forge's VanillaGuiOverlay (not the real class): the vanilla overlays of the in-game HUD the stand-in draws.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String path) {
        this.type = new NamedGuiOverlay(new ResourceLocation("minecraft", path));
    }

    public NamedGuiOverlay type() { return type; }

    public ResourceLocation id() { return type.id(); }
}
