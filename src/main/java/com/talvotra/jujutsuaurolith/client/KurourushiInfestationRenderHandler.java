/*
 * After each living entity is rendered, this looks up the entity's synced infestation view. If
 * there is one, it draws a text bar such as "[###-------] 3/10" above the entity's head, facing
 * the camera. The event handler returns early when there is no view, when the GUI is hidden, or
 * for the local player in first person. renderInfestationText then places and orients the text,
 * and buildBarText turns the value and threshold into the string.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Renders infestation progress bars above infested entities. */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KurourushiInfestationRenderHandler {

    /**
     * Number of bar characters; the fill ratio is scaled to this length.
     */
    private static final int BAR_SEGMENTS = 10;
    private static final float TEXT_SCALE = 0.025F;
    private static final int TEXT_COLOR = 0xFFD8D8D8;
    private static final int BACKGROUND_COLOR = 0x66000000;

    private KurourushiInfestationRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        KurourushiInfestationClientState.InfestationView view = KurourushiInfestationClientState.getView(entity.m_19879_());
        if (view == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // When the GUI is hidden, the bars are hidden too.
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        // Skips the local player while the camera is in first person.
        if (minecraft.f_91074_ == entity && minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        renderInfestationText(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), entity, view);
    }

    private static void renderInfestationText(PoseStack poseStack,
                                              MultiBufferSource bufferSource,
                                              int packedLight,
                                              LivingEntity entity,
                                              KurourushiInfestationClientState.InfestationView view) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        EntityRenderDispatcher entityRenderDispatcher = minecraft.m_91290_();
        String text = buildBarText(view.value(), view.threshold());

        poseStack.m_85836_();
        // Raises the origin 0.65 blocks above the entity's bounding-box height, then rotates it to
        // the camera's orientation.
        poseStack.m_85837_(0.0, entity.m_20206_() + 0.65 + 0.0, 0.0);
        poseStack.m_252781_(entityRenderDispatcher.m_253208_());
        // The negative X and Y scale flips the text so it reads upright and left-to-right; 0.025
        // converts font pixels into world units.
        poseStack.m_85841_(-TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Shifting left by half the text width centres the string over the entity.
        float x = -font.m_92895_(text) / 2.0F;
        // The see-through pass with the translucent background stays visible through walls. The
        // normal pass then draws the same text again where it is not hidden.
        font.m_271703_(
                text,
                x,
                0.0F,
                TEXT_COLOR,
                false,
                matrix,
                bufferSource,
                Font.DisplayMode.SEE_THROUGH,
                BACKGROUND_COLOR,
                packedLight
        );
        font.m_271703_(
                text,
                x,
                0.0F,
                TEXT_COLOR,
                false,
                matrix,
                bufferSource,
                Font.DisplayMode.NORMAL,
                0,
                packedLight
        );
        poseStack.m_85849_();
    }

    private static String buildBarText(int value, int threshold) {
        // Guards against division by zero even if a threshold of 0 ever reaches this method.
        int safeThreshold = Math.max(threshold, 1);
        // The filled count is floor(value*10/threshold), clamped to 0..10. For example, value 7
        // and threshold 20 give floor(3.5)=3, so "[###-------] 7/20". A value of 25 over 20 still
        // fills only 10 segments but prints 25/20.
        int filled = Math.max(0, Math.min(BAR_SEGMENTS, (int) Math.floor((value * (double) BAR_SEGMENTS) / safeThreshold)));
        StringBuilder barBuilder = new StringBuilder(BAR_SEGMENTS + 16);
        barBuilder.append('[');
        for (int i = 0; i < BAR_SEGMENTS; i++) {
            barBuilder.append(i < filled ? '#' : '-');
        }
        barBuilder.append("] ");
        barBuilder.append(value);
        barBuilder.append('/');
        barBuilder.append(safeThreshold);
        return barBuilder.toString();
    }
}
