// Stand-in for Minecraft's TagKey (not the real class): a named set of registry entries, from the stand-in's vanilla members and the mods' data packs.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<String> builtIn = ConcurrentHashMap.newKeySet();
    private volatile Set<ResourceLocation> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create: keys are interned, so one id names one tag. */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + " / " + location, k -> new TagKey<>(registry, location));
    }

    /** Puts the vanilla entries the stand-in has into the tag: ids, or "#ns:path" for another tag of the same registry. */
    public TagKey<T> with(String... entries) {
        builtIn.addAll(java.util.List.of(entries));
        return this;
    }

    /** Whether the entry with this id is in the tag (null is in no tag). */
    public boolean contains(ResourceLocation id) {
        if (id == null) return false;
        Set<ResourceLocation> m = members;
        if (m == null) members = m = resolve(new HashSet<>());
        return m.contains(id);
    }

    private Set<ResourceLocation> resolve(Set<TagKey<?>> seen) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!seen.add(this)) return out;
        Set<String> entries = new LinkedHashSet<>(builtIn);
        Set<String> pack = new LinkedHashSet<>();
        if (dataPackEntries(pack)) entries.clear();
        entries.addAll(pack);
        for (String entry : entries) {
            if (entry.startsWith("#")) out.addAll(m_203882_(registry, new ResourceLocation(entry.substring(1))).resolve(seen));
            else out.add(new ResourceLocation(entry));
        }
        return Collections.unmodifiableSet(out);
    }

    /** Adds the "values" of every data/<ns>/tags/<folder>/<path>.json on the class path; true if one says "replace" (drop the vanilla members). */
    private boolean dataPackEntries(Set<String> out) {
        String path = "data/" + location.m_135827_() + "/tags/" + folder() + "/" + location.m_135815_() + ".json";
        boolean replace = false;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagKey.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) replace = true;
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        out.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the tag file " + path, e);
        }
        return replace;
    }

    /** The tags folder of the registry: "blocks", "items", "fluids", "entity_types", or the registry's path (e.g. worldgen/biome). */
    private String folder() {
        String name = registry.m_135782_().m_135815_();
        return switch (name) {
            case "block", "item", "fluid", "entity_type" -> name + "s";
            default -> name;
        };
    }

    @Override
    public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
