/*
 * Runs PRAETOR strike operations against players who have recorded offenses. Offenses go into
 * per-player dossiers and raise sector heat, and dispatch turns a validated request into a
 * Mission. tick then moves each mission through warning, flight and hunt on a shared combat clock,
 * with advance handling one mission at a time. launch and deliverFlights turn each shot into a
 * spawned ordnance or Warium entity. Spawned entities call back into impact, lost, canRun, ended,
 * troopWithdrawn and allowedDamage, which check that the entity still belongs to a live mission.
 * Most terminal outcomes pass through finish, which sets the dossier's status and reprieve.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.UUID;

import net.dorvavan.ffbox.common.compat.DoomedCompat;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.dorvavan.frontierengine.api.WorldTension;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Has a private constructor and a single INSTANCE, because the non-static tick and death event
 * handlers need an object to receive events.
 */
public final class PraetorCombat {
private PraetorCombat() {}
public static final PraetorCombat INSTANCE = new PraetorCombat();

/**
 * Reads one counter from the player's custom statistics. Missions store this value at dispatch, so
 * any later difference shows the target died and respawned since then.
 */
public static int deaths(ServerPlayer player) {
return player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_12935_));
}

/**
 * Updates state only when the dossier reports the offense as fresh. Sector heat is updated on
 * every call.
 */
public void record(ServerPlayer player, PraetorRules.Offense offense, BlockPos pos, String source) {
PraetorCombatData data = PraetorCombatData.get(player.f_8924_);
// Data flagged invalid (quarantined) records nothing.
if (!data.valid) return;
boolean fresh = data.dossier(player.m_20148_()).record(offense, data.clock, player.m_9236_().m_46472_().m_135782_().toString(), pos, source);
// Heat only ever rises here. At heat 20 and severity 40 the sector becomes 40; at heat 50 and
// severity 40 it stays 50.
data.setHeat(player.m_9236_().m_46472_().m_135782_().toString(), pos, Math.max(data.sectorHeat(player.m_9236_().m_46472_().m_135782_().toString(), pos), offense.severity));
data.m_77762_();
if (fresh) {
PraetorAdvancements.offense(player, offense);
PraetorSavedData.Session station = PraetorSavedData.get(player.f_8924_).session;
// The chat notice needs a station session whose elapsed counter is not negative.
if (station != null && station.elapsed >= 0) message(player, "Offense recorded: " + offense.label + ". Review your Frontier Console dossier.");
// DOOMED offenses add no world tension. WMD detonation adds 8 and every other offense adds 3,
// under a key built from the player UUID and the offense name.
if (offense != PraetorRules.Offense.DOOMED) WorldTension.applyMilestone(player.f_8924_, "praetor_" + player.m_20148_() + "_" + PraetorRules.name(offense), offense == PraetorRules.Offense.WMD_DETONATION ? 8 : 3);
}
}

/**
 * Every condition must hold. For example, station heat of exactly 80 or a capacitor at 19.9 counts
 * as offline.
 */
public static boolean stationOnline(MinecraftServer server) {
PraetorSavedData data = PraetorSavedData.get(server);
PraetorSavedData.Session s = data.session;
return data.valid && s != null && !s.paused && s.elapsed >= PraetorTimeline.RECOVERED && s.relays > 0 && s.heat < 80F && s.capacitor >= 20F;
}

/**
 * Normal entry point, with debug switched off.
 */
public static String dispatch(ServerPlayer player, PraetorRules.Weapon weapon, int delaySeconds) {
return dispatch(player, weapon, delaySeconds, false);
}

/**
 * Runs a chain of gates and returns the reason from the first one that fails; on success it
 * returns "OK: " plus the mission id, and the auto-dispatch in tick relies on that prefix. Debug
 * skips the station, game mode, difficulty, doctrine, relay and cooldown gates. It still needs a
 * living target, a free slot, a valid dimension, the required APIs and a position outside server
 * claims.
 */
