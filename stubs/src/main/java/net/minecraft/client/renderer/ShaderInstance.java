// Stand-in for Minecraft's ShaderInstance (not the real class): a shader, which nothing compiles here, so it has no uniforms of its own.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;
import java.util.Map;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> dummies = new HashMap<>();

    public ShaderInstance(String name) {
        this.name = name;
    }

    /** setSampler: nothing is sampled here */
    public void m_173350_(String name, Object texture) {
    }

    /** getUniform: null, as no compiled program declares any */
    public Uniform m_173348_(String name) { return null; }

    /** safeGetUniform: a stand-in uniform that takes values when the program has none of that name */
    public Uniform m_173356_(String name) { return dummies.computeIfAbsent(name, Uniform::new); }

    @Override
    public String toString() { return "ShaderInstance[" + name + "]"; }
}
