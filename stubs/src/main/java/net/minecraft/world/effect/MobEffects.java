// Stand-in for Minecraft's MobEffects (not the real class): the vanilla effects the mods use, registered under their ids.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    /** DAMAGE_BOOST (strength) */
    public static final MobEffect f_19600_ = register("strength", MobEffectCategory.BENEFICIAL, 0x932423);
    /** REGENERATION */
    public static final MobEffect f_19605_ = register("regeneration", MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    /** DAMAGE_RESISTANCE */
    public static final MobEffect f_19606_ = register("resistance", MobEffectCategory.BENEFICIAL, 0x99453A);
    /** POISON */
    public static final MobEffect f_19614_ = register("poison", MobEffectCategory.HARMFUL, 0x4E9331);
    /** ABSORPTION */
    public static final MobEffect f_19617_ = register("absorption", MobEffectCategory.BENEFICIAL, 0x2552A5);
    /** GLOWING */
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL, 0x94A061);
    /** SLOW_FALLING */
    public static final MobEffect f_19591_ = register("slow_falling", MobEffectCategory.BENEFICIAL, 0xFFEFD1);

    private MobEffects() {}

    /**
     * Each effect here is a plain MobEffect with only a category and colour, with no attribute
     * modifiers, unlike Minecraft, where strength adds an attack damage modifier.
     */
    private static MobEffect register(String id, MobEffectCategory category, int color) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation(id), new MobEffect(category, color));
    }
}
