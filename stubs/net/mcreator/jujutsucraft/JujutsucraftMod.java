// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlocks;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetupAnimationsProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** The host mod's entry point: its registries on the mod bus, its packet channel and its delayed server work. */
@Mod(JujutsucraftMod.MODID)
public class JujutsucraftMod {
    public static final String MODID = "jujutsucraft";
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    private static final Map<Runnable, Integer> WORK_QUEUE = new ConcurrentHashMap<>();

    static {
        PACKET_HANDLER.registerMessage(0, SetupAnimationsProcedure.JujutsucraftModAnimationMessage.class,
                SetupAnimationsProcedure.JujutsucraftModAnimationMessage::buffer,
                SetupAnimationsProcedure.JujutsucraftModAnimationMessage::new,
                SetupAnimationsProcedure.JujutsucraftModAnimationMessage::handler);
        MinecraftForge.EVENT_BUS.register(ServerWork.class);
    }

    public JujutsucraftMod() {
        this(FMLJavaModLoadingContext.get().getModEventBus());
    }

    public JujutsucraftMod(IEventBus modEventBus) {
        JujutsucraftModBlocks.register(modEventBus);
        JujutsucraftModItems.register(modEventBus);
        JujutsucraftModEntities.register(modEventBus);
        JujutsucraftModMobEffects.register(modEventBus);
        JujutsucraftModAttributes.register(modEventBus);
        JujutsucraftModParticleTypes.REGISTRY.register(modEventBus);
        JujutsucraftModVariables.init();
    }

    /** Runs action on the server thread after tick server ticks. */
    public static void queueServerWork(int tick, Runnable action) {
        WORK_QUEUE.put(action, tick);
    }

    public static class ServerWork {
        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END)
                return;
            List<Runnable> due = new ArrayList<>();
            WORK_QUEUE.forEach((work, ticks) -> {
                WORK_QUEUE.put(work, ticks - 1);
                if (ticks - 1 <= 0)
                    due.add(work);
            });
            due.forEach(work -> {
                WORK_QUEUE.remove(work);
                work.run();
            });
        }
    }
}
