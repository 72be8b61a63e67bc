// Stand-in for Minecraft's EntityRenderDispatcher (not the real class): the renderer of each entity type, made from the providers registered at client setup, asked to draw the client's entities (into buffers that are discarded); types with none (vanilla's) get one that draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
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

    /** render: the entity's renderer draws it with the pose stack at (x, y, z) from the camera; whether its type has a renderer of its own */
    public <E extends Entity> boolean m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
        return renderer != none;
    }
}
