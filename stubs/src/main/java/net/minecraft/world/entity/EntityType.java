// Stand-in for Minecraft's EntityType (not the real class): a kind of entity, its size, and how to make one.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** ZOMBIE: the host's plain hostile mob */
    public static final EntityType<Mob> f_20501_ = register("zombie", new EntityType<>(Mob::new, MobCategory.MONSTER, 0.6F, 1.95F, 20.0F));
    /** PLAYER: players are made by the server, never by the type */
    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6F, 1.8F, 20.0F));
    /** ITEM: a dropped item stack */
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, 0.0F));
    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", new EntityType<>(LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, 0.0F));
    /** BLOCK_DISPLAY */
    public static final EntityType<Display.BlockDisplay> f_268573_ = register("block_display", new EntityType<>(Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F, 0.0F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float maxHealth;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float maxHealth) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation(name), type);
    }

    /** byString: the registered type with that id */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.f_256780_.m_7745_(key));
    }

    /** create */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    /** The health a living entity of this type starts with (its base max health). */
    public float maxHealth() { return maxHealth; }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    /** The type's width (and depth). */
    public float width() { return width; }

    /** The type's height. */
    public float height() { return height; }

    /** getDescriptionId */
    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public String toString() { return "EntityType[" + m_20675_() + ", " + category + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    /** How a mod describes a new entity type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange: the host's entity tracking uses one range for all (ChunkMap) */
        public Builder<T> m_20702_(int chunks) { return this; }

        /** updateInterval: the host's entity tracking uses one interval for all (ChunkMap) */
        public Builder<T> m_20717_(int ticks) { return this; }

        /** fireImmune: the stand-in's fire does no damage, so nothing to keep */
        public Builder<T> m_20719_() { return this; }

        /** build; the id is the registry's business */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, 20.0F);
        }
    }
}
