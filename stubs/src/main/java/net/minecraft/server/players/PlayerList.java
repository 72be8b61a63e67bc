// Stand-in for Minecraft's PlayerList (not the real class): the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** placeNewPlayer: the player joins, and everyone is told */
    public void m_11261_(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
        m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), false);
    }

    /** remove: the player leaves, and everyone left is told */
    public void m_11286_(ServerPlayer player) {
        player.m_284548_().removeEntity(player);
        players.remove(player);
        m_240416_(Component.m_237110_("multiplayer.player.left", player.m_36316_().getName()).m_130940_(ChatFormatting.YELLOW), false);
    }

    /** broadcastSystemMessage: to every player, in chat or on the action bar */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_5661_(message, overlay);
    }
}
