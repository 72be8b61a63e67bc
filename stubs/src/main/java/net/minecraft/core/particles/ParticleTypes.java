// Stand-in for Minecraft's ParticleTypes (not the real class): the vanilla particles the mods spawn (spawning shows nothing).
package net.minecraft.core.particles;

/**
 * Holds only some vanilla particle types, each made from its id and registered nowhere, unlike the
 * game's class, which registers every type in the particle type registry.
 */
public final class ParticleTypes {
    private ParticleTypes() {}

    /** FLAME */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("minecraft:flame");
    /** FLASH */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("minecraft:flash");
    /** LARGE_SMOKE */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("minecraft:large_smoke");
    /** LAVA */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("minecraft:lava");
    /** PORTAL */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("minecraft:portal");
    /** SMOKE */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("minecraft:smoke");
    /** CAMPFIRE_COSY_SMOKE */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("minecraft:campfire_cosy_smoke");
    /** REVERSE_PORTAL */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("minecraft:reverse_portal");
    /** WITCH */
    public static final SimpleParticleType f_123799_ = new SimpleParticleType("minecraft:witch");
    /** END_ROD */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:end_rod");
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("minecraft:explosion_emitter");
    /** EXPLOSION */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("minecraft:explosion");
    /** ELECTRIC_SPARK */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("minecraft:electric_spark");
}