public static String dispatch(ServerPlayer player, PraetorRules.Weapon weapon, int delaySeconds, boolean debug) {
MinecraftServer server = player.f_8924_;
PraetorCombatData data = PraetorCombatData.get(server);
PraetorSavedData station = PraetorSavedData.get(server);
if (!data.valid || !station.valid) return "Encounter data quarantined";
// A debug dispatch first resolves the target's existing active operations, prepares a test session
// and unpauses combat, so the one-operation-per-target gate below cannot block it.
if (debug) {
for (PraetorCombatData.Mission old : new ArrayList<PraetorCombatData.Mission>(data.missions.values())) if (old.active() && old.target.equals(player.m_20148_())) finish(server, data, old, PraetorCombatData.Phase.RESOLVED, "Replaced by operator test");
station.prepareTest();
data.paused = false;
PraetorEncounter.INSTANCE.broadcast(server);
}
if (data.paused) return "Combat is paused";
if (!debug && !stationOnline(server)) return "PRAETOR is absent, paused, recovering or its battery is inhibited";
// Debug still requires a living target; only the game-mode part of this check is skipped.
if (!player.m_6084_() || !debug && (player.m_5833_() || player.m_7500_())) return "Target must be alive in Survival or Adventure";
if (!debug && (player.m_9236_().m_46791_() == Difficulty.PEACEFUL || DoomedCompat.protectedEnding(player))) return "Target is in a protected ending or Peaceful difficulty";
PraetorCombatData.Dossier d = data.dossier(player.m_20148_());
float heat = data.sectorHeat(player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_());
if (!debug && !PraetorRules.authorized(d.activeOffenses(), weapon, heat)) return "No qualifying offense/doctrine/heat for this weapon";
if (!debug && station.session.relays < PraetorRules.relaysRequired(weapon, player.m_9236_().m_46472_().equals(Level.f_46430_))) return "Required targeting relays disabled";
if (data.missions.values().stream().anyMatch(m -> m.active() && m.target.equals(player.m_20148_()))) return "Target already has an active operation";
// Suspended missions do not use up the budget of two, so a third mission can be created while one
// is suspended. Resuming then waits in advance until a slot frees up.
if (data.missions.values().stream().filter(m -> m.active() && m.phase != PraetorCombatData.Phase.SUSPENDED).count() >= 2L) return "Global operation budget full";
if (!debug && weapon == PraetorRules.Weapon.SANCTION && data.clock < data.majorReady) return "Final Sanction three-hour cooldown active";
boolean end = player.m_9236_().m_46472_().equals(Level.f_46430_);
if (!end && !player.m_9236_().m_46472_().equals(Level.f_46428_)) return "No weapon conduit for this dimension";
if (weapon == PraetorRules.Weapon.BREACH && !end) return "Continuity Breach requires an offender in the End";
// The End conduit needs its bridgeReady cooldown to have passed and no other active mission in the
// End.
if (!debug && end && (data.clock < data.bridgeReady || data.missions.values().stream().anyMatch(m -> m.active() && m.dimension.equals("minecraft:the_end")))) return "End conduit unavailable or cooling down";
// Weapons that deliver troops refuse to run without the Soldats API.
if ((weapon == PraetorRules.Weapon.PODS || weapon == PraetorRules.Weapon.BREACH || weapon == PraetorRules.Weapon.SANCTION) && !PraetorSoldats.available()) return "Matched Soldats PRAETOR API missing; refusing unrestricted troops";
if (weapon == PraetorRules.Weapon.SANCTION && (!PraetorGas.available() || PraetorGas.get(server).zones.size() >= 8)) return "Sanction unavailable: Doomed exposure API or contamination budget";
if (debug ? !PraetorClaims.outsideServerClaim(player.m_284548_(), player.m_20183_()) : !PraetorClaims.permitted(player.m_284548_(), player.m_20183_(), player.m_20148_())) return "Protected claim at target location";
// Every weapon except PODS and BREACH needs the bunker buster payload to be registered, and that
// includes SANCTION.
if (weapon != PraetorRules.Weapon.PODS && weapon != PraetorRules.Weapon.BREACH && !PraetorWarium.available("crusty_chunks:bunker_buster_projectile")) return "Warium payloads unavailable; no placeholder substitute will be fired";
// The delay is converted to combat ticks with a one-second minimum: 0 or 1 gives 20 ticks, and 300
// gives 6000. The current death count is captured so a later respawn can be detected.
PraetorCombatData.Mission m = new PraetorCombatData.Mission(player.m_20148_(), station.session.id, weapon, player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_(), deaths(player), data.clock + 20L * Math.max(1, delaySeconds));
m.debug = debug;
// The stage follows the doctrine ordinal and is capped at 4: ordinal 0 gives stage 1, and ordinal
// 3 or higher gives 4. Debug always uses 4.
m.stage = debug ? 4 : Math.min(4, 1 + PraetorRules.doctrine(d.activeOffenses()).ordinal());
// Advancement eligibility is fixed from the target's game mode now, and advance can only remove it
// later.
m.advancementEligible = !player.m_7500_() && !player.m_5833_();
m.dispatchHeat = heat;
m.total = PraetorBallistics.rounds(weapon, heat);
m.preparedAt = data.clock;
data.missions.put(m.id, m);
d.status = "Battery acquiring target";
// The reprieve starts at dispatch, which holds back the automatic re-evaluation in tick until it
// ends.
if (!debug) d.eligibleAfter = data.clock + PraetorRules.REPRIEVE;
// Keeps at most 32 missions by dropping finished ones in iteration order. Active missions are
// never dropped, so the map can stay above 32 when every entry is active.
while (data.missions.size() > 32) {
UUID old = data.missions.values().stream().filter(v -> !v.active()).map(v -> v.id).findFirst().orElse(null);
if (old == null) break;
data.missions.remove(old);
}
data.m_77762_();
sound(player, "ffbox:nemesis.escalation_alarm", 0.5F, 0.5F);
PraetorCombatNetwork.broadcastScene(server);
return "OK: " + m.id;
}

