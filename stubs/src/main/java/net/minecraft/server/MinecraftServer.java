// Stand-in for Minecraft's MinecraftServer (not the real class): the integrated server: flat levels, players, commands and the tick.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final File worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ResourceManager resourceManager = new ResourceManager(getClass().getClassLoader());
    private ServerAdvancementManager advancements;
    private final Map<UUID, Integer> ops = new HashMap<>();
    private Commands commands;
    private int tickCount;

    public MinecraftServer(File worldDir) {
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
    }

    /** Loads the advancements, makes the levels, registers the commands and posts the starting events. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        // Forge's VillagerTradingManager, on ServerAboutToStartEvent.
        net.minecraftforge.common.VillagerTradingManager.loadTrades();
        advancements = new ServerAdvancementManager(resourceManager);
        for (ResourceKey<Level> key : new ResourceKey[] {Level.f_46428_, Level.f_46429_, Level.f_46430_}) {
            File data = key == Level.f_46428_ ? new File(worldDir, "data")
                    : new File(worldDir, "dimensions/" + key.m_135782_().m_135827_() + "/" + key.m_135782_().m_135815_() + "/data");
            ServerLevel level = new ServerLevel(this, key, data);
            level.setTimes(levelDat().m_128454_("Time"), levelDat().m_128454_("DayTime"));
            levels.put(key, level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        // The levels the mods' data packs declare (data/<ns>/dimension/<name>.json): flat, stone up to the height of their
        // flat generator's layers above y -64 (none: an empty level).
        try {
            for (ResourceLocation file : resourceManager.listResources("dimension", ".json")) {
                String name = file.m_135815_().substring("dimension/".length(), file.m_135815_().length() - ".json".length());
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(file.m_135827_(), name));
                int ground = -64;
                try (Reader in = new InputStreamReader(resourceManager.m_215595_(file), StandardCharsets.UTF_8)) {
                    JsonObject settings = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("generator").getAsJsonObject("settings");
                    for (JsonElement layer : settings.getAsJsonArray("layers")) ground += layer.getAsJsonObject().get("height").getAsInt();
                }
                ServerLevel level = new ServerLevel(this, key, new File(worldDir, "dimensions/" + file.m_135827_() + "/" + name + "/data"), ground);
                level.setTimes(levelDat().m_128454_("Time"), levelDat().m_128454_("DayTime"));
                levels.put(key, level);
                MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The Data tag of the world's level.dat (its clocks), empty for a new world. */
    private CompoundTag levelDat() {
        File file = new File(worldDir, "level.dat");
        try {
            return file.isFile() ? NbtIo.m_128937_(file).m_128469_("Data") : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** levelKeys */
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    /** getLevel, or null */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** getWorldPath: a file or folder inside the world folder */
    public Path m_129843_(LevelResource resource) { return worldDir.toPath().resolve(resource.m_78187_()); }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getResourceManager: the data of every mod on the class path */
    public ResourceManager m_177941_() { return resourceManager; }

    /** isSingleplayer: this is the integrated server of a singleplayer game */
    public boolean m_129792_() { return true; }

    /** getTickCount: ticks run since the server started */
    public int m_129921_() { return tickCount; }

    /** createCommandSourceStack: the server itself, operator level 4, at the origin of the overworld; its output is printed */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(message -> System.out.println("[Server] " + message.getString()), Vec3.f_82478_, m_129783_(), 4,
                "Server", Component.m_237113_("Server"), this, null);
    }

    /** getProfilePermissions: the operator level of a player */
    public int m_129944_(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    /** Makes a player an operator of the given level. */
    public void setOp(GameProfile profile, int level) { ops.put(profile.getId(), level); }

    /** One server tick: packets in, then START, each level, each player, END. */
    public void tickServer() {
        tickCount++;
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) p.f_8906_.handleReceived();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) p.doTick();
        // No death screen here: a dead player respawns at once, as pressing the respawn button does.
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) if (!p.m_6084_()) playerList.m_11236_(p, false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Stops: players leave, saved data and chunks are written, the levels unload. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) playerList.m_11286_(p);
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        for (ServerLevel level : levels.values()) level.saveChunks();
        CompoundTag time = new CompoundTag();
        time.m_128356_("Time", m_129783_().m_46467_());
        time.m_128356_("DayTime", m_129783_().m_46468_());
        CompoundTag dat = new CompoundTag();
        dat.m_128365_("Data", time);
        try {
            worldDir.mkdirs();
            NbtIo.m_128944_(dat, new File(worldDir, "level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
