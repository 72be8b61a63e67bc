// Stand-in for Minecraft's DifficultyInstance (not the real class): how hard the game is at one place and time, as a spawning mob is told.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }

    @Override
    public String toString() { return "DifficultyInstance[" + base + "]"; }
}
