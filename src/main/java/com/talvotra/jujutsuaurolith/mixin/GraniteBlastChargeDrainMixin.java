/*
 * Hooks into both granite blast procedures. The head injection records the casting entity in a
 * per-call shared slot, and the constant and redirect handlers read that slot later in the same
 * execute call. On the server, for skill 1205, each tick inside the charging window pulls from the
 * Ryu pool and shows rising particles; leaving the window clears them. The -2 charge cost is
 * doubled only for chargers that resolve to a Ryu taxer. Writing skill 0 settles the pool
 * multiplier.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.ryu.RyuPoolParticles;
import com.talvotra.jujutsuaurolith.ryu.RyuTaxDebug;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 차징(cnt1 8 이상 10 미만, cnt6 5 미만) 중 매 틱 Ryu 풀에서 차감하고,
 * -2 차감 상수를 Ryu 발동자에 대해 2배로 한다. skill이 0으로 바뀌는 시점에 풀 배율을 정산한다.
 */
@Mixin(targets = {
		"net.mcreator.jujutsucraft.procedures.GraniteBlastProcedure",
		"net.mcreator.jujutsucraft.procedures.GraniteBlast2Procedure"
}, remap = false)
public class GraniteBlastChargeDrainMixin {

	// Charging window: cnt1 from 8 up to but not including 10, and cnt6 below 5.
	@Unique private static final double AUROLITH_CHARGE_COUNT_MIN = 8.0;
	@Unique private static final double AUROLITH_CHARGE_COUNT_MAX = 10.0;
	@Unique private static final double AUROLITH_FULL_CHARGE = 5.0;

	@Inject(method = "execute", at = @At("HEAD"), require = 0)
	private static void aurolith$onChargeTick(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci, @Share("aurolith:ryu_charger") LocalRef<Entity> chargerRef) {
		// ModifyConstant에서 발동자를 알 수 있도록 공유한다.
		chargerRef.set(entity);
		if (!(entity instanceof LivingEntity living) || living.m_9236_().m_5776_())
			return;
		aurolith$chargeTick(living);
	}

	@Unique
	private static void aurolith$chargeTick(LivingEntity living) {
		CompoundTag data = living.getPersistentData();
		// Skill is rounded before the comparison, so a stored 1204.6 still counts as 1205.
		int skill = (int) Math.round(data.m_128459_("skill"));
		if (skill != 1205)
			return;
		double cnt1 = data.m_128459_("cnt1");
		boolean charging = data.m_128471_("PRESS_Z")
				&& cnt1 >= AUROLITH_CHARGE_COUNT_MIN
				&& cnt1 < AUROLITH_CHARGE_COUNT_MAX
				&& data.m_128459_("cnt6") < AUROLITH_FULL_CHARGE;
		// Outside the window the ground-rise particles are cleared on every tick, including right
		// after charging stops.
		if (!charging) {
			RyuPoolParticles.clearGroundRise(living);
			return;
		}
		double cnt6 = data.m_128459_("cnt6");
		// The current cnt6 goes to the pool service, which returns how much it pulled. Debug
		// output appears only when something was pulled and the per-UUID limiter allows it.
		double drained = IshigoriCePoolService.drainPoolForChargeTick(living, cnt6);
		if (drained > 0.0 && RyuTaxDebug.ENABLED
				&& RyuTaxDebug.allow("chargedrain:" + living.m_20149_())) {
			RyuTaxDebug.event("CHARGE_DRAIN",
					RyuTaxDebug.name(living)
							+ " pull=" + drained
							+ " pool=" + IshigoriCePoolService.getPool(living)
							+ " mult=" + IshigoriCePoolService.getCastMultiplier(living));
		}
		RyuPoolParticles.emitGroundRise(living);
	}

	/** 차징의 -2 차감을 Ryu 발동자에 한해 2배로 하고, 원래 차감량만큼 Ryu 풀에 더한다. 다른 발동자는 원본 -2 유지. */
	@ModifyConstant(method = "execute", constant = @Constant(doubleValue = -2.0), require = 0)
	private static double aurolith$doubleRyuChargeDrain(
			double original, @Share("aurolith:ryu_charger") LocalRef<Entity> chargerRef) {
		Entity charger = chargerRef.get();
		// Null means the head injection did not run for this call, so the cost stays at -2.
		if (charger == null)
			return original;
		LivingEntity ryu = IshigoriCePoolService.resolveTax(charger);
		if (ryu == null)
			return original;
		// With original -2.0, the Ryu pool gains 2.0 and the procedure is given -4.0 as its cost.
		IshigoriCePoolService.addToPool(ryu, -original);
		RyuPoolParticles.emitInflow(ryu, charger, -original);
		if (RyuTaxDebug.ENABLED && RyuTaxDebug.allow("charge:" + charger.m_20149_()))
			RyuTaxDebug.event("CHARGE", RyuTaxDebug.name(charger)
					+ " extra=+2.0"
					+ " poolTotal=" + IshigoriCePoolService.getPool(ryu));
		return original * 2.0;
	}

	/** skill을 0으로 되돌리는 시점(시전 종료)에 풀 배율을 정산한다. */
	@Redirect(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V", remap = true),
			require = 0)
	private static void aurolith$settlePoolMultiplierAtCastEnd(
			CompoundTag tag, String key, double value,
			LevelAccessor originalWorld, double originalX, double originalY,
			double originalZ, Entity originalEntity) {
		// The redirect catches every putDouble in execute, so the tag write below must always
		// happen. Only a living caster's skill being set to exactly 0.0 triggers endCast first.
		if ("skill".equals(key) && value == 0.0 && originalEntity instanceof LivingEntity living)
			IshigoriCePoolService.endCast(living);
		tag.m_128347_(key, value);
	}
}
