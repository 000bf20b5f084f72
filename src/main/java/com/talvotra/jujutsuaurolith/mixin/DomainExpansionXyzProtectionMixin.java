/*
 * Keeps the domain-expansion tick procedure from changing an entity's stored x_pos, y_pos and
 * z_pos values while the alternate sure-hit game rule is on. At the head of execute, for a living
 * entity with the DOMAIN_EXPANSION effect, the three doubles are copied into thread-locals; at
 * return they are written back and the thread-locals cleared. A key that is missing or not a
 * double is saved as 0.0, so the return hook then writes 0.0 under that key.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionOnEffectActiveTickProcedure.class, remap = false)
public class DomainExpansionXyzProtectionMixin {

	@Unique
	private static final ThreadLocal<Double> SAVED_X = ThreadLocal.withInitial(() -> null);
	@Unique
	private static final ThreadLocal<Double> SAVED_Y = ThreadLocal.withInitial(() -> null);
	@Unique
	private static final ThreadLocal<Double> SAVED_Z = ThreadLocal.withInitial(() -> null);

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
	private static void aurolith$saveDomainTargetPos(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) && AurolithGameRules.alternateSureHit(living.m_9236_())) {
			CompoundTag tag = entity.getPersistentData();
			SAVED_X.set(tag.m_128425_("x_pos", Tag.TAG_DOUBLE) ? tag.m_128459_("x_pos") : 0.0);
			SAVED_Y.set(tag.m_128425_("y_pos", Tag.TAG_DOUBLE) ? tag.m_128459_("y_pos") : 0.0);
			SAVED_Z.set(tag.m_128425_("z_pos", Tag.TAG_DOUBLE) ? tag.m_128459_("z_pos") : 0.0);
		} else {
			SAVED_X.remove();
			SAVED_Y.remove();
			SAVED_Z.remove();
		}
	}

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
	private static void aurolith$restoreDomainTargetPos(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// The head hook sets all three values or none, so a non-null x means y and z are present
		// too.
		Double savedX = SAVED_X.get();
		if (savedX != null) {
			entity.getPersistentData().m_128347_("x_pos", savedX);
			entity.getPersistentData().m_128347_("y_pos", SAVED_Y.get());
			entity.getPersistentData().m_128347_("z_pos", SAVED_Z.get());
			SAVED_X.remove();
			SAVED_Y.remove();
			SAVED_Z.remove();
		}
	}
}
