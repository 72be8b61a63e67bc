/*
 * Builds a WorldStateSnapshot for one player by reading several sources in turn: the sector heat
 * manager's attention view, the doctrine and forecast, planetary and orbital saved data, KubeJS
 * persistent data, an optional mod's gamerule, the spore reader, and the blocks above the player.
 * Each source is read inside its own try block, so a failure in one leaves that section at its
 * defaults while the rest still fill in. Attention is read first because the forecast call takes
 * it as input. Nothing is written back; every value collected is passed into one record at the
 * end.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.dorvavan.ffbox.common.console.FrontierConsoleReader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Samples the live world a player stands in and folds it into a
 * {@link WorldStateSnapshot}. Pure reads, no mutation, server side.
 */
public final class WorldStateReader {

    /** Column scan ceiling above the player, in blocks. */
    private static final int SHELTER_SCAN_HEIGHT = 40;

    private WorldStateReader() {}

    /**
     * Returns BLANK for a null player, so callers can pass a missing player without checking it
     * first.
     */
    public static WorldStateSnapshot read(ServerPlayer player) {
        if (player == null) return WorldStateSnapshot.BLANK;
        MinecraftServer server = player.f_8924_;
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();

        NemesisSectorHeatManager.AttentionView attention;
        try {
            attention = NemesisSectorHeatManager.INSTANCE.attentionFor(player);
        } catch (Throwable ignored) {
            // If the manager throws, the view is rebuilt from the player's persistent data tags
            // instead. The trend and the three other floats with no stored tag become zero, the
            // searches count is zero, and the four flags are false. Group count is clamped to at
            // least one, so a missing tag reads as one group rather than zero.
            CompoundTag pd = player.getPersistentData();
            attention = new NemesisSectorHeatManager.AttentionView(
                    pd.m_128457_("ffbox_nemesis_sector_heat"),
                    pd.m_128457_("ffbox_nemesis_thermal_heat"),
                    pd.m_128457_("ffbox_nemesis_rf_heat"),
                    pd.m_128457_("ffbox_nemesis_industry_heat"),
                    0.0F, 0.0F, 0.0F, 0.0F,
                    pd.m_128457_("ffbox_nemesis_personal_signature"),
                    pd.m_128457_("ffw_wanted"),
                    pd.m_128457_("ffbox_nemesis_anger"),
                    pd.m_128457_("ffbox_nemesis_certainty"),
                    pd.m_128457_("ffbox_nemesis_jammer_exposure"),
                    0,
                    pd.m_128451_("ffbox_nemesis_escape_count"),
                    pd.m_128451_("ffbox_nemesis_warium_kills"),
                    Math.max(1, pd.m_128451_("ffbox_nemesis_group_count")),
                    false, false, false, false);
        }

        // Doctrine and forecast; any failure leaves the defaults below.
        int doctrineOrdinal = 0;
        int doctrineTier = 0;
        boolean doctrineHostile = false;
        // Forecast used when the manager fails: the next step is WATCH with no progress, and
        // recovery to DORMANT is fully ready. These values fill the snapshot's forecast columns.
        NemesisDoctrineRules.Forecast forecast = new NemesisDoctrineRules.Forecast(
                NemesisDoctrine.WATCH, 0.0F, NemesisDoctrineRules.Reason.NONE, false,
                NemesisDoctrine.DORMANT, 1.0F, NemesisDoctrineRules.Reason.NONE, true);
        long recoverySeconds = 0L;
        try {
            NemesisDoctrine d = NemesisSectorHeatManager.INSTANCE.doctrineFor(player);
            doctrineOrdinal = d.ordinal();
            doctrineTier = d.threatTier();
            doctrineHostile = d.isHostile();
            // Receives the attention gathered above, which may be the persistent-data fallback
            // rather than the manager's own view.
            forecast = NemesisSectorHeatManager.INSTANCE.forecastFor(player, attention);
            recoverySeconds = NemesisSectorHeatManager.INSTANCE.deescalationSecondsRemaining(player);
        } catch (Throwable ignored) {}

        // Planetary overwatch: seconds left in the current phase.
        boolean planetaryActive = false;
        int planetaryPhaseOrdinal = 0;
        long planetarySecondsLeft = 0L;
        try {
            NemesisPlanetarySavedData planetary = NemesisPlanetarySavedData.get(server);
            planetaryActive = planetary.active();
            var phase = planetary.phase();
            planetaryPhaseOrdinal = phase.ordinal();
            long now = server.m_129783_().m_46467_();
            // Each timed phase has its own end time. Any other phase uses now, which yields zero
            // seconds left.
            long end = switch (phase) {
                case CHARGE -> planetary.chargeEndTime();
                case PURGE -> planetary.purgeEndTime();
                case VENTING -> planetary.ventEndTime();
                case RETURNING -> planetary.returnEndTime();
                default -> now;
            };
            // Game ticks are turned into seconds at 20 per second with truncation. For example, an
            // end 1210 ticks after now gives 60, and an end already passed is clamped to zero.
            planetarySecondsLeft = Math.max(0L, (end - now) / 20L);
        } catch (Throwable ignored) {}

        // Nemesis orbital-platform awakening progress.
        boolean awakened = false;
        float awakeningFraction = 0.0F;
        try {
            NemesisOrbitSavedData orbit = NemesisOrbitSavedData.get(server);
            // With the 3-day span in the comment below, an uptime of 2,592,000 ticks gives 0.5,
            // and any uptime past the full span is capped at 1.
            awakened = orbit.awakened();
            // Fraction of a full 3 day (in ticks) awakening elapsed.
            awakeningFraction = Math.min(1.0F, (float) (orbit.uptimeTicks() / 5_184_000.0));
        } catch (Throwable ignored) {}

        // Titan Red hive countdown, in real seconds.
        long titanSecondsLeft = -1L;
        // Both values stay -1 when no start time is stored, which marks the countdown as absent to
        // the snapshot's readers.
        long titanTotalSeconds = -1L;
        try {
            CompoundTag kjs = kubeJsPersistentData(server);
            if (kjs != null && kjs.m_128441_("ff_titan_red_world_hive_start_real_seconds")) {
                double start = kjs.m_128459_("ff_titan_red_world_hive_start_real_seconds");
                double dur = kjs.m_128459_("ff_titan_red_world_hive_duration_real_seconds");
                // The start is stored in wall-clock seconds, so now comes from the system clock
                // and not from game ticks. For example, start 1000, duration 600 and now 1300 give
                // 300 seconds left, and any overrun clamps to zero.
                long now = System.currentTimeMillis() / 1000L;
                titanTotalSeconds = (long) dur;
                titanSecondsLeft = Math.max(0L, (long) (dur - (now - start)));
            }
        } catch (Throwable ignored) {}

        // Warium Apocalypse mode status, read via Warium's own gamerule
        // (guarded reflection, no direct dependency).
        boolean apocalypse = false;
        try {
            apocalypse = readWariumApocalypse(server);
        } catch (Throwable ignored) {}

        // Spore Front: is the threat currently stirring?
        boolean spore = false;
        try {
            spore = net.dorvavan.ffbox.common.console.FrontierConsoleReader.spore(player).stirring();
        } catch (Throwable ignored) {}

        // Environment.
        boolean skyExposed = level.m_45527_(pos);
        // The column scan runs only when the sky check fails, so a player who is exposed is never
        // counted as sheltered.
        boolean sheltered = !skyExposed && shelterAdequate(level, pos);

        return new WorldStateSnapshot(
                attention.emission(), attention.thermal(), attention.rf(), attention.industry(),
                attention.trend(), attention.signature(), attention.wanted(), attention.anger(),
                attention.certainty(), attention.jammer(), attention.searches(), attention.escapes(),
                attention.kills(), attention.groupCount(), attention.doomed(), attention.combatant(),
                attention.forcedCombatant(), attention.override(),
                doctrineOrdinal, doctrineTier, doctrineHostile,
                forecast.nextDoctrine().ordinal(), forecast.escalationProgress(),
                forecast.escalationReason().ordinal(), forecast.escalationBlocked(),
                forecast.recoveryDoctrine().ordinal(), forecast.recoveryReadiness(),
                forecast.recoveryReason().ordinal(), forecast.recoveryReady(),
                recoverySeconds, planetaryActive, planetaryPhaseOrdinal, planetarySecondsLeft,
                awakened, awakeningFraction, titanSecondsLeft, titanTotalSeconds,
                apocalypse, spore,
                sheltered, skyExposed);
    }

