/*
 * Calls the optional doomedsoldats deployment API by reflection, so this mod still runs when that
 * API is absent. available() resolves the spawn method once and caches it, and deploy() depends on
 * that result. deploy() records a reason in the shared failure field, which callers read through
 * failure() when deploy returns null.
 */
package net.dorvavan.ffbox.common.praetor;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

final class PraetorSoldats {

    private static Method spawn;
    /**
     * Set before the lookup, so a lookup that fails or finds an old API is never retried, and
     * available then stays false for the rest of the run.
     */
    private static boolean resolved;
    private static String failure = "Soldats returned no unit";

    static String failure() {
        return failure;
    }

    static synchronized boolean available() {
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("doomedsoldats")) {
                try {
                    Class<?> api = Class.forName(
                            "net.dorvavan.doomedsoldats.PraetorDeployment");
                    // Only API version 2 or higher is accepted; an older version leaves spawn
                    // null.
                    if (((Number) api.getMethod("deploymentApiVersion")
                            .invoke(null)).intValue() >= 2) {
                        spawn = api.getMethod("spawn", ServerLevel.class,
                                ServerPlayer.class, UUID.class, Vec3.class,
                                int.class);
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    spawn = null;
                }
            }
        }
        return spawn != null;
    }

    /**
     * Spawns a unit through the Soldats deployment API. Returns null when the
     * API is unavailable or rejects the request; failure() then gives a reason.
     */
    static Entity deploy(ServerLevel level, ServerPlayer owner, UUID missionId,
            Vec3 placement, int store) {
        if (!available()) {
            return null;
        }
        try {
            Entity unit = (Entity) spawn.invoke(null, level, owner,
                    missionId, placement, store);
            // The message is written even on success, and owner.m_7500_() picks its wording; it
            // only matters when the spawned unit is null.
            failure = owner.m_7500_()
                    ? "Installed Soldats rejected Creative testing; matched deployment build required"
                    : "Soldats rejected placement or its unit cap; check the matched build";
            return unit;
        } catch (InvocationTargetException rejected) {
            // Keeps the API's own exception message; String.valueOf turns a null message into the
            // text null.
            failure = rejected.getCause() == null ? "Soldats deployment exception"
                    : String.valueOf(rejected.getCause().getMessage());
            LogUtils.getLogger().warn(
                    "PRAETOR troop deployment rejected: {}", failure);
            return null;
        } catch (ReflectiveOperationException | LinkageError rejected) {
            failure = "Soldats deployment API mismatch";
            LogUtils.getLogger().warn(failure, rejected);
            return null;
        }
    }
}
