// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui extends net.minecraft.client.gui.Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;
    public ForgeGui() {}
}
