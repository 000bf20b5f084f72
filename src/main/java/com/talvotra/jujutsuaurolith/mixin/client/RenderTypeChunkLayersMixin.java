/*
 * Appends the curtain translucent render type to the list that chunkBufferLayers returns. The
 * extended list is built once and then returned as the same unmodifiable list on every call.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.CurtainRenderTypeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderType.class)
public class RenderTypeChunkLayersMixin {
    /**
     * Filled on the first call. Later calls ignore the vanilla result and reuse this list, so the
     * layer is added only once.
     */
    private static List<RenderType> aurolithExtendedBufferLayers = null;

    @Inject(method = "chunkBufferLayers", at = @At("RETURN"), cancellable = true)
    private static void addCurtainLayer(CallbackInfoReturnable<List<RenderType>> cir) {
        if (aurolithExtendedBufferLayers == null) {
            List<RenderType> modified = new ArrayList<>(cir.getReturnValue());
            modified.add(CurtainRenderTypeHelper.getCurtainTranslucent());
            aurolithExtendedBufferLayers = Collections.unmodifiableList(modified);
        }
        cir.setReturnValue(aurolithExtendedBufferLayers);
    }
}
