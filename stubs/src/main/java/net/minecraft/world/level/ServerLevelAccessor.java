// Stand-in for Minecraft's ServerLevelAccessor (not the real interface): a level as the server's spawning code sees it.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
