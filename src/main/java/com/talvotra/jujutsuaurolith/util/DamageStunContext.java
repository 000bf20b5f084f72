/*
 * Holds a per-thread flag, false by default, that marks a running damage procedure; once set to
 * true, it stays true on that thread until it is set back to false.
 */
package com.talvotra.jujutsuaurolith.util;

/**
 * 피해 절차 실행 여부를 나타내는 ThreadLocal 컨텍스트.
 */
public final class DamageStunContext {

	private static final ThreadLocal<Boolean> IN_DAMAGE_PROCEDURE = ThreadLocal.withInitial(() -> false);

	private DamageStunContext() {
	}

	public static boolean isInDamageProcedure() {
		return IN_DAMAGE_PROCEDURE.get();
	}

	public static void setInDamageProcedure(boolean value) {
		IN_DAMAGE_PROCEDURE.set(value);
	}
}
