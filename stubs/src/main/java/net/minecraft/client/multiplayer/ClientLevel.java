// Stand-in for Minecraft's ClientLevel (not the real class): the client's copy of its dimension: its players, the entities and the blocks it was told about.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final Map<Integer, Vec3> entityPositions = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<? extends Player> m_6907_() { return players; }

    /** A player comes into this level (the local player, at login). */
    public void addPlayer(Player player) { players.add(player); }

    /** getEntity by network id: the client holds entity objects only for its players */
    public Entity m_6815_(int id) {
        for (Player p : players) if (p.m_19879_() == id) return p;
        return null;
    }

    /** getGameTime, by its plain name */
    public long getGameTime() { return m_46467_(); }

    /** The last known position of each entity the server tracks for this client. */
    public Map<Integer, Vec3> entityPositions() { return entityPositions; }

    /** One client tick of the level's clock, then of the block entities the client holds. */
    public void tickTime() {
        gameTime++;
        tickBlockEntities();
    }

    /** The day time the server reports (the host copies it each tick, as the game's time packets do). */
    public void setDayTime(long time) { dayTime = time; }
}
