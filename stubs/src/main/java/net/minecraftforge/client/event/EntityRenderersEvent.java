// Stand-in for Forge's EntityRenderersEvent (not the real class): mods register their entity and block entity renderers at client setup; the launcher prints each one.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            EntityRenderDispatcher.register(type, provider);
            // Unlike Forge's event, this stub also prints each registration, with the type's
            // registry id, to standard output.
            System.out.println("[host] entity renderer for " + BuiltInRegistries.f_256780_.m_7981_(type));
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            BlockEntityRenderDispatcher.register(type, provider);
            // Same extra print as for entity renderers.
            System.out.println("[host] block entity renderer for " + BuiltInRegistries.f_257049_.m_7981_(type));
        }
    }
}
