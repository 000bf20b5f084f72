/*
 * Exercises the client view of limb state through the event bus and the real player renderers that
 * the host holds. Each test pushes a LimbData for the viewed player through LimbSyncPacket into
 * ClientLimbCache. draw() then posts a pre-render event, which sets part visibility on the
 * renderer's model, and calls the regrowth layer directly. The number of buffer requests is the
 * measure of how much the layer drew. ClientLimbCache is static and keyed by entity id, so the
 * entry for the viewed player is removed after every test. The last test builds the severed-limb
 * renderer from the registered providers and checks that it uses the owner's skin.
 */
package com.talvotra.jujutsuaurolith.limb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import host.ExampleHost;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import com.talvotra.jujutsuaurolith.init.AurelioniteEntities;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The client view: limb state arrives in a LimbSyncPacket, the player model hides missing and
 * regrowing parts, and the regrowth layer the start adds to both player renderers draws what grows
 * back.
 */
class LimbClientViewTest {
    private static final ExampleHost HOST = ExampleHost.get();

    /**
     * The client player whose limbs are drawn; its entity id keys every ClientLimbCache lookup and
     * removal here.
     */
    private final AbstractClientPlayer seen = new AbstractClientPlayer();
    private final PlayerRenderer renderer = HOST.playerRenderers.get("default");
    /**
     * Field initializers run in order, so renderer is set before addedLayer reads it. The lookup
     * also asserts that the slim renderer got its own layer.
     */
    private final LimbRegrowthLayer layer = addedLayer(renderer);
    private int buffersAsked;
    /**
     * Each request adds one to buffersAsked and hands back an empty consumer. The count therefore
     * tells how many buffers were asked for, not how many vertices were drawn.
     */
    private final MultiBufferSource buffers = type -> {
        buffersAsked++;
        return new VertexConsumer() {};
    };

    @AfterEach
    void forget() {
        // Clears this player's static cache entry so one test's synced state cannot show up in the
        // next.
        ClientLimbCache.remove(seen.m_19879_());
    }

    /** The regrowth layer the start added to the player renderer (one each, the slim renderer too). */
    private static LimbRegrowthLayer addedLayer(PlayerRenderer wide) {
        // Exactly one layer on each renderer is expected: zero would mean it was never added, and
        // two would mean it was added twice.
        assertEquals(1, regrowthLayers(HOST.playerRenderers.get("slim")).size(), "the slim renderer gets one too");
        List<LimbRegrowthLayer> layers = regrowthLayers(wide);
        assertEquals(1, layers.size());
        return layers.get(0);
    }