    /** KubeJS server-level persistent data, via FrontierConsoleReader. May be null. */
    private static CompoundTag kubeJsPersistentData(MinecraftServer server) {
        return net.dorvavan.ffbox.common.console.FrontierConsoleReader.legacyData(server);
    }

    /** Whether Warium's Apocalypse mode gamerule is on. Reflection-guarded, no
     *  direct dependency on the optional Warium mod. */
    private static boolean readWariumApocalypse(MinecraftServer server) {
        try {
            // The class is looked up by name so this code loads without that mod. A missing class,
            // a missing field or a failed read all fall into the catch and report false.
            Class<?> rulesClass = Class.forName("net.mcreator.crustychunks.init.CrustyChunksModGameRules");
            Object keyObj = rulesClass.getField("APOCALYPSE_MODE").get(null);
            @SuppressWarnings("unchecked")
            GameRules.Key<GameRules.BooleanValue> key = (GameRules.Key<GameRules.BooleanValue>) keyObj;
            return server.m_129783_().m_46469_().m_46207_(key);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A column scan upward for the project's reinforced concrete. Two or more
     * concrete blocks, or three or more stone blocks, overhead read as real
     * shelter.
     */
    private static boolean shelterAdequate(Level level, BlockPos pos) {
        int stone = 0;
        int concrete = 0;
        // The scan stops at the lower of 40 blocks above the player's position and the level's
        // height limit. Because the loop bound is exclusive, a player at y 64 with room above
        // checks y 65 through 103.
        int topY = Math.min(pos.m_123342_() + SHELTER_SCAN_HEIGHT, level.m_151558_());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_() + 1; y < topY; y++) {
            cursor.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            BlockState state = level.m_8055_(cursor);
            // States that pass this check are skipped and count toward neither tally.
            if (state.m_60795_()) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            // Concrete is matched by registry id: the namespace must be ffbox and the path must
            // contain reinforced_concrete, so every variant with that substring counts. It is
            // tested before the stone tags, so a single block is never counted in both tallies.
            if (id != null && "ffbox".equals(id.m_135827_())
                    && id.m_135815_().contains("reinforced_concrete")) {
                concrete++;
            } else if (state.m_204336_(Tags.Blocks.STONE) || state.m_204336_(BlockTags.f_13061_)) {
                stone++;
            }
        }
        // One concrete block plus two stone blocks is not enough, while two concrete blocks alone,
        // or three stone blocks alone, are enough.
        return concrete >= 2 || stone >= 3;
    }
}
