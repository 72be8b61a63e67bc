// Stand-in for Forge's IEnergyStorage (not the real interface): a store of Forge Energy (FE) others can push into or draw from.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Adds up to maxReceive; returns what was (or, simulating, would be) taken. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Removes up to maxExtract; returns what was (or, simulating, would be) given. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
