/*
 * Keeps up to MAX_RECORDS tower runs, each tied to a site numbered from 0 to siteCount minus 1,
 * and saves or rebuilds them as a list of entries. create gives a new run the lowest site not held
 * by an uncleaned run and refuses players still unreturned in another run. When full, it makes
 * room by pruning the oldest cleaned run. acknowledgeCleanup marks a terminal run whose members
 * have all returned as cleaned, which frees its site. restore applies the same site and player
 * rules to saved entries.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class TowerRunStore {
  /**
   * Cleaned runs count toward this cap until a new run needs room, which prunes the oldest one.
   */
  public static final int MAX_RECORDS = 256;
  /**
   * One saved record: the run's site, whether its cleanup was acknowledged, and the run snapshot.
   */
  public record Entry(int site, boolean cleaned, TowerRun.Snapshot run) {}
  /**
   * Insertion order doubles as age, which create uses to pick the run to prune.
   */
  private final Map<UUID, TowerRun> runs = new LinkedHashMap<>();
  private final Map<UUID, Integer> sites = new LinkedHashMap<>();
  private final Set<UUID> cleaned = new HashSet<>();
  private final int siteCount; private final Runnable changed;

  public TowerRunStore(int siteCount, Runnable changed) {
    if (siteCount < 1 || siteCount > 16) throw new IllegalArgumentException("Invalid site count");
    this.siteCount = siteCount; this.changed = Objects.requireNonNull(changed);
  }

  public TowerRun create(UUID id, Map<UUID, TowerRun.ReturnPoint> roster, int floorLimit) {
    UUID prune = null;
    // The first cleaned run in insertion order is the oldest one.
    if (runs.size() >= MAX_RECORDS) for (var runId : runs.keySet()) if (cleaned.contains(runId)) { prune = runId; break; }
    if (runs.containsKey(id) || runs.size() >= MAX_RECORDS && prune == null) throw new IllegalStateException("Run record capacity or identity conflict");
    // A player counts as assigned while their member record in any stored run, cleaned or not, is
    // unreturned.
    for (var player : roster.keySet()) for (var run : runs.values())
      if (run.players().contains(player) && !run.member(player).returned())
        throw new IllegalStateException("Player already assigned");
    var occupied = new HashSet<Integer>();
    sites.forEach((runId, site) -> { if (!cleaned.contains(runId)) occupied.add(site); });
    // The lowest free index wins: with sites 0 and 2 held, the new run gets site 1.
    int site = 0; while (occupied.contains(site)) site++;
    if (site >= siteCount) throw new IllegalStateException("No free tower site");
    var run = TowerRun.create(id, roster, floorLimit, changed);
    // Pruning waits until TowerRun.create has passed validation, so a rejected roster leaves the
    // store unchanged.
    if (prune != null) { runs.remove(prune); sites.remove(prune); cleaned.remove(prune); }
    runs.put(id, run); sites.put(id, site); changed.run(); return run;
  }

  public TowerRun get(UUID id) { return runs.get(id); } public int siteCount() { return siteCount; }
  public int site(UUID id) { var site = sites.get(id); if (site == null) throw new IllegalArgumentException("Unknown run"); return site; }
  public boolean acknowledgeCleanup(UUID id, long expectedEpoch) {
    var run = runs.get(id);
    // Needs the current epoch, a terminal run and every member returned; a second acknowledgement
    // returns false because cleaned.add fails.
    if (run == null || run.epoch() != expectedEpoch || !run.terminal()
        || !run.allReturned() || !cleaned.add(id)) return false;
    changed.run(); return true;
  }

  public List<Entry> snapshot() {
    var list = new ArrayList<Entry>();
    // Entries follow insertion order, so a restored store prunes in the same order.
    runs.forEach((id, run) -> list.add(new Entry(sites.get(id), cleaned.contains(id), run.snapshot())));
    return List.copyOf(list);
  }

  public static TowerRunStore restore(int siteCount, List<Entry> entries, Runnable changed) {
    if (entries.size() > MAX_RECORDS) throw new IllegalArgumentException("Too many run records");
    var store = new TowerRunStore(siteCount, changed); var occupied = new HashSet<Integer>();
    var assigned = new HashSet<UUID>();
    for (var entry : entries) {
      // Live runs come back in RECOVERY with their epoch bumped.
      var run = TowerRun.restore(entry.run(), changed);
      // Sites must be in range, run ids unique, uncleaned runs on distinct sites, and cleaned runs
      // terminal with every member returned.
      if (entry.site() < 0 || entry.site() >= siteCount || store.runs.containsKey(run.id())
          || !entry.cleaned() && !occupied.add(entry.site())
          || entry.cleaned() && (!run.terminal() || !run.allReturned()))
        throw new IllegalArgumentException("Conflicting site state");
      for (var player : run.players()) {
        // An unreturned player may appear in only one run.
        if (!run.member(player).returned() && !assigned.add(player))
          throw new IllegalArgumentException("Conflicting player state");
      }
      store.runs.put(run.id(), run); store.sites.put(run.id(), entry.site());
      if (entry.cleaned()) store.cleaned.add(run.id());
    }
    return store;
  }
}
