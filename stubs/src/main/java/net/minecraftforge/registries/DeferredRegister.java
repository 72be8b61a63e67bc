// Stand-in for Forge's DeferredRegister (not the real class): queues entries and registers them on the mod's RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modid) {
        this.key = key;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry.registry().m_123023_(), modid);
    }

    /** For a registry named by its key, filled when the RegisterEvent of the registry with that key is posted. */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /**
     * Repeated names, and names added after the RegisterEvent has fired, are not refused here,
     * unlike Forge, which throws for both.
     */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> entry = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put(entry, supplier);
        return entry;
    }

    /**
     * Registering the same DeferredRegister with a bus twice is allowed here; Forge throws an
     * IllegalStateException.
     */
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            if (event.registry().m_123023_() != key) return;
            @SuppressWarnings("unchecked")
            Registry<T> target = (Registry<T>) event.registry();
            entries.forEach((entry, supplier) -> {
                T value = target.register(entry.getId(), supplier.get());
                @SuppressWarnings("unchecked")
                RegistryObject<T> e = (RegistryObject<T>) entry;
                e.set(value);
            });
        });
    }
}
