// Stand-in for Minecraft's AttributeInstance (not the real class): one attribute's base value on one living entity
// (the stand-in has no modifiers, so the value is the base value).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** getAttribute */
    public Attribute m_22099_() { return attribute; }

    /** getBaseValue */
    public double m_22115_() { return baseValue; }

    /** setBaseValue */
    public void m_22100_(double value) { baseValue = value; }

    /** getValue */
    public double m_22135_() { return baseValue; }
}
