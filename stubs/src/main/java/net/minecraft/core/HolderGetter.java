// Stand-in for Minecraft's HolderGetter (not the real interface): looks values up by key, as saved data reads them back.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** get: the registered value under the key, if any */
    Optional<Holder.Reference<T>> m_254926_(ResourceKey<T> key);
}
