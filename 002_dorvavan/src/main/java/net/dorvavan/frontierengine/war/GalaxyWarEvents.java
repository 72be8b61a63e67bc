package net.dorvavan.frontierengine.war;

import net.dorvavan.frontierengine.FrontierEngine;
import net.dorvavan.frontierengine.api.GalaxyWarEvent;
import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Server-tick war driver + kill-liberation bridge. */
@Mod.EventBusSubscriber(modid = "frontierengine", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GalaxyWarEvents {
    private GalaxyWarEvents() {}

    /**
     * The counter is static and not saved, so it carries over between servers run in the same
     * process.
     */
    private static int tickAcc = 0;

    /**
     * Drive the active front. Once a second:
     * <ul>
     *   <li><b>Defended</b> (players present on the front): pressure BLEEDS off at
     *       {@code galaxyPressureRegenPerSec}.</li>
     *   <li><b>Undefended</b> (no players): pressure RISES at {@code galaxyPressureRegenPerSec},
     *       the front escalates, and liberation eases back at {@code galaxyDecayPerSec}.</li>
     * </ul>
     * At or above {@code galaxyCounterattackThreshold} the enemy counterattacks: the front loses
     * liberation faster, and when it reaches 0% the front falls back one planet.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts. While galaxyWar is off, the counter does not advance either.
        if (e.phase != TickEvent.Phase.END || !FrontierEngineConfig.galaxyWar) return;
        // 20 server ticks is one second at the normal 20 per second, so under lag the war slows
        // down with the server.
        if (++tickAcc < 20) return; // once a second.
        tickAcc = 0;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        GalaxyWarState st = GalaxyWarState.get(server);
        if (st.activeFront == null) return;

        // The dimension key is built from the front's id. If that level is not loaded, the result
        // is null and the front counts as undefended.
        ServerLevel front = server.m_129880_(ResourceKey.m_135785_(
            Registries.f_256858_, st.activeFront));
        // One player in the front's level is enough to defend it.
        boolean defended = front != null && !front.m_6907_().isEmpty();
        if (defended) {
            // The line holds: defenders bleed pressure off the front.
            st.enemyPressure = Math.max(0f,
                st.enemyPressure - (float) FrontierEngineConfig.galaxyPressureRegenPerSec);
        } else {
            // The front is empty: pressure accumulates and liberation eases back.
            st.enemyPressure += (float) FrontierEngineConfig.galaxyPressureRegenPerSec;
            // Escalation grows every undefended second, whatever the pressure.
            escalate(server, st, st.activeFront); // the undefended front is fortifying.
            float lib = st.liberationOf(st.activeFront);
            // The Counterattack event is posted every second while pressure stays at or above the
            // threshold, not just once.
            if (st.enemyPressure >= (float) FrontierEngineConfig.galaxyCounterattackThreshold) {
                // COUNTERATTACK: the front loses liberation at a multiplied rate.
                MinecraftForge.EVENT_BUS.post(
                    new GalaxyWarEvent.Counterattack(
                        st.activeFront, st.factionOf(st.activeFront), st.enemyPressure));
                // With decay 0.5 and multiplier 4, the front loses 2% per second during a
                // counterattack, against 0.5% below the threshold.
                float loss = (float) (FrontierEngineConfig.galaxyDecayPerSec
                    * FrontierEngineConfig.galaxyCounterattackDecayMult);
                float now = Math.max(0f, lib - loss);
                st.liberation.put(st.activeFront, now);
                // retreatFront resets pressure to 0, so a new counterattack has to build up from
                // scratch.
                if (now <= 0f) {
                    // Overrun: fall back one planet.
                    GalaxyWar.retreatFront(server, st);
                }
            } else {
                st.liberation.put(st.activeFront,
                    Math.max(0f, lib - (float) FrontierEngineConfig.galaxyDecayPerSec));
            }
        }
        // State is marked dirty every second while a front exists, including defended seconds with
        // pressure already at 0.
        st.m_77762_();
    }

    /**
     * Every non-player kill made by a player inside the ACTIVE planet's dimension advances
     * liberation, so mobs, bosses and modded bosses all count.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!FrontierEngineConfig.galaxyWar) return;
        Level level = e.getEntity().m_9236_();
        // Deaths of players never count toward liberation.
        if (level.f_46443_ || e.getEntity() instanceof Player) return;
        if (!(e.getSource().m_7639_() instanceof Player)) return; // was it a player kill?

        MinecraftServer server = server(level);
        if (server == null) return;
        GalaxyWarState st = GalaxyWarState.get(server);
        if (st.activeFront == null) return;
        // Only kills in the dimension whose id equals the active planet id count.
        if (!level.m_46472_().m_135782_().equals(st.activeFront)) return; // wrong system.

        // The total is clamped at 100: at 98 with 5 per kill it becomes 100 and the front
        // advances.
        float now = Math.min(100f, st.liberationOf(st.activeFront)
            + (float) FrontierEngineConfig.galaxyLiberationPerKill);
        st.liberation.put(st.activeFront, now);
        st.m_77762_();
        if (now >= 100f) GalaxyWar.advanceFront(server, st);
    }

    /**
     * Fortification escalation: raise a planet's escalation and announce a new fortification level
     * each time another {@code galaxyFortifyThreshold} of escalation has accrued.
     */
    private static void escalate(MinecraftServer server, GalaxyWarState st,
            ResourceLocation planet) {
        if (planet == null) return;
        float thr = (float) FrontierEngineConfig.galaxyFortifyThreshold;
        float before = st.escalationOf(planet);
        float after = before + (float) FrontierEngineConfig.galaxyEscalationPerSec;
        st.escalation.put(planet, after);
        // A level is announced when after/thr crosses a whole number. With thr 10, going from 9.5
        // to 10.5 announces level 1 once. A step that crosses several levels announces only the
        // last one. When thr is 0 or less, nothing is announced but escalation still grows.
        if (thr > 0 && (int) (after / thr) > (int) (before / thr)) {
            int level = (int) (after / thr);
            String fac = st.factionOf(planet);
            // Generic event - a content mod hooks this for faction flavour + side effects.
            MinecraftForge.EVENT_BUS.post(
                new GalaxyWarEvent.Fortified(planet, fac, level));
            FrontierEngine.LOGGER.info("[GalaxyWar] {} fortified to level {} (faction {})", planet, level, fac);
            server.m_6846_().m_240416_(Component.m_237113_("[GALAXY WAR] The " + fac + " fortify "
                + GalaxyWar.planetName(planet) + " (level " + level + ").")
                .m_130940_(ChatFormatting.DARK_PURPLE), false);
        }
    }

    private static MinecraftServer server(Level level) {
        return level instanceof ServerLevel sl ? sl.m_7654_()
                : ServerLifecycleHooks.getCurrentServer();
    }
}
