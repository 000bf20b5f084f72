// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.components.events;

/** Keeps the focused child; focusing one unfocuses the previous. */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isFocused;
    @Override
    public GuiEventListener m_7222_() { return focused; }
    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        if (listener != null) {
            listener.m_93692_(true);
        }
        focused = listener;
    }
    @Override
    public void m_93692_(boolean focused) { this.isFocused = focused; }
    @Override
    public boolean m_93696_() { return isFocused; }
}
