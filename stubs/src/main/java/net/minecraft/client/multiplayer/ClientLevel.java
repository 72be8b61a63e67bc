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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public class ClientLevel extends Level {
    /** The entities the server tracks for this client, by network id (its players aside). */
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public List<? extends Player> m_6907_() { return players; }

    /** A player comes into this level (the local player, at login). */
    public void addPlayer(Player player) { players.add(player); }

    /** getEntity by network id */
    public Entity m_6815_(int id) {
        for (Player p : players) if (p.m_19879_() == id) return p;
        return entities.get(id);
    }

    @Override
    protected Iterable<? extends Entity> queryableEntities() {
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(players);
        return all;
    }

    /** addEntity: an entity the server sent takes the place of any with its id (Forge's EntityJoinLevelEvent first; a cancelled join adds nothing) */
    public void addEntity(int id, Entity entity) {
        removeEntity(id, Entity.RemovalReason.DISCARDED);
        if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) entities.put(id, entity);
    }

    /** removeEntity: the entity leaves the client's level (Forge's EntityLeaveLevelEvent after) */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity == null) return;
        entity.m_142687_(reason);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** entitiesForRendering: the entities the level frame draws */
    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    /** How many entities the client holds (its players aside). */
    public int entityCount() { return entities.size(); }

    /** getGameTime, by its plain name */
    public long getGameTime() { return m_46467_(); }

    /** One client tick of the level's clock, then of the entities (those removed leave) and the block entities the client holds. */
    public void tickTime() {
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.m_213877_()) entity.m_8119_();
            if (entity.m_213877_()) removeEntity(entity.m_19879_(), entity.m_146911_());
        }
        tickBlockEntities();
    }

    /** The day time the server reports (the host copies it each tick, as the game's time packets do). */
    public void setDayTime(long time) { dayTime = time; }
}
