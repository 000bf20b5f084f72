// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model.geom.builders;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A part to bake: its pose and named children. */
public class PartDefinition {
    private final Map<String, PartDefinition> children = new HashMap<>();
    private final PartPose partPose;
    PartDefinition(PartPose partPose) { this.partPose = partPose; }
    /** addOrReplaceChild */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose partPose) {
        PartDefinition child = new PartDefinition(partPose);
        children.put(name, child);
        return child;
    }
    /** getChild */
    public PartDefinition m_171597_(String name) { return children.get(name); }
    /** bake */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new HashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(java.util.List.of(), baked);
        part.m_171322_(partPose);
        return part;
    }
}
