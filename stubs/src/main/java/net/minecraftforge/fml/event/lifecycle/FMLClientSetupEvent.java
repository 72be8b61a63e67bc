// Stand-in for Forge's FMLClientSetupEvent (not the real class): client setup after registration, posted to each mod's bus; the launcher prints the work a mod queues as it runs.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    private final String modId;

    public FMLClientSetupEvent(String modId) {
        this.modId = modId;
    }

    @Override
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        System.out.println("[host] client setup work of " + modId);
        return super.enqueueWork(work);
    }
}