@SubscribeEvent
public void tick(TickEvent.ServerTickEvent event) {
// Only the END phase runs, so the clock advances once per server tick.
if (event.phase != TickEvent.Phase.END) return;
MinecraftServer server = event.getServer();
PraetorCombatData data = PraetorCombatData.get(server);
if (!data.valid) return;
// Every schedule in this class (due, cooldowns, reprieves) uses this clock, and the clock stops
// while data is invalid.
data.clock += 1L;
PraetorWarium.maintain(server, data);
PraetorGas.tick(server, data);
// Missions advance every 10 ticks, over a copy of the mission values.
if (data.clock % 10L == 0L) for (PraetorCombatData.Mission m : new ArrayList<>(data.missions.values())) if (m.active()) advance(server, data, m);
// On ticks that are not a multiple of 20, the method only delivers ready flights and broadcasts
// the scene every 5 ticks, for example at clock 5, 10 and 15.
if (data.clock % 20L != 0L) {
deliverFlights(server, data);
if (data.clock % 5L == 0L) PraetorCombatNetwork.broadcastScene(server);
return;
}
for (ServerPlayer p : server.m_6846_().m_11314_()) {
if (p.m_5833_()) continue;
PraetorCombatData.Dossier d = data.dossier(p.m_20148_());
// Checked each second: an active Doomed state adds the DOOMED offense once and keeps sector heat
// at 35 or more; leaving that state clears the offense.
if (DoomedCompat.isActive(p)) {
if (!d.hasOffense(PraetorRules.Offense.DOOMED)) record(p, PraetorRules.Offense.DOOMED, p.m_20183_(), "Active Doomed hard-mode state");
data.setHeat(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_(), Math.max(35F, data.sectorHeat(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_())));
} else d.clear(PraetorRules.Offense.DOOMED);
PraetorAdvancements.dossier(p, d);
}
// When paused, offline or test-only, no automatic dispatch happens, but flights are still
// delivered and state is broadcast. A null session cannot reach testOnly, because stationOnline is
// already false.
if (data.paused || !stationOnline(server) || PraetorSavedData.get(server).session.testOnly) {
deliverFlights(server, data);
data.m_77762_();
PraetorCombatNetwork.broadcast(server);
PraetorCombatNetwork.broadcastScene(server);
PraetorGasNetwork.broadcast(server);
return;
}
for (ServerPlayer p : server.m_6846_().m_11314_()) {
// Skips players who are dead, in creative, spectating or already targeted.
if (!p.m_6084_() || p.m_7500_() || p.m_5833_() || data.missions.values().stream().anyMatch(m -> m.active() && m.target.equals(p.m_20148_()))) continue;
PraetorCombatData.Dossier d = data.dossier(p.m_20148_());
if (d.activeOffenses().isEmpty() || data.clock < d.eligibleAfter) continue;
PraetorRules.Doctrine doctrine = PraetorRules.doctrine(d.activeOffenses());
float heat = data.sectorHeat(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_());
// Weapon ladder: the End always gets BREACH. EXTERMINATION with heat 65 or more and the major
// cooldown passed gets SANCTION. Heat 60 or more gets PODS only on every third second. Heat 35 or
// more gets ARTILLERY, and anything lower gets MISSILE. At heat 62, clock 60 gives 60/20 = 3, 3 %
// 3 = 0, so PODS; clock 80 gives 4 % 3 = 1, so ARTILLERY.
PraetorRules.Weapon weapon = p.m_9236_().m_46472_().equals(Level.f_46430_) ? PraetorRules.Weapon.BREACH
: doctrine == PraetorRules.Doctrine.EXTERMINATION && heat >= 65F && data.clock >= data.majorReady ? PraetorRules.Weapon.SANCTION
: heat >= 60F && (data.clock / 20L) % 3L == 0L ? PraetorRules.Weapon.PODS
: heat >= 35F ? PraetorRules.Weapon.ARTILLERY : PraetorRules.Weapon.MISSILE;
// SANCTION gets a 300-second warning (6000 ticks) and every other weapon 20 seconds.
String result = dispatch(p, weapon, weapon == PraetorRules.Weapon.SANCTION ? 300 : 20);
// A refusal is shown as the dossier status, and the player is retried 200 ticks (10 seconds)
// later.
if (!result.startsWith("OK")) {
d.status = result;
d.eligibleAfter = data.clock + 200L;
}
}
deliverFlights(server, data);
data.m_77762_();
PraetorCombatNetwork.broadcast(server);
PraetorCombatNetwork.broadcastScene(server);
PraetorGasNetwork.broadcast(server);
}

/**
 * Called every 10 ticks for each active mission. The order of the checks matters: each failing
 * guard ends or pauses the mission before any later step runs. The target may be offline (null),
 * and the null-guarded checks let that case reach the suspension block.
 */
