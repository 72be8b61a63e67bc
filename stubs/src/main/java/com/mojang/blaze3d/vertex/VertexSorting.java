// Stand-in for Mojang's VertexSorting (not the real interface): how translucent quads are ordered; nothing is sorted here.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
}
