// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A button that runs its action when pressed. */
public class Button extends AbstractButton {
    protected final OnPress f_93717_;
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }
    @Override
    public void m_5691_() { f_93717_.m_93750_(this); }
    /** builder */
    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public interface OnPress {
        /** onPress */
        void m_93750_(Button button);
    }
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }
        /** bounds */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }
        /** build */
        public Button m_253136_() { return new Button(x, y, width, height, message, onPress); }
    }
}
