// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Posted (mod bus) when a creative tab is filled; the stand-in shows no tabs, so entries are dropped. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<?> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<?> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<?> getTabKey() { return tabKey; }

    /** accept(ItemLike) */
    public void m_246326_(ItemLike item) {}
}