    /**
     * The layers list is a private field of LivingEntityRenderer, so it is read through
     * reflection, and only LimbRegrowthLayer instances are kept. A reflection failure becomes an
     * IllegalStateException, which fails the test class's setup.
     */
    private static List<LimbRegrowthLayer> regrowthLayers(LivingEntityRenderer<?, ?> renderer) {
        try {
            Field field = LivingEntityRenderer.class.getDeclaredField("layers");
            field.setAccessible(true);
            return ((List<?>) field.get(renderer)).stream()
                    .filter(LimbRegrowthLayer.class::isInstance).map(LimbRegrowthLayer.class::cast).toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sync(LimbType type, LimbState state, float progress) {
        // A fresh LimbData leaves every other limb at its default, so each sync describes one limb
        // only. It is sent from the host player about seen.
        LimbData data = new LimbData();
        data.setState(type, state);
        data.setRegenProgress(type, progress);
        LimbSyncPacket.sendToPlayer(HOST.player, seen, data);
    }

    private PlayerModel<AbstractClientPlayer> draw() {
        // Order matters. The counter is zeroed first, then the pre-render event sets visibility
        // for seen, then the layer draws. The renderer's model is returned last because its part
        // flags hold the result of this draw.
        buffersAsked = 0;
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(seen, renderer, new PoseStack(), buffers, 0));
        layer.m_6494_(new PoseStack(), buffers, 0, seen, 0, 0, 0, 0, 0, 0);
        return renderer.m_7200_();
    }

    @Test
    void aSeveredArmIsHiddenAndNothingGrowsInItsPlace() {
        // A SEVERED limb with progress 0: the arm and its sleeve are hidden, the other arm stays,
        // and the layer asks for no buffer at all.
        sync(LimbType.LEFT_ARM, LimbState.SEVERED, 0.0F);
        PlayerModel<AbstractClientPlayer> model = draw();

        assertFalse(model.f_102812_.f_104207_, "left arm");
        assertFalse(model.f_103374_.f_104207_, "left sleeve");
        assertTrue(model.f_102811_.f_104207_, "right arm");
        assertEquals(0, buffersAsked);
    }

    @Test
    void aRegrowingArmIsDrawnByTheLayerUntilItsClothesComeBack() {
        // REVERSING at 0.5 hides the model's own arm, and the layer draws the partly regrown one
        // in its place.
        sync(LimbType.LEFT_ARM, LimbState.REVERSING, 0.5F);
        PlayerModel<AbstractClientPlayer> model = draw();
        assertFalse(model.f_102812_.f_104207_, "the model's own arm gives way to the regrowth");
        assertTrue(buffersAsked > 0, "bones and flesh drawn");

        // Once INTACT arrives after a regrowth, the arm enters a clothing delay: the layer asks
        // for one buffer for the bare arm and the sleeve stays hidden.
        sync(LimbType.LEFT_ARM, LimbState.INTACT, 0.0F);
        assertTrue(LimbRegrowthClientState.isInClothingDelay(seen.m_19879_(), LimbType.LEFT_ARM));
        model = draw();
        assertFalse(model.f_103374_.f_104207_, "no sleeve yet");
        assertEquals(1, buffersAsked, "the bare arm");
    }

    @Test
    void anEntityLeavingTheClientLevelTakesItsLimbStateAlong() {
        sync(LimbType.RIGHT_LEG, LimbState.SEVERED, 0.0F);
        // A leave event from the server-side host level must not touch the client cache; only
        // leaving a ClientLevel removes the entry.
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(seen, HOST.level));
        assertEquals(LimbState.SEVERED, ClientLimbCache.get(seen.m_19879_()).getState(LimbType.RIGHT_LEG), "the server's level is not the client's");

        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(seen, new ClientLevel()));
        assertNull(ClientLimbCache.get(seen.m_19879_()));
        // With no cache entry, the model part checked below is shown again after a draw.
        PlayerModel<AbstractClientPlayer> model = draw();
        assertTrue(model.f_102813_.f_104207_);
    }

    @Test
    void aDroppedLimbIsDrawnInItsOwnersSkin() {
        // Posting RegisterRenderers on the mod bus collects the providers, and the provider
        // registered for SEVERED_LIMB is cast to its entity type.
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        HOST.modBus.post(renderers);
        @SuppressWarnings("unchecked")
        EntityRendererProvider<SeveredLimbEntity> provider = (EntityRendererProvider<SeveredLimbEntity>)
                renderers.getEntityRenderers().get(AurelioniteEntities.SEVERED_LIMB.get());
        EntityRenderer<SeveredLimbEntity> limbRenderer = provider.create(new EntityRendererProvider.Context());
        ClientLevel level = new ClientLevel();
        // The limb is created in the same client level that holds seen, with seen as its owner, so
        // its texture can be compared with the owner's skin.
        level.m_7967_(seen);
        SeveredLimbEntity limb = new SeveredLimbEntity(level, seen, LimbType.RIGHT_ARM);

        buffersAsked = 0;
        // Zeroed just before the render call, so the count covers only this one limb.
        limbRenderer.m_7392_(limb, 0.0F, 0.0F, new PoseStack(), buffers, 0);

        assertEquals(seen.m_108560_(), limbRenderer.m_5478_(limb));
        // One buffer request covers both the arm and its sleeve.
        assertEquals(1, buffersAsked, "the arm and its sleeve");
    }
}
