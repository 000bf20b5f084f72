// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(net.minecraft.client.model.geom.PartPose.f_171404_);
    public MeshDefinition() {}
    /** getRoot */
    public PartDefinition m_171576_() { return root; }
}
