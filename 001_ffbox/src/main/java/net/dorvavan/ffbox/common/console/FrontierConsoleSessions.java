package net.dorvavan.ffbox.common.console;

import java.util.Map;
import java.util.WeakHashMap;

import net.dorvavan.ffbox.common.blockentity.WatchConsoleBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Server-side, per-player session tracking for Watch console updates. */
public final class FrontierConsoleSessions {
  private record Session(BlockPos pos, ResourceKey<Level> dimension, long sent) {}

  /**
   * Weak keys let a session go once the player is no longer referenced elsewhere.
   */
  private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

  private FrontierConsoleSessions() {}

  /** Starts a session, or rejects it if the last one was sent under 10 ticks ago. */
  public static boolean open(ServerPlayer player, BlockPos pos) {
    long now = player.f_8924_.m_129783_().m_46467_();
    Session last = SESSIONS.get(player);
    // Reopening within 10 ticks of the last send is refused.
    if (last != null && FrontierConsoleReader.fresh(now, last.sent, 10)) return false;
    SESSIONS.put(player, new Session(pos.m_7949_(), player.m_9236_().m_46472_(), now));
    return true;
  }

  /** Resends the console report while the player stays within range and the session is alive. */
  public static void refresh(ServerPlayer player, BlockPos pos) {
    Session session = SESSIONS.get(player);
    long now = player.f_8924_.m_129783_().m_46467_();
    // Ignored for a different console or after a change of dimension.
    if (session == null || !session.pos.equals(pos)
        || !session.dimension.equals(player.m_9236_().m_46472_())) return;
    // A session with no send for 120 ticks expires. Sends happen every 20 ticks at most, so
    // regular refreshes keep it alive.
    if (!FrontierConsoleReader.fresh(now, session.sent, 120)) { SESSIONS.remove(player); return; }
    if (FrontierConsoleReader.fresh(now, session.sent, 20)) return;
    // Leaving range of the block centre or an unloaded position ends the session.
    if (player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 49D
        || !player.m_284548_().m_46805_(pos)) {
      SESSIONS.remove(player); return;
    }
    if (player.m_284548_().m_7702_(pos) instanceof WatchConsoleBlockEntity console) {
      // The send time is reset, and the dimension is kept from the session.
      SESSIONS.put(player, new Session(pos, session.dimension, now)); console.sendTo(player, false);
    } else SESSIONS.remove(player);
  }
}
