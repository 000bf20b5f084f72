/*
 * Catalogs extra cycler moves that sit on top of base techniques. Each constant holds fixed cost,
 * flag and cooldown data, decides per player whether it is offered, and builds the CyclerMoveEntry
 * the panel renders. isAvailable first rejects any player whose current technique differs from the
 * move's own, then applies a per-move rule drawn from effects, advancements and other services.
 * buildEntry changes the label, cost and flags of toggle moves from their live state. fromId and
 * fromDisplaySelectNumber map stored ids and select numbers back to constants by linear scan.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.talvotra.jujutsuaurolith.mahito.MahitoBodyFormService;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

/**
 * Catalog of extra technique moves added to the cycler, each with its
 * substance data (display name, cost, passive, physical, cooldown), its
 * availability rule and its display entry.
 */
public enum TechniqueExtensionMove {
    /**
     * Arguments are id, displaySelectNumber, techniqueId, baseCost, passive, physical,
     * cooldownTicks. fromId returns the first match, so ids must stay unique. Select numbers
     * repeat (11 and 8), so fromDisplaySelectNumber also matches the technique.
     */
    MAHITO_CANCEL_IDLE_MUTATION("extension:mahito_cancel_idle_mutation", 15, 15, 500, false, false, 0),
    WING_KING_TOGGLE("extension:wing_king_toggle", 17, 10, 150, false, false, 20),
    /**
     * At 20 ticks per second, 12000 ticks is a ten-minute cooldown.
     */
    YUTA_FULL_MANIFESTATION("extension:yuta_full_manifestation", 11, 5, 0, false, false, 12000),
    /**
     * Both Makora toggles have zero cost and passive true, at select numbers 10 and 11 under
     * technique 16.
     */
    MAKORA_TOGGLE_WHEEL("extension:makora_toggle_wheel", 10, 16, 0, true, false, 20),
    MAKORA_TOGGLE_MODE("extension:makora_toggle_mode", 11, 16, 0, true, false, 20),
    KAORI_SELF_ANTI_GRAVITY("extension:kaori_self_anti_gravity", 7, 41, 20, true, false, 20),
    KAORI_REVERSAL_SELF("extension:kaori_reversal_self", 11, 41, 40, true, false, 20),
    /**
     * This is the only constant whose data sets physical true; it reaches buildEntry's default
     * branch, so the flag passes through unchanged.
     */
    KAORI_ANTIGRAVITY_PUNCH("extension:kaori_antigravity_punch", 8, 41, 40, false, true, 120),
    HAKARI_DOOR_COUNTER("extension:hakari_door_counter", 8, 29, 300, false, false, 360);

    private final String id;
    private final int displaySelectNumber;
    private final int techniqueId;
    private final double baseCost;
    private final boolean passive;
    private final boolean physical;
    private final int cooldownTicks;

    TechniqueExtensionMove(String id, int displaySelectNumber, int techniqueId, double baseCost, boolean passive,
            boolean physical, int cooldownTicks) {
        this.id = id;
        this.displaySelectNumber = displaySelectNumber;
        this.techniqueId = techniqueId;
        this.baseCost = baseCost;
        this.passive = passive;
        this.physical = physical;
        this.cooldownTicks = cooldownTicks;
    }

    public String id() { return id; }
    public int displaySelectNumber() { return displaySelectNumber; }
    public int techniqueId() { return techniqueId; }
    public double baseCost() { return baseCost; }
    public boolean passive() { return passive; }
    public boolean physical() { return physical; }
    public int cooldownTicks() { return cooldownTicks; }

