// Stand-in for Minecraft's RegistryAccess (not the real interface): finds the game's registries by their keys.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    /** registryOrThrow */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        Registry<E> registry = (Registry<E>) Registry.byKey(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}
