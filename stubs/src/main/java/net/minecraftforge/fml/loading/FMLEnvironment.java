// Stand-in for Forge's FMLEnvironment (not the real class): the side this process runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The host runs a client with an integrated server. */
    public static Dist dist = Dist.CLIENT;
}
