package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoCaptureHandler;
import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;

import net.mcreator.jujutsucraft.procedures.CursedSpiritBallFoodEatenProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts Geto's spirit ball consumption to enforce the capture rules.
 * At HEAD, checks if capture is allowed; if not, cancels the consumption entirely.
 * The native procedure handles all storage untouched.
 */
@Mixin(value = CursedSpiritBallFoodEatenProcedure.class, remap = false)
public class SpiritBallCaptureMixin {

    /**
     * cancellable lets ci.cancel() skip the native procedure entirely, including its storage of
     * the spirit.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void aurolith$checkCap(
            LevelAccessor world, double x, double y, double z, Entity entity,
            ItemStack itemstack, CallbackInfo ci) {

        if (entity == null || world.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        // Only Geto can capture spirits
        if (!GetoCaptureHandler.isGeto(player)) return;

        // Balls without a tag go to native handling unchecked.
        CompoundTag itemTag = itemstack.m_41783_();
        if (itemTag == null) return;

        String spiritName = itemTag.m_128461_("name_data");
        if (spiritName == null || spiritName.isEmpty()) return;

        // Only the eater's own spirit ball is checked
        String ownerName = itemTag.m_128461_("owner_name_data");
        // The owner is matched against the eater's display name exactly. A ball owned by anyone
        // else skips every capture check here.
        if (ownerName == null || !ownerName.equals(entity.m_7755_().getString())) return;

        // An absent entity_id is treated like an empty one and takes the fallback path.
        var uuidShortKey = itemTag.m_128441_("entity_id")
                ? itemTag.m_128461_("entity_id") : "";
        if (uuidShortKey.isEmpty()) {
            // No entity id available — block only if this spirit is already stored.
            if (GetoSpiritQuery.hasSpirit(player, spiritName)) {
                player.m_5661_(Component.m_237113_(
                        "\u00a7cYou already have " + spiritName + " stored!"), true);
                // Without an id only a same-name duplicate is blocked, and canCapture is never
                // consulted.
                ci.cancel();
            }
            return;
        }

        // Check if this spirit can be captured
        if (!GetoCaptureHandler.canCapture(player, spiritName, uuidShortKey)) {
            // No message is sent from this mixin when capture is refused.
            ci.cancel();
        }
    }
}
