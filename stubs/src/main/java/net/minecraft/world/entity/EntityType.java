// Stand-in for Minecraft's EntityType (not the real class): a kind of entity and how to make one.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** ZOMBIE: the host's plain hostile mob */
    public static final EntityType<Mob> f_20501_ = register("zombie", new EntityType<>(Mob::new, 20.0F));

    private final EntityFactory<T> factory;
    private final float maxHealth;

    public EntityType(EntityFactory<T> factory, float maxHealth) {
        this.factory = factory;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation(name), type);
    }

    /** create */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    /** The health a living entity of this type starts with. */
    public float maxHealth() { return maxHealth; }

    /** getDescriptionId */
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }
}
