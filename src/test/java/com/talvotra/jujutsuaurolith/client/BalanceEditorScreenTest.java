package com.talvotra.jujutsuaurolith.client;

import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.USER_FILE;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.read;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.writeUserFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

/**
 * The balance editor as the operator uses it: opened by /aurelionite ctedit gui in the stand-in's
 * 854x480 window, whose font is 6 px per character. Panel: left 192,
 * top 96, filter boxes at y 124, column headers at y 150, rows from y 166 (22 px each), footer at
 * y 360. Modal 350x310 at (252, 85): field i at y 115 + 20i, boxes from x 384, [Delete] at x 546,
 * the confirm popup's [Confirm] at (437, 250).
 */
@ExtendWith(BalanceTestSupport.class)
class BalanceEditorScreenTest {
    private final Minecraft mc = Minecraft.m_91087_();
    private BalanceTestSupport.Operator op;
    private BalanceEditorScreen screen;

    @BeforeEach
    void open() {
        op = BalanceTestSupport.joinOperator("EditorOp");
    }

    @AfterEach
    void close() {
        op.close();
    }

    private void openEditor(String... userOverrides) {
        writeUserFile(userOverrides);
        MoveBalanceConfigManager.loadDefaultConfig();
        assertEquals(1, op.run("aurelionite ctedit gui"));
        screen = (BalanceEditorScreen) mc.f_91080_;
        render();
    }

    private void render() {
        screen.m_88315_(new GuiGraphics(), 0, 0, 0.0F);
    }

    private void click(int x, int y) {
        screen.m_6375_(x, y, 0);
    }

    private void type(String text) {
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }

    private void key(int keyCode) {
        screen.m_7933_(keyCode, 0, 0);
    }

    private void clickRow(int row) {
        click(300, 166 + row * 22 + 5);
    }

    /** Clicks field i's box in the edit modal. */
    private void clickField(int i) {
        click(390, 115 + i * 20 + 4);
    }

    /** The skill ids (or move ids) of the rows the table lists, in order. */
    @SuppressWarnings("unchecked")
    private List<String> listed() {
        try {
            Field f = BalanceEditorScreen.class.getDeclaredField("filteredOverrides");
            f.setAccessible(true);
            List<String> ids = new ArrayList<>();
            for (MoveBalanceOverride ov : (List<MoveBalanceOverride>) f.get(screen)) {
                ids.add(ov.skillId() != 0 ? String.valueOf(ov.skillId()) : ov.moveId());
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The values shown in the open modal's text boxes, top to bottom (empty when no modal is open). */
    private List<String> modalValues() {
        return screen.m_6702_().stream()
                .filter(l -> l instanceof EditBox box && box.f_93624_ && box.m_93694_() == 16)
                .map(l -> (EditBox) l)
                .sorted(Comparator.comparingInt(EditBox::m_252907_))
                .map(EditBox::m_94155_)
                .toList();
    }

    private static double cost(int skillId) {
        return MoveBalanceConfigManager.activeResolver().resolveCost(skillId, -1.0);
    }

    @Test
    void listsOnlyPatchedMovesAndFiltersThem() {
        openEditor("{\"techniqueId\":3,\"select\":2,\"cost\":77.0}", "{\"techniqueId\":12,\"select\":1,\"name\":\"Fire Arrow\"}");
        click(200, 155); // sort by ID

        assertEquals(List.of("302", "1201"), listed());
        click(238, 128); // the Tech min box
        type("10");
        assertEquals(List.of("1201"), listed());
        key(GLFW.GLFW_KEY_ESCAPE); // clears that filter
        click(440, 128); // the Name box
        type("arr");
        assertEquals(List.of("1201"), listed());
    }

    @Test
    void editingAFieldSendsItAndTheServerSavesIt() {
        openEditor("{\"techniqueId\":3,\"select\":2,\"cost\":77.0}");
        clickRow(0);
        assertEquals("77", modalValues().get(1));

        clickField(1);
        click(590, 115 + 20 + 2); // its (R)
        type("50");
        key(GLFW.GLFW_KEY_ENTER);
        key(GLFW.GLFW_KEY_ENTER);

        assertEquals(50.0, cost(302));
        assertTrue(read(USER_FILE).contains("\"cost\": 50.0"), read(USER_FILE));
        assertEquals(List.of(), modalValues(), "the modal closed");
    }

    @Test
    void addNewCreatesAnOverrideAndDeleteRemovesIt() {
        openEditor("{\"techniqueId\":3,\"select\":2,\"cost\":77.0}");
        clickRow(0); // look at an existing entry first
        key(GLFW.GLFW_KEY_ESCAPE);
        click(205, 362); // [+ Add New]
        clickField(7);
        type("4");
        clickField(8);
        type("1");
        clickField(1);
        type("12");
        click(440, 369); // [Save]
        click(440, 252); // [Confirm]
        render();

        assertEquals(12.0, cost(401));
        click(200, 155);
        assertEquals(List.of("302", "401"), listed());

        clickRow(1);
        click(548, 95); // [Delete]
        click(440, 252); // [Confirm]
        render();

        assertEquals(-1.0, cost(401));
        assertEquals(List.of("302"), listed());
        assertFalse(read(USER_FILE).contains("\"techniqueId\": 4"), read(USER_FILE));
    }

    @Test
    void refreshFetchesTheServersCurrentOverrides() {
        openEditor("{\"techniqueId\":3,\"select\":2,\"cost\":77.0}");
        writeUserFile("{\"techniqueId\":3,\"select\":2,\"cost\":77.0}", "{\"techniqueId\":5,\"select\":5,\"cost\":1.0}");
        MoveBalanceConfigManager.loadDefaultConfig();

        click(285, 362); // [Refresh]
        render();
        click(200, 155);

        assertEquals(List.of("302", "505"), listed());
    }

    @Test
    void theLastEntryCanBeScrolledIntoViewAndTheStripBelowTheRowsOpensNothing() {
        String[] patches = new String[10];
        for (int t = 1; t <= 10; t++) patches[t - 1] = "{\"techniqueId\":" + t + ",\"select\":1,\"cost\":" + t + ".0}";
        openEditor(patches);
        click(200, 155); // sort by ID: 101 ... 1001; 8 rows are drawn (166..342)

        click(300, 350); // below the last drawn row, above the footer
        assertEquals(List.of(), modalValues());

        key(GLFW.GLFW_KEY_END);
        clickRow(7); // the last drawn row
        assertEquals("10", modalValues().get(6), "Technique ID of the last entry");
    }

    @Test
    void eachRuntimeOverrideOpensWithItsOwnPatch() {
        openEditor("{\"runtimeSkillId\":4001,\"cost\":11.0}", "{\"runtimeSkillId\":4002,\"cost\":22.0}");
        click(200, 155);
        assertEquals(List.of("4001", "4002"), listed());

        clickRow(1);

        assertEquals("22", modalValues().get(1));
        assertEquals("4002", modalValues().get(8), "Runtime Skill ID");
    }
}
