/*
 * Forwards campaign events for the faction named "nemesis" into NemesisOrbitSavedData. Each of the
 * four handlers passes a type string and a value to record. record drops events from other
 * factions, ignoring case, and stops when no server is running. Otherwise it stores the type, the
 * planet as a string, the faction, the value and a game time read from the server.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.dorvavan.frontierengine.api.GalaxyWarEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NemesisCampaignEventBridge {
    public static final NemesisCampaignEventBridge INSTANCE = new NemesisCampaignEventBridge();

    private NemesisCampaignEventBridge() {
    }

    @SubscribeEvent
    public void onCounterattack(GalaxyWarEvent.Counterattack event) {
        record(event, "counterattack", event.pressure);
    }

    @SubscribeEvent
    public void onFortified(GalaxyWarEvent.Fortified event) {
        record(event, "fortified", event.level);
    }

    @SubscribeEvent
    public void onLiberated(GalaxyWarEvent.Liberated event) {
        // Liberated and fell events record 0.0, while counterattack stores its pressure and
        // fortified stores its level.
        record(event, "liberated", 0.0F);
    }

    @SubscribeEvent
    public void onFell(GalaxyWarEvent.Fell event) {
        record(event, "fell", 0.0F);
    }

    private static void record(GalaxyWarEvent event, String type, float value) {
        if (!"nemesis".equalsIgnoreCase(event.faction)) {
            return;
        }
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        NemesisOrbitSavedData.get(server).recordCampaignEvent(type, event.planet.toString(),
                event.faction, value, server.m_129783_().m_46467_());
    }
}
