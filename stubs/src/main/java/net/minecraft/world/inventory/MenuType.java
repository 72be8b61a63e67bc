// Stand-in for Minecraft's MenuType (not the real class): a kind of menu, known by its id.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x3: a chest of three rows */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3");

    private final String id;

    private MenuType(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
