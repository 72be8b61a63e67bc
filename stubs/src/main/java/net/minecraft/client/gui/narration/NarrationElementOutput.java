// Stand-in for Minecraft's NarrationElementOutput (not the real interface): where a widget would tell the narrator what it says; nothing is narrated here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
