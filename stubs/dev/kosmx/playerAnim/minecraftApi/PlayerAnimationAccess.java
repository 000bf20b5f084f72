// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import dev.kosmx.playerAnim.api.layered.IAnimation;

/** Each client player's animation layers, made by the registered factories on first use and kept. */
public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerAnimationAccess() {}

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final AbstractClientPlayer player;
        private final Map<ResourceLocation, IAnimation> layers = new HashMap<>();

        private PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            this.player = player;
        }

        /** The layer registered under id, or null when no factory has that id. */
        public synchronized IAnimation get(ResourceLocation id) {
            PlayerAnimationFactory factory = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories.get(id);
            if (factory == null)
                return null;
            return layers.computeIfAbsent(id, key -> factory.invoke(player));
        }
    }
}
