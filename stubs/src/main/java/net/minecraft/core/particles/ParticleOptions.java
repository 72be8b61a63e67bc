// Stand-in for Minecraft's ParticleOptions (not the real interface): a particle to spawn, with its settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
