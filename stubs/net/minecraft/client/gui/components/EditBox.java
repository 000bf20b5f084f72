// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text field: keeps its value (within the max length and filter) and flags. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
        }
    }
    /** setFilter */
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    /** setVisible */
    public void m_94194_(boolean visible) { this.f_93624_ = visible; }
    /** tick */
    public void m_94120_() {}
    /** setValue: refused if the filter rejects it; cut to the max length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }
    /** getValue */
    public String m_94155_() { return value; }
    /** setCursorPosition */
    public void m_94196_(int pos) {}
    /** setHighlightPos */
    public void m_94208_(int pos) {}
    /** setTextColor */
    public void m_94202_(int color) {}
    /** setTextColorUneditable */
    public void m_94205_(int color) {}
    /** setBordered */
    public void m_94182_(boolean bordered) {}
    /** setEditable */
    public void m_94186_(boolean editable) {}
    /** charTyped: a focused, visible box appends the character, within the filter and max length. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        String next = value + codePoint;
        if (!m_93696_() || !f_93624_ || next.length() > maxLength || !filter.test(next)) {
            return false;
        }
        value = next;
        return true;
    }
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean over = m_5953_(mouseX, mouseY);
        m_93692_(over);
        return over;
    }
}
