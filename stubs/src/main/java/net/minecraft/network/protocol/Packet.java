// Stand-in for Minecraft's Packet (not the real interface): a message written to bytes on one side and handled on the other.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

public interface Packet<T> {
    /** write */
    void m_5779_(FriendlyByteBuf buffer);

    /** handle */
    void m_5797_(T handler);
}
