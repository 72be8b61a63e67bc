// Stand-in for Minecraft's ServerAdvancementManager (not the real class): the server's advancements, read from data/<ns>/advancements/**.json of every mod.
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    private static final String FOLDER = "advancements";
    private static final String SUFFIX = ".json";
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /** Loads every advancement; a file that cannot be read or parsed is reported and skipped, as the game does. */
    public ServerAdvancementManager(ResourceManager resources) {
        try {
            for (ResourceLocation file : resources.listResources(FOLDER, SUFFIX)) {
                String path = file.m_135815_();
                ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(FOLDER.length() + 1, path.length() - SUFFIX.length()));
                try (InputStream in = resources.m_215595_(file)) {
                    advancements.put(id, new Advancement(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
                } catch (IOException | RuntimeException e) {
                    System.out.println("[server] Parsing error loading advancement " + id + ": " + e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the advancements", e);
        }
        System.out.println("[server] Loaded " + advancements.size() + " advancements");
    }

    /** getAdvancement, or null */
    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
}
