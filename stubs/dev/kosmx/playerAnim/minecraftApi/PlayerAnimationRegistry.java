// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.minecraftApi;

import net.minecraft.resources.ResourceLocation;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/** The animations loaded from resource packs; the stand-in loads none. */
public class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {}

    public static KeyframeAnimation getAnimation(ResourceLocation identifier) { return null; }
}
