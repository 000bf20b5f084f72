// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private net.minecraft.world.item.ItemStack item;
    private int pickupDelay;
    public ItemEntity(net.minecraft.world.level.Level a0, double a1, double a2, double a3, net.minecraft.world.item.ItemStack a4) {
        super(null, a0);
        item = a4;
        m_6034_(a1, a2, a3);
    }
    public net.minecraft.world.item.ItemStack m_32055_() { return item; }
    public void m_32045_(net.minecraft.world.item.ItemStack a0) { item = a0; }
    public void m_32010_(int a0) { pickupDelay = a0; }
}
