// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.network;


import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    static {
        MinecraftForge.EVENT_BUS.register(EventBusVariableHandlers.class);
    }

    public JujutsucraftModVariables() {}

    /** Touching the class registers the player-variables attachment (done once, in the static initializer). */
    public static void init() {}

    @Mod.EventBusSubscriber
    public static class EventBusVariableHandlers {
        @SubscribeEvent
        public static void onAttachCapabilities(AttachCapabilitiesEvent<?> event) {
            if (event.getObject() instanceof Player)
                event.addCapability(new ResourceLocation("jujutsucraft", "player_variables"), new PlayerVariablesProvider());
        }
    }

    /** Each player's variables, kept for the player's lifetime. */
    public static class PlayerVariablesProvider implements ICapabilityProvider {
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return PLAYER_VARIABLES_CAPABILITY.orEmpty(cap, instance);
        }
    }

    public static class PlayerVariables {
        public boolean PhysicalAttack;
        public boolean SecondTechnique;
        public double PlayerCurseTechnique2;
        public double PlayerCurseTechnique;
        public double PlayerSelectCurseTechnique;
        public double PlayerCursePower;
        public double PlayerCursePowerFormer;
        public double PlayerSelectCurseTechniqueCost;
        public boolean noChangeTechnique;
        public double PlayerCursePowerChange;
        public boolean PassiveTechnique;
        public String PlayerSelectCurseTechniqueName = "";
        public double PlayerSelectCurseTechniqueCostOrgin;
        public double PlayerCursePowerMAX;
        public double PlayerLevel;
        public boolean FlagSixEyes;
        public boolean use_mainSkill;
        public String OverlayCost = "";
        public String OverlayCursePower = "";
        public String OVERLAY1 = "";
        public String OVERLAY2 = "";
        public double friend_num_keep;

        public PlayerVariables() {}

        /** Sends the variables to the client; the stand-in keeps them in place, so nothing to send. */
        public void syncPlayerVariables(Entity entity) {}
    }

    /** World-wide variables (one set, as the host keeps them with the overworld). */
    public static class MapVariables {
        private static final MapVariables INSTANCE = new MapVariables();
        public double DomainExpansionRadius;

        public static MapVariables get(LevelAccessor world) {
            return INSTANCE;
        }

        public void syncData(LevelAccessor world) {}
    }
}
