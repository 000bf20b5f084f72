package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the local player's momentum across a {@link ClientboundPlayerPositionPacket}
 * while a non-default directional gravity is active: the velocity is captured before
 * {@code handleMovePlayer} runs and restored after it.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerGravityMixin {

    @Unique private Vec3 aurolith$teleportMomentum;
    @Unique private boolean aurolith$teleportMomentumValid;

    /**
     * The call made off the main thread, before the packet is re-queued, leaves the fields alone.
     * On the main thread the flag is cleared on every early return, so a snapshot from an earlier
     * packet is never restored by a later one. DOWN counts as default gravity and vanilla handling
     * is kept for it.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), require = 1)
    private void aurolith$captureTeleportMomentum(ClientboundPlayerPositionPacket pkt, CallbackInfo ci) {
        if (!Minecraft.m_91087_().m_18695_()) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            aurolith$teleportMomentumValid = false;
            return;
        }
        Direction g = KaoriSkillService.resolveDirectionalGravity(player);
        if (g == null || g == Direction.DOWN) {
            aurolith$teleportMomentumValid = false;
            return;
        }
        // Snapshot the player's current velocity before vanilla overwrites it;
        // it is restored in the TAIL below.
        aurolith$teleportMomentum = player.m_20184_();
        aurolith$teleportMomentumValid = true;
    }

    /**
     * Restores only when HEAD set the flag during this same call. The flag is cleared even when
     * the player has gone, so it never carries over.
     */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"), require = 1)
    private void aurolith$restoreTeleportMomentum(ClientboundPlayerPositionPacket pkt, CallbackInfo ci) {
        if (!aurolith$teleportMomentumValid) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_20256_(aurolith$teleportMomentum);
        aurolith$teleportMomentumValid = false;
    }
}
