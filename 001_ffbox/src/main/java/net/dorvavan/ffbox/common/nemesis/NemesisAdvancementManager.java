/*
 * Grants and queries advancements in the ffbox namespace whose paths start with "nemesis/". The
 * string constants are path suffixes that callers pass to grant, has and grantAllOverworld, and
 * each of these resolves the suffix through id. grant completes an advancement by awarding every
 * criterion still remaining, has reports whether it is done, and grantAllOverworld applies grant
 * to each matching online player. A null player, a null or blank path, a missing server or an
 * unknown advancement makes these methods return false or do nothing.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class NemesisAdvancementManager {
    /**
     * Suffixes that id appends to "nemesis/". For example, HUNT resolves to ffbox:nemesis/hunt,
     * and if no advancement exists under that id, grant and has return false.
     */
    public static final String ROOT = "root";
    public static final String FIRST_PULSE = "first_pulse";
    public static final String WATCH = "watch";
    public static final String HUNT = "hunt";
    public static final String LOCKDOWN = "lockdown";
    public static final String EXTERMINATE = "exterminate";
    public static final String SUPPRESSED = "suppressed";
    public static final String FIRST_PING = "first_ping";
    public static final String SECTOR_SWEEP = "sector_sweep";
    public static final String ACQUIRED = "acquired";
    public static final String TRACE_LOST = "trace_lost";
    public static final String SURVIVE_LOCK = "survive_lock";
    public static final String REINFORCED_COVER = "reinforced_cover";
    public static final String DEEP_COVER = "deep_cover";
    public static final String TREE_COVER = "tree_cover";
    public static final String GLASS_FAILURE = "glass_failure";
    public static final String RUN_FROM_LIGHT = "run_from_light";
    public static final String FIRST_INTERDICTION = "first_interdiction";
    public static final String COMMANDER_POD = "commander_pod";
    public static final String LAST_RESORT = "last_resort";
    public static final String KILLBOX_SURVIVOR = "killbox_survivor";
    public static final String THERMAL_SIGNATURE = "thermal_signature";
    public static final String RF_SIGNATURE = "rf_signature";
    public static final String FACTORY_FOUND = "factory_found";
    public static final String CREATE_HEAT = "create_heat";
    public static final String MEKANISM_HEAT = "mekanism_heat";
    public static final String FRONTIERWORKS_HEAT = "frontierworks_heat";
    public static final String QUIET_SECTOR = "quiet_sector";
    public static final String KNOWN_SECTOR = "known_sector";
    public static final String BUILD_JAMMER = "build_jammer";
    public static final String ACTIVATE_JAMMER = "activate_jammer";
    public static final String BURNOUT = "burnout";
    public static final String JAMMER_HEAT = "jammer_heat";
    public static final String DECOY_SUCCESS = "decoy_success";
    public static final String DECOY_DESTROYED = "decoy_destroyed";
    public static final String SUPPRESSION_WIN = "suppression_win";
    public static final String SURVIVE_EXTERMINATE = "survive_exterminate";
    public static final String PLANETARY_ANNIHILATION = "planetary_annihilation";
    public static final String SURVIVE_PLANETARY = "survive_planetary";
    public static final String OVERLORD_ATTENTION = "overlord_attention";
    public static final String NO_SKY_NO_SIGNAL = "no_sky_no_signal";
    public static final String FULL_CAMPAIGN = "full_campaign";
    public static final String BASE_SURVIVED = "base_survived";
    public static final String WARIUM_WARZONE = "warium_warzone";

    private NemesisAdvancementManager() {
    }

    /**
     * Returns true only if this call changed progress. An already completed advancement returns
     * false, so a caller can use the result to react just once.
     */
    public static boolean grant(ServerPlayer player, String path) {
        if (player == null || path == null || path.isBlank()) {
            return false;
        }
        final MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        final Advancement advancement = server.m_129889_().m_136041_(id(path));
        if (advancement == null) {
            return false;
        }
        final AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return false;
        }
        boolean changed = false;
        // The remaining criteria are copied into a list before any award, so the loop walks a
        // fixed set while awarding changes the progress.
        List<String> remaining = new ArrayList<>();
        progress.m_8219_().forEach(remaining::add);
        for (String criterion : remaining) {
            // The |= keeps the result true once any criterion has been newly awarded.
            changed |= player.m_8960_().m_135988_(advancement, criterion);
        }
        return changed;
    }

    public static boolean has(ServerPlayer player, String path) {
        if (player == null || path == null || path.isBlank()) {
            return false;
        }
        final MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        final Advancement advancement = server.m_129889_().m_136041_(id(path));
        // Checks for null first, so an unknown path reads as not done instead of failing.
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Players in other dimensions are skipped, and the result of each grant is ignored.
     */
    public static void grantAllOverworld(MinecraftServer server, String path) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The dimension key is compared by reference with Level.f_46428_.
            if (player.m_284548_().m_46472_() == Level.f_46428_) {
                grant(player, path);
            }
        }
    }

    /**
     * For example, "first_pulse" becomes ffbox:nemesis/first_pulse.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation("ffbox", "nemesis/" + path);
    }

    /**
     * Namespace and prefix are tested separately, so ffbox:nemesis/x matches, while
     * other:nemesis/x and ffbox:other/x do not.
     */
    public static boolean isNemesisAdvancement(ResourceLocation id) {
        return id.m_135827_().equals("ffbox") && id.m_135815_().startsWith("nemesis/");
    }
}
