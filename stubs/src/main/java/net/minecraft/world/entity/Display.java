// Stand-in for Minecraft's Display (not the real class): an entity that only shows something (nothing is drawn here);
// it keeps and saves the display settings it was given.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] KEYS = {"transformation", "interpolation_duration", "start_interpolation", "width", "height",
            "view_range", "billboard", "brightness", "shadow_radius", "shadow_strength", "glow_color_override"};
    private final CompoundTag settings = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The setting names this kind of display keeps. */
    protected String[] keys() { return KEYS; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        for (String key : keys()) if (tag.m_128441_(key)) settings.m_128365_(key, tag.m_128423_(key).m_6426_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String key : settings.m_128431_()) tag.m_128365_(key, settings.m_128423_(key).m_6426_());
    }

    /** A display of a block state. */
    public static class BlockDisplay extends Display {
        private static final String[] KEYS = java.util.stream.Stream.concat(java.util.Arrays.stream(Display.KEYS),
                java.util.stream.Stream.of("block_state")).toArray(String[]::new);

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected String[] keys() { return KEYS; }
    }
}
