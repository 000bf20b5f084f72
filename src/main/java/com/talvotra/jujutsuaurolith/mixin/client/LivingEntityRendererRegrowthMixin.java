package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.limb.NpcRegrowthLayer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link NpcRegrowthLayer} to every non-player
 * {@code LivingEntityRenderer} whose model is a {@link HumanoidModel}.
 * The model is passed to the {@code LivingEntityRenderer} constructor, so
 * {@link LivingEntityRenderer#m_7200_()} already returns it at the tail.
 */
@Mixin(value = LivingEntityRenderer.class)
public abstract class LivingEntityRendererRegrowthMixin {

    /**
     * Runs once per renderer instance, so each qualifying renderer gets exactly one layer.
     */
    @Inject(
            method = "<init>",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void aurelionite$addNpcRegrowthLayer(CallbackInfo ci) {
        @SuppressWarnings("unchecked")
        LivingEntityRenderer<?, ? extends EntityModel<? extends LivingEntity>> self =
                (LivingEntityRenderer<?, ? extends EntityModel<? extends LivingEntity>>) (Object) this;
        // Player renderers never get this layer, even though their model is humanoid.
        if ((Object) self instanceof PlayerRenderer) return;
        // Non-humanoid models get no layer.
        if (self.m_7200_() instanceof HumanoidModel) {
            self.m_115326_(new NpcRegrowthLayer(self));
        }
    }
}
