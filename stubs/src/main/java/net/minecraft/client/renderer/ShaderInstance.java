// Stand-in for Minecraft's ShaderInstance (not the real class): a shader, which nothing compiles here.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "ShaderInstance[" + name + "]"; }
}
