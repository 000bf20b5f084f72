// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class CursedTechniqueStarterItem extends Item {
    public CursedTechniqueStarterItem() {
        super(new Item.Properties());
    }
}
