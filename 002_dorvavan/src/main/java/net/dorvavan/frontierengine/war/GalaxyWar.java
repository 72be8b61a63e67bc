package net.dorvavan.frontierengine.war;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorvavan.frontierengine.FrontierEngine;
import net.dorvavan.frontierengine.api.GalaxyWarEvent;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;

/**
 * Front transitions and generic liberation advancement. One "major order" at a time: the active
 * planet is driven to 100%; on liberation the front moves forward along the seeded order. War
 * pressure at a planet retreats the front (see {@link GalaxyWarEvents}).
 *
 * Deliberately faction-agnostic: every hook here announces a generic event rather than any
 * specific opponent.
 */
public final class GalaxyWar {
    private GalaxyWar() {}

    /** "super_earth" -> "Super earth". Safe for any planet path. */
    public static String planetName(ResourceLocation id) {
        // A null front, meaning none chosen or all liberated, is shown as "the core".
        if (id == null) return "the core";
        String p = id.m_135815_().replace('_', ' ');
        // An empty path falls back to the full id string, so the charAt(0) call is never reached
        // with nothing to read.
        return p.isEmpty() ? id.toString() : Character.toUpperCase(p.charAt(0)) + p.substring(1);
    }

    /**
     * Mark the CURRENT front liberated and move forward to the first un-liberated planet found in
     * the {@code liberation} map's iteration order. Returns the new front, or null if every seeded
     * planet is liberated.
     */
    public static ResourceLocation advanceFront(MinecraftServer server, GalaxyWarState st) {
        // The outgoing front is forced to 100% with escalation 0, even if it was below 100 when
        // this was called.
        ResourceLocation liberated = st.activeFront;
        if (liberated != null) {
            st.liberation.put(liberated, 100f);
            st.escalation.put(liberated, 0f);
        }
        ResourceLocation next = null;
        // The first entry below 100 in the map's iteration order becomes the front, so that order
        // is the campaign sequence.
        for (Map.Entry<ResourceLocation, Float> e : st.liberation.entrySet()) {
            if (e.getValue() < 100f) { next = e.getKey(); break; }
        }
        st.activeFront = next;
        st.enemyPressure = 0f; // the new front starts without pressure.
        st.m_77762_();

        PlayerList players = server.m_6846_();
        if (liberated != null) {
            players.m_240416_(Component.m_237113_("[GALAXY WAR] " + planetName(liberated) + " has been LIBERATED.")
                .m_130940_(ChatFormatting.GOLD), false);
            // The event and the log line fire only when there was an outgoing front.
            MinecraftForge.EVENT_BUS.post(
                new GalaxyWarEvent.Liberated(liberated, st.factionOf(liberated)));
            FrontierEngine.LOGGER.info("[GalaxyWar] {} liberated; front -> {}", liberated, next);
        }
        if (next != null) {
            players.m_240416_(Component.m_237113_("[GALAXY WAR] Major Order: the front advances to "
                + planetName(next) + ". Hold the line.").m_130940_(ChatFormatting.YELLOW), false);
        } else {
            players.m_240416_(Component.m_237113_("[GALAXY WAR] The galaxy is liberated. For now.")
                .m_130940_(ChatFormatting.AQUA), false);
        }
        return next;
    }

    /**
     * The mirror of {@link #advanceFront}: the current front FALLS - its liberation is rolled back
     * to 0% and the front retreats to the previous seeded planet, which drops to 50%. If there is
     * no previous planet, the front stays on the overrun planet as a last stand. Returns the
     * resulting front.
     */
    public static ResourceLocation retreatFront(MinecraftServer server, GalaxyWarState st) {
        // The keys are copied in iteration order so the planet before the front can be found by
        // index.
        List<ResourceLocation> order = new ArrayList<>(st.liberation.keySet());
        ResourceLocation overrun = st.activeFront;
        // The index is -1 when there is no front or the front is not a key. Index 0 also has no
        // planet before it.
        int idx = overrun == null ? -1 : order.indexOf(overrun);
        // The overrun planet drops to 0% even in a last stand.
        if (overrun != null) st.liberation.put(overrun, 0f); // the planet falls.
        // With order [a, b, c] and front c, c goes to 0%, and b becomes the front at 50%.
        ResourceLocation fallen = idx > 0 ? order.get(idx - 1) : null;
        if (fallen != null) {
            st.liberation.put(fallen, 50f); // the new front is a thin, just-lost toehold.
            st.activeFront = fallen;
        } // else: no planet behind - keep the last stand on the overrun planet.
        st.enemyPressure = 0f;
        st.m_77762_();

        PlayerList players = server.m_6846_();
        if (fallen != null) {
            players.m_240416_(Component.m_237113_("[GALAXY WAR] The front has FALLEN BACK - "
                + planetName(fallen) + " is under assault.").m_130940_(ChatFormatting.RED), false);
            MinecraftForge.EVENT_BUS.post(
                new GalaxyWarEvent.Fell(fallen, st.factionOf(fallen)));
            FrontierEngine.LOGGER.info("[GalaxyWar] {} overran; front fell back to {}", overrun, fallen);
        } else {
            players.m_240416_(Component.m_237113_("[GALAXY WAR] The enemy is at the gates of "
                + planetName(overrun) + ". It holds by a thread.").m_130940_(ChatFormatting.DARK_RED), false);
            FrontierEngine.LOGGER.info("[GalaxyWar] last stand at {}", overrun);
        }
        // In a last stand this is still the overrun planet.
        return st.activeFront;
    }
}
