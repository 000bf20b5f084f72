/*
 * Maps a native selection to a shared move id only for technique -1, where select numbers 5, 6 and
 * 7 map to overhead attack, jumping attack and tackle; every other input gives null.
 */
package com.talvotra.jujutsuaurolith.cycler;

public final class NativePhysicalSharedMoveMapper {
	private NativePhysicalSharedMoveMapper() {
	}

	public static String resolveSharedMoveId(int techniqueId, int selectNumber) {
		if (techniqueId != -1)
			return null;

		return switch (selectNumber) {
			case 5 -> SharedTechniqueMove.OVERHEAD_ATTACK.id();
			case 6 -> SharedTechniqueMove.JUMPING_ATTACK.id();
			case 7 -> SharedTechniqueMove.TACKLE.id();
			default -> null;
		};
	}
}
