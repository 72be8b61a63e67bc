/*
 * Follows the projectiles fired for PRAETOR missions. create builds a tagged arrow-type
 * projectile, and the event handlers track it as it spawns child projectiles, leaves its level or
 * hits something. Each tagged entity carries its mission id under RECEIPT, which the handlers use
 * to find the mission in PraetorCombatData. Removals are queued in the static removed map and
 * applied by maintain, which also calls m_146870_ on payloads whose mission is no longer running
 * or that sit inside a server claim.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class PraetorWarium {
    public static final PraetorWarium INSTANCE = new PraetorWarium();
    public static final String RECEIPT = "ffbox_praetor_native";
    /**
     * Maps entity id to mission id for tagged entities that left their level; left fills it and
     * maintain drains it. Because it is static it outlives a server, until stopped clears it.
     */
    private static final Map<UUID, UUID> removed = new HashMap<>();

    private PraetorWarium() {
    }

    public static boolean available(String id) {
        return ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(id));
    }

    public static Entity create(ServerLevel level, PraetorCombatData.Mission m,
            PraetorCombatData.Flight f) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(f.payload));
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        // Only AbstractArrow subclasses are accepted; any other entity built from the payload id
        // has m_146870_ called on it, and null is returned.
        if (!(entity instanceof AbstractArrow shot)) {
            if (entity != null) entity.m_146870_();
            return null;
        }

        shot.m_20084_(f.id);
        shot.m_7678_(f.entry.f_82479_, f.entry.f_82480_, f.entry.f_82481_, 0f, 0f);
        shot.m_6686_(f.velocity.f_82479_, f.velocity.f_82480_, f.velocity.f_82481_,
                (float) f.velocity.m_82553_(), 0f);
        // The two artillery payloads pass 20.0 and 7 to m_36781_ and m_36735_; every other payload
        // passes 5.0 and 5.
        boolean shell = f.payload.equals("crusty_chunks:artillery_fire_projectile")
                || f.payload.equals("crusty_chunks:gas_artillery_projectile");
        shot.m_20242_(true);
        shot.m_36762_(true);
        shot.m_36781_(shell ? 20.0D : 5.0D);
        shot.m_36735_(shell ? 7 : 5);
        shot.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        shot.f_19859_ = shot.m_146908_();
        shot.f_19860_ = shot.m_146909_();
        shot.f_19812_ = true;
        // This mission tag is what child, left, impact and maintain test for.
        shot.getPersistentData().m_128362_(RECEIPT, m.id);
        return shot;
    }

    @SubscribeEvent
    public void child(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Projectile child)) return;
        Entity owner = child.m_19749_();
        // Acts only on a projectile whose owner carries RECEIPT and whose m_6095_ is the same
        // object as the child's.
        if (owner == null || owner.m_6095_() != child.m_6095_()
                || !owner.getPersistentData().m_128403_(RECEIPT)) return;

        PraetorCombatData data = PraetorCombatData.get(level.m_7654_());
        PraetorCombatData.Mission m =
                data.missions.get(owner.getPersistentData().m_128342_(RECEIPT));
        if (m == null || !m.active()) {
            event.setCanceled(true);
            return;
        }
        // The child takes the owner's place in payloads only if the owner is still tracked, so an
        // owner that has already been dropped adds no children.
        if (m.payloads.remove(owner.m_20148_())) {
            m.payloads.add(child.m_20148_());
            child.getPersistentData().m_128362_(RECEIPT, m.id);
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public void left(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel)
                || !entity.getPersistentData().m_128403_(RECEIPT)) return;
        // A chunk unload keeps the payload tracked; any other removal is queued for maintain.
        if (entity.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) return;
        removed.put(entity.m_20148_(), entity.getPersistentData().m_128342_(RECEIPT));
    }

    /**
     * LOWEST priority lets other handlers decide first, and an impact they already cancelled is
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void impact(ProjectileImpactEvent event) {
        if (event.isCanceled()) return;
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)
                || !projectile.getPersistentData().m_128403_(RECEIPT)) return;

        PraetorCombatData data = PraetorCombatData.get(level.m_7654_());
        PraetorCombatData.Mission m =
                data.missions.get(projectile.getPersistentData().m_128342_(RECEIPT));
        // A missing or inactive mission, or a hit point inside a server claim, cancels the impact
        // and calls m_146870_ on the projectile.
        if (m == null || !m.active() || !PraetorClaims.outsideServerClaim(level,
                BlockPos.m_274446_(event.getRayTraceResult().m_82450_()))) {
            event.setCanceled(true);
            projectile.m_146870_();
            return;
        }
        m.confirmedImpact = true;
        data.m_77762_();
    }

    public static void maintain(MinecraftServer server, PraetorCombatData data) {
        // Queued removals are applied first. The map is cleared afterwards, so entries that left
        // adds during the loop below wait for the next call.
        removed.forEach((id, mission) -> {
            PraetorCombatData.Mission m = data.missions.get(mission);
            if (m != null && m.payloads.remove(id)) data.m_77762_();
        });
        removed.clear();

        for (PraetorCombatData.Mission m : data.missions.values()) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, new ResourceLocation(m.dimension)));
            if (level == null) continue;
            // Iterates over a copy of payloads. Ids whose entity is not loaded, or lacks the tag,
            // stay in the list rather than being dropped.
            for (UUID id : new ArrayList<>(m.payloads)) {
                Entity entity = level.m_8791_(id);
                if (entity == null
                        || !entity.getPersistentData().m_128403_(RECEIPT)) continue;
                if (!m.active() || data.paused
                        || m.phase == PraetorCombatData.Phase.SUSPENDED
                        || !PraetorClaims.outsideServerClaim(level,
                        entity.m_20183_())) {
                    entity.m_146870_();
                }
            }
        }
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent e) {
        // Drops queued removals so that ids from a stopped server are not applied to the next
        // server's data.
        removed.clear();
    }
}
