// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client;

/** The view point; keeps its position. */
public class Camera {
    private net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.f_82478_;
    public Camera() {}
    /** getPosition */
    public net.minecraft.world.phys.Vec3 m_90583_() { return position; }
    /** setPosition */
    protected void m_90584_(net.minecraft.world.phys.Vec3 position) { this.position = position; }
}
