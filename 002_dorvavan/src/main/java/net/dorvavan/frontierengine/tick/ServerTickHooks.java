package net.dorvavan.frontierengine.tick;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Maintains the per-tick {@link ActiveChunks} set. Runs at the START of each level tick so
 * the rest of the tick sees a fresh window.
 */
@Mod.EventBusSubscriber(modid = "frontierengine", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerTickHooks {
    private ServerTickHooks() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        // The event fires in both phases. Acting on START alone rebuilds the window once per level
        // tick, so the rest of that tick reads the current window.
        if (e.phase != TickEvent.Phase.START) return;
        // Client levels raise this event too, and only server levels get a window.
        if (e.level instanceof ServerLevel sl) {
            ActiveChunks.update(sl);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel sl) {
            // Removing the unloaded dimension's set stops isActive from reporting its last window.
            ActiveChunks.clear(sl.m_46472_());
        }
    }
}
