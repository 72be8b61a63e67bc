// Stand-in for Forge's IForgeRegistry (not the real interface): Forge's view of a game registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /** The game registry behind this view. */
    Registry<V> registry();

    default ResourceLocation getKey(V value) { return registry().m_7981_(value); }

    default V getValue(ResourceLocation key) { return registry().m_7745_(key); }

    default boolean containsKey(ResourceLocation key) { return registry().m_7804_(key); }

    default Set<ResourceLocation> getKeys() { return registry().m_6566_(); }

    default Collection<V> getValues() {
        java.util.List<V> all = new java.util.ArrayList<>();
        registry().forEach(all::add);
        return all;
    }

    @Override
    default java.util.Iterator<V> iterator() { return registry().iterator(); }
}
