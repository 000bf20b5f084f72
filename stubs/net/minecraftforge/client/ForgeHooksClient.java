// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client;

/** Forge's client hooks; no item supplies its own armor texture or model, so the defaults are handed back. */
public class ForgeHooksClient {
    private ForgeHooksClient() {}
    public static String getArmorTexture(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack armor,
            String defaultTexture, net.minecraft.world.entity.EquipmentSlot slot, String type) {
        return defaultTexture;
    }
    public static net.minecraft.client.model.Model getArmorModel(net.minecraft.world.entity.LivingEntity entityLiving,
            net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.entity.EquipmentSlot slot,
            net.minecraft.client.model.HumanoidModel<?> defaultModel) {
        return defaultModel;
    }
}
