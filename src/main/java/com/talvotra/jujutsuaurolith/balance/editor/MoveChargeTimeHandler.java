/*
 * Slows charge build-up for moves whose override sets a charge-time multiplier, running
 * server-side at the end of each player tick. Each tick picks a skill id, preferring the recorded
 * active skill over the raw "skill" value. It finds the override by that id or else by the active
 * borrowed move's moveId, scales the counter's growth since the previous tick, and saves the
 * counter as the next baseline.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;

import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoveChargeTimeHandler {

    /**
     * Because the baseline is saved after adjustment, fractional progress carries over: with
     * multiplier 2.0 and one unit of growth per tick, the counter goes 0, 0.5, 1.0 instead of 0,
     * 1, 2.
     */
    private static final String PREVIOUS_CNT6_KEY = "aurolith_balance_previous_cnt6";

    private MoveChargeTimeHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag tag = player.getPersistentData();
        // Clear the recorded active skill once no technique is active, so a
        // stale override is not applied indefinitely.
        if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                || tag.m_128459_("skill") == 0) {
            tag.m_128473_(MoveBalanceRuntimeState.ACTIVE_SKILL_KEY);
        }

        // Clearing runs before the skill id is chosen, so on the same tick a cleared record falls
        // back to the raw "skill" value.
        double currentCnt6 = tag.m_128459_(MoveBalanceRuntimeState.CHARGE_COUNTER);
        double previousCnt6 = tag.m_128459_(PREVIOUS_CNT6_KEY);

        // Prefer the recorded active-skill identity over the raw legacy `skill` counter.
        int skillId = (int) Math.round(tag.m_128459_(MoveBalanceRuntimeState.ACTIVE_SKILL_KEY));
        if (skillId == 0) {
            skillId = (int) Math.round(tag.m_128459_("skill"));
        }

        // Order here is skill id first, then moveId, the reverse of
        // applyConfiguredDamageMultiplier.
        Optional<MoveBalanceOverride> override = resolveOverride(player, skillId);
        override.ifPresent(value -> applyChargeScale(tag, value, previousCnt6, currentCnt6));
        // Re-read after applyChargeScale so the baseline is the adjusted value; it is saved every
        // tick, even without an override.
        tag.m_128347_(PREVIOUS_CNT6_KEY, tag.m_128459_(MoveBalanceRuntimeState.CHARGE_COUNTER));
    }

    private static Optional<MoveBalanceOverride> resolveOverride(ServerPlayer player, int skillId) {
        MoveBalanceResolver resolver = MoveBalanceConfigManager.activeResolver();
        Optional<MoveBalanceOverride> bySkillId = resolver.findBySkillId(skillId);
        if (bySkillId.isPresent()) {
            return bySkillId;
        }

        BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(player);
        return activeMove == null ? Optional.empty() : resolver.findByMoveId(activeMove.id());
    }

    private static void applyChargeScale(CompoundTag tag, MoveBalanceOverride override, double previousCnt6, double currentCnt6) {
        double adjustedCharge = MoveBalanceRuntimeState.adjustChargeProgress(
            previousCnt6,
            currentCnt6,
            override.chargeTimeMultiplier()
        );

        // Writes only when the value changed, which leaves the counter untouched for a multiplier
        // of 1.0 or when charge did not grow.
        if (Double.compare(adjustedCharge, currentCnt6) != 0) {
            tag.m_128347_(MoveBalanceRuntimeState.CHARGE_COUNTER, adjustedCharge);
        }
    }

}
