// Stand-in for Minecraft's CollisionContext (not the real interface): who a shape is asked for.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
