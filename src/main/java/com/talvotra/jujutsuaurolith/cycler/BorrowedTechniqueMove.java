/*
 * Describes a move the cycler can offer through its id, select numbers, cost, cooldown and
 * availability checks; the static lookups hand off to SharedTechniqueMove.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.minecraft.server.level.ServerPlayer;

public interface BorrowedTechniqueMove {
    String id();

    int displaySelectNumber();

    /**
     * Unless an implementation overrides it, the runtime and display select numbers are the same.
     */
    default int runtimeSelectNumber() {
        return displaySelectNumber();
    }

    String translationKey();

    double skill();

    double baseCost();

    boolean passive();

    boolean physical();

    int cooldownTicks();

    boolean tapRelease();

    boolean isAvailable(ServerPlayer player, int techniqueId);

    default boolean isEditorVisible(ServerPlayer player, int techniqueId) {
        return isAvailable(player, techniqueId);
    }

    static BorrowedTechniqueMove fromId(String id) {
        // Null or blank ids return null before reaching SharedTechniqueMove.
        if (id == null || id.isBlank()) {
            return null;
        }
        return SharedTechniqueMove.fromId(id);
    }

    static BorrowedTechniqueMove fromDisplaySelectNumber(int selectNumber) {
        return SharedTechniqueMove.fromDisplaySelectNumber(selectNumber);
    }
}
