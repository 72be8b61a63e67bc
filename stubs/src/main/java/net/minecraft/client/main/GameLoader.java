// Stand-in for the class loading of Forge's launcher (not the real one): game and mod classes are loaded child-first from the launcher's class path, everything else by the parent.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class GameLoader extends ClassLoader {
    private static final String[] GAME = {"net.minecraft.", "net.minecraftforge.", "com.mojang.", "net.dorvavan.", "xaero.", "io.redspace."};

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    public GameLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    /** True for the classes this loader defines itself. */
    static boolean isGameClass(String name) {
        if (name.startsWith("net.minecraft.client.main.")) return false;
        for (String prefix : GAME) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                c = define(name, bytes);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file of a class, as the parent's class path holds it, or null. */
    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Defines a class from its bytes, after the mods' mixins have been applied to them. */
    private Class<?> define(String name, byte[] original) {
        byte[] bytes = transformer == null ? original : transformer.transformClassBytes(name, name, original);
        if (!Arrays.equals(bytes, original)) System.out.println("[host] mixins applied to " + name);
        int dot = name.lastIndexOf('.');
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        if (getDefinedPackage(pkg) == null) {
            try {
                definePackage(pkg, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefined) {
                // another thread defined it
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
