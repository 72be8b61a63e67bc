// Stand-in for Minecraft's Entity (not the real class): anything that moves in a level, with its id, place, motion,
// tags, synched data and Forge's persistent data, saved and loaded as a tag.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private Entity vehicle;
    private final Set<Entity> passengers = new HashSet<>();

    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** tickCount */
    public int f_19797_;
    /** fallDistance */
    public float f_19789_;
    /** xOld: the x at the start of this tick */
    public double f_19790_;
    /** yOld */
    public double f_19791_;
    /** zOld */
    public double f_19792_;
    /** yRotO: the yaw at the start of this tick */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;
    /** hasImpulse: the motion changed and is to be sent to clients */
    public boolean f_19812_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData: each entity class gives its data slots their starting values */
    protected void m_8097_() {
    }

    /** getId */
    public int m_19879_() { return id; }

    /** setId: a client's copy takes the server's id */
    public void m_20234_(int id) { this.id = id; }

    /** getEntityData */
    public SynchedEntityData m_20088_() { return f_19804_; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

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

    /** damageSources: the level's */
    public DamageSources m_269291_() { return level.m_269111_(); }

    /** getPersistentData: Forge's tag for mods' own data, saved with the entity as ForgeData */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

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

    /** setPos */
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /** moveTo: a new place, with the last-tick position following it */
    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19790_ = x;
        f_19791_ = y;
        f_19792_ = z;
    }

    /** moveTo with a new facing */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6027_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    /** lerpTo: where a client is told the entity now is; the stand-in puts it there at once */
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    /** chunkPosition */
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    /** getBbHeight */
    public float m_20206_() { return type.height(); }

    /** getBoundingBox: the type's size, centred on x and z, standing on y */
    public AABB m_20191_() {
        double w = type.width() / 2.0;
        return new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + type.height(), m_20189_() + w);
    }

    /** The eye height above the feet. */
    protected float eyeHeight() { return type.height() * 0.85F; }

    /** getEyeY */
    public double m_20188_() { return m_20186_() + eyeHeight(); }

    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }

    /** getEyePosition between last tick's place and this one's, by the partial tick */
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(f_19790_ + (m_20185_() - f_19790_) * partialTick, f_19791_ + (m_20186_() - f_19791_) * partialTick + eyeHeight(),
                f_19792_ + (m_20189_() - f_19792_) * partialTick);
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** setYRot */
    public void m_146922_(float yaw) { yRot = yaw; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** setXRot */
    public void m_146926_(float pitch) { xRot = pitch; }

    /** distanceToSqr to another entity */
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }

    /** distanceToSqr to a point */
    public double m_20238_(Vec3 point) { return position.m_82557_(point); }

    /** distanceToSqr to a point */
    public double m_20275_(double x, double y, double z) { return position.m_82557_(new Vec3(x, y, z)); }

    /** setInvulnerable */
    public void m_20331_(boolean value) { invulnerable = value; }

    /** isInvulnerableTo: invulnerable entities take only kills and the void */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.bypassesInvulnerability();
    }

    /** setNoGravity */
    public void m_20242_(boolean value) { noGravity = value; }

    /** setSilent */
    public void m_20225_(boolean value) { silent = value; }

    /** setSecondsOnFire: the stand-in keeps the fire's time, which runs down each tick (fire does no damage here) */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }

    /** setShiftKeyDown: the host's sneak line holds Shift or lets it go */
    public void m_20260_(boolean value) { shiftKeyDown = value; }

    /** isCrouching */
    public boolean m_6047_() { return m_6144_(); }

    /** isPickable: whether hits and clicks can aim at it */
    public boolean m_6087_() { return false; }

    /** isPassenger */
    public boolean m_20159_() { return vehicle != null; }

    /** isVehicle */
    public boolean m_20160_() { return !passengers.isEmpty(); }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    /** hurt: a plain entity takes no damage */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /** tick: remembers where the tick started, counts the tick, and lets the fire burn down */
    public void m_8119_() {
        f_19790_ = m_20185_();
        f_19791_ = m_20186_();
        f_19792_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    /** isRemoved */
    public boolean m_213877_() { return removalReason != null; }

    /** getRemovalReason, or null while in the world */
    public RemovalReason m_146911_() { return removalReason; }

    /** remove: takes the entity out of the world (the level drops it at its next tick) */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_8127_();
        for (Entity p : Set.copyOf(passengers)) p.m_8127_();
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** isAlive */
    public boolean m_6084_() { return !m_213877_(); }

    /** kill */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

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

    /** getDisplayName */
    public Component m_5446_() { return m_7755_(); }

    /** createCommandSourceStack: commands run as this entity, at its place, with no permission and no output */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(message -> {}, position, (ServerLevel) level, 0, m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    /** getAddEntityPacket */
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    /** saveWithoutId: writes the entity's fields (and its subclass's) into the tag, and returns it */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", list(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", list(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (silent) tag.m_128379_("Silent", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    private static ListTag list(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    /** load: reads the entity's saved fields; those missing from the tag keep their values */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128425_("Pos", 9)) {
            ListTag pos = tag.m_128437_("Pos", 6);
            m_6027_(number(pos, 0), number(pos, 1), number(pos, 2));
        }
        if (tag.m_128425_("Motion", 9)) {
            ListTag motion = tag.m_128437_("Motion", 6);
            deltaMovement = new Vec3(number(motion, 0), number(motion, 1), number(motion, 2));
        }
        if (tag.m_128425_("Rotation", 9)) {
            ListTag rotation = tag.m_128437_("Rotation", 5);
            m_146922_((float) number(rotation, 0));
            m_146926_((float) number(rotation, 1));
        }
        if (tag.m_128441_("FallDistance")) f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("Fire")) remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Invulnerable")) invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("NoGravity")) noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("Silent")) silent = tag.m_128471_("Silent");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            var list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static double number(ListTag list, int i) {
        return i < list.size() && list.get(i) instanceof NumericTag n ? n.m_7061_() : 0.0;
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", m_20185_())
                + ", y=" + String.format("%.2f", m_20186_()) + ", z=" + String.format("%.2f", m_20189_()) + "]";
    }

    /** Why an entity left the world. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK
    }
}
