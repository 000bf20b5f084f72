// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final Type type;
    public ArmorItem() { this(null, Type.CHESTPLATE, new Properties()); }
    public ArmorItem(ArmorMaterial a0, Type a1, Properties a2) { super(a2); material = a0; type = a1; }
    /**
     * Always empty in this stub; Minecraft gives armour and toughness modifiers when the slot is
     * the item's own.
     */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot a0) { return ImmutableMultimap.of(); }
    public Type m_266204_() { return type; }
    public EquipmentSlot m_40402_() { return type.m_266308_(); }
    public ArmorMaterial m_40401_() { return material; }
    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);
        private final EquipmentSlot slot;
        Type(EquipmentSlot slot) { this.slot = slot; }
        public EquipmentSlot m_266308_() { return slot; }
    }
}
