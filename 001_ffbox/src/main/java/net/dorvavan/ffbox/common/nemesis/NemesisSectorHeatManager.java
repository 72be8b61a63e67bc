/*
 * Tracks industrial, energy, jammer and combat "heat" for each player and turns it into a
 * per-player doctrine level with advancements. On each server tick's END phase it decays the
 * campaign and emission saved data every 20 ticks. Every 200 ticks it queues one emission cell per
 * distinct player position in the Level.f_46428_ dimension, then scans one queued cell per tick by
 * walking its block entities. When the queue drains, it folds the cell samples into 512-block
 * sector records and re-evaluates every such player. Event handlers and the public mark/add
 * methods feed anger, certainty, jammer exposure and heat into sector records and
 * NemesisPersonalPressure, and leave flags in player persistent NBT that later calls consume.
 * updateDoctrine picks the doctrine in a fixed priority: planetary annihilation, then operator
 * override, then the suppression timer, then rule-based entry with a delayed drop.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Holds the sampling queue state as instance fields and the energy and reflection caches as static
 * fields; all of it is reset in onServerStopped.
 */
public final class NemesisSectorHeatManager {
    /**
     * Single shared instance; the constructor is private, so every handler and mark method runs
     * against this one queue state.
     */
    public static final NemesisSectorHeatManager INSTANCE = new NemesisSectorHeatManager();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Block coordinates map to sectors with Math.floorDiv, so x = -1 falls in sector -1, x = 511
     * in sector 0 and x = 512 in sector 1.
     */
    public static final int SECTOR_SIZE = 512;
    /**
     * Cell thermal or RF at or above this value, together with the contribution and observation
     * checks, unlocks the thermal_signature and rf_signature advancements.
     */
    public static final float HUNT_HEAT_THRESHOLD = 45.0F;
    public static final float LOCKDOWN_HEAT_THRESHOLD = 110.0F;
    public static final float EXTERMINATE_HEAT_THRESHOLD = 180.0F;
    public static final float MAXIMUM_HEAT_THRESHOLD = 230.0F;
    /**
     * Used for factory_found, for the sticky "observed hot" milestone flag that quiet_sector
     * depends on, and for base_survived against the sector peak.
     */
    public static final float HOT_SECTOR_THRESHOLD = 80.0F;

    /**
     * 200 ticks between sample passes. Because only one cell is scanned per tick, a pass over N
     * distinct cells finishes N ticks after it is scheduled.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 20 * 10;
    /**
     * decayAll runs at most once per 20 ticks, which is why the campaign factor is expressed per
     * second.
     */
    private static final int DECAY_INTERVAL_TICKS = 20;
    /**
     * Upper bound on block entities read for one cell; the 2401st non-null entity stops the whole
     * scan, including the outer chunk loops.
     */
    private static final int MAX_BLOCK_ENTITIES_PER_SAMPLE = 2400;
    /**
     * Passed to the campaign data's decayAll; applied once per decay run, which happens about once
     * per second.
     */
    private static final float DECAY_FACTOR_PER_SECOND = 0.9985F;
    /**
     * Multiplier on log10 of RF moved per second. For example, 1000 RF/s gives log10(1000) * 3 = 9
     * points.
     */
    private static final double RF_THROUGHPUT_SCALE = 3.0D;
    /**
     * Small score from capacity alone. A 1,000,000 RF buffer adds log10(1e6) * 0.04 = 0.24,
     * whether or not energy moved.
     */
    private static final double RF_IDLE_SCALE = 0.04D;
    /**
     * Cap on throughput plus capacity score for one block entity, so a single huge buffer cannot
     * dominate a cell's RF sum.
     */
    private static final double RF_PER_BLOCK_ENTITY_CAP = 24.0D;
    /**
     * Stored energy readings older than 1200 ticks are pruned after each completed pass.
     */
    private static final long ENERGY_READING_TTL_TICKS = 20L * 60L;
    /**
     * A contribution mask stays valid for 144,000 ticks after the most recent placement or
     * right-click in the same cell; each new action restarts the window.
     */
    private static final long MACHINE_CONTRIBUTION_TICKS = 20L * 60L * 60L * 2L;
    /**
     * A player must stay in the same cell for 600 ticks before any machine-signature advancement
     * can fire.
     */
    private static final long MACHINE_OBSERVATION_TICKS = 20L * 30L;
    /**
     * A combatant's doctrine may drop to a lower tier only after this many ticks (3600) of
     * continuous drop conditions.
     */
    private static final long DEESCALATION_HOLD_TICKS = 20L * 60L * 3L;
    /**
     * Minimum sampleCount for the signature advancements, and minimum stableHotSamples for
     * factory_found.
     */
    private static final int REQUIRED_STABLE_SAMPLES = 3;
    /**
     * Bit flags OR-ed into the per-player contribution mask stored under NBT_CONTRIBUTION_MASK;
     * INDUSTRY is set for any weighted namespace and the rest are added on top.
     */
    private static final int CONTRIBUTION_INDUSTRY = 1;
    private static final int CONTRIBUTION_CREATE = 1 << 1;
    private static final int CONTRIBUTION_MEKANISM = 1 << 2;
    private static final int CONTRIBUTION_FRONTIERWORKS = 1 << 3;
    private static final int CONTRIBUTION_RF = 1 << 4;
    /**
     * Previous energy reading per block position, keyed first by the level key's m_135782_ value.
     * It is static, so readings persist across passes until pruned or until the server stops.
     */
    private static final Map<ResourceLocation, Map<BlockPos, EnergyReading>> LAST_ENERGY = new HashMap<>();
    /**
     * Cache of the reflected getSpeed method per block entity class. After any kineticActive call,
     * a class is in at most one of these two collections.
     */
    private static final Map<Class<?>, Method> KINETIC_SPEED_METHODS = new HashMap<>();
    /**
     * Classes that have no callable getSpeed, so later samples skip reflection for them.
     */
    private static final Set<Class<?>> NON_KINETIC_CLASSES = new HashSet<>();

    /**
     * NBT keys written into each player's persistent data; they carry doctrine, timers and
     * milestone baselines between evaluations.
     */
    private static final String NBT_DOCTRINE = "ffbox_nemesis_doctrine";
    private static final String NBT_DOCTRINE_HISTORY = "ffbox_nemesis_doctrine_history";
    private static final String NBT_SUPPRESSED_UNTIL = "ffbox_nemesis_suppressed_until";
    private static final String NBT_EXTERMINATE_ACTIVE = "ffbox_nemesis_exterminate_active";
    private static final String NBT_LOCK_SURVIVAL_PENDING = "ffbox_nemesis_lock_survival_pending";
    private static final String NBT_PING_SURVIVAL_PENDING = "ffbox_nemesis_ping_survival_pending";
    private static final String NBT_INTERCEPT_ACTIVE = "ffbox_nemesis_intercept_active";
    private static final String NBT_DOCTRINE_OVERRIDE = "ffbox_nemesis_doctrine_override";
    private static final String NBT_DOCTRINE_OVERRIDE_SOURCE = "ffbox_nemesis_doctrine_override_source";
    private static final String NBT_GROUP_COUNT = "ffbox_nemesis_group_count";
    private static final String NBT_DOCTRINE_INITIALIZED = "ffbox_nemesis_doctrine_initialized";
    private static final String NBT_MILESTONES_INITIALIZED = "ffbox_nemesis_milestones_initialized";
    private static final String NBT_MILESTONE_SCHEMA = "ffbox_nemesis_milestone_schema";
    /**
     * When the stored schema differs from this value, evaluatePlayer rewrites the milestone
     * baseline without granting anything.
     */
    private static final int MILESTONE_SCHEMA = 2;
    private static final String NBT_MILESTONE_SECTOR = "ffbox_nemesis_milestone_sector";
    private static final String NBT_MILESTONE_TOTAL = "ffbox_nemesis_milestone_total";
    private static final String NBT_MILESTONE_THERMAL = "ffbox_nemesis_milestone_thermal";
    private static final String NBT_MILESTONE_RF = "ffbox_nemesis_milestone_rf";
    private static final String NBT_MILESTONE_INDUSTRY = "ffbox_nemesis_milestone_industry";
    private static final String NBT_MILESTONE_CREATE = "ffbox_nemesis_milestone_create";
    private static final String NBT_MILESTONE_MEKANISM = "ffbox_nemesis_milestone_mekanism";
    private static final String NBT_MILESTONE_FRONTIERWORKS = "ffbox_nemesis_milestone_frontierworks";
    private static final String NBT_MILESTONE_JAMMER = "ffbox_nemesis_milestone_jammer";
    private static final String NBT_MILESTONE_SEARCHES = "ffbox_nemesis_milestone_searches";
    private static final String NBT_MILESTONE_WANTED = "ffbox_nemesis_milestone_wanted";
    private static final String NBT_MILESTONE_ANGER = "ffbox_nemesis_milestone_anger";
    private static final String NBT_MILESTONE_PLANETARY = "ffbox_nemesis_milestone_planetary";
    private static final String NBT_MILESTONE_OBSERVED_HOT = "ffbox_nemesis_milestone_observed_hot";
    private static final String NBT_OBSERVATION_CELL = "ffbox_nemesis_observation_cell";
    private static final String NBT_OBSERVATION_SINCE = "ffbox_nemesis_observation_since";
    private static final String NBT_CONTRIBUTION_CELL = "ffbox_nemesis_contribution_cell";
    private static final String NBT_CONTRIBUTION_UNTIL = "ffbox_nemesis_contribution_until";
    private static final String NBT_CONTRIBUTION_MASK = "ffbox_nemesis_contribution_mask";
    private static final String NBT_DEESCALATION_SINCE = "ffbox_nemesis_deescalation_since";

