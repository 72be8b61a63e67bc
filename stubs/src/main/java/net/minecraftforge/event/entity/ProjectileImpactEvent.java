// Stand-in for Forge's ProjectileImpactEvent (not the real class): a projectile hit something; cancelling stops the hit.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    private final HitResult ray;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
    }

    public Projectile getProjectile() { return (Projectile) getEntity(); }

    public HitResult getRayTraceResult() { return ray; }
}
