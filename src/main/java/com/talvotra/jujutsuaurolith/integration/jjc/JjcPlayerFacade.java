/*
 * Wraps one server player to read JujutsuCraft capability variables and to trim or remove status
 * effects that GradeBenefitUtil judges to be JujutsuCraft-applied. Instances come from of() and
 * fetch the capability lazily, only once, so a facade should be short-lived, because a capability
 * swapped later is not seen. Both effect methods ask SkillTreePassiveService first so that
 * skill-tree passives are kept. After removing an effect, they clamp m_21223_ down to m_21233_.
 */
package com.talvotra.jujutsuaurolith.integration.jjc;

import com.talvotra.jujutsuaurolith.grading.GradeBenefitUtil;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public final class JjcPlayerFacade {
    private final ServerPlayer player;
    /**
     * Stays null until the first variables() call, then holds that result for the life of the
     * facade.
     */
    private JujutsucraftModVariables.PlayerVariables variables;

    private JjcPlayerFacade(ServerPlayer player) {
        this.player = player;
    }

    public static JjcPlayerFacade of(ServerPlayer player) {
        return new JjcPlayerFacade(player);
    }

    public ServerPlayer player() {
        return player;
    }

    public boolean disableGradeBenefits() {
        return AurolithGameRules.disableGradeBenefits(player.m_9236_());
    }

    /**
     * If the player lacks the capability, a new default PlayerVariables is cached instead, so
     * reads return defaults and writes are not attached to the player.
     */
    public JujutsucraftModVariables.PlayerVariables variables() {
        if (variables == null) {
            variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
        }
        return variables;
    }

    /**
     * The id matches if it equals either technique slot. The values are doubles compared with ==,
     * so 2.0 matches a stored 2.0 but not 2.0000001.
     */
    public boolean hasTechnique(double techniqueId) {
        JujutsucraftModVariables.PlayerVariables capability = variables();
        return capability.PlayerCurseTechnique == techniqueId || capability.PlayerCurseTechnique2 == techniqueId;
    }

    public boolean hasEffect(MobEffect effect) {
        return player.m_21023_(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return player.m_21124_(effect);
    }

    /**
     * Only effects that pass the infinite-effect heuristic and are not preserved passives are
     * handled. A negative target removes the effect outright. An amplifier above the target is
     * replaced at the target, with the old duration and its other three constructor values kept.
     * For example, amplifier 3 with target 1 becomes 1, while amplifier 1 stays as it is.
     */
    public void normalizeInfiniteEffect(MobEffect effect, int targetAmplifier) {
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null || !GradeBenefitUtil.isLikelyJjcInfiniteEffect(current)) {
            return;
        }

        if (SkillTreePassiveService.shouldPreservePassiveEffect(player, effect, current)) {
            return;
        }
        if (targetAmplifier < 0) {
            player.m_21195_(effect);
            // Removing the effect can leave m_21223_ above m_21233_, so it is clamped down to that
            // limit.
            if (player.m_21223_() > player.m_21233_()) {
                player.m_21153_(player.m_21233_());
            }
            return;
        }

        if (current.m_19564_() <= targetAmplifier) {
            return;
        }

        player.m_21195_(effect);
        if (targetAmplifier >= 0) {
            player.m_7292_(new MobEffectInstance(
                    effect,
                    current.m_19557_(),
                    targetAmplifier,
                    current.m_19571_(),
                    current.m_19572_(),
                    current.m_19575_()
            ));
        }
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    public void removeLikelyJjcEffect(MobEffect effect) {
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null) {
            return;
        }
        if (SkillTreePassiveService.shouldPreservePassiveEffect(player, effect, current)) {
            return;
        }
        // The effect is removed only if it matches either the infinite heuristic or the
        // passive-short heuristic.
        if (!GradeBenefitUtil.isLikelyJjcInfiniteEffect(current)
                && !GradeBenefitUtil.isLikelyJjcPassiveShortEffect(current)) {
            return;
        }
        player.m_21195_(effect);
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }
}
