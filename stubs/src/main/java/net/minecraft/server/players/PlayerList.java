// Stand-in for Minecraft's PlayerList (not the real class): the players on the server, their saved data and advancements,
// respawning, and Forge's login, logout, respawn and dimension-change events.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    private File worldFile(String folder, UUID id, String suffix) {
        return server.m_129843_(LevelResource.f_78182_).resolve(folder).resolve(id + suffix).toFile();
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayer: the online player with that id, or null */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** isOp: the profile has an operator level */
    public boolean m_11303_(GameProfile profile) { return server.m_129944_(profile) > 0; }

    /** The player's advancements, read from the world's advancements/<uuid>.json the first time. */
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.m_20148_(),
                id -> new PlayerAdvancements(server.m_129889_(), worldFile("advancements", id, ".json"), player));
    }

    /**
     * placeNewPlayer: the player's saved data (playerdata/<uuid>.dat, with the level they were in) and advancements are
     * read back, they join that level, everyone is told, then Forge's PlayerLoggedInEvent.
     */
    public void m_11261_(ServerPlayer player) {
        File file = worldFile("playerdata", player.m_20148_(), ".dat");
        if (file.isFile()) {
            try {
                CompoundTag tag = NbtIo.m_128937_(file);
                player.m_20258_(tag);
                ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
                ServerLevel level = dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
                if (level != null) player.setLevel(level);
            } catch (IOException e) {
                System.out.println("[server] Failed to load player data for " + player.m_36316_().getName() + ": " + e);
            }
        }
        // The player's advancements are read at login, as the game does to send them to the player.
        getPlayerAdvancements(player);
        players.add(player);
        player.m_284548_().m_7967_(player);
        m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), false);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: Forge's PlayerLoggedOutEvent, the player's data and advancements are saved, the player leaves and everyone left is told */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        PlayerAdvancements saved = advancements.remove(player.m_20148_());
        if (saved != null) saved.save();
        player.m_284548_().removeEntity(player);
        players.remove(player);
        m_240416_(Component.m_237110_("multiplayer.player.left", player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), false);
    }

    /** Writes the player's entity data, with the level they are in, to playerdata/<uuid>.dat. */
    private void save(ServerPlayer player) {
        File file = worldFile("playerdata", player.m_20148_(), ".dat");
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(tag, file);
        } catch (IOException e) {
            System.out.println("[server] Failed to save player data for " + player.m_36316_().getName() + ": " + e);
        }
    }

    /**
     * respawn: a new player entity with the same profile, connection, stats and advancements replaces the old one at
     * the overworld spawn; Forge's Clone event lets mods carry their data over, then PlayerRespawnEvent.
     * keepEverything: coming back from the End rather than dying.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_284548_().removeEntity(old);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.m_36316_());
        BlockPos spawn = level.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        player.f_8906_ = old.f_8906_;
        if (player.f_8906_ != null) player.f_8906_.f_9743_ = player;
        player.m_8951_().load(old.m_8951_().save());
        PlayerAdvancements progress = advancements.get(player.m_20148_());
        if (progress != null) progress.setPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        players.add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /** Moves the player into another level, then posts Forge's PlayerChangedDimensionEvent; nothing when it is the same level. */
    public void moveToLevel(ServerPlayer player, ServerLevel to) {
        ServerLevel from = player.m_284548_();
        if (from == to) return;
        from.removeEntity(player);
        to.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
    }

    /** saveAll: every player's data and advancements are written */
    public void m_11302_() {
        for (ServerPlayer p : players) {
            save(p);
            getPlayerAdvancements(p).save();
        }
    }

    /** broadcastSystemMessage: to every player, in chat or on the action bar */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_5661_(message, overlay);
    }
}
