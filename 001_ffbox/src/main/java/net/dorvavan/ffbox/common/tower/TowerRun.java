/*
 * Tracks one cooperative tower run of one to four players as a phase machine that can be saved as
 * a validated Snapshot and rebuilt from it. Each boolean mutator takes the epoch the caller last
 * saw and returns false without changing anything when the epoch differs or the current phase or
 * member status does not allow the action. On success it updates floor, wave, enemy and member
 * fields and runs the changed callback. The epoch advances on floor preparation, wave start, rest
 * preparation and restore, so commands issued before such a step are refused.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class TowerRun {
  /**
   * Normal cycle is APPROACH, FLOOR_TRANSFER while players arrive, then WAVE_READY and COMBAT per
   * wave, and FLOOR_CLEAR after the last wave. From there the run takes the next floor or, on a
   * multiple of five, REST_TRANSFER and REST. RECOVERY holds a restored run, and FINISHED and
   * FAILED are terminal.
   */
  public enum Phase { APPROACH, FLOOR_TRANSFER, WAVE_READY, COMBAT, FLOOR_CLEAR, REST_TRANSFER, REST, FINISHED, FAILED, RECOVERY }
  /**
   * PLAYING and RESPAWNING count as eligible, meaning still in the run; OUT and EXTRACTED have
   * left, and only they may be marked returned.
   */
  public enum Status { PLAYING, RESPAWNING, OUT, EXTRACTED }

  public record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    public ReturnPoint {
      // Rejects a dimension that is not a lowercase namespace:path identifier, and any NaN or
      // infinite coordinate or angle.
      if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
          || !Float.isFinite(yaw) || !Float.isFinite(pitch)) throw new IllegalArgumentException("Invalid return point");
    }
  }

  public record MemberSnapshot(UUID player, ReturnPoint origin, int lives, int lifeEpoch,
      Status status, boolean returned, Set<Integer> pending, Set<Integer> banked) {
    public MemberSnapshot {
      Objects.requireNonNull(player); Objects.requireNonNull(origin); Objects.requireNonNull(status);
      pending = Set.copyOf(pending); banked = Set.copyOf(banked);
      // Lives stay within 0 to 3 and lifeEpoch must equal 3 minus lives, so three eliminations
      // give lives 0 and lifeEpoch 3. An eligible member needs a life left and members who left
      // hold no pending rewards. Banked rewards exist only after extraction, and no floor is both
      // pending and banked.
      if (lives < 0 || lives > 3 || lifeEpoch != 3 - lives || (status == Status.PLAYING || status == Status.RESPAWNING) && lives == 0
          || returned && status != Status.OUT && status != Status.EXTRACTED
          || status == Status.OUT && !pending.isEmpty()
          || status == Status.EXTRACTED && !pending.isEmpty()
          || status != Status.EXTRACTED && !banked.isEmpty()
          || !Collections.disjoint(pending, banked)) throw new IllegalArgumentException("Invalid member state");
      // Each reward milestone must be a multiple of five from 5 to 50, the same floors where a
      // rest can be prepared.
      pending.forEach(TowerRun::validateMilestone);
      banked.forEach(TowerRun::validateMilestone);
    }
  }

  /**
   * Immutable copy of the run; resumePhase is where a RECOVERY run goes back to, and arrived lists
   * members who reached the current transfer destination.
   */
  public record Snapshot(UUID id, int floorLimit, int floor, int wave, int waveCount, long epoch,
      Phase phase, Phase resumePhase, List<MemberSnapshot> members, Set<UUID> arrived, Set<UUID> enemies) {
    public Snapshot {
      Objects.requireNonNull(id); Objects.requireNonNull(phase); Objects.requireNonNull(resumePhase);
      members = List.copyOf(members); arrived = Set.copyOf(arrived); enemies = Set.copyOf(enemies);
      // Floor limit is a multiple of five from 5 to 50, with one to four members and at most 64
      // waves or live enemies. Epoch stays below Long.MAX_VALUE so the increment in restore cannot
      // overflow.
      if (floorLimit < 5 || floorLimit > 50 || floorLimit % 5 != 0 || floor < 0 || floor > floorLimit
          || waveCount < 0 || waveCount > 64 || wave < 0 || wave > waveCount || epoch < 0 || epoch == Long.MAX_VALUE || members.isEmpty() || members.size() > 4
          || enemies.size() > 64 || resumePhase == Phase.RECOVERY) throw new IllegalArgumentException("Invalid run state");
      var ids = new LinkedHashSet<UUID>();
      for (var m : members) {
        if (!ids.add(m.player())) throw new IllegalArgumentException("Duplicate member");
        // Rewards may only name floors already reached.
        for (int earned : m.pending()) if (earned > floor) throw new IllegalArgumentException("Future reward");
        for (int earned : m.banked()) if (earned > floor) throw new IllegalArgumentException("Future reward");
      }
      if (!ids.containsAll(arrived)) throw new IllegalArgumentException("Foreign arrival");
      // A RECOVERY snapshot is checked against the phase it will resume.
      Phase effective = phase == Phase.RECOVERY ? resumePhase : phase;
      // An APPROACH run must be at floor 0 with no waves or enemies; every other phase is checked
      // by the remaining clauses. For example, COMBAT needs a started wave and live enemies, and
      // FLOOR_CLEAR needs wave equal to a nonzero waveCount. Rest phases need a finished floor
      // that is a multiple of five, and only COMBAT and FAILED may carry enemies.
      if (effective == Phase.APPROACH
              ? floor != 0 || wave != 0 || waveCount != 0 || !enemies.isEmpty()
              : effective != Phase.FAILED && floor == 0
          || floor > 0 && waveCount == 0
          || effective == Phase.FLOOR_TRANSFER && wave != 0
          || effective == Phase.WAVE_READY && wave >= waveCount
          || effective == Phase.COMBAT && (enemies.isEmpty() || wave < 1)
          || effective == Phase.FLOOR_CLEAR && (wave != waveCount || wave == 0)
          || (effective == Phase.REST || effective == Phase.REST_TRANSFER) && (floor == 0 || floor % 5 != 0 || wave != waveCount)
          || effective != Phase.COMBAT && effective != Phase.FAILED && !enemies.isEmpty())
        throw new IllegalArgumentException("Inconsistent phase");
      boolean eligible = members.stream().anyMatch(m -> m.status() == Status.PLAYING
          || m.status() == Status.RESPAWNING);
      // A FINISHED or FAILED run must have nobody eligible, and any other run must have at least
      // one eligible member.
      if ((effective == Phase.FAILED || effective == Phase.FINISHED) == eligible)
        throw new IllegalArgumentException("Inconsistent roster");
    }
  }

  /**
   * Mutable working copy of a MemberSnapshot; snapshot() sends it back through the record
   * constructor, which revalidates it.
   */
  private static final class Member {
    final UUID player; final ReturnPoint origin; int lives; int lifeEpoch; Status status; boolean returned;
    final Set<Integer> pending = new LinkedHashSet<>();
    final Set<Integer> banked = new LinkedHashSet<>();
    Member(MemberSnapshot m) { player = m.player(); origin = m.origin(); lives = m.lives();
      lifeEpoch = m.lifeEpoch(); status = m.status(); returned = m.returned(); pending.addAll(m.pending());
      banked.addAll(m.banked()); }
    MemberSnapshot snapshot() { return new MemberSnapshot(player, origin, lives, lifeEpoch, status,
        returned, pending, banked); }
    boolean eligible() { return status == Status.PLAYING || status == Status.RESPAWNING; }
  }

  private final UUID id; private final int floorLimit;
  private final Map<UUID, Member> members = new LinkedHashMap<>();
  private final Set<UUID> arrived = new LinkedHashSet<>();
  private final Set<UUID> enemies = new LinkedHashSet<>();
  /**
   * Invoked after each successful mutation, but not by create or restore themselves.
   */
  private final java.lang.Runnable changed;
  private int floor; private int wave; private int waveCount; private long epoch;
  private Phase phase; private Phase resumePhase;

  private TowerRun(Snapshot s, java.lang.Runnable changed) {
    this.changed = Objects.requireNonNull(changed);
    id = s.id(); floorLimit = s.floorLimit(); floor = s.floor(); wave = s.wave();
    waveCount = s.waveCount(); epoch = s.epoch(); phase = s.phase(); resumePhase = s.resumePhase();
    s.members().forEach(m -> members.put(m.player(), new Member(m)));
    arrived.addAll(s.arrived()); enemies.addAll(s.enemies());
  }

  /**
   * Every roster member starts with three lives at floor 0 in APPROACH; an empty or oversized
   * roster or a bad floor limit throws from the Snapshot constructor.
   */
  public static TowerRun create(UUID id, Map<UUID, ReturnPoint> roster, int floorLimit, java.lang.Runnable changed) {
    var members = roster.entrySet().stream().map(e -> new MemberSnapshot(e.getKey(), e.getValue(),
        3, 0, Status.PLAYING, false, Set.of(), Set.of())).toList();
    return new TowerRun(new Snapshot(id, floorLimit, 0, 0, 0, 0, Phase.APPROACH,
        Phase.APPROACH, members, Set.of(), Set.of()), changed);
  }

  /**
   * Entering RECOVERY bumps the epoch, so commands carrying a pre-save epoch are refused.
   */
  public static TowerRun restore(Snapshot saved, java.lang.Runnable changed) {
    var run = new TowerRun(saved, changed);
    // A live run loaded from storage waits in RECOVERY until its world state is verified again
    if (!run.terminal() && run.phase != Phase.RECOVERY) { run.resumePhase = run.phase; run.phase = Phase.RECOVERY; run.epoch++; }
    return run;
  }

  public UUID id() { return id; } public long epoch() { return epoch; } public int floor() { return floor; }
  public Phase phase() { return phase; }
  public boolean terminal() { return phase == Phase.FINISHED || phase == Phase.FAILED; }
  public boolean allReturned() { return members.values().stream().allMatch(m -> m.returned); }
  public MemberSnapshot member(UUID player) { return requireMember(player).snapshot(); }
  public Set<UUID> players() { return Set.copyOf(members.keySet()); }
  public Set<UUID> remainingEnemies() { return Set.copyOf(enemies); }

  /**
   * Building a Snapshot reruns every invariant check, so an inconsistent live state throws here.
   */
  public Snapshot snapshot() { return new Snapshot(id, floorLimit, floor, wave, waveCount, epoch, phase, resumePhase,
      members.values().stream().map(Member::snapshot).toList(), arrived, enemies); }

  public boolean prepareFloor(long expectedEpoch, int waves) {
    // A new floor may follow the approach, a rest, or a cleared floor that is not a multiple of
    // five, so cleared multiples of five must pass through prepareRest. With floorLimit 10, no
    // floor beyond 10 can be prepared.
    if (expectedEpoch != epoch || floor >= floorLimit || waves < 1 || waves > 64
        || !(phase == Phase.APPROACH || phase == Phase.REST || phase == Phase.FLOOR_CLEAR && floor % 5 != 0)) return false;
    // Clearing arrived restarts the transfer headcount, and the epoch bump voids commands aimed at
    // the previous floor.
    floor++; wave = 0; waveCount = waves; epoch++; arrived.clear(); phase = Phase.FLOOR_TRANSFER;
    changed.run(); return true;
  }

  public boolean arrive(UUID player, long expectedEpoch) {
    var member = members.get(player);
    if (expectedEpoch != epoch || member == null || !member.eligible()
        || phase != Phase.FLOOR_TRANSFER && phase != Phase.REST_TRANSFER || !arrived.add(player)) return false;
    // Arriving puts a respawning member back to PLAYING, and the last eligible arrival moves the
    // phase on.
    member.status = Status.PLAYING; finishTransferIfReady(); changed.run(); return true;
  }

  public boolean startWave(long expectedEpoch, Collection<UUID> spawnedEnemies) {
    if (expectedEpoch != epoch || phase != Phase.WAVE_READY || spawnedEnemies.isEmpty() || spawnedEnemies.size() > 64) return false;
    var unique = new LinkedHashSet<>(spawnedEnemies);
    // The spawned set must be free of null and duplicates, and the previous wave's enemies must
    // all be gone.
    if (unique.contains(null) || unique.size() != spawnedEnemies.size() || !enemies.isEmpty()) return false;
    enemies.addAll(unique); wave++; epoch++; phase = Phase.COMBAT; changed.run(); return true;
  }

  public boolean defeat(UUID enemy, long expectedEpoch) {
    if (expectedEpoch != epoch || phase != Phase.COMBAT || !enemies.remove(enemy)) return false;
    // With waveCount 3, the last kill in wave 3 gives FLOOR_CLEAR, while after wave 1 or 2 the run
    // returns to WAVE_READY.
    if (enemies.isEmpty()) phase = wave == waveCount ? Phase.FLOOR_CLEAR : Phase.WAVE_READY;
    changed.run(); return true;
  }

  public boolean eliminate(UUID player, long expectedEpoch, int expectedLifeEpoch) {
    var member = members.get(player);
    // expectedLifeEpoch ties the event to one life: a second report of the same death sees the
    // incremented lifeEpoch or a non-PLAYING status and is refused.
    if (expectedEpoch != epoch || member == null || member.status != Status.PLAYING || member.lifeEpoch != expectedLifeEpoch
        || !(phase == Phase.COMBAT || phase == Phase.WAVE_READY)) return false;
    // From 3 lives and lifeEpoch 0, one elimination gives 2 lives, lifeEpoch 1 and RESPAWNING; the
    // third gives 0, 3 and OUT, which forfeits pending rewards.
    member.lives--; member.lifeEpoch++; member.status = member.lives == 0 ? Status.OUT : Status.RESPAWNING;
    if (member.status == Status.OUT) member.pending.clear();
    finishIfEmpty(); changed.run(); return true;
  }

  public boolean resumePlayer(UUID player, long expectedEpoch, int expectedLifeEpoch) {
    var member = members.get(player);
    if (expectedEpoch != epoch || member == null || member.status != Status.RESPAWNING || member.lifeEpoch != expectedLifeEpoch
        || !(phase == Phase.COMBAT || phase == Phase.WAVE_READY || phase == Phase.FLOOR_CLEAR)) return false;
    member.status = Status.PLAYING; changed.run(); return true;
  }

  /**
   * The reward for this floor is granted later, in finishTransferIfReady, once every eligible
   * member has reached the rest.
   */
  public boolean prepareRest(long expectedEpoch) {
    if (expectedEpoch != epoch || phase != Phase.FLOOR_CLEAR || floor % 5 != 0) return false;
    epoch++; arrived.clear(); phase = Phase.REST_TRANSFER; changed.run(); return true;
  }

  public boolean extract(UUID player, long expectedEpoch) {
    var member = members.get(player);
    if (expectedEpoch != epoch || phase != Phase.REST || member == null || !member.eligible()) return false;
    member.banked.addAll(member.pending); member.pending.clear(); member.status = Status.EXTRACTED;
    finishIfEmpty(); changed.run(); return true;
  }

  public boolean abandon(UUID player, long expectedEpoch) {
    var member = members.get(player);
    if (expectedEpoch != epoch || member == null || !member.eligible()) return false;
    // Works in any phase. finishIfEmpty runs first so a run with nobody left becomes terminal
    // instead of advancing. Removing the player from arrived and rechecking lets a transfer that
    // was waiting only on the leaver finish.
    member.status = Status.OUT; member.pending.clear(); arrived.remove(player); finishIfEmpty(); finishTransferIfReady(); changed.run(); return true;
  }

  public boolean confirmReturn(UUID player, long expectedEpoch) {
    var member = members.get(player);
    // TowerRunStore treats a returned member as free to join another run.
    if (expectedEpoch != epoch || member == null || member.returned || member.eligible()) return false;
    member.returned = true; changed.run(); return true;
  }

  public boolean resumeRecovery(long expectedEpoch, Set<UUID> verifiedEnemies, Set<UUID> verifiedPlayers) {
    // The caller must report exactly the live enemies and eligible players the run expects, or the
    // run stays in RECOVERY. The epoch is not bumped here, so the same epoch stays valid after
    // resuming.
    if (expectedEpoch != epoch || phase != Phase.RECOVERY || !enemies.equals(verifiedEnemies)
        || !eligiblePlayers().equals(verifiedPlayers)) return false;
    phase = resumePhase; finishTransferIfReady(); changed.run(); return true;
  }

  /**
   * Forces FAILED with no epoch check, marking every remaining member OUT and dropping their
   * pending rewards; enemies are kept, which FAILED allows.
   */
  public void abort() {
    if (terminal()) return;
    members.values().stream().filter(Member::eligible).forEach(m -> { m.status = Status.OUT; m.pending.clear(); });
    phase = Phase.FAILED; changed.run();
  }

  private Set<UUID> eligiblePlayers() {
    var result = new LinkedHashSet<UUID>();
    members.values().stream().filter(Member::eligible).forEach(m -> result.add(m.player));
    return result;
  }

  /**
   * For a rest transfer, each eligible member gains the current floor as a pending reward, so
   * reaching the rest after floor 10 adds 10.
   */
  private void finishTransferIfReady() {
    if (phase != Phase.FLOOR_TRANSFER && phase != Phase.REST_TRANSFER) return;
    var eligible = eligiblePlayers();
    // An empty eligible set never completes a transfer; finishIfEmpty ends such runs instead.
    if (eligible.isEmpty() || !arrived.containsAll(eligible)) return;
    if (phase == Phase.REST_TRANSFER) { members.values().stream().filter(Member::eligible)
        .forEach(m -> m.pending.add(floor)); phase = Phase.REST; }
    else phase = Phase.WAVE_READY;
  }

  private void finishIfEmpty() {
    if (members.values().stream().anyMatch(Member::eligible)) return;
    // Eliminating the last player mid-combat leaves enemies and no extraction, so the run FAILS;
    // it ends FINISHED only with no enemies and at least one extraction.
    phase = enemies.isEmpty() && members.values().stream().anyMatch(m -> m.status == Status.EXTRACTED)
        ? Phase.FINISHED : Phase.FAILED;
  }

  private Member requireMember(UUID player) {
    var member = members.get(player);
    if (member == null) throw new IllegalArgumentException("Player is not in this run");
    return member;
  }

  private static void validateMilestone(int floor) {
    if (floor < 5 || floor > 50 || floor % 5 != 0) throw new IllegalArgumentException("Invalid reward milestone");
  }
}
