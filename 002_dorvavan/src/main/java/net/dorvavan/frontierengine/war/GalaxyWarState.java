/*
 * Keeps the campaign's per-planet liberation, faction and escalation tables, plus the active front
 * and enemy pressure, as saved data stored on the overworld. get loads or creates the instance,
 * and on its first use scans the server's dimensions so planets from the configured namespaces
 * start at 0 liberation. Each mutating method marks the data dirty so the next save writes every
 * table again. load and the save method mirror each other key by key, so a new field has to be
 * added to both.
 */
package net.dorvavan.frontierengine.war;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Continuous galaxy-war state — a {@link SavedData} table keyed by planet
 * dimension id. Each planet has a liberation percent (0 = fully enemy-held,
 * 100 = fully won). On top of that every planet has a faction (default "hostile")
 * and an escalation value.
 */
public class GalaxyWarState extends SavedData {

    public static final String ID = "frontierengine_galaxywar";
    public static final String DEFAULT_FACTION = "hostile";

    /** Liberation percent per planet dimension. */
    public final Map<ResourceLocation, Float> liberation = new LinkedHashMap<>();
    /** Faction id per planet dimension ("hostile" until something changes it). */
    public final Map<ResourceLocation, String> faction = new LinkedHashMap<>();
    /** Escalation value per planet dimension. */
    public final Map<ResourceLocation, Float> escalation = new LinkedHashMap<>();
    public ResourceLocation activeFront = null;
    public float enemyPressure = 0f;
    /**
     * This flag is saved and loaded, so the automatic dimension scan in get runs once per world
     * rather than on every call.
     */
    public boolean seeded = false;

    public static GalaxyWarState get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // Returns the instance stored under ID, built by load from saved data or by the no-arg
        // constructor when none exists; both paths then pass through the seeding check.
        GalaxyWarState st = overworld.m_8895_()
                .m_164861_(GalaxyWarState::load, GalaxyWarState::new, ID);
        st.seedIfNeeded(server);
        return st;
    }

    private void seedIfNeeded(MinecraftServer server) {
        if (seeded) {
            return;
        }
        discover(server);
        seeded = true;
        m_77762_();
    }

    /** Rescan registered dimensions and add any new planet dims (idempotent; keeps earned liberation). */
    public void discover(MinecraftServer server) {
        Set<String> namespaces = new HashSet<>();
        // The config value is comma-separated, and blanks and surrounding spaces are dropped, so "
        // a, ,b" yields {a, b}.
        for (String s : FrontierEngineConfig.galaxyPlanetNamespaces.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) {
                namespaces.add(t);
            }
        }
        for (ResourceKey<Level> key : server.m_129784_()) {
            ResourceLocation id = key.m_135782_();
            if (namespaces.contains(id.m_135827_())) {
                // Only the liberation table gains entries; new planets have no faction or
                // escalation rows and read as defaults through factionOf and escalationOf.
                liberation.putIfAbsent(id, 0f);
            }
        }
        if (activeFront == null && !liberation.isEmpty()) {
            // The map keeps insertion order, so the first planet ever added becomes the front when
            // none is set.
            activeFront = liberation.keySet().iterator().next();
        }
        m_77762_();
    }

    /** Reset all planets back to enemy-held and rescan. */
    public void reseed(MinecraftServer server) {
        // Only liberation and the front are cleared, so faction and escalation entries survive a
        // reseed.
        liberation.clear();
        activeFront = null;
        discover(server);
        m_77762_();
    }

    /** Add one newly-discovered planet dimension. */
    public void addPlanet(ResourceLocation id) {
        liberation.putIfAbsent(id, 0f);
        // The front is taken only when none is set, so adding planets never moves an existing
        // front.
        if (activeFront == null) {
            activeFront = id;
        }
        m_77762_();
    }

    /**
     * Unknown planets read as 0, the same as a fully enemy-held planet.
     */
    public float liberationOf(ResourceLocation planet) {
        return liberation.getOrDefault(planet, 0f);
    }

    public String factionOf(ResourceLocation planet) {
        return faction.getOrDefault(planet, DEFAULT_FACTION);
    }

    public void setFaction(ResourceLocation planet, String fac) {
        faction.put(planet, fac);
        m_77762_();
    }

    public float escalationOf(ResourceLocation planet) {
        return escalation.getOrDefault(planet, 0f);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag lib = new CompoundTag();
        for (var e : liberation.entrySet()) {
            // Keys are written as id strings and rebuilt with the ResourceLocation constructor in
            // load, so each table round-trips by id.
            lib.m_128350_(e.getKey().toString(), e.getValue());
        }
        tag.m_128365_("liberation", lib);

        CompoundTag fac = new CompoundTag();
        for (var e : faction.entrySet()) {
            fac.m_128359_(e.getKey().toString(), e.getValue());
        }
        tag.m_128365_("faction", fac);

        CompoundTag esc = new CompoundTag();
        for (var e : escalation.entrySet()) {
            esc.m_128350_(e.getKey().toString(), e.getValue());
        }
        tag.m_128365_("escalation", esc);

        // A null front writes no key, and load leaves the front null when that key is absent.
        if (activeFront != null) {
            tag.m_128359_("activeFront", activeFront.toString());
        }
        tag.m_128350_("enemyPressure", enemyPressure);
        tag.m_128379_("seeded", seeded);
        return tag;
    }

    public static GalaxyWarState load(CompoundTag tag) {
        GalaxyWarState s = new GalaxyWarState();
        // A missing section reads back as an empty compound, and a missing float or flag reads as
        // 0 or false, so data saved without a section loads with that table empty.
        CompoundTag lib = tag.m_128469_("liberation");
        for (String k : lib.m_128431_()) {
            s.liberation.put(new ResourceLocation(k), lib.m_128457_(k));
        }
        CompoundTag fac = tag.m_128469_("faction");
        for (String k : fac.m_128431_()) {
            s.faction.put(new ResourceLocation(k), fac.m_128461_(k));
        }
        CompoundTag esc = tag.m_128469_("escalation");
        for (String k : esc.m_128431_()) {
            s.escalation.put(new ResourceLocation(k), esc.m_128457_(k));
        }
        if (tag.m_128441_("activeFront")) {
            s.activeFront = new ResourceLocation(tag.m_128461_("activeFront"));
        }
        s.enemyPressure = tag.m_128457_("enemyPressure");
        s.seeded = tag.m_128471_("seeded");
        return s;
    }
}
