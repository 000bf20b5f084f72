// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraftforge.client.gui.overlay;

public record NamedGuiOverlay(net.minecraft.resources.ResourceLocation id, IGuiOverlay overlay) {
}