    /**
     * Server-side gate: whether this move can be used by the player with the
     * given current technique.
     */
    public boolean isAvailable(ServerPlayer player, int currentTechniqueId) {
        // A null player, or any current technique other than the move's own, returns false before
        // the per-move rule runs; for example HAKARI_DOOR_COUNTER with current technique 41
        // returns false even without Jackpot.
        if (player == null || currentTechniqueId != techniqueId) {
            return false;
        }
        return switch (this) {
            // ZONE is among the effects CyclerAvailabilitySignature tracks, so gaining or losing
            // it prompts a fresh availability pass.
            case MAHITO_CANCEL_IDLE_MUTATION -> {
                if (techniqueId != 15) {
                    yield false;
                }
                // Available while a body form is active or pending, otherwise
                // only with Zone.
                yield MahitoBodyFormService.isFormActiveOrPending(player)
                        || player.m_21023_(JujutsucraftModMobEffects.ZONE.get());
            }
            // The Wing King effect is not checked here, so the move stays available while active
            // and buildEntry turns it into a cancel entry.
            case WING_KING_TOGGLE -> techniqueId == 10 && hasBattleEsoAdvancement(player);
            // The move is withheld once full manifestation is on or a domain is active, and it
            // needs the Rika control advancement.
            case YUTA_FULL_MANIFESTATION -> !YutaRikaService.isFullManifestation(player)
                    && hasRikaControlAdvancement(player)
                    && !YutaDomainService.isDomainActive(player);
            case MAKORA_TOGGLE_WHEEL -> {
                yield techniqueId == 16;
            }
            // The mode toggle is offered only while isWheelEnabled reports the wheel on.
            case MAKORA_TOGGLE_MODE -> techniqueId == 16 && MahoragaReworkService.isWheelEnabled(player);
            case KAORI_SELF_ANTI_GRAVITY -> techniqueId == 41;
            // Only reversal needs the RCT advancement; the other two Kaori moves need just
            // technique 41.
            case KAORI_REVERSAL_SELF -> techniqueId == 41
                    && KaoriSkillService.hasRCTAdvancement(player);
            case KAORI_ANTIGRAVITY_PUNCH -> techniqueId == 41;
            case HAKARI_DOOR_COUNTER -> {
                // Unavailable while Jackpot is active.
                boolean jackpot = player.m_21023_(
                        JujutsucraftModMobEffects.JACKPOT.get());
                yield techniqueId == 29 && !jackpot;
            }
        };
    }

    /**
     * The Wing King and both Makora names are fixed literals; each other name comes from
     * Component.m_237115_ with a key string, turned into text by getString.
     */
    public String displayName() {
        return switch (this) {
            case MAHITO_CANCEL_IDLE_MUTATION -> Component.m_237115_("jujutsucraft_aurelionite.technique.mahito_idle_mutation").getString();
            case WING_KING_TOGGLE -> "Wing King: Activate";
            case YUTA_FULL_MANIFESTATION -> Component.m_237115_("jujutsucraft_aurelionite.technique.yuta_full_manifestation").getString();
            case MAKORA_TOGGLE_WHEEL -> "Samsara Wheel";
            case MAKORA_TOGGLE_MODE -> "Toggle Mode";
            case KAORI_SELF_ANTI_GRAVITY -> Component.m_237115_("kaori.technique.self_anti_gravity").getString();
            case KAORI_REVERSAL_SELF -> Component.m_237115_("kaori.technique.reversal_self").getString();
            case KAORI_ANTIGRAVITY_PUNCH -> Component.m_237115_("kaori.technique.anti_gravity_punch").getString();
            case HAKARI_DOOR_COUNTER -> Component.m_237115_("jujutsucraft_aurelionite.technique.hakari_door_counter").getString();
        };
    }

