/*
 * An incoming Praetor payload entity. The server sets it up with configure and then, on each
 * running tick, moves it towards its destination at a speed set by its kind, clipping against
 * blocks. On impact it plays effects and calls PraetorCombat.impact, and PraetorCombat.lost is
 * called if it is shot, times out or reaches unloaded terrain. KIND and LANDED are synced entity
 * data so clients can pick trail particles and stop the trail after landing. Mission, target and
 * destination live only on the server and persist through the save and load overrides.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class PraetorOrdnance extends Entity {
    public static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ffbox");
    /**
     * TYPES must be registered on the mod event bus for TYPE to resolve.
     */
    public static final RegistryObject<EntityType<PraetorOrdnance>> TYPE = TYPES.register("praetor_ordnance",
            () -> EntityType.Builder.<PraetorOrdnance>m_20704_(PraetorOrdnance::new, MobCategory.MISC)
                    .m_20699_(1.2f, 2.4f).m_20702_(12).m_20717_(2).m_20719_()
                    .m_20712_("ffbox:praetor_ordnance"));
    /**
     * Synced so the client can read it for particle choice; it is 0 until configure sets it.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(PraetorOrdnance.class, EntityDataSerializers.f_135028_);
    /**
     * 0 while in flight. Kind 2 sets it to 1 on touchdown, and after that it counts the ticks
     * since landing.
     */
    private static final EntityDataAccessor<Integer> LANDED = SynchedEntityData.m_135353_(PraetorOrdnance.class, EntityDataSerializers.f_135028_);
    /**
     * All-zero placeholders until configure runs; these are never sent to clients.
     */
    private UUID mission = new UUID(0, 0);
    private UUID target = new UUID(0, 0);
    private Vec3 destination = Vec3.f_82478_;
    /**
     * Counts only the ticks on which PraetorCombat.canRun allowed the payload to run, so the
     * timeout pauses along with the mission.
     */
    private int age;
    private int interpolationSteps;
    private Vec3 interpolationTarget = Vec3.f_82478_;

    /** Client-side position updates are eased towards the target over the given steps in tick. */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        this.interpolationTarget = new Vec3(x, y, z);
        // Clamped to at least 1 because tick divides by this count.
        this.interpolationSteps = Math.max(1, steps);
    }

    public PraetorOrdnance(EntityType<? extends PraetorOrdnance> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(LANDED, 0);
    }

    public UUID mission() {
        return mission;
    }

    public int kind() {
        return f_19804_.m_135370_(KIND);
    }

    public int landed() {
        return f_19804_.m_135370_(LANDED);
    }

    public void configure(UUID mission, UUID target, int kind, Vec3 destination) {
        this.mission = mission;
        this.target = target;
        this.destination = destination;
        // Only the kind is synced; configure must run before the first server tick, or the payload
        // heads for the origin.
        this.f_19804_.m_135381_(KIND, kind);
    }

    @Override
    public boolean m_6087_() {
        // Can be targeted only while alive and still in flight.
        return !m_213877_() && landed() == 0;
    }

    @Override
    public boolean m_6469_(DamageSource source, float damage) {
        // Client calls, non-positive damage and damage with no responsible entity are ignored. Any
        // other hit counts as an interception.
        if (m_9236_().f_46443_ || damage <= 0 || source.m_7639_() == null) return false;
        PraetorCombat.lost(this, "Incoming payload intercepted");
        m_146870_();
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            if (interpolationSteps > 0) {
                // Moves by 1/steps of the remaining distance. With 3 steps it covers 1/3, then
                // 1/2, then all of what is left, and so ends exactly on the target.
                m_146884_(m_20182_().m_165921_(interpolationTarget, 1.0 / interpolationSteps));
                interpolationSteps--;
            }
            // Trail every other tick, and only before landing.
            if (landed() == 0 && f_19797_ % 2 == 0) m_9236_().m_7106_(kind() == 2 ? ParticleTypes.f_123777_ : ParticleTypes.f_123744_, m_20185_(), m_20186_() + 1.5, m_20189_(), 0, 0.03, 0);
            return;
        }
        // The end check comes before canRun, so a finished mission removes the payload even while
        // it is held.
        if (PraetorCombat.ended(this, mission)) {
            m_146870_();
            return;
        }
        if (!PraetorCombat.canRun(this, mission)) return;
        // 600 running ticks, which is 30 seconds at 20 ticks per second.
        if (++age > 20 * 30) {
            PraetorCombat.lost(this, "Payload flight timed out");
            m_146870_();
            return;
        }
        // Once landed it no longer moves. Impact fires when the counter reaches 20, 19 ticks after
        // touchdown, and the entity is discarded once the counter passes 80.
        if (landed() > 0) {
            f_19804_.m_135381_(LANDED, landed() + 1);
            if (landed() == 20) PraetorCombat.impact(this);
            if (landed() > 80) m_146870_();
            return;
        }

        Vec3 from = m_20182_();
        double remaining = Math.max(0, m_20186_() - destination.f_82480_);
        // Kind 2 slows to 1.1 blocks per tick within 12 blocks above its destination and moves at
        // 3.8 higher up. Kind 3 moves at 12 and every other kind at 6. Example: kind 2 at 30 above
        // the destination moves 3.8, and at 10 above moves 1.1.
        double speed = kind() == 2 ? remaining < 12 ? 1.1 : 3.8 : kind() == 3 ? 12.0 : 6.0;
        // The step is capped at the remaining distance plus 0.1, so the last step lands just past
        // the destination instead of a full speed beyond it.
        Vec3 delta = destination.m_82546_(from).m_82541_().m_82490_(Math.min(speed, from.m_82554_(destination) + 0.1));
        Vec3 to = from.m_82549_(delta);
        if (!m_9236_().m_46805_(BlockPos.m_274446_(to))) {
            PraetorCombat.lost(this, "Payload entered unloaded terrain");
            m_146870_();
            return;
        }
        // The ray stops at solid blocks and at any fluid, so a water surface also counts as a hit.
        BlockHitResult hit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this));
        // The destination test compares height only, so a payload that reaches the destination
        // height counts as landed wherever it is horizontally.
        boolean impact = hit.m_6662_() != HitResult.Type.MISS || to.f_82480_ <= destination.f_82480_ + 0.1;
        m_20256_(delta);
        // A block hit puts the payload 0.08 above the hit point, reaching the destination height
        // snaps it to the destination, and otherwise it moves on to the next point.
        m_146884_(impact ? hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_().m_82520_(0, 0.08, 0) : destination : to);
        if (!impact) return;
        m_20256_(Vec3.f_82478_);
        ServerLevel level = (ServerLevel) m_9236_();
        level.m_8767_(kind() == 3 ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, m_20185_(), m_20186_() + 1, m_20189_(), kind() == 3 ? 3 : 1, 1, 0.4, 1, 0);
        level.m_8767_(ParticleTypes.f_123777_, m_20185_(), m_20186_(), m_20189_(), kind() == 2 ? 30 : 12, 1.5, .4, 1.5, .05);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, kind() == 3 ? 3f : 1.7f, kind() == 2 ? 0.6f : 0.8f);
        // Kind 2 waits for the landed countdown before impact; every other kind impacts and is
        // removed on the same tick.
        if (kind() == 2) {
            f_19804_.m_135381_(LANDED, 1);
        } else {
            PraetorCombat.impact(this);
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128362_("mission", mission); tag.m_128362_("target", target); tag.m_128405_("kind", kind());
        tag.m_128405_("landed", landed()); tag.m_128405_("age", age); tag.m_128347_("dx", destination.f_82479_);
        tag.m_128347_("dy", destination.f_82480_); tag.m_128347_("dz", destination.f_82481_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A payload without both ids cannot rejoin a mission, so it is removed on load.
        if (!tag.m_128403_("mission") || !tag.m_128403_("target")) {
            m_146870_();
            return;
        }
        mission = tag.m_128342_("mission"); target = tag.m_128342_("target");
        // Kind is clamped to 0..3, and landed and age to non-negative values.
        f_19804_.m_135381_(KIND, Math.max(0, Math.min(3, tag.m_128451_("kind"))));
        f_19804_.m_135381_(LANDED, Math.max(0, tag.m_128451_("landed")));
        age = Math.max(0, tag.m_128451_("age"));
        destination = new Vec3(tag.m_128459_("dx"), tag.m_128459_("dy"), tag.m_128459_("dz"));
        // A non-finite squared length means a NaN or infinite coordinate, and the payload is
        // removed.
        if (!Double.isFinite(destination.m_82556_())) m_146870_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
