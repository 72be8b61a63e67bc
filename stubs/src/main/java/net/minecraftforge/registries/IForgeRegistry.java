// Stand-in for Forge's IForgeRegistry (not the real interface): Forge's view of a game registry.
package net.minecraftforge.registries;


import net.minecraft.core.Registry;

public interface IForgeRegistry<V> {
    /** The game registry behind this view. */
    Registry<V> registry();

}
