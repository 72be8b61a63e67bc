/*
 * Saved data recording which tower test rooms are complete, each as one integer, site times 64
 * plus room. complete adds a key and ready checks either one room or both rooms 1 and 2 of a site;
 * load rebuilds the set from the "Completed" int array that m_7176_ writes with schema 1.
 */
package net.dorvavan.ffbox.common.tower;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/// Persistent record of completed tower test rooms, keyed as
/// `site * 64 + room`. A site is ready once rooms 1 and 2 are both complete.
final class TowerTestSites extends SavedData {
    final Set<Integer> completed = new HashSet<>();

    static TowerTestSites get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            TowerTestSites::load,
            TowerTestSites::new,
            "ffbox_tower_sites_v2"
        );
    }

    private static TowerTestSites load(CompoundTag tag) {
        var result = new TowerTestSites();
        // Any schema value other than 1 rejects the whole record instead of loading part of it.
        if (tag.m_128451_("Schema") != 1) throw new IllegalArgumentException("Unknown tower test layout schema");
        for (int key : tag.m_128465_("Completed")) {
            // Keys 0 to 255 cover sites 0 to 3 with rooms 0 to 63; site 2 room 1, for example, is
            // 2 * 64 + 1 = 129.
            if (key < 0 || key >= 256) throw new IllegalArgumentException("Invalid tower test room");
            result.completed.add(key);
        }
        return result;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", 1);
        // Sorting gives the array a fixed order, since HashSet iteration order is not defined.
        tag.m_128385_("Completed", completed.stream().sorted().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    void complete(int site, int room) {
        completed.add(site * 64 + room);
        m_77762_();
    }

    boolean ready(int site, int room) {
        return completed.contains(site * 64 + room);
    }

    boolean ready(int site) {
        // Site 3, for example, is ready only when keys 193 and 194 are both present.
        return ready(site, 1) && ready(site, 2);
    }
}
