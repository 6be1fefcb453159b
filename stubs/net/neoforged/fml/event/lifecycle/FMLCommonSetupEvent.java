// Stand-in for FML: the common setup event; enqueued work runs at once.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        // NeoForge runs the work on the main thread after the event and returns a future.
        work.run();
    }
}
