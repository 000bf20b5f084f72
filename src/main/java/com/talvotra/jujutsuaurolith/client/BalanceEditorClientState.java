/*
 * Stores the received overrides and patches in BalanceEditorState, then opens BalanceEditorScreen
 * through m_91152_ unless f_91080_ already holds one. A repeat call therefore refreshes the data
 * without replacing the open screen.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;

import net.minecraft.client.Minecraft;

public final class BalanceEditorClientState {
    private BalanceEditorClientState() {
    }

    public static void openScreen(MoveBalanceOverride[] overrides, MoveBalanceOverride.Patch[] patches) {
        BalanceEditorState.setOverrides(overrides, patches);
        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.f_91080_ instanceof BalanceEditorScreen)) {
            mc.m_91152_(new BalanceEditorScreen());
        }
    }
}
