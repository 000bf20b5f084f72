/*
 * Draws up to three armor pieces on a client player, for the chest, legs and head slots, using the
 * stack that TransformationArmorStacks.activeCosmeticArmor returns for each slot. For each slot,
 * renderArmorPiece resolves the stack and updates the wing animation field on two clothes items.
 * It then prepares the inner or outer HumanoidArmorModel, lets Forge substitute a model, and draws
 * the base (and overlay) texture, any trim and a glint pass. Texture paths come from
 * getArmorResource, pass through Forge, and are cached as ResourceLocations in a static map.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.util.TransformationArmorStacks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.item.ClothesAngelItem;
import net.mcreator.jujutsucraft.item.ClothesDagonItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraftforge.client.ForgeHooksClient;

import org.slf4j.Logger;

/** Renders the active transformation armor on the player; the whole layer disables itself after a failure. */
public final class TransformationArmorLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Keyed by the final path after Forge's texture hook, so each distinct path is parsed once and
	 * later frames reuse the same ResourceLocation.
	 */
	private static final Map<String, ResourceLocation> ARMOR_LOCATION_CACHE = new HashMap<>();
	/**
	 * Static, so one failure stops every instance whatever its slim value, and nothing here sets
	 * it back to false.
	 */
	private static boolean layerDisabled;
	private final HumanoidArmorModel<AbstractClientPlayer> innerModel;
	private final HumanoidArmorModel<AbstractClientPlayer> outerModel;

	public TransformationArmorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer,
			EntityModelSet entityModels, boolean slim) {
		super(renderer);
		// The slim flag picks between two pairs of model layers; only LEGS uses the inner model.
		this.innerModel = new HumanoidArmorModel<>(entityModels.m_171103_(
				slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_));
		this.outerModel = new HumanoidArmorModel<>(entityModels.m_171103_(
				slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_));
	}

	@Override
	public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
			float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		// FEET is never requested here, even though setPartVisibility handles that slot.
		renderArmorPiece(poseStack, buffer, player, EquipmentSlot.CHEST, packedLight);
		renderArmorPiece(poseStack, buffer, player, EquipmentSlot.LEGS, packedLight);
		renderArmorPiece(poseStack, buffer, player, EquipmentSlot.HEAD, packedLight);
	}

	private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffer, AbstractClientPlayer player, EquipmentSlot slot, int packedLight) {
		// Checked on every call, so a failure during the CHEST call also skips LEGS and HEAD in
		// the same frame.
		if (layerDisabled) {
			return;
		}

		ItemStack stack;
		try {
			stack = TransformationArmorStacks.activeCosmeticArmor(player, slot);
		} catch (Throwable throwable) {
			// Only a throw from the stack lookup sets the flag; exceptions raised later in this
			// method, while drawing, are not caught here.
			layerDisabled = true;
			LOGGER.error("Disabled transformation armor layer after render failure.", throwable);
			return;
		}

		Item item = stack.m_41720_();
		// The item must be an ArmorItem whose own slot from m_40402_() matches the slot being
		// drawn, so a chest item returned for LEGS draws nothing.
		if (!(item instanceof ArmorItem armorItem) || armorItem.m_40402_() != slot) {
			return;
		}
		// Runs before any drawing and writes to the Item instance, not to the ItemStack.
		syncWingAnimationState(player, item);

		HumanoidArmorModel<AbstractClientPlayer> armorModel = getArmorModel(slot);
		// Order matters: armorModel goes through m_102872_ and gets its part visibility set before
		// ForgeHooksClient.getArmorModel receives it as the default, and the returned Model is
		// what every later pass draws.
		m_117386_().m_102872_(armorModel);
		setPartVisibility(armorModel, slot);
		Model model = ForgeHooksClient.getArmorModel(player, stack, slot, armorModel);

		boolean inner = usesInnerModel(slot);
		if (item instanceof DyeableLeatherItem dyeableArmorItem) {
			int color = dyeableArmorItem.m_41121_(stack);
			// Unpacks 0xRRGGBB into 0..1 floats; for color 0x336699, red = 51 / 255 = 0.2, green =
			// 102 / 255 = 0.4 and blue = 153 / 255 = 0.6.
			float red = (color >> 16 & 255) / 255.0F;
			float green = (color >> 8 & 255) / 255.0F;
			float blue = (color & 255) / 255.0F;
			renderModel(poseStack, buffer, packedLight, player, stack, slot, armorItem, model, inner, red, green, blue, null);
			// Dyeable items take two passes: first the tinted base texture, then the untinted
			// texture whose path ends in _overlay.
			renderModel(poseStack, buffer, packedLight, player, stack, slot, armorItem, model, inner, 1.0F, 1.0F, 1.0F, "overlay");
		} else {
			renderModel(poseStack, buffer, packedLight, player, stack, slot, armorItem, model, inner, 1.0F, 1.0F, 1.0F, null);
		}

		// Trim and glint are drawn after the colored passes on the same model; the trim sprite
		// depends on the armor material and on whether the inner model is in use.
		ArmorTrim.m_266285_(player.m_9236_().m_9598_(), stack)
				.ifPresent(trim -> renderTrim(armorItem.m_40401_(), poseStack, buffer, packedLight, trim, model, inner));
		if (stack.m_41790_()) {
			renderGlint(poseStack, buffer, packedLight, model);
		}
	}

	private void renderModel(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
			ItemStack stack, EquipmentSlot slot, ArmorItem armorItem, Model model, boolean inner, float red, float green,
			float blue, @Nullable String type) {
		ResourceLocation armorResource = getArmorResource(player, stack, slot, armorItem, inner, type);
		VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110431_(armorResource));
		model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, red, green, blue, 1.0F);
	}

	private void renderTrim(ArmorMaterial armorMaterial, PoseStack poseStack, MultiBufferSource buffer, int packedLight,
			ArmorTrim trim, Model model, boolean inner) {
		TextureAtlasSprite textureAtlasSprite = Minecraft.m_91087_().m_91304_().m_119428_(Sheets.f_265912_).m_118316_(
				inner ? trim.m_267774_(armorMaterial) : trim.m_267606_(armorMaterial));
		VertexConsumer vertexConsumer = textureAtlasSprite.m_118381_(buffer.m_6299_(Sheets.m_266442_()));
		model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private void renderGlint(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Model model) {
		model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110484_()), packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	private void syncWingAnimationState(AbstractClientPlayer player, Item item) {
		// Yields "flying" only when both m_20096_() and m_20069_() are false; if either one is
		// true, the value is "empty".
		String animation = !player.m_20096_() && !player.m_20069_() ? "flying" : "empty";
		if (item instanceof ClothesAngelItem angelItem) {
			angelItem.animationprocedure = animation;
		} else if (item instanceof ClothesDagonItem dagonItem) {
			dagonItem.animationprocedure = animation;
		}
	}

	private HumanoidArmorModel<AbstractClientPlayer> getArmorModel(EquipmentSlot slot) {
		return usesInnerModel(slot) ? this.innerModel : this.outerModel;
	}

	private boolean usesInnerModel(EquipmentSlot slot) {
		return slot == EquipmentSlot.LEGS;
	}

	private void setPartVisibility(HumanoidArmorModel<AbstractClientPlayer> armorModel, EquipmentSlot slot) {
		// The same two model instances are reused for every slot and frame, so each call starts
		// with m_8009_(false) before setting f_104207_ true on this slot's fields; LEGS sets
		// f_102810_ just as CHEST does.
		armorModel.m_8009_(false);
		switch (slot) {
			case HEAD -> {
				armorModel.f_102808_.f_104207_ = true;
				armorModel.f_102809_.f_104207_ = true;
			}
			case CHEST -> {
				armorModel.f_102810_.f_104207_ = true;
				armorModel.f_102811_.f_104207_ = true;
				armorModel.f_102812_.f_104207_ = true;
			}
			case LEGS -> {
				armorModel.f_102810_.f_104207_ = true;
				armorModel.f_102813_.f_104207_ = true;
				armorModel.f_102814_.f_104207_ = true;
			}
			case FEET -> {
				armorModel.f_102813_.f_104207_ = true;
				armorModel.f_102814_.f_104207_ = true;
			}
			default -> {
			}
		}
	}

	private ResourceLocation getArmorResource(AbstractClientPlayer player, ItemStack stack, EquipmentSlot slot,
			ArmorItem armorItem, boolean inner, @Nullable String type) {
		String texture = armorItem.m_40401_().m_6082_();
		String domain = "minecraft";
		// 58 is the character ':'. For "mymod:cloak" the domain becomes "mymod" and the texture
		// "cloak", while a name without a colon keeps the "minecraft" domain.
		int separator = texture.indexOf(58);
		if (separator != -1) {
			domain = texture.substring(0, separator);
			texture = texture.substring(separator + 1);
		}

		// With inner true and type "overlay" this gives
		// "mymod:textures/models/armor/cloak_layer_2_overlay.png"; the outer model uses layer_1,
		// and a null type adds no suffix.
		String resourcePath = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png",
				domain, texture, inner ? 2 : 1, type == null ? "" : "_" + type);
		// Forge's hook may replace the computed path, so the cache key is taken after this call.
		resourcePath = ForgeHooksClient.getArmorTexture(player, stack, resourcePath, slot, type);
		return ARMOR_LOCATION_CACHE.computeIfAbsent(resourcePath, ResourceLocation::parse);
	}
}
