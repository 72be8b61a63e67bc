// Stand-in for Minecraft's Fluid (not the real class): a kind of fluid, with the state a block holding it has.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState state = new FluidState(this);

    public Fluid() {
    }

    /** The fluid state of this fluid. */
    public FluidState defaultState() { return state; }
}
