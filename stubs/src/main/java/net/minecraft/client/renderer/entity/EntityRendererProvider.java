// Stand-in for Minecraft's EntityRendererProvider (not the real interface): makes an entity type's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is made with (the game's models and textures, which are not kept here). */
    class Context {
    }
}
