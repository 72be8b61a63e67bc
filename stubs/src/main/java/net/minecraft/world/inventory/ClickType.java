// Stand-in for Minecraft's ClickType (not the real enum): how a slot was clicked (the stand-in's console does not click slots).
package net.minecraft.world.inventory;

public enum ClickType {
}
