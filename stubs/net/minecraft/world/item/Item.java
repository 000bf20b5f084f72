// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;

    public Item() { this(new Properties()); }
    public Item(Properties a0) { maxStackSize = a0.maxStackSize; maxDamage = a0.maxDamage; }

    @Override public Item m_5456_() { return this; }
    public int m_41459_() { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41465_() { return maxDamage > 0; }
    /**
     * Builds the key from the class name, unlike Minecraft, which builds it from the item's
     * registry id.
     */
    public String m_5524_() { return "item." + getClass().getSimpleName(); }
    public String m_5671_(ItemStack a0) { return m_5524_(); }
    public Component m_7626_(ItemStack a0) { return Component.m_237115_(m_5671_(a0)); }
    public ItemStack m_5922_(ItemStack a0, Level a1, LivingEntity a2) { return a0; }
    public int m_8105_(ItemStack a0) { return 0; }
    public UseAnim m_6164_(ItemStack a0) { return UseAnim.NONE; }
    public net.minecraft.sounds.SoundEvent m_6023_() { return null; }
    public net.minecraft.sounds.SoundEvent m_6061_() { return null; }
    public boolean m_5812_(ItemStack a0) { return false; }
    public InteractionResultHolder<ItemStack> m_7203_(Level a0, Player a1, InteractionHand a2) { return InteractionResultHolder.m_19098_(a1.m_21120_(a2)); }
    /** interactLivingEntity */
    public net.minecraft.world.InteractionResult m_6880_(ItemStack a0, Player a1, LivingEntity a2, InteractionHand a3) { return net.minecraft.world.InteractionResult.PASS; }
    /** appendHoverText */
    public void m_7373_(ItemStack a0, Level a1, java.util.List<Component> a2, TooltipFlag a3) {}
    /** Forge: the stack size limit for this stack. */
    public int getMaxStackSize(ItemStack a0) { return m_41459_(); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        public Properties() {}
        public Properties m_41487_(int a0) { maxStackSize = a0; return this; }
        public Properties m_41503_(int a0) { maxDamage = a0; maxStackSize = 1; return this; }
        /**
         * Always sets the durability, unlike Minecraft, which sets it only while none is set yet.
         */
        public Properties m_41499_(int a0) { return m_41503_(a0); }
    }
}
