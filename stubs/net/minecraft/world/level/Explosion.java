// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

public class Explosion {
    private final double x, y, z;
    private final float radius;
    public Explosion(double x, double y, double z, float radius) { this.x = x; this.y = y; this.z = z; this.radius = radius; }
    public net.minecraft.world.phys.Vec3 getPosition() { return new net.minecraft.world.phys.Vec3(x, y, z); }
}
