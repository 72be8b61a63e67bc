/*
 * Builds the Watch console report for one player from two caches with different lifetimes.
 * Server-wide data (platform state, owner, rod charges, campaign flags read from KubeJS persistent
 * data, and world tension) is sampled at most once per 20 ticks per server. The Spore count is
 * sampled at most once per 100 ticks per player and is also dropped when the player changes
 * dimension. `read` merges the cached server part with the player's Spore part into a fresh
 * report.
 */
package net.dorvavan.ffbox.common.console;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.dorvavan.ffbox.common.nemesis.NemesisStateAuthority;
import net.dorvavan.frontierengine.api.WorldTension;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Observation-only campaign data for the Watch console. */
public final class FrontierConsoleReader {
  /**
   * The stored report's Spore slot is only a placeholder taken from EMPTY, because `read` swaps in
   * the per-player count before returning.
   */
  private record Global(long tick, FrontierConsoleReport report) {}
  /**
   * The dimension is kept so that a count taken in another dimension is never reused, even when it
   * is still fresh.
   */
  private record Local(long tick, ResourceKey<Level> dimension, FrontierConsoleReport.Spore report) {}

  /**
   * Both maps are weakly keyed, so entries go away once the server or player object is no longer
   * referenced elsewhere.
   */
  private static final Map<MinecraftServer, Global> GLOBAL = new WeakHashMap<>();
  private static final Map<ServerPlayer, Local> LOCAL = new WeakHashMap<>();
  /**
   * The method lookup is done once per runtime class. A class without the method caches an empty
   * result, which makes `legacyData` return an empty tag.
   */
  private static final ClassValue<Optional<Method>> KUBE_DATA = new ClassValue<>() {
    @Override protected Optional<Method> computeValue(Class<?> type) {
      try { return Optional.of(type.getMethod("kjs$getPersistentData")); }
      catch (NoSuchMethodException ignored) { return Optional.empty(); }
    }
  };
  /**
   * The class lookup runs at most once, on the first uncached Spore count. If the class is absent,
   * `calamityClass` stays null and calamities are reported as -1.
   */
  private static Class<?> calamityClass;
  private static boolean calamityResolved;

  private FrontierConsoleReader() {}

  /** Returns the server's KubeJS persistent data, or an empty tag when it can't be read. */
  public static CompoundTag legacyData(MinecraftServer server) {
    try {
      var method = KUBE_DATA.get(server.getClass());
      // A null or non-CompoundTag result also falls through to the empty tag.
      if (method.isPresent() && method.get().invoke(server) instanceof CompoundTag tag) return tag;
    } catch (ReflectiveOperationException ignored) {}
    return new CompoundTag();
  }

  public static FrontierConsoleReport read(ServerPlayer player) {
    long now = player.f_8924_.m_129783_().m_46467_();
    Global cached = GLOBAL.get(player.f_8924_);
    // The sample is rebuilt when it is 20 or more ticks old, or when the game time is earlier than
    // the sampled tick.
    if (cached == null || !fresh(now, cached.tick, 20)) {
      WorldTension.Snapshot t = WorldTension.snapshot(player.f_8924_);
      FrontierConsoleReport report = new FrontierConsoleReport(
          NemesisStateAuthority.platformState(player.f_8924_).ordinal(),
          bounded(NemesisStateAuthority.platformOwnerName(player.f_8924_)),
          NemesisStateAuthority.platformRodCharges(player.f_8924_),
          FrontierConsoleReport.Campaign.from(legacyData(player.f_8924_)),
          FrontierConsoleReport.EMPTY.spore(),
          new FrontierConsoleReport.Tension(t.available(), t.value(), t.revision(), t.lastSource(), t.lastDelta(), t.milestones()));
      cached = new Global(now, report);
      GLOBAL.put(player.f_8924_, cached);
    }
    // Only the server-wide fields are copied from the cache. The Spore part always comes from the
    // per-player cache.
    FrontierConsoleReport r = cached.report;
    return new FrontierConsoleReport(r.platformState(), r.owner(), r.rods(), r.campaign(),
        spore(player), r.tension());
  }

  /**
   * For example, now=120, sampled=100 and interval=20 gives 20 < 20, which is false, so the sample
   * is stale. A sample newer than `now` is also stale, so a clock that jumped backwards forces a
   * resample.
   */
  public static boolean fresh(long now, long sampled, int interval) {
    return now >= sampled && now - sampled < interval;
  }

  /** Counts Spore entities within 256 blocks of the player, cached per player and dimension. */
  public static FrontierConsoleReport.Spore spore(ServerPlayer player) {
    if (!ModList.get().isLoaded("spore")) return FrontierConsoleReport.EMPTY.spore();
    long now = player.f_8924_.m_129783_().m_46467_();
    Local cached = LOCAL.get(player);
    if (cached != null && cached.dimension.equals(player.m_9236_().m_46472_()) && fresh(now, cached.tick, 100))
      return cached.report;
    if (!calamityResolved) {
      calamityResolved = true;
      try { calamityClass = Class.forName("com.Harbinger.Spore.Sentities.BaseEntities.Calamity"); }
      catch (ClassNotFoundException ignored) {}
    }
    int count = 0, protos = 0, calamities = 0;
    // The predicate keeps only entities whose registry namespace is "spore". The loop then reads
    // the id again to count the ones whose path is "proto".
    for (Entity e : player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(256),
        e -> {
          ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
          return id != null && id.m_135827_().equals("spore");
        })) {
      count++;
      ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
      if (id != null && id.m_135815_().equals("proto")) protos++;
      if (calamityClass != null && calamityClass.isInstance(e)) calamities++;
    }
    FrontierConsoleReport.Spore report = new FrontierConsoleReport.Spore(true, count, protos,
        calamityClass == null ? -1 : calamities);
    LOCAL.put(player, new Local(now, player.m_9236_().m_46472_(), report));
    return report;
  }

  /**
   * Null becomes an empty string, and longer names are cut to 64 characters, the limit `encode`
   * uses for the owner.
   */
  private static String bounded(String value) {
    return value == null ? "" : value.substring(0, Math.min(64, value.length()));
  }
}
