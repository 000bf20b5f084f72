// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    public MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
    public void m_6742_(net.minecraft.world.entity.LivingEntity a0, int a1) {}
    public boolean m_6584_(int a0, int a1) { return false; }
    public void m_6385_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.ai.attributes.AttributeMap a1, int a2) {}
    public void m_6386_(net.minecraft.world.entity.LivingEntity a0, net.minecraft.world.entity.ai.attributes.AttributeMap a1, int a2) {}
    public net.minecraft.network.chat.Component m_19482_() { return net.minecraft.network.chat.Component.m_237113_(""); }
    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }
    public MobEffect m_19472_(net.minecraft.world.entity.ai.attributes.Attribute a0, java.lang.String a1, double a2, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation a3) { return this; }
}
