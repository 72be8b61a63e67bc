// Stand-in for Minecraft's VillagerProfession (not the real class): a villager's job.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
    /** LIBRARIAN */
    public static final VillagerProfession f_35594_ = new VillagerProfession("librarian");

    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
