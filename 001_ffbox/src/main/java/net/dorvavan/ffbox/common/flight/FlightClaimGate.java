package net.dorvavan.ffbox.common.flight;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops flight outside land the player or their party has claimed with Open Parties and Claims.
 * Creative and spectator players are left alone, and nothing is gated unless OPaC is loaded.
 *
 * <p>The OPaC lookups go through {@link OpacClaimBridge}, which is only reached once OPaC is known
 * to be loaded.
 */
@Mod.EventBusSubscriber(modid = "ffbox")
public final class FlightClaimGate {

    /**
     * Checked against ModList once, on the first gated tick; the result is cached in opacLoaded.
     */
    private static final String OPAC_MODID = "openpartiesandclaims";

    /** How often (in ticks) a flying player is checked. */
    private static final int CHECK_INTERVAL = 5;
    /** Duration of the slow-fall applied on revoke so the fall into open air is survivable. */
    private static final int SLOWFALL_TICKS = 200;
    /** Minimum gap (ms) between actionbar warnings per player. */
    private static final long WARN_COOLDOWN_MS = 3000;

    /**
     * Last actionbar warning time per player UUID, in wall-clock milliseconds.
     */
    private static final Map<UUID, Long> LAST_WARN = new ConcurrentHashMap<>();
    private static Boolean opacLoaded;

    private FlightClaimGate() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, on the server only, after the player's tick has been processed.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The rest runs only when f_19797_ is a multiple of CHECK_INTERVAL, so at most one tick in
        // five per player.
        if (player.f_19797_ % CHECK_INTERVAL != 0) {
            return;
        }
        // Only players with f_35935_ set reach the claim lookup. A true m_7500_ or m_5833_ skips
        // the player as well.
        if (!player.m_150110_().f_35935_
                || player.m_7500_()
                || player.m_5833_()) {
            return;
        }
        // FFBox and OPaC are both required; if OPaC isn't present there's no control to enforce.
        if (opacLoaded == null) {
            opacLoaded = ModList.get().isLoaded(OPAC_MODID);
        }
        // This check must stay ahead of the bridge call, which is only to be reached with OPaC
        // loaded.
        if (!opacLoaded) return;

        if (OpacClaimBridge.isInOwnOrPartyClaim(player)) {
            return; // Player is on their own or their party's land, flight works normally.
        }

        player.m_150110_().f_35935_ = false;
        player.m_6885_();
        // Slow-fall so clearing the flight bit doesn't drop the player from high altitude.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, SLOWFALL_TICKS, 0, true, false, true));

        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(player.m_20148_());
        // With a 3000 ms cooldown, a revoke at 10 000 ms warns, but a second one at 12 000 ms does
        // not.
        if (last == null || now - last >= WARN_COOLDOWN_MS) {
            LAST_WARN.put(player.m_20148_(), now);
            player.m_5661_(
                    Component.m_237113_("Creative flight only works on your own claimed land.")
                            .m_130940_(ChatFormatting.RED),
                    true);
        }
    }

}