private static void advance(MinecraftServer server, PraetorCombatData data, PraetorCombatData.Mission m) {
PraetorSavedData station = PraetorSavedData.get(server);
ServerPlayer p = server.m_6846_().m_11259_(m.target);
// Being in creative or spectator at any point during the operation permanently removes advancement
// eligibility.
if (p != null && (p.m_7500_() || p.m_5833_())) m.advancementEligible = false;
if (station.session == null || !station.session.id.equals(m.station)) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Station withdrawn");
return;
}
if (p != null && (!p.m_6084_() || deaths(p) != m.deaths)) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Quarry life ended; troops withdrawing");
return;
}
if (!m.debug && p != null && DoomedCompat.protectedEnding(p)) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Quarry entered a protected ending; troops withdrawing");
return;
}
if (!m.debug && data.dossier(m.target).activeOffenses().isEmpty()) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Active offenses cleared");
return;
}
// Authorization is checked again at heat 100, so falling sector heat alone never cancels a
// mission; only a change in offenses or doctrine does.
if (!m.debug && !PraetorRules.authorized(data.dossier(m.target).activeOffenses(), m.weapon, 100F)) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Doctrine no longer authorizes this operation");
return;
}
if (p != null && !p.m_9236_().m_46472_().m_135782_().toString().equals(m.dimension)) {
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Quarry changed jurisdiction; a new conduit must be authorized");
// Runs after finish and overwrites the reprieve finish just set with 400 ticks, debug missions
// included.
data.dossier(m.target).eligibleAfter = data.clock + 400L;
return;
}
// From here on the target is non-null, which the WARNING and launch steps below depend on.
if (data.paused || station.session.paused || p == null || !m.debug && (p.m_7500_() || p.m_5833_())) {
// resumePhase is saved only on the first suspension, so repeated suspended passes cannot overwrite
// it with SUSPENDED.
if (m.phase != PraetorCombatData.Phase.SUSPENDED) {
m.resumePhase = m.phase;
m.phase = PraetorCombatData.Phase.SUSPENDED;
}
m.reason = p == null ? "Quarry offline; pursuit dormant" : "Operation suspended; no authorized dimensional transfer";
m.hold(10);
return;
}
if (m.phase == PraetorCombatData.Phase.SUSPENDED) {
// A suspended mission resumes only if fewer than two other active missions are not suspended.
if (data.missions.values().stream().filter(v -> v.active() && v.phase != PraetorCombatData.Phase.SUSPENDED).count() >= 2L) {
m.hold(10);
return;
}
m.phase = m.resumePhase;
m.reason = "Operation resumed";
}
// A flight still holding unacknowledged payloads 3600 ticks after its last due time fails. due is
// reset after every shot, so the limit counts from the latest scheduled shot.
if (m.phase == PraetorCombatData.Phase.FLIGHT && data.clock > m.due + 3_600L && !m.payloads.isEmpty()) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Unacknowledged payload; operation halted without retry");
return;
}
// Outside HUNT, missing relays hold the battery. In WARNING, due and preparedAt both move forward
// 10 ticks, the same as the advance interval, so the countdown freezes instead of running out.
if (!m.debug && m.phase != PraetorCombatData.Phase.HUNT && station.session.relays < PraetorRules.relaysRequired(m.weapon, m.dimension.equals("minecraft:the_end"))) {
if (m.phase == PraetorCombatData.Phase.WARNING) {
m.due += 10L;
m.preparedAt += 10L;
}
m.reason = "Required targeting relays disabled; battery held";
return;
}
PraetorCombatData.Mission battery = battery(data);
// Only the mission returned by battery can commit; any other mission in WARNING has its countdown
// frozen the same way.
if (m.phase == PraetorCombatData.Phase.WARNING && battery != m) {
m.due += 10L;
m.preparedAt += 10L;
m.reason = "Battery assigned to another operation";
return;
}
if (m.phase == PraetorCombatData.Phase.WARNING) {
// Commits once due is reached. Non-SANCTION strikes aim at the target's current block, while
// SANCTION keeps the position stored at dispatch.
if ((m.debug || stationOnline(server)) && allowedAt(p.m_284548_(), p.m_20183_(), m)) {
if (data.clock >= m.due) {
if (m.weapon != PraetorRules.Weapon.SANCTION) m.impact = p.m_20183_();
if (m.dimension.equals("minecraft:the_end")) {
// The End bridge stays open for 8000 ticks for SANCTION and 2400 otherwise. Outside debug it also
// starts a 36000-tick conduit cooldown, drains 20 capacitor and adds 15 station heat, capped at
// 100.
m.bridgeUntil = data.clock + (m.weapon == PraetorRules.Weapon.SANCTION ? 8_000 : 2_400);
if (!m.debug) {
data.bridgeReady = data.clock + 36_000L;
station.session.capacitor = Math.max(0F, station.session.capacitor - 20F);
station.session.heat = Math.min(100F, station.session.heat + 15F);
}
message(p, "CONTINUITY BREACH established. End-side deployment committed.");
sound(p, "minecraft:block.portal.trigger", 0.7F, 0.65F);
PraetorAdvancements.bridge(server);
}
// The major cooldown starts when the strike commits, not at dispatch.
if (!m.debug && m.weapon == PraetorRules.Weapon.SANCTION) data.majorReady = data.clock + PraetorRules.MAJOR_COOLDOWN;
m.phase = PraetorCombatData.Phase.FLIGHT;
// Setting due to now lets the FLIGHT block below fire the first shot in this same call.
m.due = data.clock;
m.reason = "Battery committed";
} else {
if (m.weapon == PraetorRules.Weapon.SANCTION && data.clock % 200L == 0L) {
float charge = (float) PraetorBallistics.charge(data.clock, m.preparedAt, m.due);
for (ServerPlayer observer : server.m_6846_().m_11314_()) if (observer.m_9236_() == p.m_9236_() && observer.m_20238_(Vec3.m_82512_(m.impact)) < 1_200D * 1_200D) sound(observer, "ffbox:nemesis.escalation_alarm", 0.15F + 0.55F * charge, PraetorBallistics.alarmPitch(charge));
}
return;
}
} else {
// The position is not allowed or the station is offline, so the countdown freezes by moving due
// and preparedAt together.
m.due += 10L;
m.preparedAt += 10L;
m.reason = "Battery held; authorization or station unavailable";
return;
}
}
if (m.phase == PraetorCombatData.Phase.FLIGHT && data.clock >= m.due) {
// A negative dischargeAt marks a SANCTION that has not discharged yet. Its first FLIGHT pass opens
// a gas zone, or fails when eight zones already exist.
if (m.weapon == PraetorRules.Weapon.SANCTION && m.dischargeAt < 0L) {
PraetorGas gas = PraetorGas.get(server);
if (gas.zones.size() >= 8) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Contamination field budget full");
return;
}
m.dischargeAt = data.clock;
// The zone's expiry uses wall-clock milliseconds: 30 seconds plus three days from now. It does not
// use the combat clock.
gas.zones.put(m.id, new PraetorGas.Zone(m.id, m.target, m.dimension, m.impact, System.currentTimeMillis() + (30_000L + 3L * 86_400_000L)));
gas.m_77762_();
}
// For 600 ticks after discharge only gas is emitted, and emitted records the progress. After that
// it is pinned at 600 and the shots begin.
if (m.weapon == PraetorRules.Weapon.SANCTION && data.clock - m.dischargeAt < 600L) {
PraetorGas.Zone zone = PraetorGas.get(server).zones.get(m.id);
if (zone != null) zone.emitted = (int) (data.clock - m.dischargeAt);
m.reason = "Atmospheric sanction";
return;
}
if (m.weapon == PraetorRules.Weapon.SANCTION) {
PraetorGas.Zone zone = PraetorGas.get(server).zones.get(m.id);
if (zone != null) zone.emitted = 600;
}
int total = m.total;
// At most one payload fires per advance. It needs the battery, a working station, an open bridge,
// fewer than 24 reserved payloads, enough capacitor and, for troop kinds, fewer than 10 reserved
// or pending troops.
if (m.shots < total) {
if (battery != m) return;
if (!m.debug && !stationOnline(server)) {
m.reason = "Waiting for capacitor/cooling/relay";
return;
}
if (m.bridgeUntil > 0L && data.clock >= m.bridgeUntil) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Conduit closed before deployment completed");
return;
}
if (data.reservedPayloads() >= 24) {
m.reason = "Projectile budget full";
return;
}
// Kind 2 carries troops (PODS, BREACH, SANCTION), kind 1 is MISSILE and kind 0 is ARTILLERY.
int kind = m.weapon == PraetorRules.Weapon.PODS || m.weapon == PraetorRules.Weapon.BREACH || m.weapon == PraetorRules.Weapon.SANCTION ? 2 : m.weapon == PraetorRules.Weapon.MISSILE ? 1 : 0;
String payload = PraetorBallistics.payload(m.weapon, m.shots, kind);
int cost = PraetorBallistics.cost(payload);
if (!m.debug && station.session.capacitor < cost) {
m.reason = "Waiting for capacitor: " + cost + " required";
return;
}
if (kind == 2 && data.reservedTroops() + data.pendingTroops() >= 10) {
m.reason = "All infantry reservations occupied";
return;
}
String failure = launch(p, data, m, kind);
if (failure != null) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, failure);
return;
}
m.shots++;
m.paid = true;
m.due = data.clock + PraetorBallistics.interval(payload);
if (!m.debug) {
station.session.capacitor = Math.max(0F, station.session.capacitor - cost);
// Station heat rises by 4 per bunker buster and by 1 for any other payload, capped at 100.
station.session.heat = Math.min(100F, station.session.heat + (payload.equals("crusty_chunks:bunker_buster_projectile") ? 4 : 1));
station.m_77762_();
}
m.reason = "Payload " + m.shots + " / " + total + " in flight";
} else if (m.payloads.isEmpty()) if (m.troops.isEmpty()) {
long rejected = m.flights.values().stream().filter(f -> f.rejected).count();
PraetorAdvancements.completed(server, m);
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Strike completed" + (rejected == 0 ? "" : "; " + rejected + " shots aborted outside loaded, authorized terrain"));
} else {
m.phase = PraetorCombatData.Phase.HUNT;
m.reason = "Soldats deployed; quarry retained";
}
}
// HUNT ends when the troop list is empty, which the death handler and troopWithdrawn bring about.
if (m.phase == PraetorCombatData.Phase.HUNT && m.troops.isEmpty()) {
PraetorAdvancements.completed(server, m);
finish(server, data, m, PraetorCombatData.Phase.RESOLVED, "Assault squad defeated");
}
// The galaxy-map entry is published again on every pass while active; finish removes it.
if (m.active()) {
data.dossier(m.target).status = m.reason;
GalaxyMapOperations.publish(server, "ffbox:praetor_operation_" + m.id, m.dimension, "event.ffbox.praetor.name", "event.ffbox.praetor.phase.orbit", "event", 2, 0D, 60L);
}
}

