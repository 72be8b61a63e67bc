// Stand-in for Forge's RegisterShadersEvent (not the real class): mods load their core shaders from the client's resources; the launcher prints each one registered.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    /** The shader is handed to the mod's callback at once (the game does so once its resources have loaded). */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shader);
        System.out.println("[host] shader " + shader.name());
    }
}
