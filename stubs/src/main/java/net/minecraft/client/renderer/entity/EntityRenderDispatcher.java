// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): the renderer of each entity type, made from the providers registered at client setup; types with none (vanilla's) get one that draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;

public class EntityRenderDispatcher {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity> none;

    /** The renderers are made once the client starts, from the providers registered by then. */
    public EntityRenderDispatcher() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
        none = new EntityRenderer<>(context) {
            @Override
            public ResourceLocation m_5478_(Entity entity) { return InventoryMenu.f_39692_; }
        };
    }

    /** An entity type's renderer provider (client setup). */
    public static void register(EntityType<?> type, EntityRendererProvider<?> provider) {
        PROVIDERS.put(type, provider);
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        return renderer == null ? none : (EntityRenderer<? super T>) renderer;
    }
}
