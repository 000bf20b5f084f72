package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug-mode HUD: shows machine state on the action bar while
 * {@code aurolith:hakari_debug} is {@code true} in the player's persistent data.
 *
 * <h3>HUD layout (action bar, updated every 10 ticks)</h3>
 * <pre>
 * [Hakari] Pool:30000 Rsv:0 Max:T3  Slots: L1 L2 L3
 * </pre>
 * L/U shows the luck/unluck level of each living slot entity, "-" means no such effect.
 * "--" means that slot is empty or its entity is not a living entity.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariDebugService {

    private HakariDebugService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires for both START and END, so this keeps the HUD to one update per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;
        if (!player.getPersistentData().m_128471_("aurolith:hakari_debug")) return;
        // Refresh every 10 ticks: a tick count of 20 or 30 draws, 25 does not.
        if (player.f_19797_ % 10 != 0) return;

        // true sends the text to the action bar instead of chat, so each refresh replaces the
        // previous one.
        player.m_5661_(buildHud(player), true);
    }

    private static Component buildHud(ServerPlayer player) {
        double pool = HakariJackpotChanceService.getDomainDamageTotal(player);
        double reserve = player.getPersistentData().m_128459_("Reserve");
        int maxTier = HakariDoorService.computeMaxReserveTier(pool);

        StringBuilder sb = new StringBuilder();

        // Pool, reserve, max tier on one line
        sb.append("§6[Hakari] ");
        sb.append("§7Pool:§e").append(formatDamage(pool)).append(" ");
        sb.append("§7Rsv:").append(formatReserve(reserve)).append(" ");
        sb.append("§7Max:§bT").append(maxTier);
        if (player.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())) {
            sb.append(" §6§lJACKPOT");
        }

        // Slot effects (only if any slot UUID has been stored)
        String slotInfo = collectSlotInfo(player);
        if (slotInfo != null) {
            sb.append("  ").append(slotInfo);
        }

        return Component.m_237113_(sb.toString());
    }

    private static String formatDamage(double pool) {
        // No decimals; Java rounds half up, so 1234.5 shows as 1235.
        return String.format("%.0f", pool);
    }

    private static String formatReserve(double reserve) {
        // Zero is grey, positive green, negative red; the int cast truncates toward zero, so -2.7
        // shows -2.
        if (reserve == 0) return "§70";
        if (reserve > 0) return "§a" + (int) reserve;
        return "§c" + (int) reserve;
    }

    /**
     * Returns a horizontal tag listing luck/unluck effect levels for each
     * slot entity that is a living entity; returns {@code null}
     * if no slot UUID has been stored yet.
     */
    private static String collectSlotInfo(ServerPlayer player) {
        // Any stored, non-blank slot UUID turns the slot section on, whether or not its entity
        // resolves to a living entity.
        boolean anySlot = false;
        for (int slot = 1; slot <= 3; slot++) {
            String uuid = player.getPersistentData().m_128461_("SLOT" + slot);
            if (uuid != null && !uuid.isBlank()) {
                Entity e = GetEntityFromUUIDProcedure.execute(player.m_9236_(), uuid);
                if (!(e instanceof LivingEntity)) {
                    anySlot = true;
                    break;
                }
                anySlot = true;
            }
        }
        if (!anySlot) return null;

        StringBuilder sb = new StringBuilder("§7Slots:");
        for (int slot = 1; slot <= 3; slot++) {
            String uuid = player.getPersistentData().m_128461_("SLOT" + slot);
            if (uuid == null || uuid.isBlank()) {
                sb.append(" §8--");
                continue;
            }
            Entity e = GetEntityFromUUIDProcedure.execute(player.m_9236_(), uuid);
            if (!(e instanceof LivingEntity slotEntity)) {
                sb.append(" §8--");
                continue;
            }
            // When both effects are present only luck is shown.
            MobEffectInstance luck = slotEntity.m_21124_(MobEffects.f_19621_);
            MobEffectInstance unluck = slotEntity.m_21124_(MobEffects.f_19590_);
            if (luck != null) {
                // The amplifier starts at 0, so amplifier 0 shows as L1.
                sb.append(" §aL").append(luck.m_19564_() + 1);
            } else if (unluck != null) {
                sb.append(" §cU").append(unluck.m_19564_() + 1);
            } else {
                sb.append(" §7-");
            }
        }
        return sb.toString();
    }
}
