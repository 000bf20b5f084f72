// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bakes model layers; no layer definitions are loaded, so every layer bakes to an empty player-shaped part tree. */
public class EntityModelSet {
    private static final List<String> PLAYER_PARTS = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket");
    public EntityModelSet() {}
    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation location) {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : PLAYER_PARTS) {
            children.put(name, new ModelPart(List.of(), new HashMap<>()));
        }
        return new ModelPart(List.of(), children);
    }
}