    /**
     * Cell keys still to scan in the current pass, in ascending order; one is polled per tick.
     */
    private final ArrayDeque<Long> pendingCellSamples = new ArrayDeque<>();
    /**
     * Sector keys around player positions captured when the pass was scheduled; they are folded
     * once the cell queue is empty.
     */
    private final Set<Long> pendingCampaignSectors = new HashSet<>();
    /**
     * True from scheduling until the fold runs. It stops the fold from repeating on every tick
     * while the queue sits empty between passes.
     */
    private boolean evaluateAfterSampling;
    /**
     * Long.MIN_VALUE means "never ran", so the first tick after start or reset triggers both decay
     * and sampling at once.
     */
    private long lastSample = Long.MIN_VALUE;
    private long lastDecay = Long.MIN_VALUE;

    private NemesisSectorHeatManager() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so all work happens once per server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        // Ticks come from the level returned by m_129783_, which sampleCell also scans.
        long now = server.m_129783_().m_46467_();
        NemesisCampaignSavedData data = NemesisCampaignSavedData.get(server);
        NemesisEmissionSavedData emissions = NemesisEmissionSavedData.get(server);
        // Runs on the first tick, when the clock has moved backwards (now < lastDecay), or after
        // 20 or more ticks. The backward case keeps a reset clock from stalling decay forever.
        if (lastDecay == Long.MIN_VALUE || now < lastDecay || now - lastDecay >= DECAY_INTERVAL_TICKS) {
            lastDecay = now;
            data.decayAll(now, DECAY_FACTOR_PER_SECOND);
            emissions.decayAll(now);
        }
        // Decay still runs above, but while sensors are offline every queued sample and pending
        // fold is dropped, so scanning resumes with a fresh pass.
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.sensorsOffline(server)) {
            pendingCellSamples.clear();
            pendingCampaignSectors.clear();
            evaluateAfterSampling = false;
            return;
        }
        // Same first-run, clock-rewind and interval test as decay. A new pass replaces any
        // unfinished one, because scheduleSamplePass clears both queues.
        if (lastSample == Long.MIN_VALUE || now < lastSample || now - lastSample >= SAMPLE_INTERVAL_TICKS) {
            lastSample = now;
            scheduleSamplePass(server);
        }
        // Runs every tick, so scanning cost is spread out to at most one cell per tick.
        processOneCellSample(server, data, emissions, now);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Resetting the timestamps and the static LAST_ENERGY map stops a later server start in
        // the same process from reusing timers or energy readings from the old world.
        pendingCellSamples.clear();
        pendingCampaignSectors.clear();
        evaluateAfterSampling = false;
        lastSample = Long.MIN_VALUE;
        lastDecay = Long.MIN_VALUE;
        LAST_ENERGY.clear();
    }

    /**
     * Only players in the Level.f_46428_ dimension are counted. The HashSet removes duplicates, so
     * two players in the same cell cause one scan. Sorting gives a deterministic scan order.
     */
    private void scheduleSamplePass(MinecraftServer server) {
        Set<Long> activeCells = new HashSet<>();
        pendingCellSamples.clear();
        pendingCampaignSectors.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_() == Level.f_46428_) {
                activeCells.add(NemesisEmissionSavedData.cellKey(player.m_20183_()));
                pendingCampaignSectors.add(sectorKey(player.m_20183_()));
            }
        }
        List<Long> orderedCells = new ArrayList<>(activeCells);
        orderedCells.sort(Comparator.naturalOrder());
        pendingCellSamples.addAll(orderedCells);
        evaluateAfterSampling = true;
    }

    /**
     * Scans at most one queued cell, then does the fold only when the queue is empty and a pass is
     * pending. With no eligible players, the scheduled pass has an empty queue, so the fold
     * (saves, pruning, evaluation) runs on the same tick.
     */
    private void processOneCellSample(MinecraftServer server, NemesisCampaignSavedData campaign,
                                      NemesisEmissionSavedData emissions, long now) {
        Long cellKey = pendingCellSamples.pollFirst();
        if (cellKey != null) {
            SignatureSample sample = sampleCell(server.m_129783_(), cellKey, now);
            emissions.cellByKey(cellKey).setSample(sample.thermal, sample.rf, sample.industry, sample.create,
                    sample.mekanism, sample.frontierworks, now);
        }
        // Returns while cells remain, so sector aggregates are built only from a complete set of
        // fresh cell samples.
        if (!evaluateAfterSampling || !pendingCellSamples.isEmpty()) return;
        for (long sectorKey : pendingCampaignSectors) {
            // Sector keys hold x in the low 32 bits and z in the high 32 bits; the casts undo the
            // packing done in sectorKey.
            int sectorX = (int) sectorKey;
            int sectorZ = (int) (sectorKey >> 32);
            NemesisEmissionSavedData.SectorAggregate aggregate = emissions.aggregateCampaignSector(sectorX, sectorZ);
            campaign.sectorByKey(sectorKey).setMachineSample(aggregate.thermal(), aggregate.rf(),
                    aggregate.industry(), aggregate.create(), aggregate.mekanism(), aggregate.frontierworks(), now);
        }
        pendingCampaignSectors.clear();
        evaluateAfterSampling = false;
        // m_77762_ is called on both saved data objects after their records change.
        emissions.m_77762_();
        campaign.m_77762_();
        // Pruning runs once per completed pass, not per cell, and only for the scanned level's
        // readings.
        pruneEnergyReadings(server.m_129783_().m_46472_().m_135782_(), now);
        // Players are evaluated only after the sector aggregates are written, so doctrine
        // decisions see this pass's values.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_() == Level.f_46428_) evaluatePlayer(server, player, now);
        }
    }

    /**
     * On login the personal pressure snapshot is taken first and doctrine is evaluated right away,
     * instead of waiting up to a full pass.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_284548_().m_46472_() == Level.f_46428_) {
            NemesisPersonalPressure.snapshot(player, player.m_284548_().m_46467_());
            evaluatePlayer(player.m_20194_(), player, player.m_284548_().m_46467_());
        }
    }

    /**
     * Has no dimension check of its own. recordMachineContribution ignores blocks from unweighted
     * namespaces, so ordinary blocks leave the mask untouched.
     */
    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BlockState state = event.getPlacedBlock();
        // Placing the signal jammer grants its advancement and marks the player as a combatant, in
        // addition to the normal contribution record.
        if (state.m_60713_(FFContent.NEMESIS_SIGNAL_JAMMER.get())) {
            NemesisAdvancementManager.grant(player, "build_jammer");
            NemesisCombatantManager.INSTANCE.markWariumCombatant(player, "signal_jammer_constructed");
        }
        recordMachineContribution(player, event.getPos(), state);
    }

    /**
     * Right-clicking a machine refreshes the same contribution window as placing one, so a player
     * who tends an existing factory still counts as a contributor.
     */
    @SubscribeEvent
    public void onBlockInteraction(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_284548_().m_46472_() != Level.f_46428_) return;
        BlockPos pos = event.getPos();
        recordMachineContribution(player, pos, player.m_284548_().m_8055_(pos));
    }

    /**
     * Credit goes to the direct damage source if it is a server player, otherwise to the entity's
     * m_21232_ credit; only kills of entities from the aligned namespaces count.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        ServerPlayer player = responsiblePlayer(event);
        if (player == null || player.m_284548_().m_46472_() != Level.f_46428_) return;
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.sensorsOffline(player.m_20194_())) return;
        ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_());
        if (entityId != null && isNemesisAlignedNamespace(entityId.m_135827_())) {
            NemesisCombatantManager.INSTANCE.markWariumCombatant(player, "hostile_kill:" + entityId);
            NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
            record.addWariumKill(1, player.m_284548_().m_46467_());
            NemesisPersonalPressure.recordKill(player);
            int careerKills = NemesisPersonalPressure.snapshot(player, player.m_284548_().m_46467_()).kills();
            NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
            // Logs the first kill and every tenth one (1, 10, 20, ...) to keep the log quiet.
            if (careerKills == 1 || careerKills % 10 == 0) {
                LOGGER.info("[FFBOX_NEMESIS_DOCTRINE] Warium/Nemesis kill recorded player={} entity={} careerKills={} sectorKills={} anger={} certainty={}",
                        player.m_36316_().getName(), entityId, careerKills, record.wariumKills(),
                        fmt(record.anger()), fmt(record.certainty()));
            }
        }
    }

    /**
     * Adds jammer heat to the sector containing pos. It does nothing outside Level.f_46428_ or
     * while sensors are offline.
     */
    public void addJammerHeat(ServerLevel level, BlockPos pos, float amount) {
        if (level == null || pos == null || level.m_46472_() != Level.f_46428_) return;
        MinecraftServer server = level.m_7654_();
        if (server == null || NemesisPlanetaryAnnihilationManager.INSTANCE.sensorsOffline(server)) return;
        NemesisCampaignSavedData.SectorRecord record = record(server, pos);
        record.addJammer(amount, level.m_46467_());
        NemesisCampaignSavedData.get(server).m_77762_();
    }

    /**
     * Thermal, RF and industry go to the sector record; personal signature gets 35% of their sum.
     * For example, markInterdiction's 7 + 4 + 8 = 19 adds 6.65 personal signature.
     */
    public void addCombatHeat(ServerPlayer player, float thermal, float rf, float industry) {
        if (player == null || player.m_284548_().m_46472_() != Level.f_46428_) return;
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.sensorsOffline(player.m_20194_())) return;
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        long now = player.m_284548_().m_46467_();
        record.addThermal(thermal, now);
        record.addRf(rf, now);
        record.addIndustry(industry, now);
        NemesisPersonalPressure.add(player, (thermal + rf + industry) * 0.35F, 0.0F, 2.0F,
                NemesisPersonalPressure.Reason.COMBAT);
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
    }

    /**
     * Grants root and first_pulse to all players at most once per campaign, guarded by the saved
     * firstPulseGranted flag.
     */
    public void markFirstSectorPulse(MinecraftServer server) {
        if (server == null) return;
        NemesisCampaignSavedData data = NemesisCampaignSavedData.get(server);
        if (!data.firstPulseGranted()) {
            data.setFirstPulseGranted(true);
            NemesisAdvancementManager.grantAllOverworld(server, "root");
            NemesisAdvancementManager.grantAllOverworld(server, "first_pulse");
        }
    }

    /**
     * Records a search in the player's sector. Interdictions weigh more (industry 7, certainty 5,
     * extra anger 1.5) than other kinds (2 and 2). Ends with updateDoctrine so the added anger and
     * certainty can change doctrine at once.
     */
    public void markSequenceStarted(ServerPlayer player, NemesisSequenceKind kind) {
        if (player == null) return;
        NemesisAdvancementManager.grant(player, "root");
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        long now = player.m_284548_().m_46467_();
        record.incrementSearches();
        record.addIndustry(kind == NemesisSequenceKind.INTERDICTION ? 7.0F : 2.0F, now);
        record.addCertainty(kind == NemesisSequenceKind.INTERDICTION ? 5.0F : 2.0F, now);
        NemesisPersonalPressure.recordSearch(player, kind == NemesisSequenceKind.INTERDICTION);
        if (kind == NemesisSequenceKind.INTERDICTION) {
            record.addAnger(1.5F, now);
        }
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
        if (kind == NemesisSequenceKind.PING_PASS) {
            NemesisAdvancementManager.grant(player, "watch");
            // Sets a pending flag that markDisengaged later turns into first_ping if the player is
            // still alive.
            player.getPersistentData().m_128379_(NBT_PING_SURVIVAL_PENDING, true);
        } else if (kind == NemesisSequenceKind.GLOBAL_SWEEP || kind == NemesisSequenceKind.INTERDICTION) {
            NemesisAdvancementManager.grant(player, "sector_sweep");
        }
        // Uses the sector's search count; evaluatePlayer separately grants the same advancement
        // when the player's personal search count crosses 3.
        if (record.searches() >= 3) NemesisAdvancementManager.grant(player, "known_sector");
        updateDoctrine(player, record, now);
    }

    /**
     * Counts an escape in the sector and in personal pressure. fromLock picks survive_lock or
     * trace_lost, and cover type picks further advancements.
     */
    public void markTraceLost(ServerPlayer player, NemesisCoverSystem.CoverResult cover, boolean fromLock) {
        if (player == null) return;
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        record.incrementEscape(fromLock, player.m_284548_().m_46467_());
        NemesisPersonalPressure.recordEscape(player, fromLock);
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
        if (fromLock) NemesisAdvancementManager.grant(player, "survive_lock");
        else NemesisAdvancementManager.grant(player, "trace_lost");
        if (cover != null) {
            if (cover.reinforcedConcrete()) {
                NemesisAdvancementManager.grant(player, "reinforced_cover");
                // Reinforced concrete also suppresses for 900 ticks; suppress never shortens a
                // later existing expiry.
                suppress(player, 20L * 45L);
            } else if (cover.kind() == NemesisCoverSystem.CoverKind.CANOPY) {
                NemesisAdvancementManager.grant(player, "tree_cover");
            } else if (cover.kind() == NemesisCoverSystem.CoverKind.HEAVY || cover.kind() == NemesisCoverSystem.CoverKind.SOLID) {
                NemesisAdvancementManager.grant(player, "deep_cover");
                // no_sky_no_signal needs m_45527_ to be false at the player's position and the
                // player's Y to be more than 12 below the MOTION_BLOCKING heightmap at that
                // column.
                if (!player.m_284548_().m_45527_(player.m_20183_()) && player.m_20186_() + 12.0D < player.m_284548_()
                        .m_6924_(Heightmap.Types.MOTION_BLOCKING, player.m_20183_().m_123341_(), player.m_20183_().m_123343_())) {
                    NemesisAdvancementManager.grant(player, "no_sky_no_signal");
                }
            }
        }
        if (fromLock) NemesisAdvancementManager.grant(player, "suppression_win");
    }

    /**
     * Adds 9 certainty to the sector and 9 certainty plus 2 signature to personal pressure. Sets
     * the lock-survival flag that markDisengaged consumes.
     */
    public void markAcquired(ServerPlayer player, NemesisCoverSystem.CoverResult cover) {
        if (player == null) return;
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        record.addCertainty(9.0F, player.m_284548_().m_46467_());
        NemesisPersonalPressure.add(player, 2.0F, 0.0F, 9.0F, NemesisPersonalPressure.Reason.SEARCH);
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
        NemesisAdvancementManager.grant(player, "acquired");
        NemesisAdvancementManager.grant(player, "lockdown");
        player.getPersistentData().m_128379_(NBT_LOCK_SURVIVAL_PENDING, true);
        if (cover != null && cover.kind() == NemesisCoverSystem.CoverKind.WEAK) {
            NemesisAdvancementManager.grant(player, "glass_failure");
        }
    }

    public void markInterdiction(ServerPlayer player) {
        if (player == null) return;
        NemesisAdvancementManager.grant(player, "first_interdiction");
        addCombatHeat(player, 7.0F, 4.0F, 8.0F);
    }

    /**
     * Suppresses for 1200 ticks. Jammer exposure is 1 under WATCH and 4 under any other doctrine,
     * and the same amount goes to personal jammer pressure.
     */
    public void markSuppressed(ServerPlayer player, boolean jammer, boolean decoy, NemesisCoverSystem.CoverResult cover) {
        if (player == null) return;
        suppress(player, 20L * 60L);
        NemesisAdvancementManager.grant(player, "suppressed");
        NemesisAdvancementManager.grant(player, "suppression_win");
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        long now = player.m_284548_().m_46467_();
        if (jammer) {
            NemesisAdvancementManager.grant(player, "activate_jammer");
            record.addJammerExposure(doctrineFor(player) == NemesisDoctrine.WATCH ? 1.0F : 4.0F, now);
            NemesisPersonalPressure.addJammer(player, doctrineFor(player) == NemesisDoctrine.WATCH ? 1.0F : 4.0F);
        }
        if (decoy) {
            NemesisAdvancementManager.grant(player, "decoy_success");
            record.addAnger(1.5F, now);
            NemesisPersonalPressure.add(player, 1.0F, 1.5F, 0.0F, NemesisPersonalPressure.Reason.ESCAPE);
        }
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
        if (cover != null && cover.reinforcedConcrete()) NemesisAdvancementManager.grant(player, "reinforced_cover");
    }

    /**
     * Sector heat is strength * 0.11 with a floor of 0.04, so strength 2 adds 0.22. Exposure
     * scales by doctrine: HUNT at strength 2 gives 2 * 0.045 = 0.09 sector exposure and 0.0225
     * personal. Every doctrine other than WATCH, HUNT and LOCKDOWN uses 0.140.
     */
    public void markJammerActive(ServerPlayer player, float strength) {
        if (player == null || strength <= 0.0F) return;
        NemesisCombatantManager.INSTANCE.markWariumCombatant(player, "signal_jammer_active");
        NemesisAdvancementManager.grant(player, "activate_jammer");
        addJammerHeat(player.m_284548_(), player.m_20183_(), Math.max(0.04F, strength * 0.11F));
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        NemesisDoctrine doctrine = doctrineFor(player);
        float response = doctrine == NemesisDoctrine.WATCH ? 0.015F : doctrine == NemesisDoctrine.HUNT ? 0.045F
                : doctrine == NemesisDoctrine.LOCKDOWN ? 0.090F : 0.140F;
        record.addJammerExposure(Math.max(0.01F, strength * response), player.m_284548_().m_46467_());
        NemesisPersonalPressure.addJammer(player, Math.max(0.005F, strength * response * 0.25F));
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
    }

    /**
     * Burnout is the heaviest jammer event: 1500 ticks of suppression, 18 sector heat, 12 exposure
     * and 4 anger.
     */
    public void markJammerBurnout(ServerPlayer player) {
        if (player == null) return;
        NemesisAdvancementManager.grant(player, "burnout");
        suppress(player, 20L * 75L);
        addJammerHeat(player.m_284548_(), player.m_20183_(), 18.0F);
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        record.addJammerExposure(12.0F, player.m_284548_().m_46467_());
        record.addAnger(4.0F, player.m_284548_().m_46467_());
        NemesisPersonalPressure.addJammer(player, 12.0F);
        NemesisPersonalPressure.add(player, 3.0F, 4.0F, 2.0F, NemesisPersonalPressure.Reason.JAMMER);
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
    }

    public void markDecoyDestroyed(ServerPlayer player) {
        NemesisAdvancementManager.grant(player, "decoy_destroyed");
    }

    /**
     * Sets the flag that markInterceptDodged consumes, so run_from_light needs a started intercept
     * first.
     */
    public void markInterceptStarted(ServerPlayer player) {
        if (player != null) player.getPersistentData().m_128379_(NBT_INTERCEPT_ACTIVE, true);
    }

    public void markInterceptDodged(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = player.getPersistentData();
        // The flag is cleared before granting, so one intercept yields at most one grant.
        if (data.m_128471_(NBT_INTERCEPT_ACTIVE)) {
            data.m_128379_(NBT_INTERCEPT_ACTIVE, false);
            NemesisAdvancementManager.grant(player, "run_from_light");
        }
    }

    /**
     * Returns early when m_6084_ is false for the player. Each pending flag is consumed once,
     * turning survived pings, locks and extermination into advancements. eventRegion, when given,
     * selects the sector credited instead of the player's own position.
     */
    public void markDisengaged(ServerPlayer player, boolean survivedExterminate, BlockPos eventRegion) {
        if (player == null || !player.m_6084_()) return;
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128471_(NBT_PING_SURVIVAL_PENDING)) {
            tag.m_128379_(NBT_PING_SURVIVAL_PENDING, false);
            NemesisAdvancementManager.grant(player, "first_ping");
        }
        if (tag.m_128471_(NBT_LOCK_SURVIVAL_PENDING)) {
            tag.m_128379_(NBT_LOCK_SURVIVAL_PENDING, false);
            NemesisAdvancementManager.grant(player, "survive_lock");
        }
        // Either the caller's flag or the EXTERMINATE_ACTIVE flag set by updateDoctrine counts as
        // surviving extermination.
        if (survivedExterminate || tag.m_128471_(NBT_EXTERMINATE_ACTIVE)) {
            tag.m_128379_(NBT_EXTERMINATE_ACTIVE, false);
            NemesisAdvancementManager.grant(player, "survive_exterminate");
            NemesisCampaignSavedData.SectorRecord survivedRecord = record(player.m_20194_(),
                    eventRegion == null ? player.m_20183_() : eventRegion);
            survivedRecord.incrementLockdownSurvival(player.m_284548_().m_46467_());
            NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
            // The XP and item reward depend on claimExterminationReward returning true. When
            // adding the stack to the inventory fails, it is passed to m_36176_ instead.
            if (NemesisCombatantManager.INSTANCE.claimExterminationReward(player)) {
                player.m_6756_(500);
                ItemStack reward = new ItemStack(FFContent.ANNIHILATION_CORE.get());
                if (!player.m_150109_().m_36054_(reward)) player.m_36176_(reward, false);
                player.m_213846_(Component.m_237113_("§6Nemesis siege survived: 500 XP and an Annihilation Core recovered.§r"));
                LOGGER.warn("[FFBOX_NEMESIS_REWARD] first extermination survival player={} xp=500 item=ffbox:annihilation_core",
                        player.m_36316_().getName());
            }
        }
        // full_campaign needs the history bits of all four combat doctrines; the
        // PLANETARY_ANNIHILATION bit is not part of this mask.
        int all = doctrineBit(NemesisDoctrine.WATCH) | doctrineBit(NemesisDoctrine.HUNT)
                | doctrineBit(NemesisDoctrine.LOCKDOWN) | doctrineBit(NemesisDoctrine.EXTERMINATE);
        if ((tag.m_128451_(NBT_DOCTRINE_HISTORY) & all) == all) NemesisAdvancementManager.grant(player, "full_campaign");
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(),
                eventRegion == null ? player.m_20183_() : eventRegion);
        // Uses the sector's recorded peak, so a base that was once at least 80 qualifies even
        // after its heat has decayed.
        if (record.peak() >= HOT_SECTOR_THRESHOLD) NemesisAdvancementManager.grant(player, "base_survived");
    }

    /**
     * Reads the stored ordinal; any value outside the enum's range maps to DORMANT instead of
     * throwing.
     */
    public NemesisDoctrine doctrineFor(ServerPlayer player) {
        if (player == null) return NemesisDoctrine.DORMANT;
        int ordinal = player.getPersistentData().m_128451_(NBT_DOCTRINE);
        NemesisDoctrine[] values = NemesisDoctrine.values();
        return ordinal < 0 || ordinal >= values.length ? NemesisDoctrine.DORMANT : values[ordinal];
    }

    /**
     * An override exists only when its key is present. A stored ordinal outside the enum range
     * yields null, the same as no override.
     */
    public NemesisDoctrine doctrineOverrideFor(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128441_(NBT_DOCTRINE_OVERRIDE)) return null;
        int ordinal = player.getPersistentData().m_128451_(NBT_DOCTRINE_OVERRIDE);
        NemesisDoctrine[] values = NemesisDoctrine.values();
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }

    /**
     * A null doctrine removes both the override and its source; otherwise the source is recorded
     * as "operator". Doctrine is recomputed immediately in both cases.
     */
    public void setDoctrineOverride(ServerPlayer player, NemesisDoctrine doctrine) {
        if (player == null) return;
        if (doctrine == null) {
            player.getPersistentData().m_128473_(NBT_DOCTRINE_OVERRIDE);
            player.getPersistentData().m_128473_(NBT_DOCTRINE_OVERRIDE_SOURCE);
        } else {
            player.getPersistentData().m_128405_(NBT_DOCTRINE_OVERRIDE, doctrine.ordinal());
            player.getPersistentData().m_128359_(NBT_DOCTRINE_OVERRIDE_SOURCE, "operator");
        }
        updateDoctrine(player, record(player.m_20194_(), player.m_20183_()), player.m_284548_().m_46467_());
    }

    public void refreshDoctrine(ServerPlayer player) {
        if (player != null && player.m_20194_() != null) {
            evaluatePlayer(player.m_20194_(), player, player.m_284548_().m_46467_());
        }
    }

    /**
     * Personal signature gets anger * 0.35 + certainty * 0.20; for example anger 10 and certainty
     * 5 adds 4.5. A reason containing "operator" is tagged OPERATOR, and every other reason,
     * including null, is tagged COMBAT.
     */
    public void addProvocation(ServerPlayer player, float anger, float certainty, String reason) {
        if (player == null) return;
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        long now = player.m_284548_().m_46467_();
        record.addAnger(anger, now);
        record.addCertainty(certainty, now);
        NemesisPersonalPressure.Reason personalReason = reason != null && reason.contains("operator")
                ? NemesisPersonalPressure.Reason.OPERATOR : NemesisPersonalPressure.Reason.COMBAT;
        NemesisPersonalPressure.add(player, anger * 0.35F + certainty * 0.20F, anger, certainty, personalReason);
        NemesisCampaignSavedData.get(player.m_20194_()).m_77762_();
        NemesisPersonalPressure.Snapshot personal = NemesisPersonalPressure.snapshot(player, now);
        LOGGER.info("[FFBOX_NEMESIS_DOCTRINE] provocation player={} reason={} angerDelta={} certaintyDelta={} personal={}/{}/{} sector={}/{}",
                player.m_36316_().getName(), reason == null ? "unknown" : reason, fmt(anger), fmt(certainty),
                fmt(personal.signature()), fmt(personal.anger()), fmt(personal.certainty()),
                fmt(record.anger()), fmt(record.certainty()));
        updateDoctrine(player, record, now);
    }

    /**
     * Returns the player's emission cell total, not the coarser campaign sector value.
     */
    public float heatFor(ServerPlayer player) {
        if (player == null) return 0.0F;
        return NemesisEmissionSavedData.get(player.m_20194_()).cellAt(player.m_20183_()).total();
    }

    public String debug(ServerPlayer player) {
        if (player == null) return "Nemesis campaign: no player";
        NemesisCampaignSavedData.SectorRecord record = record(player.m_20194_(), player.m_20183_());
        AttentionView attention = attentionFor(player);
        NemesisDoctrine override = doctrineOverrideFor(player);
        String overrideSource = override == null ? "none"
                : player.getPersistentData().m_128461_(NBT_DOCTRINE_OVERRIDE_SOURCE);
        // An override stored with no source string is reported as legacy/unknown.
        if (override != null && overrideSource.isBlank()) overrideSource = "legacy/unknown";
        return "doctrine=" + doctrineFor(player).name()
                + " override=" + (override == null ? "AUTO" : override.name())
                + " overrideSource=" + overrideSource
                + " contract=" + (attention.combatant() ? "COMBATANT" : "CIVILIAN")
                + " contractReason=" + NemesisCombatantManager.INSTANCE.reason(player)
                + " doomed=" + attention.doomed()
                + " wanted=" + fmt(attention.wanted())
                + " emission=" + fmt(attention.emission())
                + " trend=" + fmt(attention.trend())
                + " signature=" + fmt(attention.signature())
                + " anger=" + fmt(attention.anger())
                + " certainty=" + fmt(attention.certainty())
                + " jammer=" + fmt(attention.jammer())
                + " thermal=" + fmt(attention.thermal())
                + " rf=" + fmt(attention.rf())
                + " industry=" + fmt(attention.industry())
                + " create=" + fmt(attention.create())
                + " mekanism=" + fmt(attention.mekanism())
                + " frontierworks=" + fmt(attention.frontierworks())
                + " searches=" + attention.searches()
                + " escapes=" + attention.escapes()
                + " careerKills=" + attention.kills()
                + " sectorKills=" + record.wariumKills()
                + " group=" + attention.groupCount()
                + " campaignPeak=" + fmt(record.peak());
    }

    /**
     * Blends cell emission, personal pressure and the sector record. Anger is personal + 15% of
     * sector, clamped to 0..100 (personal 40, sector 200 gives 70). Certainty is the larger of
     * personal and 25% of sector (personal 10, sector 80 gives 20).
     */
    public AttentionView attentionFor(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return AttentionView.EMPTY;
        long now = player.m_284548_().m_46467_();
        NemesisEmissionSavedData.CellRecord emission = NemesisEmissionSavedData.get(player.m_20194_())
                .cellAt(player.m_20183_());
        NemesisCampaignSavedData.SectorRecord campaign = record(player.m_20194_(), player.m_20183_());
        NemesisPersonalPressure.Snapshot personal = NemesisPersonalPressure.snapshot(player, now);
        float effectiveAnger = clampThreat(personal.anger() + campaign.anger() * 0.15F);
        float effectiveCertainty = clampThreat(Math.max(personal.certainty(), campaign.certainty() * 0.25F));
        // Counts living players within 192 blocks, the player included, and is never below 1.
        int group = Math.max(1, nearbyOverworldPlayers(player.m_20194_(), player, 192.0D));
        return new AttentionView(emission.total(), emission.thermal(), emission.rf(), emission.industry(),
                emission.create(), emission.mekanism(), emission.frontierworks(), emission.trend(),
                personal.signature(), wanted(player), effectiveAnger, effectiveCertainty,
                personal.jammer(), personal.searches(), personal.escapes(), personal.kills(), group,
                personal.doomed(), NemesisCombatantManager.INSTANCE.isCombatant(player),
                NemesisCombatantManager.INSTANCE.isForcedCombatant(player),
                doctrineOverrideFor(player) != null);
    }

    public NemesisDoctrineRules.Forecast forecastFor(ServerPlayer player) {
        return forecastFor(player, attentionFor(player));
    }

    public NemesisDoctrineRules.Forecast forecastFor(ServerPlayer player, AttentionView view) {
        long now = player.m_284548_().m_46467_();
        // Same suppression test as updateDoctrine, so the forecast and the actual doctrine agree
        // on suppression.
        boolean suppressed = player.getPersistentData().m_128454_(NBT_SUPPRESSED_UNTIL) > now;
        boolean planetary = NemesisPlanetaryAnnihilationManager.INSTANCE.isActive();
        boolean awakened = NemesisOrbitSavedData.get(player.m_20194_()).awakened();
        return NemesisDoctrineRules.forecast(doctrineFor(player), awakened, view.combatant(),
                view.override(), suppressed, planetary, view.rules());
    }

    /**
     * Rounds the remaining hold up to whole seconds: 100 ticks elapsed leaves (3600 - 100 + 19) /
     * 20 = 175 s, and 101 ticks leaves 3518 / 20 = 175. A stored value of 0 or less means no drop
     * is pending.
     */
    public long deescalationSecondsRemaining(ServerPlayer player) {
        if (player == null) return 0L;
        long since = player.getPersistentData().m_128454_(NBT_DEESCALATION_SINCE);
        if (since <= 0L) return 0L;
        long elapsed = Math.max(0L, player.m_284548_().m_46467_() - since);
        return Math.max(0L, (DEESCALATION_HOLD_TICKS - elapsed + 19L) / 20L);
    }

    /**
     * Copies the attention values into NBT, tracks how long the player has stayed in the current
     * cell, and updates doctrine. It then grants milestone advancements by comparing against the
     * baseline saved at the previous evaluation. The baseline is rewritten at the end, so each
     * milestone reacts to a change seen between two evaluations in the same cell.
     */
    private void evaluatePlayer(MinecraftServer server, ServerPlayer player, long now) {
        if (server == null || player == null) return;
        NemesisCampaignSavedData.SectorRecord record = record(server, player.m_20183_());
        NemesisEmissionSavedData.CellRecord emission = NemesisEmissionSavedData.get(server)
                .cellAt(player.m_20183_());
        AttentionView attention = attentionFor(player);
        CompoundTag tag = player.getPersistentData();
        tag.m_128350_("ffbox_nemesis_sector_heat", attention.emission());
        tag.m_128350_("ffbox_nemesis_thermal_heat", attention.thermal());
        tag.m_128350_("ffbox_nemesis_rf_heat", attention.rf());
        tag.m_128350_("ffbox_nemesis_industry_heat", attention.industry());
        tag.m_128350_("ffbox_nemesis_personal_signature", attention.signature());
        tag.m_128350_("ffbox_nemesis_anger", attention.anger());
        tag.m_128350_("ffbox_nemesis_certainty", attention.certainty());
        tag.m_128350_("ffbox_nemesis_jammer_exposure", attention.jammer());
        tag.m_128405_("ffbox_nemesis_escape_count", attention.escapes());
        tag.m_128405_("ffbox_nemesis_warium_kills", attention.kills());
        tag.m_128405_(NBT_GROUP_COUNT, attention.groupCount());
        long currentCell = NemesisEmissionSavedData.cellKey(player.m_20183_());
        updateObservation(tag, currentCell, now);
        boolean planetary = NemesisPlanetaryAnnihilationManager.INSTANCE.isActive();
        // The baseline counts as valid only if the schema matches, it was written, and it belongs
        // to the current cell. Entering a new cell therefore resets the baseline instead of
        // granting.
        boolean initialized = tag.m_128451_(NBT_MILESTONE_SCHEMA) == MILESTONE_SCHEMA
                && tag.m_128471_(NBT_MILESTONES_INITIALIZED)
                && tag.m_128454_(NBT_MILESTONE_SECTOR) == currentCell;
        // Doctrine is updated before the early return, so a player whose baseline is being reset
        // still gets a doctrine change.
        updateDoctrine(player, record, now);
        if (!initialized) {
            writeMilestoneBaseline(tag, currentCell, emission, attention, planetary, false);
            return;
        }

        float previousTotal = tag.m_128457_(NBT_MILESTONE_TOTAL);
        float previousJammer = tag.m_128457_(NBT_MILESTONE_JAMMER);
        int previousSearches = tag.m_128451_(NBT_MILESTONE_SEARCHES);
        float previousWanted = tag.m_128457_(NBT_MILESTONE_WANTED);
        float previousAnger = tag.m_128457_(NBT_MILESTONE_ANGER);
        boolean previousPlanetary = tag.m_128471_(NBT_MILESTONE_PLANETARY);
        // Once the cell reached 80 while being watched, the flag stays set until the baseline is
        // reset for a new cell.
        boolean observedHot = tag.m_128471_(NBT_MILESTONE_OBSERVED_HOT) || emission.total() >= HOT_SECTOR_THRESHOLD;
        int contributionMask = contributionMask(tag, currentCell, now);
        boolean observedLongEnough = now - tag.m_128454_(NBT_OBSERVATION_SINCE) >= MACHINE_OBSERVATION_TICKS;
        boolean stableSample = emission.sampleCount() >= REQUIRED_STABLE_SAMPLES;
        boolean industryContributor = (contributionMask & CONTRIBUTION_INDUSTRY) != 0;

        // thermal_signature needs all of: the industry bit for this cell, 600 ticks of presence,
        // at least 3 samples, and cell thermal of 45 or more.
        if (industryContributor && observedLongEnough && stableSample && emission.thermal() >= HUNT_HEAT_THRESHOLD) {
            NemesisAdvancementManager.grant(player, "thermal_signature");
        }
        if ((contributionMask & CONTRIBUTION_RF) != 0 && observedLongEnough && stableSample
                && emission.rf() >= HUNT_HEAT_THRESHOLD) {
            NemesisAdvancementManager.grant(player, "rf_signature");
        }
        boolean hasFactorySignature = emission.industry() >= HOT_SECTOR_THRESHOLD
                || emission.total() >= HOT_SECTOR_THRESHOLD;
        // Unlike the other signatures, factory_found counts samples that were hot, not just taken,
        // and accepts either industry or total at 80 or more.
        if (industryContributor && observedLongEnough && emission.stableHotSamples() >= REQUIRED_STABLE_SAMPLES
                && hasFactorySignature) {
            NemesisAdvancementManager.grant(player, "factory_found");
        }
        if ((contributionMask & CONTRIBUTION_CREATE) != 0 && observedLongEnough && stableSample
                && emission.create() >= 30.0F) NemesisAdvancementManager.grant(player, "create_heat");
        if ((contributionMask & CONTRIBUTION_MEKANISM) != 0 && observedLongEnough && stableSample
                && emission.mekanism() >= 40.0F) NemesisAdvancementManager.grant(player, "mekanism_heat");
        if ((contributionMask & CONTRIBUTION_FRONTIERWORKS) != 0 && observedLongEnough && stableSample
                && emission.frontierworks() >= 30.0F) NemesisAdvancementManager.grant(player, "frontierworks_heat");
        // Fires only on an upward crossing between two evaluations, so a player already above 65
        // at baseline never gets it.
        if (crossed(previousJammer, attention.jammer(), 65.0F)) NemesisAdvancementManager.grant(player, "jammer_heat");
        // A cell once seen at 80 or more that falls from 20 or more to below 20 grants
        // quiet_sector; for example a previous total of 25 and a current one of 15.
        if (observedHot && previousTotal >= 20.0F && emission.total() < 20.0F) {
            NemesisAdvancementManager.grant(player, "quiet_sector");
        }
        if (previousSearches < 3 && attention.searches() >= 3) NemesisAdvancementManager.grant(player, "known_sector");

        // Attention counts as high when wanted is 100 or more, anger is 70 or more, or planetary
        // annihilation is active; only the change from low to high grants overlord_attention.
        boolean previousAttention = previousWanted >= 100.0F || previousAnger >= 70.0F || previousPlanetary;
        boolean currentAttention = attention.wanted() >= 100.0F || attention.anger() >= 70.0F || planetary;
        if (!previousAttention && currentAttention) NemesisAdvancementManager.grant(player, "overlord_attention");
        // preserveObservedHot is true here, so the sticky hot flag carries over between
        // evaluations in the same cell.
        writeMilestoneBaseline(tag, currentCell, emission, attention, planetary, true);
    }

    /**
     * Stores the values the next evaluation compares against. With preserveObservedHot false, as
     * on a cell change, the hot flag is recomputed from the current total alone.
     */
    private static void writeMilestoneBaseline(CompoundTag tag, long sector,
                                         NemesisEmissionSavedData.CellRecord emission,
                                         AttentionView attention, boolean planetary, boolean preserveObservedHot) {
        boolean observedHot = emission.total() >= HOT_SECTOR_THRESHOLD
                || (preserveObservedHot && tag.m_128471_(NBT_MILESTONE_OBSERVED_HOT));
        tag.m_128405_(NBT_MILESTONE_SCHEMA, MILESTONE_SCHEMA);
        tag.m_128379_(NBT_MILESTONES_INITIALIZED, true);
        tag.m_128356_(NBT_MILESTONE_SECTOR, sector);
        tag.m_128350_(NBT_MILESTONE_TOTAL, emission.total());
        tag.m_128350_(NBT_MILESTONE_THERMAL, emission.thermal());
        tag.m_128350_(NBT_MILESTONE_RF, emission.rf());
        tag.m_128350_(NBT_MILESTONE_INDUSTRY, emission.industry());
        tag.m_128350_(NBT_MILESTONE_CREATE, emission.create());
        tag.m_128350_(NBT_MILESTONE_MEKANISM, emission.mekanism());
        tag.m_128350_(NBT_MILESTONE_FRONTIERWORKS, emission.frontierworks());
        tag.m_128350_(NBT_MILESTONE_JAMMER, attention.jammer());
        tag.m_128405_(NBT_MILESTONE_SEARCHES, attention.searches());
        tag.m_128350_(NBT_MILESTONE_WANTED, attention.wanted());
        tag.m_128350_(NBT_MILESTONE_ANGER, attention.anger());
        tag.m_128379_(NBT_MILESTONE_PLANETARY, planetary);
        tag.m_128379_(NBT_MILESTONE_OBSERVED_HOT, observedHot);
    }

    /**
     * True only when the value moves from below the threshold to at or above it: 60 to 70 against
     * 65 is true, 70 to 80 is false.
     */
    private static boolean crossed(float previous, float current, float threshold) {
        return previous < threshold && current >= threshold;
    }

    /**
     * The first three branches each clear the de-escalation timer, because a forced doctrine is
     * not a drop to delay. Only the rule-based branch can hold a previous doctrine.
     */
    private void updateDoctrine(ServerPlayer player, NemesisCampaignSavedData.SectorRecord record, long now) {
        CompoundTag tag = player.getPersistentData();
        AttentionView attention = attentionFor(player);
        NemesisDoctrine previousDoctrine = doctrineFor(player);
        NemesisDoctrine forced = doctrineOverrideFor(player);
        NemesisDoctrine doctrine;
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive()) {
            doctrine = NemesisDoctrine.PLANETARY_ANNIHILATION;
            tag.m_128473_(NBT_DEESCALATION_SINCE);
        } else if (forced != null) {
            doctrine = forced;
            tag.m_128473_(NBT_DEESCALATION_SINCE);
        } else if (tag.m_128454_(NBT_SUPPRESSED_UNTIL) > now) {
            doctrine = NemesisDoctrine.SUPPRESSED;
            tag.m_128473_(NBT_DEESCALATION_SINCE);
        } else {
            boolean awakened = NemesisOrbitSavedData.get(player.m_20194_()).awakened();
            doctrine = NemesisDoctrineRules.entryDoctrine(awakened, attention.combatant(), attention.rules());
            // Coming out of SUPPRESSED or PLANETARY_ANNIHILATION is never held back, so the
            // rule-based doctrine applies at once.
            boolean normalPrevious = previousDoctrine != NemesisDoctrine.SUPPRESSED
                    && previousDoctrine != NemesisDoctrine.PLANETARY_ANNIHILATION;
            boolean dropping = doctrine.threatTier() < previousDoctrine.threatTier();
            // Only combatants get the delayed drop; for non-combatants the lower doctrine takes
            // effect immediately.
            if (normalPrevious && dropping && attention.combatant()) {
                // When the rules say the previous doctrine should hold, it stays and the timer is
                // cleared, so the 3600-tick wait starts over once holding stops.
                if (NemesisDoctrineRules.shouldHold(previousDoctrine, awakened, attention.rules())) {
                    doctrine = previousDoctrine;
                    tag.m_128473_(NBT_DEESCALATION_SINCE);
                } else {
                    // The first tick of a drop stores the time and holds. A drop first seen at
                    // tick 10000 is held until tick 13600. A stored time later than now, after a
                    // clock rewind, restarts the wait.
                    long since = tag.m_128454_(NBT_DEESCALATION_SINCE);
                    if (since <= 0L || now < since) {
                        tag.m_128356_(NBT_DEESCALATION_SINCE, now);
                        doctrine = previousDoctrine;
                    } else if (now - since < DEESCALATION_HOLD_TICKS) {
                        doctrine = previousDoctrine;
                    } else {
                        tag.m_128473_(NBT_DEESCALATION_SINCE);
                    }
                }
            } else {
                tag.m_128473_(NBT_DEESCALATION_SINCE);
            }
        }
        // The previous ordinal is read before it is overwritten, so the comparison below sees the
        // old value.
        int previous = tag.m_128451_(NBT_DOCTRINE);
        boolean initialized = tag.m_128471_(NBT_DOCTRINE_INITIALIZED);
        tag.m_128405_(NBT_DOCTRINE, doctrine.ordinal());
        // The very first write only marks the doctrine as initialized, so an existing player's
        // first evaluation logs nothing and grants no doctrine advancement.
        if (!initialized) {
            tag.m_128379_(NBT_DOCTRINE_INITIALIZED, true);
            return;
        }
        // No log, visual event or grant when the doctrine did not change.
        if (previous == doctrine.ordinal()) return;
        LOGGER.info("[FFBOX_NEMESIS_DOCTRINE] transition player={} from={} to={} wanted={} emission={} signature={} anger={} certainty={} group={} escapes={} kills={} jammer={} doomed={} override={}",
                player.m_36316_().getName(), previousDoctrine.name(), doctrine.name(), fmt(attention.wanted()),
                fmt(attention.emission()), fmt(attention.signature()), fmt(attention.anger()), fmt(attention.certainty()),
                attention.groupCount(), attention.escapes(), attention.kills(), fmt(attention.jammer()),
                attention.doomed(), forced == null ? "AUTO" : forced.name());
        // Intensity grows with threat tier: 0.55 + tier * 0.22, so tier 2 gives 0.99.
        NemesisOrbitManager.INSTANCE.sendVisualEvent(player.m_20194_(), NemesisVisualEventType.DOCTRINE_SHIFT,
                0.55F + doctrine.threatTier() * 0.22F, player.m_20182_());
        switch (doctrine) {
            case WATCH -> grantDoctrine(player, doctrine, "watch");
            case HUNT -> grantDoctrine(player, doctrine, "hunt");
            case LOCKDOWN -> grantDoctrine(player, doctrine, "lockdown");
            case EXTERMINATE -> {
                grantDoctrine(player, doctrine, "exterminate");
                // Sets the flag that markDisengaged consumes to grant survive_exterminate.
                tag.m_128379_(NBT_EXTERMINATE_ACTIVE, true);
            }
            case PLANETARY_ANNIHILATION -> grantDoctrine(player, doctrine, "planetary_annihilation");
            // SUPPRESSED grants its advancement directly and adds no doctrine history bit.
            case SUPPRESSED -> NemesisAdvancementManager.grant(player, "suppressed");
            default -> {
            }
        }
    }

    /**
     * ORs the doctrine's bit into the saved history before granting, building the set that
     * full_campaign checks.
     */
    private static void grantDoctrine(ServerPlayer player, NemesisDoctrine doctrine, String advancement) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_(NBT_DOCTRINE_HISTORY,
                tag.m_128451_(NBT_DOCTRINE_HISTORY) | doctrineBit(doctrine));
        NemesisAdvancementManager.grant(player, advancement);
    }

    /**
     * Each combat doctrine gets its own bit; any other doctrine maps to 0 and leaves the history
     * unchanged.
     */
    private static int doctrineBit(NemesisDoctrine doctrine) {
        return switch (doctrine) {
            case WATCH -> 1;
            case HUNT -> 1 << 1;
            case LOCKDOWN -> 1 << 2;
            case EXTERMINATE -> 1 << 3;
            case PLANETARY_ANNIHILATION -> 1 << 4;
            default -> 0;
        };
    }

    /**
     * Only extends suppression. If it already runs until 5000 and now is 4000, a 900-tick call
     * computes 4900 and keeps 5000.
     */
    private static void suppress(ServerPlayer player, long ticks) {
        long now = player.m_284548_().m_46467_();
        player.getPersistentData().m_128356_(NBT_SUPPRESSED_UNTIL,
                Math.max(player.getPersistentData().m_128454_(NBT_SUPPRESSED_UNTIL), now + ticks));
    }

    /**
     * Reads the "ffw_wanted" value from persistent data; negative values count as 0.
     */
    private static float wanted(ServerPlayer player) {
        return Math.max(0.0F, player.getPersistentData().m_128457_("ffw_wanted"));
    }

    private static ServerPlayer responsiblePlayer(LivingDeathEvent event) {
        Entity source = event.getSource().m_7639_();
        if (source instanceof ServerPlayer player) return player;
        Entity credit = event.getEntity().m_21232_();
        return credit instanceof ServerPlayer player ? player : null;
    }

    /**
     * Blocks from zero-weight namespaces are ignored. Otherwise INDUSTRY is always set, mod bits
     * follow the namespace, and RF is added when the block entity exposes the Forge energy
     * capability. Bits accumulate only while the player stays in the same cell and the window is
     * open. An action in another cell, or after expiry, starts a new mask.
     */
    private static void recordMachineContribution(ServerPlayer player, BlockPos pos, BlockState state) {
        if (player == null || pos == null || state == null || player.m_20194_() == null) return;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null || namespaceWeight(id.m_135827_()) <= 0.0F) return;
        int mask = CONTRIBUTION_INDUSTRY;
        String namespace = id.m_135827_().toLowerCase(java.util.Locale.ROOT);
        if (namespace.equals("create")) mask |= CONTRIBUTION_CREATE;
        if (namespace.equals("mekanism") || namespace.equals("mekanismgenerators")) mask |= CONTRIBUTION_MEKANISM;
        if (namespace.equals("frontierworks")) mask |= CONTRIBUTION_FRONTIERWORKS;
        BlockEntity blockEntity = player.m_284548_().m_7702_(pos);
        if (blockEntity != null && blockEntity.getCapability(ForgeCapabilities.ENERGY).isPresent()) mask |= CONTRIBUTION_RF;
        long now = player.m_284548_().m_46467_();
        long cell = NemesisEmissionSavedData.cellKey(pos);
        CompoundTag tag = player.getPersistentData();
        int previousMask = tag.m_128454_(NBT_CONTRIBUTION_CELL) == cell
                && tag.m_128454_(NBT_CONTRIBUTION_UNTIL) > now
                ? tag.m_128451_(NBT_CONTRIBUTION_MASK) : 0;
        tag.m_128356_(NBT_CONTRIBUTION_CELL, cell);
        tag.m_128356_(NBT_CONTRIBUTION_UNTIL, now + MACHINE_CONTRIBUTION_TICKS);
        tag.m_128405_(NBT_CONTRIBUTION_MASK, previousMask | mask);
    }

    /**
     * Restarts the observation clock when no cell is stored, when the cell changed, or when the
     * stored start lies in the future.
     */
    private static void updateObservation(CompoundTag tag, long cell, long now) {
        if (!tag.m_128441_(NBT_OBSERVATION_CELL)
                || tag.m_128454_(NBT_OBSERVATION_CELL) != cell
                || now < tag.m_128454_(NBT_OBSERVATION_SINCE)) {
            tag.m_128356_(NBT_OBSERVATION_CELL, cell);
            tag.m_128356_(NBT_OBSERVATION_SINCE, now);
        }
    }

    /**
     * Returns 0 once the window expires or when the player is in a different cell from where the
     * mask was recorded.
     */
    private static int contributionMask(CompoundTag tag, long cell, long now) {
        if (tag.m_128454_(NBT_CONTRIBUTION_CELL) != cell
                || tag.m_128454_(NBT_CONTRIBUTION_UNTIL) <= now) return 0;
        return tag.m_128451_(NBT_CONTRIBUTION_MASK);
    }

    private static NemesisCampaignSavedData.SectorRecord record(MinecraftServer server, BlockPos pos) {
        return NemesisCampaignSavedData.get(server).sector(sectorCoordinate(pos.m_123341_()),
                sectorCoordinate(pos.m_123343_()));
    }

    private static long sectorKey(BlockPos pos) {
        return ChunkPos.m_45589_(sectorCoordinate(pos.m_123341_()), sectorCoordinate(pos.m_123343_()));
    }

    /**
     * floorDiv keeps negative coordinates in the right sector; plain division would send -1 to
     * sector 0.
     */
    private static int sectorCoordinate(int blockCoordinate) {
        return Math.floorDiv(blockCoordinate, SECTOR_SIZE);
    }

    /**
     * Compares m_20280_ against the squared radius (192 * 192 = 36864) and counts the center
     * player too.
     */
    private static int nearbyOverworldPlayers(MinecraftServer server, ServerPlayer center, double radius) {
        if (server == null || center == null) return 1;
        double radiusSqr = radius * radius;
        int count = 0;
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (candidate.m_284548_().m_46472_() == Level.f_46428_ && candidate.m_6084_()
                    && candidate.m_20280_(center) <= radiusSqr) count++;
        }
        return Math.max(1, count);
    }

    private static boolean isNemesisAlignedNamespace(String namespace) {
        if (namespace == null) return false;
        String id = namespace.toLowerCase(java.util.Locale.ROOT);
        return id.equals("crusty_chunks") || id.equals("valkyrien_warium") || id.equals("warium") || id.equals("ffbox");
    }

    /**
     * A cell is an 8 x 8 chunk square decoded from the key like a sector key; cell x = 2 covers
     * chunks 16 to 23. Chunks for which m_7232_ returns false are skipped. Each weighted block
     * entity adds weight * activity to industry, thermal and its mod bucket. Energy-capable ones
     * also add an RF score.
     */
    private static SignatureSample sampleCell(ServerLevel level, long cellKey, long now) {
        float rawThermal = 0.0F;
        float rawRf = 0.0F;
        float rawIndustry = 0.0F;
        float rawCreate = 0.0F;
        float rawMekanism = 0.0F;
        float rawFrontierworks = 0.0F;
        int scanned = 0;
        int cellX = (int) cellKey;
        int cellZ = (int) (cellKey >> 32);
        int chunksPerCell = 8;
        int startChunkX = cellX * chunksPerCell;
        int startChunkZ = cellZ * chunksPerCell;
        Map<BlockPos, EnergyReading> lastEnergy = LAST_ENERGY.computeIfAbsent(
                level.m_46472_().m_135782_(), key -> new HashMap<>());
        for (int cx = startChunkX; cx < startChunkX + chunksPerCell; cx++) {
            for (int cz = startChunkZ; cz < startChunkZ + chunksPerCell; cz++) {
                if (!level.m_7232_(cx, cz)) continue;
                LevelChunk chunk = level.m_6325_(cx, cz);
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    if (blockEntity == null) continue;
                    // Pushing both loop variables past their ends makes the outer loops stop after
                    // this break, not just the block entity loop.
                    if (++scanned > MAX_BLOCK_ENTITIES_PER_SAMPLE) {
                        cx = startChunkX + chunksPerCell;
                        cz = startChunkZ + chunksPerCell;
                        break;
                    }
                    BlockState state = blockEntity.m_58900_();
                    ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                    ResourceLocation beId = BuiltInRegistries.f_257049_.m_7981_(blockEntity.m_58903_());
                    // A block under the "minecraft" namespace falls back to its block entity
                    // type's namespace, so a mod block entity attached to a vanilla block still
                    // gets the mod's weight.
                    String namespace = blockId == null ? "minecraft" : blockId.m_135827_();
                    if ("minecraft".equals(namespace) && beId != null) namespace = beId.m_135827_();
                    float weight = namespaceWeight(namespace);
                    // Zero-weight entities are skipped before the energy read, so no reading is
                    // stored for them.
                    if (weight <= 0.0F) continue;
                    boolean energyMoved = false;
                    IEnergyStorage storage = blockEntity.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                    // The first reading of a position moves 0, so a machine needs a second pass
                    // before it scores throughput. For example, stored 10000 and then 4000 over
                    // 200 ticks gives 6000 * 20 / 200 = 600 RF/s, and log10(600) * 3 is about
                    // 8.34.
                    if (storage != null && storage.getMaxEnergyStored() > 0) {
                        int stored = storage.getEnergyStored();
                        EnergyReading previous = lastEnergy.put(blockEntity.m_58899_(), new EnergyReading(stored, now));
                        long moved = previous == null ? 0L : Math.abs((long) stored - previous.stored());
                        long elapsed = previous == null ? SAMPLE_INTERVAL_TICKS
                                : Math.max(1L, now - previous.sampleTick());
                        double movedPerSecond = moved * 20.0D / elapsed;
                        // Movement above 0.5 RF/s also makes activityMultiplier return 1.0 for
                        // this block entity.
                        energyMoved = movedPerSecond > 0.5D;
                        // Log-scaled throughput plus a small capacity term, capped per block entity.
                        double throughputScore = energyMoved
                                ? Math.log10(Math.max(1.0D, movedPerSecond)) * RF_THROUGHPUT_SCALE : 0.0D;
                        double capacityScore = Math.log10(Math.max(10.0D, storage.getMaxEnergyStored())) * RF_IDLE_SCALE;
                        rawRf += (float) Math.min(RF_PER_BLOCK_ENTITY_CAP, throughputScore + capacityScore);
                    }
                    float activity = activityMultiplier(blockEntity, state, energyMoved);
                    float contribution = weight * activity;
                    rawIndustry += contribution;
                    // Thermal is industry scaled by namespace. An active mekanism machine adds 3.5
                    // industry and 3.5 * 1.35 = 4.725 thermal.
                    rawThermal += contribution * thermalMultiplier(namespace);
                    if ("create".equals(namespace)) rawCreate += contribution;
                    if ("mekanism".equals(namespace) || "mekanismgenerators".equals(namespace)) {
                        rawMekanism += contribution;
                    }
                    if ("frontierworks".equals(namespace)) rawFrontierworks += contribution;
                }
            }
        }
        // NemesisEmissionMath turns raw sums into final values; the create, mekanism and
        // frontierworks buckets reuse the industry curve.
        return new SignatureSample(NemesisEmissionMath.thermal(rawThermal), NemesisEmissionMath.rf(rawRf),
                NemesisEmissionMath.industry(rawIndustry), NemesisEmissionMath.industry(rawCreate),
                NemesisEmissionMath.industry(rawMekanism), NemesisEmissionMath.industry(rawFrontierworks));
    }

    /**
     * Removes readings older than the TTL and readings dated in the future, then drops the
     * dimension's map once it is empty.
     */
    private static void pruneEnergyReadings(ResourceLocation dimension, long now) {
        Map<BlockPos, EnergyReading> readings = LAST_ENERGY.get(dimension);
        if (readings == null) return;
        readings.entrySet().removeIf(entry -> now < entry.getValue().sampleTick()
                || now - entry.getValue().sampleTick() > ENERGY_READING_TTL_TICKS);
        if (readings.isEmpty()) LAST_ENERGY.remove(dimension);
    }

    /**
     * Only the namespaces listed here count toward emission; everything else weighs 0 and is
     * ignored in sampling and in contribution tracking.
     */
    private static float namespaceWeight(String namespace) {
        if (namespace == null) return 0.0F;
        return switch (namespace.toLowerCase(java.util.Locale.ROOT)) {
            case "extremereactors", "biggerreactors" -> 8.0F;
            case "mekanism", "mekanismgenerators" -> 3.5F;
            case "immersiveengineering" -> 3.0F;
            case "thermal", "thermal_expansion", "thermal_series" -> 3.0F;
            case "powah" -> 4.0F;
            case "frontierworks" -> 4.0F;
            case "create" -> 1.25F;
            case "ad_astra" -> 2.5F;
            default -> 0.0F;
        };
    }

    /**
     * Among weighted namespaces, immersiveengineering and ad_astra fall through to the 0.85
     * default.
     */
    private static float thermalMultiplier(String namespace) {
        if (namespace == null) return 1.0F;
        return switch (namespace.toLowerCase(java.util.Locale.ROOT)) {
            case "extremereactors", "biggerreactors", "mekanism", "mekanismgenerators" -> 1.35F;
            case "powah", "frontierworks", "thermal", "thermal_expansion", "thermal_series" -> 1.10F;
            case "create" -> 0.55F;
            default -> 0.85F;
        };
    }

    // Estimates machine activity from energy flow, kinetic speed or boolean block state flags.
    private static float activityMultiplier(BlockEntity blockEntity, BlockState state, boolean energyMoved) {
        // The first boolean property named active, lit, working or running decides on its own (1.0
        // when true, 0.03 when false), even if a formed property comes later. Without one, a
        // formed structure counts 0.12 and anything else 0.08.
        if (energyMoved || kineticActive(blockEntity)) return 1.0F;
        boolean formed = false;
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof BooleanProperty booleanProperty) {
                String name = property.m_61708_().toLowerCase(java.util.Locale.ROOT);
                if (name.equals("active") || name.equals("lit") || name.equals("working") || name.equals("running")) {
                    return state.m_61143_(booleanProperty) ? 1.0F : 0.03F;
                }
                if (name.equals("formed") && state.m_61143_(booleanProperty)) formed = true;
            }
        }
        return formed ? 0.12F : 0.08F;
    }

    /**
     * Uses reflection to find a public no-argument getSpeed and treats a numeric result with
     * magnitude above 0.01 as running. A missing method, or a failing call, puts the class in
     * NON_KINETIC_CLASSES. A non-numeric result returns false without caching that.
     */
    private static boolean kineticActive(BlockEntity blockEntity) {
        if (blockEntity == null || NON_KINETIC_CLASSES.contains(blockEntity.getClass())) return false;
        Method method = KINETIC_SPEED_METHODS.get(blockEntity.getClass());
        if (method == null) {
            try {
                method = blockEntity.getClass().getMethod("getSpeed");
                KINETIC_SPEED_METHODS.put(blockEntity.getClass(), method);
            } catch (ReflectiveOperationException ignored) {
                NON_KINETIC_CLASSES.add(blockEntity.getClass());
                return false;
            }
        }
        try {
            Object speed = method.invoke(blockEntity);
            return speed instanceof Number number && Math.abs(number.doubleValue()) > 0.01D;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            NON_KINETIC_CLASSES.add(blockEntity.getClass());
            KINETIC_SPEED_METHODS.remove(blockEntity.getClass());
            return false;
        }
    }

    private static float clampHeat(float value) {
        return Math.max(0.0F, Math.min(250.0F, value));
    }

    /**
     * Keeps blended anger and certainty within 0..100.
     */
    private static float clampThreat(float value) {
        return Math.max(0.0F, Math.min(100.0F, value));
    }

    /**
     * Locale.ROOT makes log and debug numbers use a '.' decimal separator whatever the server
     * locale.
     */
    private static String fmt(float value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Last seen stored energy and the tick it was read; the difference against the next reading
     * gives throughput.
     */
    private record EnergyReading(int stored, long sampleTick) {}

    private record SignatureSample(float thermal, float rf, float industry, float create,
                                   float mekanism, float frontierworks) {}

    /**
     * Snapshot of everything doctrine and forecast logic read for one player. EMPTY uses
     * groupCount 1 to match the minimum that nearbyOverworldPlayers returns.
     */
    public record AttentionView(float emission, float thermal, float rf, float industry, float create,
                                float mekanism, float frontierworks, float trend, float signature,
                                float wanted, float anger, float certainty, float jammer, int searches,
                                int escapes, int kills, int groupCount, boolean doomed, boolean combatant,
                                boolean forcedCombatant, boolean override) {
        public static final AttentionView EMPTY = new AttentionView(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0, 1, false, false, false, false);

        /**
         * Passes only the eight fields the doctrine rules use; the per-mod emission breakdown is
         * not part of it.
         */
        public NemesisDoctrineRules.Attention rules() {
            return new NemesisDoctrineRules.Attention(emission, signature, wanted, anger, certainty,
                    jammer, groupCount, kills);
        }
    }
}