/**
 * Tries up to 16 offsets from PraetorBallistics around the impact point. It keeps the first
 * candidate that is in a loaded chunk, is not near the world floor or ceiling, is allowed, passes
 * the extra block checks for kind 2, and has a clear, loaded and allowed corridor from its
 * approach point.
 */
private static String launch(ServerPlayer p, PraetorCombatData data, PraetorCombatData.Mission m, int kind) {
ServerLevel level = p.m_284548_();
if (!allowedAt(level, p.m_20183_(), m)) return "Target moved into a protected claim";
BlockPos ground = null;
Vec3 entry = null;
double heading = Math.toRadians(PraetorSavedData.get(p.f_8924_).session.heading);
for (int i = 0; i < 16; i++) {
Vec3 offset = PraetorBallistics.offset(m.weapon, m.shots, m.total, m.id, i);
int x = m.impact.m_123341_() + (int) Math.round(offset.f_82479_), z = m.impact.m_123343_() + (int) Math.round(offset.f_82481_);
if (!level.m_7232_(x >> 4, z >> 4)) continue;
int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
BlockPos candidate = new BlockPos(x, y, z);
if (y <= level.m_141937_() + 1 || y >= level.m_151558_() - 8 || !allowedAt(level, candidate, m)) continue;
if (kind == 2 && (!level.m_6425_(candidate.m_7495_()).m_76178_() || !level.m_8055_(candidate).m_60795_() || !level.m_8055_(candidate.m_7494_()).m_60795_())) continue;
// The approach starts 75 blocks above the candidate, but no higher than 3 below the build limit.
// It sits upstream along the station heading by a lead that shrinks 4.5% per attempt: attempt 0 is
// 55 blocks, attempt 10 is 55 × 0.55 = 30.25.
double entryY = Math.min(level.m_151558_() - 3, candidate.m_123342_() + 75);
double lead = 55D * (1D - i * 0.045D);
Vec3 approach = new Vec3(candidate.m_123341_() + 0.5D + Math.sin(heading) * lead, entryY, candidate.m_123343_() + 0.5D + Math.cos(heading) * lead);
if (PraetorBallistics.corridor(approach, candidate, pos -> level.m_46805_(pos) && allowedAt(level, pos, m))) {
ground = candidate;
entry = approach;
break;
}
}
if (ground == null) return "No loaded, claim-safe surface for payload delivery";
PraetorCombatData.Flight flight = new PraetorCombatData.Flight(UUID.randomUUID(), kind, data.clock, ground, entry);
flight.payload = PraetorBallistics.payload(m.weapon, m.shots, kind);
// The flight is stored only after this point, so a missing Warium payload leaves no record behind.
if (kind != 2 && !PraetorWarium.available(flight.payload)) return "Required Warium payload unavailable: " + flight.payload;
PraetorSavedData.Session s = PraetorSavedData.get(p.f_8924_).session;
flight.origin = p.m_146892_().m_82549_(PraetorBallistics.sourceOffset(s.heading, s.elevation, flight.payload, flight.id, m.dimension.equals("minecraft:the_end")));
// For SANCTION the muzzle vector is rotated so +Z maps to -Y, scaled by 0.72 and turned by the
// negative heading about Y. The launch point is then set 700 blocks above the impact.
if (m.weapon == PraetorRules.Weapon.SANCTION) {
Vector3f local = PraetorBallistics.muzzleLocal("ffbox:praetor_ordnance", flight.id);
new Quaternionf().rotationTo(0F, 0F, 1F, 0F, -1F, 0F).transform(local);
local.mul(0.72F).rotateY((float) -heading);
flight.origin = Vec3.m_82512_(m.impact).m_82520_(local.x(), 700F + local.y(), local.z());
}
// A flight goes into flights, which keeps the delivered and rejected history, and into payloads,
// which holds it as outstanding until impact acknowledges it or lost removes it.
m.flights.put(flight.id, flight);
m.payloads.add(flight.id);
data.m_77762_();
m.launchedAt = data.clock;
m.launchedKind = kind;
// Plays a launch sound to players in the target's level or in the overworld: quiet for troop pods
// and loud, low-pitched for bunker busters.
for (ServerPlayer observer : p.f_8924_.m_6846_().m_11314_()) if (observer.m_9236_() == level || observer.m_9236_().m_46472_().equals(Level.f_46428_)) sound(observer, kind == 2 ? "crusty_chunks:rocket_launch" : "crusty_chunks:cannonfar", kind == 2 ? 0.12F : flight.payload.equals("crusty_chunks:bunker_buster_projectile") ? 0.8F : 0.22F, kind == 2 ? 0.25F : flight.payload.equals("crusty_chunks:bunker_buster_projectile") ? 0.5F : 0.8F);
return null;
}

