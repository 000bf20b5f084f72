/*
 * Mixin into SetupAnimationsProcedure that adds a player-animation layer at client setup and
 * changes how animations are looked up when one is set on a player. At the start of onClientSetup
 * it registers a factory that gives every client player its own empty ModifierLayer. Inside
 * setAnimationClientside it replaces the one registry lookup. The original id is tried first, then
 * the same animation name under the "jujutsucraft_aurelionite" namespace. Only animations found
 * through that second lookup get arm bend keyframes added by reflection, and only for the guard
 * animation names.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.procedures.SetupAnimationsProcedure;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks SetupAnimationsProcedure:
 * 1. Registers an ANIMATION_DATA_FACTORY layer for this mod's player animations.
 * 2. Intercepts PlayerAnimationRegistry.getAnimation so missing ids fall back to this mod's namespace,
 *    and adds arm bend keyframes to the guard animations.
 */
@Mixin(value = SetupAnimationsProcedure.class, remap = false)
public class SetupAnimationsFactoryMixin {

    /**
     * Runs at HEAD: SetupAnimationsSafetyMixin cancels onClientSetup there, and at the default
     * priority (1000, below its 1100) this mixin is applied first, so its callback comes first.
     */
    @OnlyIn(Dist.CLIENT)
    @Inject(method = "onClientSetup", at = @At(value = "HEAD"), remap = false)
    private static void aurolith$registerAnimationFactory(FMLClientSetupEvent event, CallbackInfo ci) {
        // The id "jujutsucraft_aurelionite:player_animation" with priority 100 is what
        // PlayerAnimationFactory stores, and the method reference is called once per player to
        // build that player's layer.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                new ResourceLocation("jujutsucraft_aurelionite", "player_animation"),
                100,
                SetupAnimationsFactoryMixin::aurolith$makeAnimationLayer);
    }

    /**
     * Each call returns a new ModifierLayer with no animation set, so players never share a layer.
     */
    @OnlyIn(Dist.CLIENT)
    private static IAnimation aurolith$makeAnimationLayer(AbstractClientPlayer player) {
        return new ModifierLayer();
    }

    /**
     * The handler takes the intercepted call's ResourceLocation argument first, then the
     * parameters of setAnimationClientside itself (player, anim, override). With require = 1,
     * applying the mixin fails if the getAnimation call is not found.
     */
    @OnlyIn(Dist.CLIENT)
    @Redirect(
            method = "setAnimationClientside",
            at = @At(value = "INVOKE", target = "Ldev/kosmx/playerAnim/minecraftApi/PlayerAnimationRegistry;getAnimation(Lnet/minecraft/resources/ResourceLocation;)Ldev/kosmx/playerAnim/core/data/KeyframeAnimation;"),
            require = 1)
    private static KeyframeAnimation aurolith$resolveAnimationFallback(ResourceLocation originalRL, Player player, String anim, boolean override) {
        // 1) Try the animation registered under the original id
        KeyframeAnimation fromJjc = PlayerAnimationRegistry.getAnimation(originalRL);
        // A hit under the original id is returned untouched, so the bend injection below never
        // alters those animations.
        if (fromJjc != null) {
            return fromJjc;
        }

        // 2) If it's missing, try the same name in our namespace.
        KeyframeAnimation animInstance = PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraft_aurelionite", anim));
        
        // If both lookups miss, null is returned to setAnimationClientside, the same result the
        // plain registry call would give.
        if (animInstance != null) {
            // Add arm bend keyframes to the guard animations
            switch (anim) {
                // Hold animations get a bend of -65 degrees at tick 0, so the arms start bent.
                case "guard_hold":
                case "guard_break_hold":
                    injectBendDirect(animInstance, "rightArm", 0, -65.0f);
                    injectBendDirect(animInstance, "leftArm", 0, -65.0f);
                    break;
                // Enter animations reach -65 degrees at tick 4. The bend before tick 4 depends on
                // whatever frames the part already had.
                case "guard_enter":
                case "guard_break_enter":
                    injectBendDirect(animInstance, "rightArm", 4, -65.0f);
                    injectBendDirect(animInstance, "leftArm", 4, -65.0f);
                    break;
                // Exit runs the opposite way to enter: the arms start at -65 degrees at tick 0 and
                // are straight (0) by tick 4.
                case "guard_exit":
                    injectBendDirect(animInstance, "rightArm", 0, -65.0f);
                    injectBendDirect(animInstance, "rightArm", 4, 0.0f);
                    injectBendDirect(animInstance, "leftArm", 0, -65.0f);
                    injectBendDirect(animInstance, "leftArm", 4, 0.0f);
                    break;
            }
        }

        return animInstance;
    }

    /**
     * Adds one LINEAR keyframe to a body part's bend channel, with the angle given in degrees and
     * stored in radians. Every failure (null part or bend, missing field or constructor, wrong
     * type) ends the method quietly. Changes made before the failure, such as enabling the
     * channel, stay in place.
     */
    private static void injectBendDirect(KeyframeAnimation anim, String partKey, int tick, float bendDeg) {
        try {
            Object partData = anim.getPart(partKey);
            if (partData == null) return;

            // "bend" is read as a public field of the part object, while the key object's fields
            // below are private and need setAccessible.
            Field bendField = partData.getClass().getField("bend");
            Object bendKey = bendField.get(partData);
            if (bendKey == null) return;

            Class<?> keyClass = bendKey.getClass();

            Field enabledField = keyClass.getDeclaredField("isEnabled");
            enabledField.setAccessible(true);
            // The channel is enabled before the frame is added, so an existing but disabled bend
            // channel starts taking effect.
            enabledField.setBoolean(bendKey, true);

            // Worked example: -65 * 3.14159 / 180 ≈ -1.1345 rad. Because the value is computed the
            // same way on every call, the exact float comparison below matches earlier frames made
            // with the same arguments.
            float radians = bendDeg * (float) Math.PI / 180f;
            Constructor<KeyframeAnimation.KeyFrame> frameCtor = KeyframeAnimation.KeyFrame.class.getConstructor(int.class, float.class, Ease.class);
            KeyframeAnimation.KeyFrame newFrame = frameCtor.newInstance(tick, radians, Ease.LINEAR);

            Field keyFramesField = keyClass.getDeclaredField("keyFrames");
            keyFramesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<KeyframeAnimation.KeyFrame> frames = (List<KeyframeAnimation.KeyFrame>) keyFramesField.get(bendKey);
            for (KeyframeAnimation.KeyFrame f : frames) {
                // The skip needs both tick and value to match. A frame at the same tick with a
                // different value is kept, and the new one is added next to it.
                if (f.tick == tick && f.value == radians) return;
            }

            // The field gets a new sorted copy rather than having its list changed in place.
            // List.sort is stable, so the new frame goes after any existing frame that has the
            // same tick.
            List<KeyframeAnimation.KeyFrame> newFrames = new ArrayList<>(frames);
            newFrames.add(newFrame);
            newFrames.sort((a, b) -> Integer.compare(a.tick, b.tick));
            keyFramesField.set(bendKey, newFrames);
        } catch (Throwable ignored) {
        }
    }
}
