package net.dorvavan.frontierengine.client.screen;

import java.util.function.Supplier;

/**
 * The sky event a content mod reports to the galaxy map: the mod installs a provider that the map
 * can ask for the current signal.
 */
public final class GalaxyMapSkyEvent {
    private static volatile Supplier<Signal> provider;

    private GalaxyMapSkyEvent() {
    }

    public static void setProvider(Supplier<Signal> signalProvider) {
        provider = signalProvider;
    }

    public record Signal(boolean visible, float approach, float beam, float deflection, boolean warning,
                         boolean ended) {
    }
}
