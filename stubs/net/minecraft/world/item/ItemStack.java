// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/** Keeps its item, count, damage and tag. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike a0) { this(a0, 1); }
    public ItemStack(ItemLike a0, int a1) {
        item = a0 == null ? null : a0.m_5456_();
        count = item == null ? 0 : a1;
    }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item a0) { return m_41720_() == a0; }
    /**
     * Always false here, whatever the tag, unlike Minecraft, which checks whether the item is in
     * that tag.
     */
    public boolean m_204117_(TagKey<Item> a0) { return false; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int a0) { if (this != f_41583_) count = a0; }
    public void m_41769_(int a0) { m_41764_(count + a0); }
    public void m_41774_(int a0) { m_41769_(-a0); }
    public int m_41741_() { return m_41720_().m_41459_(); }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }
    public ItemStack m_255036_(int a0) { ItemStack copy = m_41777_(); if (!copy.m_41619_()) copy.m_41764_(a0); return copy; }

    // ----- tag
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(CompoundTag a0) { if (this != f_41583_) tag = a0; }
    public CompoundTag m_41698_(String a0) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(a0, 10)) root.m_128365_(a0, new CompoundTag());
        return root.m_128469_(a0);
    }
    public CompoundTag m_41737_(String a0) { return tag != null && tag.m_128425_(a0, 10) ? tag.m_128469_(a0) : null; }

    // ----- damage
    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41465_(); }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int a0) { m_41784_().m_128405_("Damage", Math.max(0, a0)); }
    public int m_41776_() { return m_41720_().m_41462_(); }

    // ----- names
    public boolean m_41790_() { CompoundTag display = m_41737_("display"); return display != null && display.m_128425_("Name", 8); }
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        // Reads Name as plain text, where Minecraft parses it as JSON.
        if (display != null && display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }
    /**
     * Stores the name's plain text and ignores null, unlike Minecraft, which stores the name as
     * JSON and removes it when given null.
     */
    public ItemStack m_41714_(Component a0) {
        if (a0 != null) m_41698_("display").m_128359_("Name", a0.getString());
        return this;
    }

    public static boolean m_41656_(ItemStack a0, ItemStack a1) { return a0.m_41720_() == a1.m_41720_(); }
    public static boolean m_150942_(ItemStack a0, ItemStack a1) { return m_41656_(a0, a1) && Objects.equals(a0.m_41619_() ? null : a0.tag, a1.m_41619_() ? null : a1.tag); }
    public static boolean m_41728_(ItemStack a0, ItemStack a1) { return a0.m_41619_() && a1.m_41619_() || a0.m_41613_() == a1.m_41613_() && m_150942_(a0, a1); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
