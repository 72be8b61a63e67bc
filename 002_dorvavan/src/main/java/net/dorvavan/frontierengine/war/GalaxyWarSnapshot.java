/*
 * Builds a read-only picture of the galaxy war from server state. capture reads the saved
 * GalaxyWarState and adds a fixed Earth entry for the overworld first. It then adds one Planet per
 * tracked liberation entry, carrying its faction, escalation and the size of its level's player
 * list, and bundles the config thresholds, overworld game time and map operations. The compact
 * constructors copy both lists and clamp each Planet's values, so every snapshot holds normalized,
 * unmodifiable data.
 */
package net.dorvavan.frontierengine.war;

import java.util.List;

import net.dorvavan.frontierengine.api.GalaxyMapOperation;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Immutable server-authored view of the live campaign map.
 */
public record GalaxyWarSnapshot(
        boolean warEnabled,
        ResourceLocation activeFront,
        float enemyPressure,
        float counterattackThreshold,
        float fortifyThreshold,
        long serverGameTime,
        List<Planet> planets,
        List<GalaxyMapOperation> operations) {

    /**
     * Earth uses the overworld id, and capture skips that id in the liberation table so Earth is
     * listed only once.
     */
    public static final ResourceLocation EARTH =
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld");
    public static final GalaxyWarSnapshot EMPTY = new GalaxyWarSnapshot(false, null, 0f,
            100f, 60f, 0L, List.of(), List.of());

    /**
     * List.copyOf makes both lists unmodifiable, and it throws if a list or any element is null.
     */
    public GalaxyWarSnapshot {
        planets = List.copyOf(planets);
        operations = List.copyOf(operations);
    }

    public static GalaxyWarSnapshot capture(MinecraftServer server) {
        GalaxyWarState state = GalaxyWarState.get(server);
        // The list is sized for every tracked planet plus the Earth entry, which is added first
        // and so always sits at index 0.
        List<Planet> planets = new java.util.ArrayList<>(state.liberation.size() + 1);

        ServerLevel overworld = server.m_129783_();
        planets.add(new Planet(EARTH, "frontier", 100f, 0f, false,
                overworld.m_6907_().size(), true, false));

        for (var entry : state.liberation.entrySet()) {
            ResourceLocation id = entry.getKey();
            if (EARTH.equals(id)) {
                continue;
            }
            // A tracked id whose dimension is not loaded yields null here; the planet is still
            // listed, with zero deployed players.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            int deployed = level == null ? 0 : level.m_6907_().size();
            planets.add(new Planet(id, state.factionOf(id), entry.getValue(),
                    state.escalationOf(id), id.equals(state.activeFront), deployed,
                    false, true));
        }

        return new GalaxyWarSnapshot(FrontierEngineConfig.galaxyWar, state.activeFront,
                state.enemyPressure, (float) FrontierEngineConfig.galaxyCounterattackThreshold,
                (float) FrontierEngineConfig.galaxyFortifyThreshold,
                server.m_129783_().m_46467_(), planets, GalaxyMapOperations.capture(server));
    }

    public record Planet(ResourceLocation id, String faction, float liberation, float escalation,
                         boolean activeFront, int deployedPlayers, boolean homeworld,
                         boolean campaignWorld) {
        /**
         * For example, liberation 130 becomes 100, escalation -2 becomes 0, and a null or blank
         * faction becomes "hostile".
         */
        public Planet {
            faction = faction == null || faction.isBlank() ? "hostile" : faction;
            liberation = Math.max(0f, Math.min(100f, liberation));
            escalation = Math.max(0f, escalation);
            deployedPlayers = Math.max(0, deployedPlayers);
        }
    }
}
