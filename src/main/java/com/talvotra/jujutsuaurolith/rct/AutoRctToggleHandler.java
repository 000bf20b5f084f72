/*
 * Drives an automatic self-heal (auto RCT) for server players who unlocked the AUTO_RCT skill node
 * and toggled it on. Two persistent-data flags hold the state: the enabled flag is the player's
 * choice, and the active flag marks an auto heal in progress. The active flag is cleared on login,
 * logout, respawn and clone. Each end-of-tick on the server, an inactive player is marked active
 * when every activation check passes. An active player is healed and charged curse power each tick
 * until a stay-active check or tickAutoRct fails. Heal size comes from the skill tree healing node
 * or from the RCT unlocks and the ZONE effect, scaled down by RCT fatigue.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.guard.GuardStateService;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcCursePowerUtil;
import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AutoRctToggleHandler {
    private static final String AUTO_RCT_ENABLED_KEY = "jujutsucraft_aurelionite:auto_rct_enabled";
    private static final String AUTO_RCT_ACTIVE_KEY = "jujutsucraft_aurelionite:auto_rct_active";

    private AutoRctToggleHandler() {
    }

    /**
     * A locked player gets the locked message and has any enabled state cleared instead of being
     * toggled.
     */
    public static void toggle(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!isUnlocked(player)) {
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.auto_rct_locked"), true);
            disable(player);
            return;
        }

        boolean enabled = !isEnabled(player);
        if (enabled) {
            player.getPersistentData().m_128379_(AUTO_RCT_ENABLED_KEY, true);
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.auto_rct_enabled"), true);
        } else {
            disable(player);
            player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.auto_rct_disabled"), true);
        }
    }

    public static boolean isEnabled(Player player) {
        return player != null && player.getPersistentData().m_128471_(AUTO_RCT_ENABLED_KEY);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || !(
                event.player instanceof ServerPlayer player
        )) {
            return;
        }
        // Losing the unlock or the toggle clears both flags every tick.
        if (!isUnlocked(player) || !isEnabled(player)) {
            disable(player);
            return;
        }

        if (isAutoActive(player)) {
            // shouldStayActive is checked first, so tickAutoRct never charges or heals once a stop
            // condition holds.
            if (!shouldStayActive(player) || !tickAutoRct(player)) {
                stopAutoRct(player);
            }
        } else if (shouldActivate(player)) {
            // Activation only sets the flag; the first heal happens on the next tick.
            setAutoActive(player, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        setAutoActive(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        setAutoActive(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        setAutoActive(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Reads the enabled flag before clearing, then copies it onto the new entity so the toggle
        // survives death or dimension change.
        boolean enabled = isEnabled(event.getOriginal());
        setAutoActive(event.getOriginal(), false);
        setAutoActive(event.getEntity(), false);
        if (enabled) {
            event.getEntity().getPersistentData().m_128379_(AUTO_RCT_ENABLED_KEY, true);
        } else {
            event.getEntity().getPersistentData().m_128473_(AUTO_RCT_ENABLED_KEY);
        }
    }

    /**
     * Clears the active flag before removing the enabled flag.
     */
    private static void disable(Player player) {
        if (player == null) {
            return;
        }
        stopAutoRct(player);
        player.getPersistentData().m_128473_(AUTO_RCT_ENABLED_KEY);
    }

    private static boolean isUnlocked(Player player) {
        return player instanceof ServerPlayer serverPlayer
                && SkillTreeService.getNodeLevel(serverPlayer, SkillTreeNode.AUTO_RCT) > 0;
    }

    private static boolean shouldActivate(ServerPlayer player) {
        // Activation is refused while manual RCT is running, PRESS_M is set, or the skill value is
        // non-zero, and it needs something to heal plus enough curse power.
        return !isAutoActive(player)
                && !player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && !player.getPersistentData().m_128471_("PRESS_M")
                && player.getPersistentData().m_128459_("skill") == 0.0
                && canBenefitFromSelfRct(player)
                && canAffordAutoRct(player);
    }

    private static boolean shouldStayActive(ServerPlayer player) {
        // Stay-active adds guarding, held healing output and being alive to the activation checks.
        // It omits the skill check, which tickAutoRct handles by pausing.
        return player != null
                && player.m_6084_()
                && canBenefitFromSelfRct(player)
                && canAffordAutoRct(player)
                && !GuardStateService.isGuarding(player)
                && !HealingOutputHandler.isHeld(player)
                && !player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && !player.getPersistentData().m_128471_("PRESS_M");
    }

    private static boolean canAffordAutoRct(ServerPlayer player) {
        // Players tagged CursedSpirit can never afford auto RCT.
        if (player == null || player.getPersistentData().m_128471_("CursedSpirit")) {
            return false;
        }

        boolean hasRctUnlock = SkillTreeJjcSyncService.hasBasicReverseCursedTechniqueUnlock(player)
                || SkillTreeJjcSyncService.hasAdvancedReverseCursedTechniqueUnlock(player)
                || player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (!hasRctUnlock) {
            return false;
        }

        // Without the capability, default variables are read, so the checks below run on those
        // defaults.
        JujutsucraftModVariables.PlayerVariables variables = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Effective curse power former must be above 150; exactly 150 is refused.
        if (JjcCursePowerUtil.effectiveCursePowerFormer(variables.PlayerCursePowerFormer) <= 150.0) {
            return false;
        }

        double cost = RctAdjustmentHandler.getActiveSelfRctDrainPerTick(player);
        // A zero or negative drain cost counts as unaffordable, as does a pool smaller than one
        // tick's cost.
        return cost > 0.0 && variables.PlayerCursePower >= cost;
    }

    private static boolean canBenefitFromSelfRct(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Healing is useful below maximum health, under poison, or with a missing limb, even at
        // full health.
        if (player.m_21223_() < player.m_21233_() || player.m_21023_(MobEffects.f_19614_)) {
            return true;
        }
        return LimbCapabilityProvider.get(player)
                .map(limb -> limb.hasAnyMissing())
                .orElse(false);
    }

    private static boolean tickAutoRct(ServerPlayer player) {
        int amplifier = getAutoRctAmplifier(player);
        if (amplifier < 0) {
            return false;
        }
        // While a skill is in use, auto RCT stays active but neither heals nor charges this tick.
        if (player.getPersistentData().m_128459_("skill") != 0.0) {
            return true;
        }

        double fatigueScale = RctAdjustmentHandler.getRctFatigueScale(player);
        // Amplifier is non-negative here. For example, amplifier 1 gives amount 20, so a 20-health
        // player heals 20/160*20*0.1 = 0.25 per tick at fatigue scale 1, and 0.125 at scale 2.
        double amount = 12.5 + Math.abs(amplifier) * 7.5;
        double heal = player.m_21233_() / 160.0 * amount * 0.1 / fatigueScale;
        if (heal <= 0.0) {
            return false;
        }

        double cost = RctAdjustmentHandler.getActiveSelfRctDrainPerTick(player);
        if (cost <= 0.0) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables capability = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Rechecks the pool against the drain, since cost can differ from the activation check.
        if (capability.PlayerCursePower < cost) {
            return false;
        }

        final double finalCost = cost;
        // Deducts from the attached capability, floored at zero, and syncs it to the client;
        // nothing is deducted if the capability is absent.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(attached -> {
            attached.PlayerCursePower = Math.max(0.0, attached.PlayerCursePower - finalCost);
            attached.syncPlayerVariables(player);
        });

        player.m_5634_((float) heal);
        if (player.m_284548_() != null
                && player.m_217043_().m_188501_() < 1.0F / (float) fatigueScale) {
            player.m_284548_().m_8767_(
                    JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_WHITE.get(),
                    player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.5,
                    player.m_20189_(),
                    1,
                    player.m_20205_() * 0.25,
                    player.m_20206_() * 0.25,
                    player.m_20205_() * 0.25,
                    0.1
            );
        }
        // Each healing tick also adds RCT fatigue and slowness, as active RCT does.
        RctAdjustmentHandler.applyActiveRctFatigueTick(player);
        RctAdjustmentHandler.applyActiveRctSlowness(player);
        return true;
    }

    private static int getAutoRctAmplifier(ServerPlayer player) {
        // A skill-tree healing level takes precedence over unlocks and the ZONE effect.
        if (SkillTreeService.isEnabled(player)) {
            int healingLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING);
            if (healingLevel > 0) {
                return SkillTreePassiveService.getHealingEffectAmplifier(healingLevel);
            }
        }

        boolean hasAdvanced = SkillTreeJjcSyncService.hasAdvancedReverseCursedTechniqueUnlock(player);
        boolean hasBasic = SkillTreeJjcSyncService.hasBasicReverseCursedTechniqueUnlock(player);
        boolean hasSukuna = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (!hasBasic && !hasAdvanced && !hasSukuna) {
            return -1;
        }

        // Basic unlock gives 0, and advanced or Sukuna gives 1. ZONE adds 1 plus its amplifier, so
        // advanced with ZONE amplifier 0 gives 2.
        int inferredLevel = (hasAdvanced || hasSukuna) ? 1 : 0;
        MobEffectInstance zone = player.m_21124_(JujutsucraftModMobEffects.ZONE.get());
        if (zone != null) {
            inferredLevel += 1 + zone.m_19564_();
        }
        return inferredLevel;
    }

    public static boolean isAutoActive(Player player) {
        return player != null && player.getPersistentData().m_128471_(AUTO_RCT_ACTIVE_KEY);
    }

    private static void setAutoActive(Player player, boolean active) {
        if (player == null) {
            return;
        }
        if (active) {
            player.getPersistentData().m_128379_(AUTO_RCT_ACTIVE_KEY, true);
        } else {
            player.getPersistentData().m_128473_(AUTO_RCT_ACTIVE_KEY);
        }
    }

    /**
     * Clears only the active flag, so a player who still qualifies is re-activated on a later
     * tick.
     */
    public static void stopAutoRct(Player player) {
        setAutoActive(player, false);
    }
}
