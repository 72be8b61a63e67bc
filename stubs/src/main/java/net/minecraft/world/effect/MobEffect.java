// Stand-in for Minecraft's MobEffect (not the real class): a kind of status effect, with its category and colour.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    @Override
    public String toString() { return "MobEffect[" + category + ", #" + Integer.toHexString(color) + "]"; }
}
