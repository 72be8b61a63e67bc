// Stand-in for Minecraft's Attribute (not the real class): a named number a living entity may have.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;

    public Attribute(String name) {
        this.name = name;
    }

    /** getDescriptionId, also the name it is saved under */
    public String m_22087_() { return name; }
}
