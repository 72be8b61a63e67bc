// Stand-in for Forge's ForgeCapabilities (not the real class): the capabilities Forge itself defines.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;

public final class ForgeCapabilities {
    private ForgeCapabilities() {}

    /** Forge Energy: a block entity's IEnergyStorage, as energy mods' cables use it */
    public static final Capability<IEnergyStorage> ENERGY = new Capability<>("net.minecraftforge.energy.IEnergyStorage");
}
