// Stand-in for Minecraft's SynchedEntityData (not the real class): the values an entity keeps in its data slots.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Slots defined so far per entity class; a class's slots are numbered after its superclass's. */
    private static final Map<Class<?>, Integer> DEFINED = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: a new slot for this entity class */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = DEFINED.containsKey(owner) ? DEFINED.get(owner) : inherited(owner.getSuperclass());
        DEFINED.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int inherited(Class<?> type) {
        for (; type != null; type = type.getSuperclass()) if (DEFINED.containsKey(type)) return DEFINED.get(type);
        return 0;
    }

    /** define: the slot's starting value */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + " in " + entity);
        values.put(key.m_135015_(), value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Unknown data id " + key.m_135015_() + " in " + entity);
        return (T) values.get(key.m_135015_());
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_135370_(key);
        values.put(key.m_135015_(), value);
    }
}
