// Stand-in for Minecraft's MinecraftServer (not the real class): the integrated server: flat levels, players, commands and the tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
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
    private final PlayerList playerList = new PlayerList();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private Commands commands;
    private int tickCount;

    public MinecraftServer(File worldDir) {
        this.worldDir = worldDir;
    }

    /** Makes the levels, registers the commands and posts the starting events. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        for (ResourceKey<Level> key : new ResourceKey[] {Level.f_46428_, Level.f_46429_, Level.f_46430_}) {
            File data = key == Level.f_46428_ ? new File(worldDir, "data")
                    : new File(worldDir, "dimensions/" + key.m_135782_().m_135827_() + "/" + key.m_135782_().m_135815_() + "/data");
            ServerLevel level = new ServerLevel(this, key, data);
            levels.put(key, level);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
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
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Stops: players leave, saved data is written, the levels unload. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) playerList.m_11286_(p);
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
