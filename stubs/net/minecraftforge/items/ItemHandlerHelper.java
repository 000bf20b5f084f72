// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.items;

public class ItemHandlerHelper {
    public ItemHandlerHelper() {}
    public static void giveItemToPlayer(net.minecraft.server.level.ServerPlayer a0, java.lang.Object a1) {}
}
