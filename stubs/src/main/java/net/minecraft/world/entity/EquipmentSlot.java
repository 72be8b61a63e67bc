// Stand-in for Minecraft's EquipmentSlot (not the real enum): the hand and armor slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, FEET, LEGS, CHEST, HEAD
}
