// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket implements net.minecraft.network.protocol.Packet<Object> {
    private final int entityId;
    private final net.minecraft.world.effect.MobEffectInstance effect;
    public ClientboundUpdateMobEffectPacket(int a0, net.minecraft.world.effect.MobEffectInstance a1) { entityId = a0; effect = a1; }
    public int m_133622_() { return entityId; }
}
