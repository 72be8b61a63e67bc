// Stand-in for Minecraft's Holder (not the real interface): a value as a registry or a level hands it out, with the tags bound to it.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** is: whether the value is in the tag */
    boolean m_203656_(TagKey<T> tag);

    /** A holder of a value outside any registry, so in no tag. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T m_203334_() { return value; }

            @Override
            public boolean m_203656_(TagKey<T> tag) { return false; }
        };
    }

    /** A registered value with its key; it is in a tag when its id is. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() { return value; }

        @Override
        public boolean m_203656_(TagKey<T> tag) { return tag.contains(key.m_135782_()); }
    }
}
