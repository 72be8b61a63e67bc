// Stand-in for Forge's mod loading (not the real loader): reads each META-INF/mods.toml, constructs the @Mod class of each mod id with its own bus, registers its @Mod.EventBusSubscriber classes, then posts the mod-bus lifecycle.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    /** A loaded mod: its id, main class and own event bus. */
    public record ModContainer(String id, String mainClass, EventBus bus) {}

    private record Subscriber(String className, String modid, boolean modBus, List<Dist> dists) {}

    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {}

    /** Constructs every mod and registers its subscribers, as Forge does at startup. */
    public static List<ModContainer> loadMods(ClassLoader loader) throws Exception {
        List<ModContainer> mods = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            String text = read(toml);
            List<String> ids = new ArrayList<>();
            for (Matcher m = MOD_ID.matcher(text); m.find(); ) ids.add(m.group(1));
            Map<String, String> mainClasses = new LinkedHashMap<>();
            List<Subscriber> subscribers = new ArrayList<>();
            scan(toml, mainClasses, subscribers);
            for (String id : ids) {
                String main = mainClasses.get(id);
                if (main == null) throw new IllegalStateException("No @Mod class for mod id " + id + " beside " + toml);
                EventBus bus = new EventBus();
                FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
                try {
                    Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
                } finally {
                    FMLJavaModLoadingContext.set(null);
                }
                for (Subscriber s : subscribers) {
                    String owner = s.modid().isEmpty() ? ids.get(0) : s.modid();
                    if (!owner.equals(id) || !s.dists().contains(FMLEnvironment.dist)) continue;
                    (s.modBus() ? bus : MinecraftForge.EVENT_BUS).register(Class.forName(s.className(), true, loader));
                }
                mods.add(new ModContainer(id, main, bus));
                System.out.println("[host] loaded mod " + id + " (" + main + ")");
            }
        }
        return mods;
    }

    /** The mod-bus lifecycle: registry events (blocks before items), common and client setup, creative tab contents. */
    public static void lifecycle(List<ModContainer> mods) {
        List<Registry<?>> registries = List.of(BuiltInRegistries.f_256975_, BuiltInRegistries.f_257033_,
                BuiltInRegistries.f_257049_, BuiltInRegistries.f_256780_);
        for (Registry<?> registry : registries) {
            List<ResourceLocation> before = new ArrayList<>(registry.m_6566_());
            post(mods, new RegisterEvent(registry));
            for (ResourceLocation id : registry.m_6566_()) {
                if (!before.contains(id)) System.out.println("[host] registered " + registry.m_123023_().m_135782_().m_135815_() + " " + id);
            }
        }
        post(mods, new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) post(mods, new FMLClientSetupEvent());
        for (ResourceLocation tabId : BuiltInRegistries.f_279662_.m_6566_()) {
            CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(tabId);
            List<ItemStack> added = new ArrayList<>();
            post(mods, new BuildCreativeModeTabContentsEvent(ResourceKey.m_135785_(Registries.f_279569_, tabId), added));
            tab.m_261235_().addAll(added);
            for (ItemStack stack : added) System.out.println("[host] creative tab " + tabId + ": " + stack.m_41720_());
        }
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
