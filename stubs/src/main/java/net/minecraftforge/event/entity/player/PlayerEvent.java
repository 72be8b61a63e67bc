// Stand-in for Forge's PlayerEvent (not the real class): an event about a player, and the player events the mods
// listen to (posted where the game posts them: logging in and out, changing dimension, respawning, cloning, crafting).
package net.minecraftforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    public PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    /** The player has joined the server. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** The player is leaving the server. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /** The player has respawned (the new player entity). */
    public static class PlayerRespawnEvent extends PlayerEvent {
        /** endConquered: whether the player came back from the End (nothing here reads it) */
        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
        }
    }

    /** The player has moved from one dimension to another. */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /** fromDim, toDim: the dimensions left and entered (nothing here reads them) */
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) {
            super(player);
        }
    }

    /** A new player entity replaces the old one (after death or coming back from the End): getEntity is the new one. */
    public static class Clone extends PlayerEvent {
        private final Player original;

        /** wasDeath: whether the old player died (nothing here reads it) */
        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
        }

        public Player getOriginal() { return original; }
    }

    /** The player took a crafted item out of a crafting result slot. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        public ItemCraftedEvent(Player player, ItemStack crafting) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() { return crafting; }
    }
}
