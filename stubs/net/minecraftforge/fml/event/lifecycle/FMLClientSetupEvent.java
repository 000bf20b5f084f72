// Host stand-in (not shipped with the mod): client setup event posted on the MOD bus.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Queued work runs at once: the stand-in has a single thread. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
