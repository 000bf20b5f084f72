/*
 * Wraps each CompoundTag.putDouble call inside the weak punch procedure's execute so that writing
 * "effect" as 5.0 into a tag whose own "skill" value is 4112 stores 41.0 instead, while every
 * other key, value or skill is written unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.procedures.AttackWeakPunchProcedure;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AttackWeakPunchProcedure.class, remap = false)
public class AttackWeakPunchEffectSwapMixin {

	@WrapOperation(
			method = "execute",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V", remap = true),
			require = 1
	)
	private static void aurolith$swapEffectSlotForAntigravityFloat(
			CompoundTag tag, String key, double value, Operation<Void> original) {
		double actual = value;
		// Both checks read from the tag being written, so a tag with a different "skill" keeps
		// 5.0; the original putDouble runs exactly once in every case.
		if ("effect".equals(key) && value == 5.0) {
			if (tag.m_128459_("skill") == 4112) {
				actual = 41.0;
			}
		}
		original.call(tag, key, actual);
	}
}
