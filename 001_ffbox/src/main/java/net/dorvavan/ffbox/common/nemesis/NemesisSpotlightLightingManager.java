package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Spotlight lighting is disabled.
 *
 * <p>{@link #update} places nothing. {@link #clear} only removes any temporary light blocks still
 * recorded in the saved orbit data and then forgets them.</p>
 */
public final class NemesisSpotlightLightingManager {
    public static final NemesisSpotlightLightingManager INSTANCE = new NemesisSpotlightLightingManager();

    private NemesisSpotlightLightingManager() {
    }

    /**
     * The same as clear. It exists so a server start can remove lights recorded before a shutdown.
     */
    public synchronized void recoverAndClear(MinecraftServer server) {
        clear(server);
    }

    public synchronized void update(MinecraftServer server, long sequenceId, boolean active, Vec3 focus, float strength, long gameTime) {
        // Deliberately disabled: never place real light blocks for Nemesis effects.
    }

    /**
     * A null server is ignored here, unlike the state authority, which throws.
     */
    public synchronized void clear(MinecraftServer server) {
        if (server == null) return;

        NemesisOrbitSavedData data = NemesisOrbitSavedData.get(server);
        ServerLevel level = server.m_129783_();
        for (long packedPos : data.temporarySpotlightLights()) {
            BlockPos pos = BlockPos.m_122022_(packedPos);
            // Positions outside the level's vertical bounds are skipped but still dropped from the
            // record below.
            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) continue;
            // Loads the chunk first so blocks in unloaded chunks are still checked. Shifting by 4
            // gives chunk coordinates: x=37 is chunk 2, x=-1 is chunk -1.
            level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);

            BlockState state = level.m_8055_(pos);
            // Only the temporary light block type is removed. Anything placed over it since stays.
            if (state.m_60713_(Blocks.f_152480_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        // The record is emptied even for skipped or changed positions, so clear runs each entry at
        // most once.
        data.setTemporarySpotlightLights(new long[0]);
    }

    public synchronized int activeLightCount() {
        return 0;
    }

}
