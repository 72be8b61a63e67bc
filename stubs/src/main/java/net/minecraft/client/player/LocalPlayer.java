// Stand-in for Minecraft's LocalPlayer (not the real class): the client's own player, in the client's level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    /** The game mode the client was told of (the host copies it from the server's player each tick). */
    public boolean creative, spectator;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_7500_() { return creative; }

    @Override
    public boolean m_5833_() { return spectator; }

    /** distanceToSqr of a point, by its plain name */
    public double distanceToSqr(Vec3 point) { return m_20182_().m_82557_(point); }
}
