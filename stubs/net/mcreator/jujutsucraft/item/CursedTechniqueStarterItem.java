// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.item;

import net.minecraft.world.item.Item;

public class CursedTechniqueStarterItem extends Item {
    public CursedTechniqueStarterItem() {
        super(new Item.Properties());
    }
}
