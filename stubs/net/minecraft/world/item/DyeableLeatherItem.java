// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

public interface DyeableLeatherItem {
    default int m_41121_(ItemStack a0) {
        net.minecraft.nbt.CompoundTag display = a0.m_41737_("display");
        return display != null && display.m_128425_("color", 99) ? display.m_128451_("color") : 10511680;
    }
}
