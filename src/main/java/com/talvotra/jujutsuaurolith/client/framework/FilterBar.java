/*
 * Builds a search text box and, 10 px to its right, a 100×20 button that steps a grade-filter
 * string through a fixed four-entry cycle on each press and relabels itself. setGradeFilter
 * changes only the stored value, so the label shows it only after the next press.
 */
package com.talvotra.jujutsuaurolith.client.framework;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Reusable filter bar: search EditBox + grade filter cycle button.
 */
public class FilterBar {

    private static final int TEXT_PRIMARY = 0xFFD0D4DC;
    private static final int TEXT_DIM     = 0xFF484E58;
    private static final int BG           = 0xF0121419;
    private static final int BORDER       = 0xFF3A3F48;
    private static final int ACTIVE_BRIGHT = 0xFF7090B0;

    private final EditBox searchBox;
    private final Button filterButton;
    private String gradeFilter = "ALL";
    private final List<String> filterCycle = List.of("ALL", "SPECIAL", "GRADE1", "GROUPED");

    public FilterBar(Font font, int x, int y, int searchWidth) {
        // At y + 2 and 16 px high, the box sits vertically centered beside the 20 px button that
        // starts at y.
        this.searchBox = new EditBox(font, x, y + 2, searchWidth, 16, Component.m_237113_(""));
        this.searchBox.m_94199_(32);
        this.searchBox.m_94182_(true);
        this.searchBox.m_94202_(TEXT_PRIMARY);
        this.searchBox.m_94205_(TEXT_DIM);

        this.filterButton = Button.m_253074_(Component.m_237113_("Filter: " + gradeFilter), btn -> {
            // A value outside the cycle (possible via setGradeFilter) gives indexOf -1, and (−1 +
            // 1) % 4 = 0 selects ALL; from GROUPED, (3 + 1) % 4 also wraps to ALL.
            int idx = filterCycle.indexOf(gradeFilter);
            gradeFilter = filterCycle.get((idx + 1) % filterCycle.size());
            btn.m_93666_(Component.m_237113_("Filter: " + gradeFilter));
        }).m_252987_(x + searchWidth + 10, y, 100, 20).m_253136_();
    }

    public EditBox getSearchBox() { return searchBox; }
    public Button getFilterButton() { return filterButton; }

    public String getQuery() { return searchBox.m_94155_(); }
    public String getGradeFilter() { return gradeFilter; }
    public void setGradeFilter(String grade) { this.gradeFilter = grade; }
}