/**
 * Returns the first active, non-suspended mission that is warning or still has shots or
 * undelivered flights, in map iteration order. Only that mission may commit or fire.
 */
public static PraetorCombatData.Mission battery(PraetorCombatData data) {
return data.missions.values().stream().filter(m -> m.active() && m.phase != PraetorCombatData.Phase.SUSPENDED && (m.phase == PraetorCombatData.Phase.WARNING || (m.phase == PraetorCombatData.Phase.FLIGHT && (m.shots < m.total || m.flights.values().stream().anyMatch(f -> !f.delivered))))).findFirst().orElse(null);
}

/**
 * Runs every tick. It skips every mission whose target is offline, dead, in the wrong mode,
 * respawned, in another dimension or no longer authorized; those missions are then suspended or
 * ended by advance.
 */
private static void deliverFlights(MinecraftServer server, PraetorCombatData data) {
PraetorSavedData.Session station = PraetorSavedData.get(server).session;
if (data.paused || station == null || station.paused) return;
for (PraetorCombatData.Mission m : data.missions.values()) {
if (!m.active() || m.phase == PraetorCombatData.Phase.SUSPENDED || !station.id.equals(m.station)) continue;
ServerPlayer p = server.m_6846_().m_11259_(m.target);
if (p == null || !p.m_6084_() || !m.debug && (p.m_7500_() || p.m_5833_() || DoomedCompat.protectedEnding(p)) || deaths(p) != m.deaths || !p.m_9236_().m_46472_().m_135782_().toString().equals(m.dimension) || !m.debug && !PraetorRules.authorized(data.dossier(m.target).activeOffenses(), m.weapon, 100F)) continue;
for (PraetorCombatData.Flight f : m.flights.values()) if (f.ready(data.clock)) {
ServerLevel level = p.m_284548_();
// The corridor is checked again at delivery time, and a blocked flight is rejected instead of
// spawned.
if (!PraetorBallistics.corridor(f.entry, f.destination, pos -> level.m_46805_(pos) && allowedAt(level, pos, m))) {
f.reject(m);
data.m_77762_();
continue;
}
// The flight is marked delivered before spawning, so a failed spawn is never retried and instead
// fails the mission.
f.delivered = true;
data.m_77762_();
Entity shot = f.kind == 2 ? PraetorOrdnance.TYPE.get().m_20615_(level) : PraetorWarium.create(level, m, f);
if (shot == null) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Ordnance registry rejected handoff");
// Stops this mission's remaining flights; the loop moves on to the next mission.
break;
}
if (shot instanceof PraetorOrdnance pod) {
// The pod takes the flight id as its entity UUID, because impact, lost and belongs match entities
// against payloads by that UUID.
pod.m_20084_(f.id);
pod.configure(m.id, m.target, 2, Vec3.m_82539_(f.destination));
pod.m_7678_(f.entry.f_82479_, f.entry.f_82480_, f.entry.f_82481_, 0F, 0F);
pod.m_20256_(f.velocity);
}
if (!level.m_7967_(shot)) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Terminal ordnance spawn cancelled");
break;
}
}
}
}

