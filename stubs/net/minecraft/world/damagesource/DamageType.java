// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_, float f_268505_) {
    public DamageType(String msgId) { this(msgId, 0.0F); }
}
