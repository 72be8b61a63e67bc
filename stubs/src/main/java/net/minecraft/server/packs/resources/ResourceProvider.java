// Stand-in for Minecraft's ResourceProvider (not the real interface): opens a resource by id; the client's reads assets/<ns>/<path> of every mod on the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** open: FileNotFoundException when no pack has it */
    InputStream m_215595_(ResourceLocation id) throws IOException;

    /** The client's resources: assets/<ns>/<path> read through a class loader. */
    static ResourceProvider assets(ClassLoader loader) {
        return id -> {
            InputStream in = loader.getResourceAsStream("assets/" + id.m_135827_() + "/" + id.m_135815_());
            if (in == null) throw new FileNotFoundException(id.toString());
            return in;
        };
    }
}
