// Stand-in for Minecraft's Language (not the real class): en_us translations read from every assets/<ns>/lang/en_us.json of the loaded mods.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /** getInstance */
    public static Language m_128107_() { return instance; }

    /** Loads the en_us.json of each namespace from the class path and makes that the current language. */
    public static void load(ClassLoader loader, Collection<String> namespaces) {
        Map<String, String> all = new HashMap<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        json.entrySet().forEach(e -> all.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read the lang files of " + ns, e);
            }
        }
        instance = new Language(all);
    }

    /** getOrDefault: the translation, or the key itself */
    public String m_118919_(String key) { return entries.getOrDefault(key, key); }

    /** has */
    public boolean m_6722_(String key) { return entries.containsKey(key); }
}
