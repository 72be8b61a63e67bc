// Stand-in for Minecraft's LevelAccessor (not the real interface): a level as seen by events.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter, LevelTimeAccess {
}
