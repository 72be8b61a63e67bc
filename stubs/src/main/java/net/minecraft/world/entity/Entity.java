// Stand-in for Minecraft's Entity (not the real class): anything that moves in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getId */
    public int m_19879_() { return id; }

    /** setUUID */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    /** level */
    public Level m_9236_() { return level; }

    /** Moves the entity to another level (the host does the bookkeeping). */
    public void setLevel(Level level) { this.level = level; }

    /** getServer */
    public MinecraftServer m_20194_() { return level instanceof ServerLevel sl ? sl.m_7654_() : null; }

    /** position */
    public Vec3 m_20182_() { return position; }

    /** getX */
    public double m_20185_() { return position.f_82479_; }

    /** getY */
    public double m_20186_() { return position.f_82480_; }

    /** getZ */
    public double m_20189_() { return position.f_82481_; }

    /** setPos */
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }

    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    /** chunkPosition */
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** setYRot */
    public void m_146922_(float yaw) { yRot = yaw; }

    /** distanceToSqr to another entity */
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }

    /** tick */
    public void m_8119_() {
    }

    /** isRemoved */
    public boolean m_213877_() { return removed; }

    /** discard */
    public void m_146870_() { removed = true; }

    /** isAlive */
    public boolean m_6084_() { return !removed; }

    /** kill */
    public void m_6074_() { m_146870_(); }

    /** interact: a player right-clicks this entity */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** getTags */
    public Set<String> m_19880_() { return tags; }

    /** addTag */
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** getName */
    public Component m_7755_() { return Component.m_237115_(type.m_20675_()); }

    /** load: reads the entity's saved fields */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            var list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", m_20185_())
                + ", y=" + String.format("%.2f", m_20186_()) + ", z=" + String.format("%.2f", m_20189_()) + "]";
    }
}
