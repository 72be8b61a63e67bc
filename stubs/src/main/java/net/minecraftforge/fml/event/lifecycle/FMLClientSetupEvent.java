// Stand-in for Forge's FMLClientSetupEvent (not the real class): client setup after registration.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
