package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.kaori.SpaceAnimationBends;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side handler for Kaori space-manipulation animations. Given the caster's UUID + a
 * registered animation name, this resolves the player in the local world, fetches the matching
 * {@link KeyframeAnimation} from player-animation-lib's registry, bends it via {@link
 * SpaceAnimationBends}, and plays it through the caster's {@link ModifierLayer} registered under
 * {@link #SPACE_LAYER}.
 */
public final class KaoriSpaceAnimationClientHandler {
	/** Id of the player's associated animation layer the space animations are played on. */
	public static final ResourceLocation SPACE_LAYER = ResourceLocation.parse
			("jujutsucraft_aurelionite:player_animation");

	private KaoriSpaceAnimationClientHandler() {}

	public static void playAnimation(UUID playerId, String animName) {
		Minecraft mc = Minecraft.m_91087_();
		// Nothing can play without a client world. A null or blank name is ignored rather than
		// turned into a bad id.
		if (mc.f_91073_ == null || animName == null || animName.isBlank()) {
			return;
		}

		Player target = mc.f_91073_.m_46003_(playerId);
		// A UUID that is unknown or not loaded locally, or that belongs to a non-client player, is
		// silently ignored.
		if (!(target instanceof AbstractClientPlayer abstractClientPlayer)) {
			return;
		}

		// The layer must already be registered under SPACE_LAYER for this player. If it isn't, the
		// call does nothing.
		ModifierLayer modifierLayer =
				(ModifierLayer) PlayerAnimationAccess.getPlayerAssociatedData
						(abstractClientPlayer).get(SPACE_LAYER);
		if (modifierLayer == null) {
			return;
		}

		KeyframeAnimation animation = resolve(animName);
		if (animation == null) {
			return;
		}

		// Bends are applied before the player wrapper is built, so playback starts with them in
		// place.
		SpaceAnimationBends.applyAll(animation);
		// This replaces whatever animation is currently on this layer.
		modifierLayer.setAnimation(new KeyframeAnimationPlayer(animation));
	}

	private static KeyframeAnimation resolve(String animName) {
		// animName becomes a path in the jujutsucraft_aurelionite namespace. A name with
		// characters invalid for a ResourceLocation makes this constructor throw.
		return PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraft_aurelionite", animName));
	}
}
