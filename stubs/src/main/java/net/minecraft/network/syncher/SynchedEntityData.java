// Stand-in for Minecraft's SynchedEntityData (not the real class): the values an entity keeps in its data slots; the changed ones are sent to the clients that see it.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Slots defined so far per entity class; a class's slots are numbered after its superclass's. */
    private static final Map<Class<?>, Integer> DEFINED = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    /** Each slot's accessor, in slot order. */
    private final Map<Integer, EntityDataAccessor<?>> slots = new TreeMap<>();
    private final Set<Integer> dirty = new TreeSet<>();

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
        slots.put(key.m_135015_(), key);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Unknown data id " + key.m_135015_() + " in " + entity);
        return (T) values.get(key.m_135015_());
    }

    /** set: a changed value is marked to be sent */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (Objects.equals(m_135370_(key), value)) return;
        values.put(key.m_135015_(), value);
        dirty.add(key.m_135015_());
    }

    /** packDirty: the values changed since the last call, or null when none changed */
    public List<DataValue<?>> m_135378_() {
        if (dirty.isEmpty()) return null;
        List<DataValue<?>> packed = pack(dirty);
        dirty.clear();
        return packed;
    }

    /** Every slot's value, for a client that starts seeing the entity (the game leaves out those still at their start). */
    public List<DataValue<?>> all() { return pack(slots.keySet()); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<DataValue<?>> pack(Iterable<Integer> ids) {
        List<DataValue<?>> packed = new ArrayList<>();
        for (int id : ids) packed.add(new DataValue(id, slots.get(id).serializer(), values.get(id)));
        return packed;
    }

    /** assignValues: the values the server sent (the client's copy) */
    public void m_135356_(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) if (values.containsKey(value.id())) values.put(value.id(), value.value());
    }

    /** One slot's value as it crosses the connection: its id, its serializer's id, then the value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public void write(FriendlyByteBuf buffer) {
            buffer.writeByte(id);
            buffer.m_130130_(EntityDataSerializers.id(serializer));
            serializer.write(buffer, value);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public static DataValue<?> read(FriendlyByteBuf buffer, int id) {
            EntityDataSerializer serializer = EntityDataSerializers.byId(buffer.m_130242_());
            return new DataValue(id, serializer, serializer.read(buffer));
        }
    }
}
