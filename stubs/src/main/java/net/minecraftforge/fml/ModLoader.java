// Stand-in for Forge's mod loading (not the real loader): reads each META-INF/mods.toml, constructs the @Mod class of each mod id with its own bus, registers its @Mod.EventBusSubscriber classes, then posts the mod-bus lifecycle.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Every step runs one after another on the calling thread, and any failure is thrown straight out
 * of loadMods or lifecycle, where Forge collects loading errors and shows them to the player on an
 * error screen.
 */
public final class ModLoader {
    /** A loaded mod: its id, main class and own event bus. */
    public record ModContainer(String id, String mainClass, EventBus bus) {}

    private record Subscriber(String className, String modid, boolean modBus, List<Dist> dists) {}

    /** A mod found in a mods.toml: its main class, its subscriber classes, and the mods it is ordered against. */
    private record Found(String id, String mainClass, List<Subscriber> subscribers, Map<String, String> ordering) {}

    /** The outside mods whose stand-ins are part of the game (Open Parties and Claims, Iron's Spellbooks). */
    private static final List<String> STAND_INS = List.of("minecraft", "forge", "openpartiesandclaims", "irons_spellbooks");

    /** A table header of a mods.toml, "[name]" or "[[name]]". */
    private static final Pattern HEADER = Pattern.compile("^\\s*\\[\\[?([A-Za-z0-9_.\\-]+)]]?\\s*$", Pattern.MULTILINE);
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {}

