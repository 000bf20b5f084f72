// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.item;

public class ClothesDagonItem extends net.minecraft.world.item.Item {
    public java.lang.String animationprocedure;
    public ClothesDagonItem() {}
}
