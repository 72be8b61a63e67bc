// Stand-in for Minecraft's PlayerAdvancements (not the real class): one player's advancement progress, kept in the world's advancements/<uuid>.json.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final File file;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();
    /** player */
    private ServerPlayer f_135968_;

    /** Reads the player's saved progress, if the file exists; progress of advancements the server lacks is dropped. */
    public PlayerAdvancements(ServerAdvancementManager manager, File file, ServerPlayer player) {
        this.file = file;
        this.f_135968_ = player;
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    Advancement a = manager.m_136041_(new ResourceLocation(e.getKey()));
                    if (a != null) progress.put(a, new AdvancementProgress(a, e.getValue().getAsJsonObject()));
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("[server] Couldn't parse player advancements in " + file + ": " + e);
            }
        }
    }

    /** setPlayer: the new player entity after a respawn */
    public void setPlayer(ServerPlayer player) { this.f_135968_ = player; }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a, null));
    }

    /** award: the SRG name the mods call */
    public boolean m_135988_(Advancement advancement, String criterion) {
        return award(advancement, criterion);
    }

    /**
     * Completes one criterion; true when that changed anything. When it makes the advancement done, every player is
     * told, if the advancement announces itself.
     */
    public boolean award(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.grant(criterion)) return false;
        if (!wasDone && p.m_8193_()) {
            Component line = advancement.announcement(Component.m_237113_(f_135968_.m_36316_().getName()));
            if (line != null) f_135968_.f_8924_.m_6846_().m_240416_(line, false);
        }
        return true;
    }

    /** save: the progress of every advancement with a completed criterion, as JSON */
    public void save() {
        JsonObject json = new JsonObject();
        progress.forEach((a, p) -> { if (p.hasProgress()) json.add(a.m_138327_().toString(), p.toJson()); });
        try {
            Files.createDirectories(file.toPath().getParent());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(json, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't save player advancements to " + file, e);
        }
    }
}
