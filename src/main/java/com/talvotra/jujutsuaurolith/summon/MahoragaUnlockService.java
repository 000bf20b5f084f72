/*
 * Awards the jujutsucraft:skill_mahoraga advancement when a player kills the ritual Mahoraga they
 * own. On a server-side death of that entity type, it resolves the owner from OWNER_UUID and
 * checks the ritual conditions. It then resolves the killing player, either directly or through
 * the entity controlling the damage source, and completes every remaining criterion only when that
 * player is the owner. Each step returns early, so a failed lookup or check awards nothing.
 */
package com.talvotra.jujutsuaurolith.summon;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MahoragaUnlockService {
	private static final ResourceLocation MAHORAGA_ADVANCEMENT_ID = ResourceLocation.parse("jujutsucraft:skill_mahoraga");

	private MahoragaUnlockService() {
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga)) {
			return;
		}
		// Client-side copies of the death event stop here, so the advancement work runs only on
		// the server.
		if (mahoraga.m_9236_().m_5776_()) {
			return;
		}
		ServerPlayer owner = resolveOwner(mahoraga);
		if (owner == null) {
			return;
		}
		if (!isRitualMahoraga(mahoraga, owner)) {
			return;
		}
		ServerPlayer killer = resolveKillingPlayer(event.getSource(), mahoraga);
		// The comparison is by reference, so a kill by another player or by a non-player source
		// awards nothing.
		if (killer == null || killer != owner) {
			return;
		}
		awardAdvancement(owner, MAHORAGA_ADVANCEMENT_ID);
	}

	private static ServerPlayer resolveOwner(Entity mahoraga) {
		String ownerUuid = mahoraga.getPersistentData().m_128461_("OWNER_UUID");
		// A missing key reads as an empty string, so a Mahoraga with no recorded owner stops here.
		if (ownerUuid.isBlank()) {
			return null;
		}
		Entity owner = GetEntityFromUUIDProcedure.execute(mahoraga.m_9236_(), ownerUuid);
		return owner instanceof ServerPlayer serverPlayer ? serverPlayer : null;
	}

	private static boolean isRitualMahoraga(Entity mahoraga, ServerPlayer owner) {
		// friend_num must be exactly 0 and TARGET_UUID must equal the owner's UUID string; a
		// nonzero count or a different target fails.
		return mahoraga.getPersistentData().m_128459_("friend_num") == 0.0D
				&& owner.m_20149_().equals(mahoraga.getPersistentData().m_128461_("TARGET_UUID"));
	}

	/**
	 * A player who dealt the damage directly wins first; otherwise the helper maps the source
	 * entity, which may be null, to whatever controls it in the victim's level.
	 */
	private static ServerPlayer resolveKillingPlayer(DamageSource damageSource, Entity victim) {
		Entity sourceEntity = damageSource.m_7639_();
		if (sourceEntity instanceof ServerPlayer serverPlayer) {
			return serverPlayer;
		}
		Entity controllingEntity = TechniqueDamageSourceUtil.resolveControllingEntity(sourceEntity, victim.m_9236_());
		if (controllingEntity instanceof ServerPlayer controllingPlayer) {
			return controllingPlayer;
		}
		return null;
	}

	private static void awardAdvancement(ServerPlayer player, ResourceLocation id) {
		Advancement advancement = player.f_8924_.m_129889_().m_136041_(id);
		// An id with no loaded advancement turns the award into a no-op.
		if (advancement == null) {
			return;
		}
		AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
		// An advancement that is already complete is left untouched.
		if (progress.m_8193_()) {
			return;
		}
		// Awarding each remaining criterion completes the advancement in one pass.
		for (String criterion : progress.m_8219_()) {
			player.m_8960_().m_135988_(advancement, criterion);
		}
	}
}
