// Stand-in for Forge's FMLCommonSetupEvent (not the real class): common setup after registration.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
