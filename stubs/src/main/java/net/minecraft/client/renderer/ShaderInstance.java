// Stand-in for Minecraft's ShaderInstance (not the real class): a core shader; its json and programs are read from the resources (an IOException when one is missing) but nothing compiles them, so it has only the uniforms its json declares.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Uniform> dummies = new HashMap<>();

    /** A built-in shader of the game. */
    public ShaderInstance(String name) {
        this.name = name;
    }

    /** Reads shaders/core/<name>.json and the vertex and fragment programs it names; the uniforms it declares are kept. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
        JsonObject json;
        try (InputStream in = provider.m_215595_(new ResourceLocation(id.m_135827_(), "shaders/core/" + id.m_135815_() + ".json"))) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException malformed) {
            throw new IOException("Bad shader json of " + id, malformed);
        }
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            if (!json.has(program[0])) throw new IOException("Shader " + id + " names no " + program[0] + " program");
            ResourceLocation source = new ResourceLocation(json.get(program[0]).getAsString());
            provider.m_215595_(new ResourceLocation(source.m_135827_(), "shaders/core/" + source.m_135815_() + program[1])).close();
        }
        if (json.has("uniforms")) {
            for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
                String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                uniforms.put(uniformName, new Uniform(uniformName));
            }
        }
    }

    /** The shader's id (the launcher prints it). */
    public String name() { return name; }

    /** setSampler: nothing is sampled here */
    public void m_173350_(String name, Object texture) {
    }

    /** clear: unbinds the program, which was never bound here */
    public void m_173362_() {
    }

    /** getUniform: null when the json declares none of that name */
    public Uniform m_173348_(String name) { return uniforms.get(name); }

    /** safeGetUniform: a stand-in uniform that takes values when the program has none of that name */
    public Uniform m_173356_(String name) {
        Uniform declared = uniforms.get(name);
        return declared != null ? declared : dummies.computeIfAbsent(name, Uniform::new);
    }

    @Override
    public String toString() { return "ShaderInstance[" + name + "]"; }
}
