// Stand-in for Minecraft's SimpleParticleType (not the real class): a particle kind with no settings, itself the options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(String id) {
        super(id);
    }
}
