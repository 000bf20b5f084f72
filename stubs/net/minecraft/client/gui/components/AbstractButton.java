// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }
    /** onPress */
    public abstract void m_5691_();
    @Override
    public void m_5716_(double mouseX, double mouseY) { m_5691_(); }
}
