// Stand-in for Minecraft's EntityDataSerializer (not the real interface): the kind of value a synched entity data slot holds, and how it crosses the connection.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void write(FriendlyByteBuf buffer, T value);

    T read(FriendlyByteBuf buffer);
}
