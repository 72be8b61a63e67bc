// Stand-in for Minecraft's EntityDataAccessor (not the real class): one slot of an entity class's synched data.
package net.minecraft.network.syncher;

public final class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    /** getId */
    public int m_135015_() { return id; }

    /** getSerializer */
    public EntityDataSerializer<T> serializer() { return serializer; }

    @Override
    public String toString() { return "EntityDataAccessor[" + id + ", " + serializer + "]"; }
}
