// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Keeps health, active effects, attributes and equipment. */
public class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;

    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean jumping;
    private ItemStack useItem = ItemStack.f_41583_;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;

    public LivingEntity() { this(null, null); }

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // ----- health
    public float m_21223_() { return health; }
    public void m_21153_(float a0) { health = Math.max(0.0F, Math.min(a0, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_5634_(float a0) { if (health > 0.0F) m_21153_(health + a0); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public float m_6103_() { return absorption; }
    public void m_7911_(float a0) { absorption = Math.max(0.0F, a0); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }
    /**
     * Damage comes straight off health in this stub, with no armor, resistance or absorption
     * applied first, no invulnerability window after a hit, and no death handling, unlike
     * Minecraft's hurt.
     */
    @Override public boolean m_6469_(DamageSource a0, float a1) {
        if (m_20147_() || m_9236_() != null && m_9236_().f_46443_ || m_21224_()) return false;
        if (a0 != null && a0.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        m_21153_(health - a1);
        f_20916_ = 10;
        return true;
    }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity a0) { lastHurtByMob = a0; }
    public LivingEntity m_21214_() { return lastHurtMob; }

    // ----- effects
    public boolean m_7292_(MobEffectInstance a0) { return m_147207_(a0, null); }
    /**
     * Unlike Minecraft, there is no check that the effect may apply, and no added or updated
     * callback runs, so an effect's attribute modifiers are never applied here.
     */
    public boolean m_147207_(MobEffectInstance a0, Entity a1) {
        MobEffectInstance old = activeEffects.get(a0.m_19544_());
        if (old == null) {
            activeEffects.put(a0.m_19544_(), a0);
            return true;
        }
        return old.m_19558_(a0);
    }
    public void m_147215_(MobEffectInstance a0, Entity a1) { activeEffects.put(a0.m_19544_(), a0); }
    public boolean m_21023_(MobEffect a0) { return activeEffects.containsKey(a0); }
    public MobEffectInstance m_21124_(MobEffect a0) { return activeEffects.get(a0); }
    public boolean m_21195_(MobEffect a0) { return activeEffects.remove(a0) != null; }
    public MobEffectInstance m_6234_(MobEffect a0) { return activeEffects.remove(a0); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21219_() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }

    // ----- attributes
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute a0) { return attributes.m_22146_(a0); }
    public double m_21133_(Attribute a0) { return attributes.m_22181_(a0); }

    // ----- equipment
    public ItemStack m_6844_(EquipmentSlot a0) { return equipment.getOrDefault(a0, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot a0, ItemStack a1) { equipment.put(a0, a1 == null ? ItemStack.f_41583_ : a1); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand a0) { return a0 == InteractionHand.OFF_HAND ? m_21206_() : m_21205_(); }
    public void m_21008_(InteractionHand a0, ItemStack a1) { m_8061_(a0 == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND, a1); }
    public Iterable<ItemStack> m_6168_() { return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD)); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    // ----- movement and state
    @Override public void m_5618_(float a0) { f_20883_ = a0; }
    @Override public void m_5616_(float a0) { f_20885_ = a0; }
    @Override public float m_6080_() { return f_20885_; }
    /**
     * Empty here, whereas Minecraft starts the arm-swing animation.
     */
    public void m_21011_(InteractionHand a0, boolean a1) {}
    public void m_6862_(boolean a0) { jumping = a0; }
    /**
     * Empty here, whereas Minecraft gives the entity its upward jump velocity.
     */
    public void m_6135_() {}
    public void m_6672_(InteractionHand a0) { useItem = m_21120_(a0); }
    public ItemStack m_21211_() { return useItem; }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public void m_5810_() { useItem = ItemStack.f_41583_; }
    public boolean m_5803_() { return m_20089_() == Pose.SLEEPING; }
    public boolean m_21255_() { return m_20089_() == Pose.FALL_FLYING; }
}
