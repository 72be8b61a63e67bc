// Stand-in for Minecraft's Registry (not the real class): ids mapped to objects, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements HolderGetter<T> {
    /** Every registry made, by its key. */
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        ALL.put(key, this);
    }

    /** The registry made under a key, or null. */
    static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key); }

    /** register: a value under an id; a second value under the same id is refused. */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** key: the registry's own key */
    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    /** get by id, or null */
    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    /** getKey: the id of a value, or null */
    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    /** getOptional */
    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    /** containsKey */
    public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public Optional<Holder.Reference<T>> m_254926_(ResourceKey<T> key) {
        T value = byId.get(key.m_135782_());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }

    /** keySet */
    public Set<ResourceLocation> m_6566_() { return byId.keySet(); }

}
