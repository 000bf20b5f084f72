// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The player's item lists: 36 main slots, 4 armour slots, 1 off-hand slot. */
public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;
    public Inventory(Player a0) { f_35978_ = a0; }
    private NonNullList<ItemStack> listFor(int[] slot) {
        for (NonNullList<ItemStack> list : java.util.List.of(f_35974_, f_35975_, f_35976_)) {
            if (slot[0] < list.size()) return list;
            slot[0] -= list.size();
        }
        return null;
    }
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    public ItemStack m_8020_(int a0) {
        int[] slot = { a0 };
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(slot[0]);
    }
    public void m_6836_(int a0, ItemStack a1) {
        int[] slot = { a0 };
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) list.set(slot[0], a1);
    }
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    public void m_36012_(ItemStack a0) { f_35974_.set(f_35977_, a0); }
    /**
     * Only puts the whole stack into the first empty main slot. Minecraft also tops up matching
     * stacks and can add part of a stack.
     */
    public boolean m_36054_(ItemStack a0) {
        if (a0 == null || a0.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, a0.m_41777_());
                a0.m_41764_(0);
                return true;
            }
        }
        return false;
    }
    public boolean m_36063_(ItemStack a0) {
        for (NonNullList<ItemStack> list : java.util.List.of(f_35974_, f_35975_, f_35976_))
            for (ItemStack stack : list)
                if (!stack.m_41619_() && ItemStack.m_150942_(stack, a0)) return true;
        return false;
    }
    /**
     * Does nothing here; Minecraft counts each change.
     */
    public void m_6596_() {}
}
