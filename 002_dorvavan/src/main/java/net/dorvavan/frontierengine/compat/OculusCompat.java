/*
 * Looks up a static Iris shadow-state query once, at class load, trying two package names in
 * order, and exposes it as a boolean that falls back to false when neither class resolves or the
 * call throws.
 */
package net.dorvavan.frontierengine.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

public final class OculusCompat {

    // Probe both known Iris package names.
    private static final MethodHandle SHADOW_PASS_QUERY = resolve();

    private static MethodHandle resolve() {
        String[] candidates = {
            "net.irisshaders.iris.shadows.ShadowRenderingState",
            "net.coderbot.iris.shadows.ShadowRenderingState"
        };
        for (String cls : candidates) {
            try {
                Class<?> c = Class.forName(cls);
                return MethodHandles.lookup().unreflect(
                        c.getMethod("areShadowsCurrentlyBeingRendered"));
            } catch (Throwable ignored) {
                // try next name
            }
        }
        return null;
    }

    private OculusCompat() {}

    public static boolean isShadowPass() {
        MethodHandle h = SHADOW_PASS_QUERY;
        if (h == null) return false;
        try {
            // invokeExact needs the call-site type ()boolean to match the handle exactly, and any
            // mismatch throws into the catch below.
            return (boolean) h.invokeExact();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean oculusPresent() {
        return SHADOW_PASS_QUERY != null;
    }
}
