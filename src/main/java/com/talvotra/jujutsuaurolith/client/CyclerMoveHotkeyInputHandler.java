/*
 * Routes client input to cycler move hotkeys. Key and mouse press and release events look up a
 * move id for the code in CyclerClientState and pass it to CyclerClientHotkeyBridge; mouse buttons
 * are first turned into the shared code space by CyclerMoveHotkeyPolicy. A tick poll of
 * OPEN_CYCLER_KEY sends one open request for each new press, using openCyclerKeyHeld to spot the
 * edge. Opening any screen releases all held moves, and logout clears held moves and the edge
 * flag.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.cycler.CyclerClientHotkeyBridge;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CyclerMoveHotkeyInputHandler {
    /**
     * Key state at the last END-phase tick that passed the guards. A request fires only when this
     * goes from false to true, so holding the key for many ticks sends just one request.
     */
    private static boolean openCyclerKeyHeld;

    private CyclerMoveHotkeyInputHandler() {
    }

    /**
     * Polls the open-cycler key like the other screen keys: a new press while no screen is open
     * asks the server for the editor.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // While a tick is skipped, openCyclerKeyHeld keeps its old value. A key that was held
        // before f_91080_ became non-null and is still down afterwards therefore sends no second
        // request.
        if (event.phase != TickEvent.Phase.END || minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
            return;
        }
        boolean held = CyclerKeyMappings.OPEN_CYCLER_KEY.m_90857_();
        if (held && !openCyclerKeyHeld) {
            AurolithNetwork.requestCyclerOpen();
        }
        openCyclerKeyHeld = held;
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null || event.getKey() < 0) {
            return;
        }

        if (event.getAction() == GLFW.GLFW_PRESS) {
            String moveId = CyclerClientState.getMoveIdForHotkey(event.getKey());
            if (moveId.isBlank()) {
                return;
            }
            // Presses are dropped while the copy modifier is held. The release branch has no such
            // check, so a move pressed before the modifier went down still reaches releaseMove.
            if (isCopyModifierHeld()) {
                return;
            }
            CyclerClientHotkeyBridge.pressMove(player, moveId, event.getKey());
            return;
        }

        if (event.getAction() == GLFW.GLFW_RELEASE) {
            String moveId = CyclerClientState.getMoveIdForHotkey(event.getKey());
            if (moveId == null || moveId.isBlank()) {
                return;
            }
            CyclerClientHotkeyBridge.releaseMove(player, moveId, event.getKey());
        }
    }

    @SubscribeEvent
    public static void onMouseInput(InputEvent.MouseButton.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null || event.getButton() < 0) {
            return;
        }
        // Press and release both use this converted code, so the bridge sees the same code for
        // both halves of a click, and one lookup table serves both keys and buttons.
        int keyCode = CyclerMoveHotkeyPolicy.keyCodeFromMouseButton(event.getButton());

        if (event.getAction() == GLFW.GLFW_PRESS) {
            String moveId = CyclerClientState.getMoveIdForHotkey(keyCode);
            if (moveId.isBlank()) {
                return;
            }
            if (isCopyModifierHeld()) {
                return;
            }
            CyclerClientHotkeyBridge.pressMove(player, moveId, keyCode);
            return;
        }

        if (event.getAction() == GLFW.GLFW_RELEASE) {
            String moveId = CyclerClientState.getMoveIdForHotkey(keyCode);
            if (moveId == null || moveId.isBlank()) {
                return;
            }
            CyclerClientHotkeyBridge.releaseMove(player, moveId, keyCode);
        }
    }

    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any screen opening, from gameplay or replacing one already open, reaches the release
        // below.
        if (event.getNewScreen() == null) {
            return;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        // Both input handlers return early while f_91080_ is set, so a key let go after the screen
        // opens would never reach releaseMove. Releasing everything here keeps moves from staying
        // held.
        CyclerClientHotkeyBridge.releaseAllHeldMoves(player);
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting openCyclerKeyHeld lets the first press after rejoining send an open request,
        // even if the key was down when the session ended.
        CyclerClientHotkeyBridge.clearHeldMoves();
        openCyclerKeyHeld = false;
    }

    private static boolean isCopyModifierHeld() {
        // Fast path: modifier state already tracked by the mod
        if (JujutsuAurolithMod.copyModifierDown) {
            return true;
        }
        // Fallback: poll the bound key directly
        InputConstants.Key key = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.getKey();
        // A negative code counts as not held and is never passed to a GLFW poll.
        if (key.m_84873_() < 0) {
            return false;
        }
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // KEYSYM bindings are polled through InputConstants and MOUSE bindings through
        // glfwGetMouseButton on the window handle. Any other type counts as not held, so a binding
        // of that kind never blocks a press.
        return switch (key.m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, key.m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }
}
