// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

public class ItemUtils {
    public static net.minecraft.world.InteractionResultHolder<ItemStack> m_150959_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) {
        a1.m_6672_(a2);
        return net.minecraft.world.InteractionResultHolder.m_19096_(a1.m_21120_(a2));
    }
}
