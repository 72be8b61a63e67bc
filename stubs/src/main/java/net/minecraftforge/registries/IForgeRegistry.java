// Stand-in for Forge's IForgeRegistry (not the real interface): Forge's view of a game registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The game registry behind this view. */
    Registry<V> registry();

    default boolean containsKey(ResourceLocation key) { return registry().m_7745_(key) != null; }

    /** The value under an id, or null. */
    default V getValue(ResourceLocation key) { return registry().m_7745_(key); }

    /** The id of a value, or null. */
    default ResourceLocation getKey(V value) { return registry().m_7981_(value); }
}
