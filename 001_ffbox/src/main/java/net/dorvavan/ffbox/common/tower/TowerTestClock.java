/*
 * Keeps two block-display entities in a site's approach room as clock hands, positioned and angled
 * from the server tick count. Each call finds the hands inside a fixed box by the persistent
 * "FFTowerClock" flag and their "Hand" index, and creates any that are missing. It then rewrites
 * position, block, size and transformation on each hand every time, so an existing hand is brought
 * back into line as well.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

final class TowerTestClock {
    private TowerTestClock() {}

    static void tick(ServerLevel level, int site, int serverTicks) {
        // The search box sits in room-local coordinates around the clock face, which is placed at
        // local (32.5, 27.5, 100.25).
        BlockPos o = TowerTestLayout.origin(site, 1); String tag = "FFTowerClock"; AABB box = TowerTestLayout.box(site, 1, 20, 15, 97, 44, 40, 103);
        List<Display.BlockDisplay> clocks = level.m_6443_(Display.BlockDisplay.class, box, entity -> entity.getPersistentData().m_128471_(tag));
        for (int hand = 0; hand < 2; hand++) {
            int which = hand;
            Display.BlockDisplay display = clocks.stream().filter(entity -> entity.getPersistentData().m_128451_("Hand") == which).findFirst().orElse(null); boolean spawn = display == null;
            // A hand is created only when none with that index exists. If entity creation returns
            // null, that hand is skipped for this tick.
            if (spawn) display = EntityType.f_268573_.m_20615_(level); if (display == null) continue;
            display.m_6034_(o.m_123341_() + 32.5D, o.m_123342_() + 27.5D, o.m_123343_() + 100.25D); display.getPersistentData().m_128379_(tag, true); display.getPersistentData().m_128405_("Hand", hand);
            CompoundTag nbt = display.m_20240_(new CompoundTag()); CompoundTag state = new CompoundTag(); state.m_128359_("Name", "minecraft:polished_blackstone"); nbt.m_128365_("block_state", state);
            nbt.m_128405_("interpolation_duration", 20); nbt.m_128405_("start_interpolation", 0); nbt.m_128350_("width", 20F); nbt.m_128350_("height", 20F); nbt.m_128350_("view_range", 2F);
            // Hand 0 turns once per 1200 ticks, hand 1 once per 14400 ticks.
            float angle = (float) (-Math.PI * 2D * (serverTicks % (hand == 0 ? 1200 : 14400)) / (hand == 0 ? 1200 : 14400));
            // For hand 0 at tick 300, 300 % 1200 gives an angle of -2π·300/1200 = -π/2. Hand 0 is
            // scaled to 8 units long and hand 1 to 5.
            Matrix4f transform = new Matrix4f().rotateZ(angle).translate(-0.2F, 0F, -0.1F).scale(0.4F, hand == 0 ? 8F : 5F, 0.2F);
            // Writes the 4×4 matrix as 16 floats row by row, reading get(column, row) with the row
            // in the outer loop.
            ListTag values = new ListTag(); for (int row = 0; row < 4; row++) for (int column = 0; column < 4; column++) values.add(FloatTag.m_128566_(transform.get(column, row)));
            // A new display is added to the level only after all of its data has been applied.
            nbt.m_128365_("transformation", values); display.m_20258_(nbt); if (spawn) level.m_7967_(display);
        }
    }
}
