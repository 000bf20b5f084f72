// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.advancements;

public class CriteriaTriggers {
    public static final ConsumeItemTrigger f_10592_ = new ConsumeItemTrigger();
    public static class ConsumeItemTrigger {
        public void m_23682_(net.minecraft.server.level.ServerPlayer a0, net.minecraft.world.item.ItemStack a1) {}
    }
}
