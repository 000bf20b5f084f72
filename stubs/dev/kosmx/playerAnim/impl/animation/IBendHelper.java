// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.impl.animation;

import net.minecraft.client.model.geom.ModelPart;

import dev.kosmx.playerAnim.core.util.Pair;

/** Bends model parts (the stand-in draws nothing, so bending does nothing). */
public interface IBendHelper {
    IBendHelper INSTANCE = (modelPart, pair) -> {};

    void bend(ModelPart modelPart, Pair<Float, Float> pair);
}