    /**
     * Builds the display-ready entry for this move. Toggle moves reflect their
     * live state in the label and flags; the other moves use their fixed data.
     */
    public CyclerMoveEntry buildEntry(ServerPlayer player) {
        return switch (this) {
            // While a form is active or pending, the label gains the cancel suffix, both costs
            // drop to 0 and physical becomes true; otherwise the 500 base cost and physical false
            // apply.
            case MAHITO_CANCEL_IDLE_MUTATION -> {
                boolean active = MahitoBodyFormService.isFormActiveOrPending(player);
                String label = active
                        ? Component.m_237115_("jujutsucraft_aurelionite.technique.mahito_idle_mutation").getString()
                                + ": " + Component.m_237115_("jujutsu.message.cancel").getString()
                        : displayName();
                yield new CyclerMoveEntry(id, displaySelectNumber, label,
                        active ? 0D : baseCost, active ? 0D : baseCost, cooldownTicks,
                        passive, active, true);
            }
            case WING_KING_TOGGLE -> {
                // Activity is read from the WING_KING effect, which CyclerAvailabilitySignature
                // also tracks, so toggling it changes the signature and the panel row is
                // recomputed.
                boolean active = player.m_21023_(AurolithMobEffects.WING_KING.get());
                String label = active ? "Wing King: Cancel" : displayName();
                // While active the entry costs nothing and is reported passive.
                yield new CyclerMoveEntry(id, displaySelectNumber, label,
                        active ? 0D : baseCost, active ? 0D : baseCost, cooldownTicks,
                        active, active, true);
            }
            case MAKORA_TOGGLE_WHEEL -> {
                // Both labels use the mahoraga_toggle_wheel text rather than the "Samsara Wheel"
                // literal from displayName; cost stays 0 and the active state forces passive and
                // physical true.
                boolean active = MahoragaReworkService.isWheelEnabled(player);
                String label = active
                        ? Component.m_237115_("jujutsu.technique.mahoraga_toggle_wheel").getString()
                                + ": " + Component.m_237115_("jujutsu.message.cancel").getString()
                        : Component.m_237115_("jujutsu.technique.mahoraga_toggle_wheel").getString();
                yield new CyclerMoveEntry(id, displaySelectNumber, label,
                        baseCost, baseCost, cooldownTicks, passive || active, active, true);
            }
            // Like the reversal toggle below, cost stays at baseCost in both states, and the
            // active state marks the entry passive and physical.
            case KAORI_SELF_ANTI_GRAVITY -> {
                boolean active = KaoriSkillService.isSelfAntiGravityActive(player);
                String label = active
                        ? Component.m_237115_("kaori.technique.self_anti_gravity").getString()
                                + ": " + Component.m_237115_("jujutsu.message.cancel").getString()
                        : displayName();
                yield new CyclerMoveEntry(id, displaySelectNumber, label,
                        baseCost, baseCost, cooldownTicks, passive || active, active, true);
            }
            case KAORI_REVERSAL_SELF -> {
                boolean active = KaoriSkillService.isReversalSelfActive(player);
                String label = active
                        ? Component.m_237115_("kaori.technique.reversal_self").getString()
                                + ": " + Component.m_237115_("jujutsu.message.cancel").getString()
                        : displayName();
                yield new CyclerMoveEntry(id, displaySelectNumber, label,
                        baseCost, baseCost, cooldownTicks, passive || active, active, true);
            }
            // YUTA_FULL_MANIFESTATION, MAKORA_TOGGLE_MODE, KAORI_ANTIGRAVITY_PUNCH and
            // HAKARI_DOOR_COUNTER land here with their fixed data; custom is true on every entry
            // this method builds.
            default -> new CyclerMoveEntry(id, displaySelectNumber, displayName(),
                    baseCost, baseCost, cooldownTicks, passive, physical, true);
        };
    }

    /**
     * Null or blank ids return null without scanning; anything else needs an exact, case-sensitive
     * match.
     */
    public static TechniqueExtensionMove fromId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (TechniqueExtensionMove move : values()) {
            if (move.id.equals(id)) {
                return move;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first match in declaration order, or null when none matches.
     * Select numbers repeat across techniques, so the technique is matched too.
     */
    public static TechniqueExtensionMove fromDisplaySelectNumber(int techniqueId, int selectNumber) {
        // Each (technique, select number) pair among the constants is distinct, so at most one can
        // match: select 8 gives KAORI_ANTIGRAVITY_PUNCH under technique 41 but HAKARI_DOOR_COUNTER
        // under 29.
        for (TechniqueExtensionMove move : values()) {
            if (move.displaySelectNumber == selectNumber && move.techniqueId == techniqueId) {
                return move;
            }
        }
        return null;
    }

    /**
     * These ids are among CyclerAvailabilitySignature's tracked advancements, so completing one
     * changes the signature; an id the server does not know returns false instead of reaching the
     * progress lookup.
     */
    private static boolean hasRikaControlAdvancement(ServerPlayer player) {
        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(ResourceLocation.m_135822_("jujutsucraft:skill_rika_control", ':'));
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    private static boolean hasBattleEsoAdvancement(ServerPlayer player) {
        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(ResourceLocation.m_135822_("jujutsucraft:battle_eso", ':'));
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }
}