/**
 * Called when a PraetorOrdnance lands. It continues only when the mission is active and
 * m.acknowledge accepts the shot's id. A missing, dead, respawned or relocated target just saves
 * the state.
 */
public static void impact(PraetorOrdnance shot) {
ServerLevel level = (ServerLevel) shot.m_9236_();
MinecraftServer server = level.m_7654_();
PraetorCombatData data = PraetorCombatData.get(server);
PraetorCombatData.Mission m = data.missions.get(shot.mission());
if (m == null || !m.active()) return;
if (!m.acknowledge(shot.m_20148_())) return;
ServerPlayer p = server.m_6846_().m_11259_(m.target);
if (p == null || !p.m_6084_() || deaths(p) != m.deaths || p.m_9236_() != level) {
data.m_77762_();
return;
}
if (!allowedAt(level, shot.m_20183_(), m)) {
finish(server, data, m, PraetorCombatData.Phase.FAILED, "Impact blocked by claim protection");
return;
}
if (shot.kind() == 2) {
// The loop runs min(1, budget) times, so a pod deploys at most one soldier, and none when 10 or
// more are reserved. If none spawns, the mission fails with the last rejection reason.
int budget = 10 - data.reservedTroops();
int spawned = 0; String rejection = "No infantry slots available";
for (int i = 0; i < Math.min(1, budget); i++) {
Vec3 pos = shot.m_20182_().m_82520_(0D, 0.2D, 0D);
if (!allowedAt(level, BlockPos.m_274446_(pos), m)) continue;
Entity troop = PraetorSoldats.deploy(level, p, m.id, pos, m.stage);
if (troop != null && !troop.m_213877_()) {
m.troops.add(troop.m_20148_());
m.deployedTroops++;
spawned++;
} else rejection = PraetorSoldats.failure();
}
if (spawned == 0) finish(server, data, m, PraetorCombatData.Phase.FAILED, "Pod deployment failed: " + rejection);
else m.reason = "Deployment verified: " + spawned + " Soldats";
} else {
// Blast radius and damage depend on kind: kind 3 uses 12 blocks and 80 damage, kind 0 uses 5 and
// 18, and any other kind uses 7 and 28. Squared distances are compared: kind 0 at 4 blocks gives
// 16 < 25, so 18 damage if the explosion exposure factor is above zero.
float radius = shot.kind() == 3 ? 12F : shot.kind() == 0 ? 5F : 7F;
if (p.m_20280_(shot) < radius * radius && PraetorClaims.permitted(level, p.m_20183_(), p.m_20148_()) && Explosion.m_46064_(shot.m_20182_().m_82520_(0D, 0.5D, 0D), p) > 0F) p.m_6469_(level.m_269111_().m_269036_(shot, null), shot.kind() == 3 ? 80F : shot.kind() == 0 ? 18F : 28F);
}
data.m_77762_();
}

/**
 * Fails the mission only when the shot was still an outstanding payload of an active mission.
 */
public static void lost(PraetorOrdnance shot, String reason) {
PraetorCombatData data = PraetorCombatData.get(((ServerLevel) shot.m_9236_()).m_7654_());
PraetorCombatData.Mission m = data.missions.get(shot.mission());
if (m == null || !m.payloads.remove(shot.m_20148_()) || !m.active()) return;
finish(((ServerLevel) shot.m_9236_()).m_7654_(), data, m, PraetorCombatData.Phase.FAILED, reason);
}

/**
 * Lets a spawned entity check whether it may keep acting. Off the server it always returns true;
 * on the server it needs active combat, the same station session and an unchanged, valid target in
 * the entity's level.
 */
public static boolean canRun(Entity entity, UUID mission) {
if (!(entity.m_9236_() instanceof ServerLevel level)) return true;
PraetorCombatData data = PraetorCombatData.get(level.m_7654_());
PraetorCombatData.Mission m = data.missions.get(mission);
PraetorSavedData station = PraetorSavedData.get(level.m_7654_());
if (!data.valid || data.paused || m == null || !m.active() || m.phase == PraetorCombatData.Phase.SUSPENDED || station.session == null || station.session.paused || !station.session.id.equals(m.station)) return false;
if (!belongs(entity, m)) return false;
ServerPlayer p = level.m_7654_().m_6846_().m_11259_(m.target);
return p != null && p.m_6084_() && (m.debug || !p.m_7500_() && !p.m_5833_() && !DoomedCompat.protectedEnding(p)) && p.m_9236_() == level && deaths(p) == m.deaths;
}

/**
 * Checks the player against a mission the same way canRun checks an entity, minus the station and
 * level checks.
 */
