// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.item;

public class ClothesAngelItem extends net.minecraft.world.item.Item {
    public java.lang.String animationprocedure;
    public ClothesAngelItem() {}
}
