// Stand-in for Minecraft's Explosion (not the real class): rays from the centre break the blocks they reach and the entities around are hurt by how close and how exposed they are.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.breaksBlocks = breaksBlocks;
    }

    /** getPosition (Forge) */
    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /** getDirectSourceEntity: what exploded, or null */
    public Entity m_253049_() { return source; }

    /** getIndirectSourceEntity: the living entity to blame (the exploding one, or who fired or lit it), or null */
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) return living;
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }

    /** getToBlow: the blocks this explosion breaks (listeners of Detonate may take some out) */
    public List<BlockPos> m_46081_() { return toBlow; }

    /** getSeenPercent: the share of points over the entity's box that have a clear line to the centre */
    public static float m_46064_(Vec3 center, Entity entity) {
        AABB box = entity.m_20191_();
        double sx = 1.0 / (box.m_82362_() * 2 + 1), sy = 1.0 / (box.m_82376_() * 2 + 1), sz = 1.0 / (box.m_82385_() * 2 + 1);
        int seen = 0, all = 0;
        for (double fx = 0; fx <= 1; fx += sx) {
            for (double fy = 0; fy <= 1; fy += sy) {
                for (double fz = 0; fz <= 1; fz += sz) {
                    Vec3 point = new Vec3(box.f_82288_ + box.m_82362_() * fx, box.f_82289_ + box.m_82376_() * fy, box.f_82290_ + box.m_82385_() * fz);
                    if (entity.m_9236_().m_45547_(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).m_6662_() == HitResult.Type.MISS) seen++;
                    all++;
                }
            }
        }
        return all == 0 ? 0 : (float) seen / all;
    }

    /**
     * Sends rays from the centre through a 16x16x16 grid of directions; each carries a strength of about the radius that every
     * block it passes wears down by its explosion resistance, and breaks the blocks it still has strength for. Then Forge's
     * Detonate event sees the blocks and entities, and the entities within twice the radius are hurt.
     */
    void explode() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / len * 0.3;
                    dy = dy / len * 0.3;
                    dz = dz / len * 0.3;
                    double strength = radius * (0.7 + level.f_46441_.m_188500_() * 0.6);
                    double px = x, py = y, pz = z;
                    for (; strength > 0; strength -= 0.225) {
                        BlockPos pos = BlockPos.m_274561_(px, py, pz);
                        if (level.m_151570_(pos)) break;
                        BlockState state = level.m_8055_(pos);
                        if (!state.m_60795_()) {
                            strength -= (state.m_60734_().m_7325_() + 0.3) * 0.3;
                            if (strength > 0 && breaksBlocks && state.m_60800_(level, pos) >= 0) blocks.add(pos);
                        }
                        px += dx;
                        py += dy;
                        pz += dz;
                    }
                }
            }
        }
        toBlow.addAll(blocks);

        double reach = radius * 2;
        Vec3 center = getPosition();
        List<Entity> entities = level.m_6249_(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1), e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this));
        for (Entity e : entities) {
            double distance = Math.sqrt(e.m_20182_().m_82557_(center)) / reach;
            if (distance > 1) continue;
            double impact = (1 - distance) * m_46064_(center, e);
            float damage = (float) ((impact * impact + impact) / 2 * 7 * reach + 1);
            e.m_6469_(level.m_269111_().m_269036_(source, m_252906_()), damage);
        }
    }

    /** Plays the bang and breaks the blocks (no drops; the mods never ask for fire). */
    void finish() {
        Level.printSound(new ResourceLocation("entity.generic.explode"), x, y, z);
        for (BlockPos pos : toBlow) {
            if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
