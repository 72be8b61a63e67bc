// Stand-in for Mojang's Uniform (not the real class): a shader input; it keeps the last value set, which no shader reads here.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Uniform {
    private final String name;
    private Object value;

    public Uniform(String name) {
        this.name = name;
    }

    /** set(float) */
    public void m_5985_(float value) { this.value = value; }

    /** set(float, float, float) */
    public void m_5889_(float x, float y, float z) { this.value = new Vector3f(x, y, z); }

    /** set(Matrix4f) */
    public void m_5679_(Matrix4f value) { this.value = new Matrix4f(value); }

    @Override
    public String toString() { return name + "=" + value; }
}
