// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

import java.util.function.Supplier;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.network.NetworkEvent;

public class SetupAnimationsProcedure {
    public SetupAnimationsProcedure() {}

    /** Client setup: the host registers its player-animation layer here (the stand-in registers none). */
    public static void onClientSetup(FMLClientSetupEvent event) {}

    /** Plays the named animation on the player (client side); the stand-in only looks it up. */
    public static void setAnimationClientside(Player entity, String anim, boolean override) {
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraft", anim));
    }

    /** Tells clients to play a player animation on an entity (the stand-in plays none). */
    public static class JujutsucraftModAnimationMessage {
        final String animation;
        final int target;
        final boolean override;

        public JujutsucraftModAnimationMessage(String animation, int target, boolean override) {
            this.animation = animation;
            this.target = target;
            this.override = override;
        }

        public JujutsucraftModAnimationMessage(FriendlyByteBuf buffer) {
            this(buffer.m_130277_(), buffer.readInt(), buffer.readBoolean());
        }

        public static void buffer(JujutsucraftModAnimationMessage message, FriendlyByteBuf buffer) {
            buffer.m_130070_(message.animation);
            buffer.writeInt(message.target);
            buffer.writeBoolean(message.override);
        }

        public static void handler(JujutsucraftModAnimationMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            contextSupplier.get().setPacketHandled(true);
        }
    }
}
