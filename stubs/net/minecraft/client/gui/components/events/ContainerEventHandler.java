// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.components.events;

import java.util.List;

/** A listener holding child listeners: clicks go to the first child that takes them, keys to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    /** children */
    List<? extends GuiEventListener> m_6702_();
    /** getFocused */
    GuiEventListener m_7222_();
    /** setFocused */
    void m_7522_(GuiEventListener focused);
    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }
    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return m_7222_() != null && m_7222_().m_6348_(mouseX, mouseY, button);
    }
    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return m_7222_() != null && m_7222_().m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7933_(keyCode, scanCode, modifiers);
    }
    @Override
    default boolean m_5534_(char codePoint, int modifiers) {
        return m_7222_() != null && m_7222_().m_5534_(codePoint, modifiers);
    }
}
