// Stand-in for Minecraft's SoundManager (not the real class): keeps which sounds are playing and prints each one started or stopped; no audio is played, so a sound that does not loop ends at the next tick.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        if (playing.add(sound)) System.out.println("[sound] " + sound.m_7904_());
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        if (playing.remove(sound)) System.out.println("[sound] stopped " + sound.m_7904_());
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }

    /** play, by its plain name */
    public void play(SoundInstance sound) { m_120367_(sound); }

    /** stop, by its plain name */
    public void stop(SoundInstance sound) { m_120399_(sound); }

    /** One tick of the sound engine, skipped while the game is paused: ticking sounds tick and end once stopped; the rest end unless they loop. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) tickable.m_7788_();
                if (tickable.m_7801_()) {
                    m_120399_(sound);
                    continue;
                }
            }
            if (!sound.m_7775_()) playing.remove(sound);
        }
    }
}