    /** Constructs every mod and registers its subscribers, as Forge does at startup. */
    public static List<ModContainer> loadMods(ClassLoader loader) throws Exception {
        List<Found> found = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            String text = read(toml);
            List<String> ids = new ArrayList<>();
            for (String[] table : tables(text)) if (table[0].equals("mods")) ids.add(value(table[1], "modId"));
            Map<String, String> mainClasses = new LinkedHashMap<>();
            List<Subscriber> subscribers = new ArrayList<>();
            scan(toml, mainClasses, subscribers);
            subscribers.sort(Comparator.comparing(Subscriber::className));
            for (String id : ids) {
                String main = mainClasses.get(id);
                if (main == null) throw new IllegalStateException("No @Mod class for mod id " + id + " beside " + toml);
                List<Subscriber> own = subscribers.stream().filter(s -> (s.modid().isEmpty() ? ids.get(0) : s.modid()).equals(id)).toList();
                found.add(new Found(id, main, own, dependencies(text, id)));
            }
        }
        // Every mod found is in the ModList before any is constructed, beside the stand-ins of the outside mods.
        for (String id : STAND_INS) ModList.get().add(id);
        for (Found f : found) ModList.get().add(f.id());
        List<ModContainer> mods = new ArrayList<>();
        for (Found f : sorted(found)) {
            EventBus bus = new EventBus();
            FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
            try {
                Class.forName(f.mainClass(), true, loader).getDeclaredConstructor().newInstance();
            } finally {
                FMLJavaModLoadingContext.set(null);
            }
            for (Subscriber s : f.subscribers()) {
                if (!s.dists().contains(FMLEnvironment.dist)) continue;
                (s.modBus() ? bus : MinecraftForge.EVENT_BUS).register(Class.forName(s.className(), true, loader));
            }
            mods.add(new ModContainer(f.id(), f.mainClass(), bus));
            System.out.println("[host] loaded mod " + f.id() + " (" + f.mainClass() + ")");
        }
        return mods;
    }

    /** The ordering ("AFTER", "BEFORE", "NONE") of each of a mod's dependencies that has one. */
    private static Map<String, String> dependencies(String toml, String id) {
        // Only each dependency's ordering is kept: its mandatory flag, versionRange and side are
        // ignored, so a missing or mismatched dependency still loads here, where Forge stops
        // loading with an error.
        Map<String, String> order = new LinkedHashMap<>();
        for (String[] table : tables(toml)) {
            if (table[0].equals("dependencies." + id) && value(table[1], "ordering") != null) {
                order.put(value(table[1], "modId"), value(table[1], "ordering"));
            }
        }
        return order;
    }

    /** The tables of a mods.toml in order, each as {name, body}. */
    private static List<String[]> tables(String toml) {
        List<String[]> tables = new ArrayList<>();
        Matcher m = HEADER.matcher(toml);
        String name = "";
        int from = 0;
        while (m.find()) {
            tables.add(new String[] {name, toml.substring(from, m.start())});
            name = m.group(1);
            from = m.end();
        }
        tables.add(new String[] {name, toml.substring(from)});
        return tables;
    }

    /** A quoted string value of a table's body, or null. */
    private static String value(String body, String key) {
        // Only a double-quoted value on one line is read, and the first match in the body wins;
        // Forge reads mods.toml with a full TOML parser, so literal, multi-line or inline-table
        // values it accepts come out null in this stub.
        Matcher m = Pattern.compile("^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Forge's order: as found, except that a mod comes after the mods it is ordered "AFTER" and before those it is ordered "BEFORE". */
    private static List<Found> sorted(List<Found> found) {
        List<Found> left = new ArrayList<>(found);
        List<Found> out = new ArrayList<>();
        while (!left.isEmpty()) {
            Found next = left.stream().filter(f -> left.stream().noneMatch(o -> before(o, f))).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Mods ordered in a cycle: " + left.stream().map(Found::id).toList()));
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    private static boolean before(Found a, Found b) {
        return "AFTER".equals(b.ordering().get(a.id())) || "BEFORE".equals(a.ordering().get(b.id()));
    }

    /** The mod-bus lifecycle: a registry event per registry, common and client setup, renderers and shaders, creative tab contents. */
    public static void lifecycle(List<ModContainer> mods) throws IllegalAccessException {
        for (Registry<?> registry : registries()) {
            List<ResourceLocation> before = new ArrayList<>(registry.m_6566_());
            post(mods, new RegisterEvent(registry));
            for (ResourceLocation id : registry.m_6566_()) {
                if (!before.contains(id)) System.out.println("[host] registered " + registry.m_123023_().m_135782_().m_135815_() + " " + id);
            }
        }
        // Setup events reach each mod's bus in turn on this thread, where Forge dispatches them to
        // the mods in parallel on worker threads and enqueueWork hands work back to the main
        // thread.
        post(mods, new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            for (ModContainer mod : mods) mod.bus().post(new FMLClientSetupEvent(mod.id()));
            post(mods, new EntityRenderersEvent.RegisterRenderers());
            post(mods, new RegisterShadersEvent(ResourceProvider.assets(ModLoader.class.getClassLoader())));
        }
        for (ResourceLocation tabId : BuiltInRegistries.f_279662_.m_6566_()) {
            CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(tabId);
            List<ItemStack> added = new ArrayList<>();
            post(mods, new BuildCreativeModeTabContentsEvent(ResourceKey.m_135785_(Registries.f_279569_, tabId), added));
            tab.m_261235_().addAll(added);
            for (ItemStack stack : added) System.out.println("[host] creative tab " + tabId + ": " + stack.m_41720_());
        }
    }

    /**
     * Every registry a mod can add to (the static fields of BuiltInRegistries and ForgeRegistries), in an order where an
     * entry's constructor finds what it takes: fluid types, fluids, blocks, items, then the others as declared.
     */
    private static List<Registry<?>> registries() throws IllegalAccessException {
        Set<Registry<?>> all = new LinkedHashSet<>();
        for (Class<?> holder : List.of(BuiltInRegistries.class, ForgeRegistries.class)) {
            for (Field field : holder.getFields()) {
                Object value = field.get(null);
                if (value instanceof Supplier<?> supplier) value = supplier.get();
                if (value instanceof IForgeRegistry<?> registry) value = registry.registry();
                if (value instanceof Registry<?> registry) all.add(registry);
            }
        }
        List<String> first = List.of("fluid_type", "fluid", "block", "item");
        List<Registry<?>> sorted = new ArrayList<>(all);
        sorted.sort(Comparator.comparingInt(r -> {
            int i = first.indexOf(r.m_123023_().m_135782_().m_135815_());
            return i < 0 ? first.size() : i;
        }));
        return sorted;
    }

    private static void post(List<ModContainer> mods, Event event) {
        for (ModContainer mod : mods) mod.bus().post(event);
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Reads the annotations of every class beside a mods.toml, without loading any class. */
    private static void scan(URL toml, Map<String, String> mainClasses, List<Subscriber> subscribers) throws Exception {
        List<byte[]> classes = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            classes.add(in.readAllBytes());
                        }
                    }
                }
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) classes.add(Files.readAllBytes(p));
            }
        }
        for (byte[] bytes : classes) {
            ClassReader reader = new ClassReader(bytes);
            String name = reader.getClassName().replace('/', '.');
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals(MOD)) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value")) mainClasses.put((String) value, name);
                            }
                        };
                    }
                    if (!descriptor.equals(SUBSCRIBER)) return null;
                    String[] modid = {""};
                    boolean[] modBus = {false};
                    List<Dist> dists = new ArrayList<>(List.of(Dist.values()));
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String key, Object value) {
                            if (key.equals("modid")) modid[0] = (String) value;
                        }

                        @Override
                        public void visitEnum(String key, String descriptor, String value) {
                            if (key.equals("bus")) modBus[0] = value.equals("MOD");
                        }

                        @Override
                        public AnnotationVisitor visitArray(String key) {
                            if (!key.equals("value")) return null;
                            dists.clear();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String k, String d, String value) {
                                    dists.add(Dist.valueOf(value));
                                }
                            };
                        }

                        @Override
                        public void visitEnd() {
                            subscribers.add(new Subscriber(name, modid[0], modBus[0], dists));
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
    }
}
