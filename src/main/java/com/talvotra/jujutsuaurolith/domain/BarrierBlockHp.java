/*
 * Keeps a barrier block's current and maximum hit points as doubles in its block entity's
 * persistent data. Reads return -1 for a null entity or a failed key check, and callers treat that
 * as unset. The ensure methods seed both values together, while applyDamage and isBroken share
 * HP_EPSILON so they agree on when a block counts as broken.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BarrierBlockHp {
	private static final String HP_KEY = "aurolith:hp";
	private static final String MAX_HP_KEY = "aurolith:maxhp";
	private static final double HP_EPSILON = 1.0e-4;

	private BarrierBlockHp() {
	}

	public static double getHp(BlockEntity blockEntity) {
		if (blockEntity == null)
			return -1.0;
		CompoundTag data = blockEntity.getPersistentData();
		if (!data.m_128441_(HP_KEY))
			return -1.0;
		return data.m_128459_(HP_KEY);
	}

	public static double getMaxHp(BlockEntity blockEntity) {
		if (blockEntity == null)
			return -1.0;
		CompoundTag data = blockEntity.getPersistentData();
		if (!data.m_128441_(MAX_HP_KEY))
			return -1.0;
		return data.m_128459_(MAX_HP_KEY);
	}

	/**
	 * Current HP is clamped at 0, so overkill damage stores 0 rather than a negative value that
	 * every reader here would take as unset.
	 */
	public static void setHp(BlockEntity blockEntity, double hp) {
		if (blockEntity == null)
			return;
		blockEntity.getPersistentData().m_128347_(HP_KEY, Math.max(hp, 0.0));
	}

	public static void setMaxHp(BlockEntity blockEntity, double maxHp) {
		if (blockEntity == null)
			return;
		blockEntity.getPersistentData().m_128347_(MAX_HP_KEY, Math.max(maxHp, 1.0));
	}

	public static double ensureMaxHp(BlockEntity blockEntity, LivingEntity caster) {
		double existing = getMaxHp(blockEntity);
		if (existing > 0.0)
			return existing;
		// Without an explicit value, a block gets a tenth of the caster's max health
		double maxHp = caster != null ? Math.max(caster.m_21233_() * 0.1, 1.0) : 1.0;
		setMaxHp(blockEntity, maxHp);
		setHp(blockEntity, maxHp);
		return maxHp;
	}

	public static double ensureMaxHp(BlockEntity blockEntity, LivingEntity caster, double maxHp) {
		double existing = getMaxHp(blockEntity);
		if (existing > 0.0)
			return existing;
		double seeded = Math.max(maxHp, 1.0);
		setMaxHp(blockEntity, seeded);
		setHp(blockEntity, seeded);
		return seeded;
	}

	/**
	 * A null entity or non-positive damage changes nothing and returns false. If HP is unset it is
	 * seeded first; when a max already exists, ensureMaxHp returns it without writing current HP,
	 * so the damage is taken from that max. Returns true once what remains is at or below
	 * HP_EPSILON, e.g. 3.0 HP minus 2.99995 leaves 0.00005 and counts as broken.
	 */
	public static boolean applyDamage(BlockEntity blockEntity, double damage, LivingEntity caster) {
		if (blockEntity == null || damage <= 0.0)
			return false;
		double hp = getHp(blockEntity);
		if (hp < 0.0)
			hp = ensureMaxHp(blockEntity, caster);
		hp -= damage;
		setHp(blockEntity, hp);
		return hp <= HP_EPSILON;
	}

	/**
	 * True for a block whose HP is set and within the margin applyDamage calls broken. A broken
	 * block keeps its place, at zero HP, until the break queue opens it on a later tick.
	 */
	static boolean isBroken(BlockEntity blockEntity) {
		double hp = getHp(blockEntity);
		return hp >= 0.0 && hp <= HP_EPSILON;
	}

	public static void resetToFull(BlockEntity blockEntity) {
		double maxHp = getMaxHp(blockEntity);
		if (maxHp > 0.0)
			setHp(blockEntity, maxHp);
	}

	/**
	 * Returns -1 when either value is unset or HP is within HP_EPSILON of full; otherwise the lost
	 * fraction goes to bytify, e.g. 5 of 20 HP left gives 0.75.
	 */
	public static byte crackStage(BlockEntity blockEntity) {
		double hp = getHp(blockEntity);
		double maxHp = getMaxHp(blockEntity);
		if (hp < 0.0 || maxHp <= 0.0 || hp >= maxHp - HP_EPSILON)
			return (byte) -1;
		float damagePercent = (float) (1.0 - hp / maxHp);
		return DomainBarrierBreakProgressData.bytify(damagePercent);
	}
}
