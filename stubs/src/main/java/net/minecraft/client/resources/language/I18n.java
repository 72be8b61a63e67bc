// Stand-in for Minecraft's I18n (not the real class): client-side translation lookups.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    /** get: the translation formatted with the arguments */
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().m_118919_(key);
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** exists */
    public static boolean m_118936_(String key) { return Language.m_128107_().m_6722_(key); }
}
