// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item.armortrim;

/** The stand-in keeps no trim patterns or materials: no stack carries a trim. */
public class ArmorTrim {
    private final net.minecraft.resources.ResourceLocation inner;
    private final net.minecraft.resources.ResourceLocation outer;
    public ArmorTrim(net.minecraft.resources.ResourceLocation inner, net.minecraft.resources.ResourceLocation outer) { this.inner = inner; this.outer = outer; }
    public net.minecraft.resources.ResourceLocation m_267774_(net.minecraft.world.item.ArmorMaterial a0) { return inner; }
    public net.minecraft.resources.ResourceLocation m_267606_(net.minecraft.world.item.ArmorMaterial a0) { return outer; }
    public static java.util.Optional<ArmorTrim> m_266285_(net.minecraft.core.RegistryAccess a0, net.minecraft.world.item.ItemStack a1) { return java.util.Optional.empty(); }
}
