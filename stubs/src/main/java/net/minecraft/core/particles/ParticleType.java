// Stand-in for Minecraft's ParticleType (not the real class): a kind of particle, known by its id.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String id;

    protected ParticleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
