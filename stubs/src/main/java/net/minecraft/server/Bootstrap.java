// Stand-in for Minecraft's Bootstrap (not the real class): registers the vanilla content before the mods load.
package net.minecraft.server;

import java.util.Objects;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private Bootstrap() {}

    /** bootStrap */
    public static void m_135870_() {
        // Reading one constant of each class runs its static registration.
        Objects.requireNonNull(Blocks.f_50016_);
        Objects.requireNonNull(Items.f_41852_);
        Objects.requireNonNull(Fluids.f_76191_);
        Objects.requireNonNull(SoundEvents.f_11736_);
        Objects.requireNonNull(BlockEntityType.FURNACE);
        Objects.requireNonNull(EntityType.f_20501_);
        Objects.requireNonNull(CreativeModeTabs.f_256791_);
    }
}
