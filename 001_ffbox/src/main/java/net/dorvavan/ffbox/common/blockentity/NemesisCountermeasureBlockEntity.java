/*
 * Holds energy for a Nemesis countermeasure block that acts as a jammer or a decoy, depending on
 * which block its state belongs to. The static tick counts down the cooldown, burnout and visual
 * timers, and keeps the LIT property in step with the visual timer and the enabled flag.
 * peekStrength scores a target without spending energy, while consumeForTick pays for one tick of
 * effect. activateBurnout and burnOutDecoy change the cost and cooldown rules for each mode. The
 * position is registered with NemesisCountermeasureRegistry while loaded, and outside code can
 * only add energy, not draw it.
 */
package net.dorvavan.ffbox.common.blockentity;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.block.NemesisCountermeasureBlock;
import net.dorvavan.ffbox.common.nemesis.NemesisCountermeasureMode;
import net.dorvavan.ffbox.common.nemesis.NemesisCountermeasureRegistry;
import net.dorvavan.ffbox.common.nemesis.NemesisSectorHeatManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NemesisCountermeasureBlockEntity extends BlockEntity {
    /**
     * A full jammer store lasts about 208 ticks at 240,000 per tick. A full burnout of 160 ticks
     * at 500,000 would need 80,000,000, so a burnout stops early once consumeForTick cannot pay.
     */
    public static final int JAMMER_CAPACITY = 50_000_000;
    public static final int JAMMER_COST_PER_TICK = 240_000;
    public static final int JAMMER_BURNOUT_COST_PER_TICK = 500_000;
    public static final int JAMMER_BURNOUT_TICKS = 160;
    public static final double JAMMER_RANGE = 224.0;
    /**
     * A full decoy store lasts 1,000 ticks at 40,000 per tick; a lock burst takes up to 12,000,000
     * and then imposes a 2,400-tick cooldown.
     */
    public static final int DECOY_CAPACITY = 40_000_000;
    public static final int DECOY_COST_PER_TICK = 40_000;
    public static final int DECOY_LOCK_BURST_COST = 12_000_000;
    public static final double DECOY_RANGE = 320.0;
    public static final int DECOY_COOLDOWN_TICKS = 2400;

    private final StoredEnergy energy;
    /**
     * Not final because reviveCaps replaces it after invalidateCaps has invalidated the previous
     * one.
     */
    private LazyOptional<IEnergyStorage> energyCapability;
    /**
     * Defaults to true, matching the load path when no Enabled key is saved.
     */
    private boolean enabled = true;
    /**
     * Set to 4 by each paid tick and to 8 by a burnout start; while it is above zero and the block
     * is enabled, the block shows as lit.
     */
    private int activeVisualTicks;
    private int cooldownTicks;
    private int burnoutTicks;

    public NemesisCountermeasureBlockEntity(BlockPos pos, BlockState state) {
        super(FFContent.NEMESIS_COUNTERMEASURE_BE.get(), pos, state);
        // Capacity is fixed from the state at construction, whereas mode() re-reads the current
        // state on every call.
        int capacity = modeFromState(state) == NemesisCountermeasureMode.JAMMER ? JAMMER_CAPACITY : DECOY_CAPACITY;
        // Accepts at most 1,000,000 per receive call; internal extraction is bounded only by
        // Integer.MAX_VALUE.
        energy = new StoredEnergy(capacity, 1_000_000);
        energyCapability = createEnergyCapability();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, NemesisCountermeasureBlockEntity blockEntity) {
        // Returns at once when level.f_46443_ is true, so the timers and LIT only change where it
        // is false.
        if (level.f_46443_) return;
        if (blockEntity.cooldownTicks > 0) {
            blockEntity.cooldownTicks--;
            // m_6596_ runs once per 20 countdown ticks rather than on every tick.
            if (blockEntity.cooldownTicks % 20 == 0) blockEntity.m_6596_();
        }
        if (blockEntity.activeVisualTicks > 0) blockEntity.activeVisualTicks--;
        if (blockEntity.burnoutTicks > 0) {
            blockEntity.burnoutTicks--;
            if (blockEntity.burnoutTicks % 20 == 0) blockEntity.m_6596_();
        }
        // Disabling turns the light off on the next tick, even if visual ticks remain.
        boolean lit = blockEntity.activeVisualTicks > 0 && blockEntity.enabled;
        // The state is rewritten only when it has the LIT property and that value differs from
        // lit.
        if (state.m_61138_(NemesisCountermeasureBlock.LIT)
                && state.m_61143_(NemesisCountermeasureBlock.LIT) != lit) {
            level.m_7731_(pos, state.m_61124_(NemesisCountermeasureBlock.LIT, lit), 3);
        }
    }

    public NemesisCountermeasureMode mode() { return modeFromState(m_58900_()); }
    public String displayName() { return mode() == NemesisCountermeasureMode.JAMMER ? "Nemesis signal jammer" : "Nemesis signature decoy"; }

    /** Strength at the target without consuming any energy. */
    public float peekStrength(Vec3 target) {
        if (!enabled || cooldownTicks > 0 || target == null) return 0f;
        int cost = mode() == NemesisCountermeasureMode.JAMMER ? JAMMER_COST_PER_TICK : DECOY_COST_PER_TICK;
        // Even during a burnout, this check uses the normal jammer cost rather than the burnout
        // cost.
        if (energy.getEnergyStored() < cost) return 0f;
        double range = mode() == NemesisCountermeasureMode.JAMMER ? JAMMER_RANGE : DECOY_RANGE;
        double distance = Vec3.m_82512_(f_58858_).m_82554_(target);
        if (distance > range) return 0f;
        double normalized = 1.0 - distance / range;
        // Smoothstep of closeness: a jammer target at 112 of 224 blocks gives normalized 0.5,
        // eased 0.5, and strength 0.48 + 0.5 * 0.52 = 0.74.
        double eased = normalized * normalized * (3.0 - 2.0 * normalized);
        // Burnout forces full strength, but only after the enabled, cooldown, energy and range
        // checks have passed.
        if (mode() == NemesisCountermeasureMode.JAMMER && burnoutTicks > 0) return 1f;
        // Sets a floor inside range: a jammer never returns less than 0.48 there, and a decoy
        // never less than 0.35.
        double minimum = mode() == NemesisCountermeasureMode.JAMMER ? 0.48 : 0.35;
        return (float) Math.min(1.0, minimum + eased * (1.0 - minimum));
    }

    /** Charges this server tick, simulating the extraction before the real one. */
    public boolean consumeForTick() {
        int cost = mode() == NemesisCountermeasureMode.JAMMER ? (burnoutTicks > 0 ? JAMMER_BURNOUT_COST_PER_TICK : JAMMER_COST_PER_TICK) : DECOY_COST_PER_TICK;
        // Simulating first means nothing is drained when the full cost cannot be paid.
        if (!enabled || cooldownTicks > 0 || energy.extractEnergy(cost, true) < cost) {
            // Any failed jammer charge ends a running burnout immediately.
            if (mode() == NemesisCountermeasureMode.JAMMER) burnoutTicks = 0;
            return false;
        }
        energy.extractEnergy(cost, false); activeVisualTicks = 4;
        if (f_58857_ instanceof ServerLevel serverLevel && mode() == NemesisCountermeasureMode.JAMMER) {
            // Burnout ticks add 0.22 heat instead of 0.055, four times the normal rate.
            NemesisSectorHeatManager.INSTANCE.addJammerHeat(serverLevel, f_58858_, burnoutTicks > 0 ? 0.22f : 0.055f);
        }
        m_6596_();
        return true;
    }

    /** Starts a jammer burnout; needs a stored energy reserve. */
    public boolean activateBurnout() {
        if (mode() != NemesisCountermeasureMode.JAMMER || !enabled || cooldownTicks > 0) return false;
        // The 10,000,000 reserve pays for 20 burnout ticks at 500,000 each.
        if (energy.getEnergyStored() < 10_000_000) return false;
        // Taking the max never shortens a burnout that already has more ticks remaining.
        burnoutTicks = Math.max(burnoutTicks, JAMMER_BURNOUT_TICKS);
        activeVisualTicks = 8; m_6596_();
        return true;
    }

    public boolean isBurnoutActive() { return burnoutTicks > 0; }

    /**
     * Has no effect on a jammer. A decoy loses up to DECOY_LOCK_BURST_COST without going below
     * zero and starts the cooldown that blocks peekStrength and consumeForTick.
     */
    public void burnOutDecoy() {
        if (mode() == NemesisCountermeasureMode.DECOY) {
            energy.extractEnergy(Math.min(DECOY_LOCK_BURST_COST, energy.getEnergyStored()), false);
            cooldownTicks = DECOY_COOLDOWN_TICKS; activeVisualTicks = 0; m_6596_();
        }
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; if (!enabled) activeVisualTicks = 0; m_6596_(); }
    public boolean isCoolingDown() { return cooldownTicks > 0; }
    public int getEnergyStored() { return energy.getEnergyStored(); }
    public int getMaxEnergyStored() { return energy.getMaxEnergyStored(); }
    /**
     * Registration here and removal in m_7651_ both happen only on a ServerLevel.
     */
    @Override public void onLoad() { super.onLoad(); if (f_58857_ instanceof ServerLevel level) NemesisCountermeasureRegistry.register(level, f_58858_); }
    @Override public void m_7651_() { if (f_58857_ instanceof ServerLevel level) NemesisCountermeasureRegistry.unregister(level, f_58858_); energyCapability.invalidate(); super.m_7651_(); }
    @Override public void reviveCaps() { super.reviveCaps(); energyCapability = createEnergyCapability(); }
    /**
     * Pairs with reviveCaps: this invalidates the current optional, and reviveCaps builds a new
     * view over the same energy.
     */
    @Override public void invalidateCaps() { energyCapability.invalidate(); super.invalidateCaps(); }
    /**
     * Only the energy capability is answered here; every other request goes to the superclass.
     */
    @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) { return cap == ForgeCapabilities.ENERGY ? energyCapability.cast() : super.getCapability(cap, side); }
    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128405_("Energy", energy.getEnergyStored()); tag.m_128379_("Enabled", enabled); tag.m_128405_("Cooldown", cooldownTicks); tag.m_128405_("Burnout", burnoutTicks); }
    /**
     * A missing Enabled key loads as true, negative timers load as 0, and setStoredEnergy clamps
     * Energy to capacity. activeVisualTicks is not saved, so it starts at 0.
     */
    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); energy.setStoredEnergy(tag.m_128451_("Energy")); enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled"); cooldownTicks = Math.max(0, tag.m_128451_("Cooldown")); burnoutTicks = Math.max(0, tag.m_128451_("Burnout")); }
    /**
     * Any block other than NEMESIS_SIGNAL_DECOY counts as a jammer.
     */
    private static NemesisCountermeasureMode modeFromState(BlockState state) { return state.m_60713_(FFContent.NEMESIS_SIGNAL_DECOY.get()) ? NemesisCountermeasureMode.DECOY : NemesisCountermeasureMode.JAMMER; }
    private LazyOptional<IEnergyStorage> createEnergyCapability() { return LazyOptional.of(() -> new ReceiveOnlyEnergyView(energy)); }

    /**
     * Outside callers can add energy, but extractEnergy always returns 0 and canExtract is false.
     */
    private static final class ReceiveOnlyEnergyView implements IEnergyStorage {
        private final StoredEnergy storage; private ReceiveOnlyEnergyView(StoredEnergy storage) { this.storage = storage; } @Override public int receiveEnergy(int maxReceive, boolean simulate) { return storage.receiveEnergy(maxReceive, simulate); } @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; } @Override public int getEnergyStored() { return storage.getEnergyStored(); } @Override public int getMaxEnergyStored() { return storage.getMaxEnergyStored(); } @Override public boolean canExtract() { return false; } @Override public boolean canReceive() { return true; }
    }
    /**
     * setStoredEnergy clamps to 0..capacity, so a saved 60,000,000 loaded into a 50,000,000 jammer
     * stores 50,000,000.
     */
    private static final class StoredEnergy extends EnergyStorage { private StoredEnergy(int capacity, int maxReceive) { super(capacity, maxReceive, Integer.MAX_VALUE); } private void setStoredEnergy(int value) { energy = Math.max(0, Math.min(capacity, value)); } }
}
