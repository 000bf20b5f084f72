// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> f_271360_ = create(new ResourceLocation("minecraft", "f_271360_"));
    public static TagKey<Item> create(ResourceLocation a0) { return TagKey.m_203882_(Registries.f_256913_, a0); }
}
