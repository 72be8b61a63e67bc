package net.dorvavan.ffbox.common.compat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Soft bridge for Doomedmatu. All Doomedmatu references are strings resolved
 * only behind {@code ModList.isLoaded("doomedmatu")} so FFBox loads and runs
 * with the addon absent.
 */
public final class DoomedCompat {
  /**
   * Static helpers only; never instantiated.
   */
  private DoomedCompat() {}

  private static final String MOD_ID = "doomedmatu";

  /**
   * Set before any lookup, so a failed resolution is never retried and the lookups run at most
   * once.
   */
  private static volatile boolean resolved;
  private static Method getData;
  private static Method isActive;
  private static Method refusalPending;
  private static Method deathPending;
  private static Method corebound;

  /** True while {@code player} is carrying an active Doomsday. False when the
   *  mod is absent or its data can't be read. */
  public static boolean isActive(ServerPlayer player) {
    if (player == null || !ModList.get().isLoaded(MOD_ID)) return false;
    resolve();
    if (getData == null || isActive == null) return false;
    try {
      Object opt = getData.invoke(null, player);
      // Anything other than a present Optional counts as no active Doomsday.
      if (!(opt instanceof Optional<?> o) || o.isEmpty()) return false;
      return Boolean.TRUE.equals(isActive.invoke(o.get()));
    } catch (ReflectiveOperationException | LinkageError e) {
      return false;
    }
  }

  /** True while Doomsday is active and a refusal, death or corebound state is
   *  pending. When the mod is loaded but its data can't be read, this returns
   *  true. */
  public static boolean protectedEnding(ServerPlayer player) {
    if (player == null || !ModList.get().isLoaded(MOD_ID)) return false;
    resolve();
    // When the refinement methods can't be resolved, every player of a loaded mod counts as in a
    // protected ending.
    if (getData == null || refusalPending == null || deathPending == null || corebound == null) return true;
    try {
      Object opt = getData.invoke(null, player);
      // Missing data means no Doomsday at all, so this returns false rather than true.
      if (!(opt instanceof Optional<?> o) || o.isEmpty()) return false;
      Object data = o.get();
      return Boolean.TRUE.equals(isActive.invoke(data))
          && (Boolean.TRUE.equals(refusalPending.invoke(data))
              || Boolean.TRUE.equals(deathPending.invoke(data))
              || Boolean.TRUE.equals(corebound.invoke(data)));
    } catch (ReflectiveOperationException | LinkageError e) {
      return true;
    }
  }

  /**
   * Synchronized so concurrent first callers see the method fields only after one thread has
   * filled them.
   */
  private static synchronized void resolve() {
    if (resolved) return;
    resolved = true;
    try {
      Class<?> util = Class.forName("net.dorvavan.doomedmatu.capability.DoomedDataUtil");
      Class<?> data = Class.forName("net.dorvavan.doomedmatu.capability.DoomedData");
      getData = util.getMethod("get", Player.class);
      isActive = data.getMethod("isActive");
    } catch (ReflectiveOperationException | LinkageError ignored) {
      getData = null; isActive = null; // mod present but unresolvable
    }
    // Kept in a separate try so a missing refinement method leaves getData and isActive usable.
    try {
      // Optional refinement; tolerate a missing method.
      Class<?> data = Class.forName("net.dorvavan.doomedmatu.capability.DoomedData");
      refusalPending = data.getMethod("isRefusalPending");
      deathPending = data.getMethod("isDeathPending");
      corebound = data.getMethod("isCorebound");
    } catch (ReflectiveOperationException | LinkageError ignored) {
      refusalPending = null; deathPending = null; corebound = null;
    }
  }
}
