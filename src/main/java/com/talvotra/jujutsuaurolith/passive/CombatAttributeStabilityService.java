/*
 * Keeps a player's attack damage from sitting at zero or below. Each sync call fingerprints the
 * player's technique, level and active effects, repairs the attack damage base value if its base
 * or total is not positive, and then stores a fresh snapshot keyed by UUID. A repair reuses the
 * previous snapshot's base when the fingerprint matches and the snapshot is at most 40 ticks old,
 * and otherwise sets 1.0. Each repair is followed by re-running the addon's transformation,
 * skill-tree and passive syncs. Snapshots stay in the static map until clear removes them.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.transform.TransformationStateService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CombatAttributeStabilityService
{
    /**
     * Maximum age, in player ticks, of a snapshot that may be reused: a snapshot from tick 100
     * still counts at tick 140 but not at tick 141.
     */
    private static final int SNAPSHOT_RESTORE_WINDOW_TICKS = 40;
    private static final double MIN_PLAYER_ATTACK_DAMAGE = 1.0;
    /**
     * One snapshot per player UUID, overwritten on every sync and removed only by clear.
     */
    private static final Map<UUID, CombatAttributeSnapshot> SNAPSHOTS = new HashMap<>();

    private CombatAttributeStabilityService()
    {
    }

    public static void sync(ServerPlayer player)
    {
        // Computed once before any repair, and the same value is stored in the new snapshot at the
        // end, even if the rebuild below changes the player's effects.
        int stateFingerprint = computeStateFingerprint(player);
        int tick = player.f_19797_;
        CombatAttributeSnapshot previous = SNAPSHOTS.get(player.m_20148_());

        boolean restored = false;
        restored |= restoreAttackDamage(player, previous, stateFingerprint, tick);

        if (restored)
        {
            rebuildAddonState(player);
        }

        // Captured after the repair, so the snapshot holds the repaired values and the 40-tick
        // window is measured from this call, not from the last healthy reading.
        SNAPSHOTS.put(player.m_20148_(), CombatAttributeSnapshot.capture(player, stateFingerprint, tick));
    }

    public static void clear(ServerPlayer player)
    {
        SNAPSHOTS.remove(player.m_20148_());
    }

    // Repairs attack damage that dropped to zero, preferring the recent snapshot if the player's state is unchanged.
    private static boolean restoreAttackDamage(
            ServerPlayer player,
            CombatAttributeSnapshot previous,
            int stateFingerprint,
            int tick)
    {
        AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
        if (attackDamage == null)
        {
            return false;
        }

        double currentBase = attackDamage.m_22115_();
        double currentTotal = player.m_21133_(Attributes.f_22281_);
        // Both base and total must be positive to skip the repair; a base of 2.0 with modifiers
        // pulling the total to 0 still resets the base.
        if (currentBase > 0.0D && currentTotal > 0.0D)
        {
            return false;
        }

        // Reuse needs an unchanged fingerprint, a snapshot inside the window and positive recorded
        // values, so a snapshot that captured a zeroed attribute is never reused.
        if (previous != null
                && previous.stateFingerprint() == stateFingerprint
                && (tick - previous.tick()) <= SNAPSHOT_RESTORE_WINDOW_TICKS
                && previous.attackDamageBase() > 0.0D
                && previous.attackDamageTotal() > 0.0D)
        {
            // A recorded base of 3.0 is restored as 3.0; a recorded 0.5 is raised to 1.0.
            attackDamage.m_22100_(Math.max(previous.attackDamageBase(), MIN_PLAYER_ATTACK_DAMAGE));
            return true;
        }

        attackDamage.m_22100_(MIN_PLAYER_ATTACK_DAMAGE);
        return true;
    }

    private static void rebuildAddonState(ServerPlayer player)
    {
        TransformationStateService.syncTransformationState(player);
        SkillTreePassiveService.sync(player);
        MakiPassiveService.sync(player);
        PassiveAbilityService.refreshDisabledGradeEffects(player);
        // Clamps health to max health after the re-syncs; for example, 30 health with a max of 20
        // becomes 20, while 15 stays 15.
        player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
    }

    // Hashes technique, level and active effects so snapshots are only reused while these stay the same.
    private static int computeStateFingerprint(ServerPlayer player)
    {
        int hash = 1;
        // A missing capability falls back to a default PlayerVariables, so the hash is still
        // computed from its default fields.
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        hash = 31 * hash + Double.hashCode(vars.PlayerCurseTechnique);
        hash = 31 * hash + Double.hashCode(vars.PlayerCurseTechnique2);
        hash = 31 * hash + Double.hashCode(vars.PlayerCursePowerFormer);
        hash = 31 * hash + Double.hashCode(vars.PlayerLevel);

        Collection<MobEffectInstance> activeEffects = new ArrayList<>(player.m_21220_());
        ArrayList<EffectFingerprint> fingerprints = new ArrayList<>(activeEffects.size());
        for (MobEffectInstance effectInstance : activeEffects)
        {
            ResourceLocation effectId = BuiltInRegistries.f_256974_
                    .m_7981_(effectInstance.m_19544_());
            // Effects with no registry key add nothing to the hash.
            if (effectId == null)
            {
                continue;
            }

            fingerprints.add(new EffectFingerprint(effectId.toString(), effectInstance.m_19564_()));
        }

        // Sorting by id and then amplifier makes the hash independent of the order in which the
        // effect collection yields entries, so the same set of effects always gives the same
        // value.
        fingerprints.sort((left, right) -> {
            int nameCompare = left.id().compareTo(right.id());
            if (nameCompare != 0)
            {
                return nameCompare;
            }

            return Integer.compare(left.amplifier(), right.amplifier());
        });

        for (EffectFingerprint fingerprint : fingerprints)
        {
            hash = 31 * hash + fingerprint.id().hashCode();
            hash = 31 * hash + fingerprint.amplifier();
        }

        return hash;
    }

    /**
     * Attack damage values recorded at one sync, tagged with the fingerprint and tick that decide
     * whether they may be reused later.
     */
    private record CombatAttributeSnapshot(
            int stateFingerprint,
            int tick,
            double attackDamageBase,
            double attackDamageTotal)
    {
        private static CombatAttributeSnapshot capture(ServerPlayer player, int stateFingerprint, int tick)
        {
            return new CombatAttributeSnapshot(
                    stateFingerprint,
                    tick,
                    readBaseValue(player, Attributes.f_22281_),
                    readTotalValue(player, Attributes.f_22281_));
        }

        private static double readBaseValue(ServerPlayer player, Attribute attribute)
        {
            AttributeInstance instance = player.m_21051_(attribute);
            return instance == null ? 0.0D : instance.m_22115_();
        }

        private static double readTotalValue(ServerPlayer player, Attribute attribute)
        {
            AttributeInstance instance = player.m_21051_(attribute);
            // Returns 0.0 when the attribute is absent, matching readBaseValue, so the positivity
            // checks in restoreAttackDamage reject such a snapshot.
            return instance == null ? 0.0D : player.m_21133_(attribute);
        }
    }

    private record EffectFingerprint(String id, int amplifier)
    {
    }
}
