// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
    public InventoryScreen() {}
    public static void m_274545_(net.minecraft.client.gui.GuiGraphics a0, int a1, int a2, int a3, float a4, float a5, net.minecraft.world.entity.LivingEntity a6) {}
}
