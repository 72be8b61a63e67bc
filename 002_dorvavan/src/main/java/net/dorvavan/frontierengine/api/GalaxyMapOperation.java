/*
 * Immutable description of one Galaxy Map operation. The compact constructor rejects a missing id
 * or world and normalises the seven other fields, so values read back are already within range.
 */
package net.dorvavan.frontierengine.api;

import net.minecraft.resources.ResourceLocation;

/**
 * A tactical Galaxy Map operation.
 *
 * <p>Title and status are translation keys.</p>
 */
public record GalaxyMapOperation(
        ResourceLocation id,
        ResourceLocation world,
        String titleKey,
        String statusKey,
        String category,
        int severity,
        float progress,
        long updatedGameTime,
        long expiresGameTime
) {
    public GalaxyMapOperation {
        if (id == null) {
            throw new IllegalArgumentException("Operation id cannot be null");
        }
        if (world == null) {
            throw new IllegalArgumentException("Operation world cannot be null");
        }

        titleKey = sanitizeKey(titleKey, "screen.frontierengine.galaxy_map.operation.unknown");
        statusKey = sanitizeKey(statusKey, "screen.frontierengine.galaxy_map.operation.status.unknown");
        category = sanitizeCategory(category);
        // Severity is clamped into 0..3, for example 7 becomes 3 and -2 becomes 0.
        severity = Math.max(0, Math.min(3, severity));
        // Non-negative progress is clamped into [0, 1], so 1.7 becomes 1.0; NaN, infinities and
        // negatives all become -1.0, a value no clamped input can produce.
        progress = Float.isFinite(progress) && progress >= 0.0F ? Math.max(0.0F, Math.min(1.0F, progress)) : -1.0F;
        updatedGameTime = Math.max(0L, updatedGameTime);
        // This uses updatedGameTime after its own clamp on the line above, so expiry is at least
        // one tick after the update; updated 100 with expiry 50 gives 101.
        expiresGameTime = Math.max(updatedGameTime + 1L, expiresGameTime);
    }

    private static String sanitizeKey(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Non-blank keys are kept as given, apart from truncation to 160 characters.
        return value.length() > 160 ? value.substring(0, 160) : value;
    }

    private static String sanitizeCategory(String value) {
        if (value == null || value.isBlank()) {
            return "operation";
        }
        // Lowercases first, then turns each character outside a-z, 0-9, underscore, dot and hyphen
        // into an underscore, so "Siege Alpha!" becomes "siege_alpha_"; the result is capped at 32
        // characters.
        String safe = value.toLowerCase().replaceAll("[^a-z0-9_.-]", "_");
        return safe.length() > 32 ? safe.substring(0, 32) : safe;
    }
}
