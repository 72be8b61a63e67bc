// Stand-in for Minecraft's TickableSoundInstance (not the real interface): a sound that updates itself each tick until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    /** isStopped */
    boolean m_7801_();

    /** tick */
    void m_7788_();
}
