// Stand-in for Minecraft's EntityDataSerializers (not the real class): the kinds of synched entity data the mods use, numbered as they are sent.
package net.minecraft.network.syncher;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    /** INT: sent as a var-int */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
        @Override
        public void write(FriendlyByteBuf buffer, Integer value) { buffer.m_130130_(value); }

        @Override
        public Integer read(FriendlyByteBuf buffer) { return buffer.m_130242_(); }
    };
    private static final List<EntityDataSerializer<?>> SERIALIZERS = List.of(f_135028_);

    private EntityDataSerializers() {}

    /** getSerializedId */
    public static int id(EntityDataSerializer<?> serializer) { return SERIALIZERS.indexOf(serializer); }

    /** getSerializer by its id */
    public static EntityDataSerializer<?> byId(int id) { return SERIALIZERS.get(id); }
}