public static boolean deploymentAllowed(ServerPlayer player, UUID mission) {
PraetorCombatData data = PraetorCombatData.get(player.f_8924_);
PraetorCombatData.Mission m = data.missions.get(mission);
return data.valid && !data.paused && m != null && m.active() && m.target.equals(player.m_20148_()) && player.m_6084_() && !player.m_5833_() && deaths(player) == m.deaths && (m.debug || !player.m_7500_() && !DoomedCompat.protectedEnding(player));
}

/**
 * Damage counts only when the source's persistent data names this victim as target, that mission
 * can still run, and the victim stands where claims permit it.
 */
public static boolean allowedDamage(Entity source, Entity victim) {
CompoundTag tag = source.getPersistentData();
if (!(victim instanceof ServerPlayer p) || !tag.m_128403_("ffbox_praetor_mission") || !tag.m_128403_("ffbox_praetor_target")) return false;
return p.m_20148_().equals(tag.m_128342_("ffbox_praetor_target")) && canRun(source, tag.m_128342_("ffbox_praetor_mission")) && PraetorClaims.permitted(p.m_284548_(), p.m_20183_(), p.m_20148_());
}

/**
 * Removes the entity from every mission's troop list, which lets an emptied HUNT resolve on its
 * next advance.
 */
public static void troopWithdrawn(Entity entity) {
if (!(entity.m_9236_() instanceof ServerLevel level)) return;
PraetorCombatData data = PraetorCombatData.get(level.m_7654_());
for (PraetorCombatData.Mission m : data.missions.values()) if (m.troops.remove(entity.m_20148_())) data.m_77762_();
}

/**
 * True when the entity's operation is gone, inactive or not its own, or when the data is invalid.
 * Off the server it returns false.
 */
public static boolean ended(Entity entity, UUID mission) {
if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
PraetorCombatData d = PraetorCombatData.get(level.m_7654_());
PraetorCombatData.Mission m = d.missions.get(mission);
return !d.valid || m == null || !m.active() || !belongs(entity, m);
}

/**
 * A pod belongs while its id is outstanding, or while it is a troop pod whose landed() has reached
 * 20. A projectile belongs through its owner's troop membership, and any other entity through its
 * own id.
 */
private static boolean belongs(Entity entity, PraetorCombatData.Mission mission) {
if (entity instanceof PraetorOrdnance shot) return mission.payloads.contains(entity.m_20148_()) || shot.kind() == 2 && shot.landed() >= 20;
if (entity instanceof Projectile projectile) return projectile.m_19749_() != null && mission.troops.contains(projectile.m_19749_().m_20148_());
return mission.troops.contains(entity.m_20148_());
}

/**
 * Does not remove the mission from the map; finished missions stay as history until dispatch
 * prunes them. Only FAILED outcomes send a chat message to the target.
 */
public static void finish(MinecraftServer server, PraetorCombatData data, PraetorCombatData.Mission m, PraetorCombatData.Phase phase, String reason) {
m.phase = phase;
m.reason = reason;
m.bridgeUntil = 0L;
PraetorCombatData.Dossier dossier = data.dossier(m.target);
dossier.status = reason;
if (!m.debug) dossier.eligibleAfter = data.clock + PraetorRules.REPRIEVE;
ServerPlayer p = server.m_6846_().m_11259_(m.target);
if (p != null && phase == PraetorCombatData.Phase.FAILED) message(p, reason);
GalaxyMapOperations.remove(server, "ffbox:praetor_operation_" + m.id);
data.m_77762_();
}

/**
 * The lowest priority, together with the cancel check, means only deaths that actually go through
 * reach the kill counters.
 */
@SubscribeEvent(priority = EventPriority.LOWEST)
public void death(LivingDeathEvent event) {
if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
PraetorCombatData data = PraetorCombatData.get(level.m_7654_());
for (PraetorCombatData.Mission m : data.missions.values()) if (m.troops.remove(event.getEntity().m_20148_())) {
// A kill counts only for an active, eligible mission and a killer who is neither in creative nor
// spectating.
if (m.active() && m.advancementEligible && event.getSource().m_7639_() instanceof ServerPlayer killer && !killer.m_7500_() && !killer.m_5833_()) {
m.killedTroops++;
// At most five distinct contributors are kept, and each one's death count is stored at its first
// kill, which putIfAbsent keeps unchanged.
if (m.squadContributors.size() < 5 || m.squadContributors.containsKey(killer.m_20148_())) m.squadContributors.putIfAbsent(killer.m_20148_(), deaths(killer));
}
data.m_77762_();
}
}

/**
 * Sends a red "[PRAETOR]" prefix followed by white text, with a chime.
 */
public static void message(ServerPlayer p, String message) {
p.m_213846_(Component.m_237113_("[PRAETOR] ").m_130940_(ChatFormatting.RED).m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.WHITE)));
sound(p, "botania:ding", .5F, 1F);
}

/**
 * Sounds missing from the registry fall back to an event created for the id. The sound plays only
 * for this player, on the MASTER channel.
 */
public static void sound(ServerPlayer p, String id, float volume, float pitch) {
ResourceLocation key = new ResourceLocation(id);
SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(key);
if (sound == null) sound = SoundEvent.m_262824_(key);
p.m_6330_(sound, SoundSource.MASTER, volume, pitch);
}

/**
 * Debug missions check only server claims, while normal missions check whether the target may be
 * struck at that position.
 */
private static boolean allowedAt(ServerLevel level, BlockPos pos, PraetorCombatData.Mission m) {
return m.debug ? PraetorClaims.outsideServerClaim(level, pos) : PraetorClaims.permitted(level, pos, m.target);
}
}
