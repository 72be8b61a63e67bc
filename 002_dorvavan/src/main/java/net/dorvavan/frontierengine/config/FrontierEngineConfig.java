package net.dorvavan.frontierengine.config;

/**
 * Plain static fields that commands change at runtime. volatile makes each single write visible to
 * other threads, but a pair of fields is never updated together atomically.
 */
public final class FrontierEngineConfig {
    private FrontierEngineConfig() {}

    // Shadow-pass block-entity culling
    public static volatile boolean shadowCullBlockEntities = true;
    public static volatile int shadowCullDistance = 24;
    /**
     * Reads the field once, so a concurrent change cannot mix two values. For example, 24 gives
     * 576. Values above 46340 overflow int.
     */
    public static int shadowCullDistanceSq() {
        int d = shadowCullDistance;
        return d * d;
    }

    // AI/pathfinding throttle for distant mobs
    public static volatile boolean aiThrottle = true;
    public static volatile double aiThrottleDistance = 32.0;
    public static volatile int aiThrottleInterval = 4;        // run full AI every Nth tick when far

    public static volatile boolean entityTrackingSkip = true;

    // Block-entity tick throttle for far block entities
    public static volatile boolean beThrottle = false;        // master switch, off by default
    public static volatile int beThrottleInterval = 4;        // when far, tick only every Nth tick
    /**
     * Measured in chunks, unlike aiThrottleDistance.
     */
    public static volatile int beThrottleActivationRadiusChunks = 6;

    // Galaxy War campaign
    public static volatile boolean galaxyWar = true;
    public static volatile String galaxyPlanetNamespaces = "cosmos";
    public static volatile double galaxyPressureRegenPerSec = 0.5;
    public static volatile double galaxyDecayPerSec = 0.15;
    public static volatile double galaxyLiberationPerKill = 0.25;
    public static volatile double galaxyCounterattackThreshold = 100.0;
    public static volatile double galaxyCounterattackDecayMult = 4.0;
    public static volatile double galaxyEscalationPerSec = 1.0;
    public static volatile double galaxyFortifyThreshold = 60.0;
}
