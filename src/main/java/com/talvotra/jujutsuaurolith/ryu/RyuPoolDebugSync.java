/*
 * On every tenth tick of the level, sends each player whose debug_ryu_pool_hud flag is set their
 * Ryu pool state. The state holds the pool size, the projected full-charge multiplier, whether
 * their domain is up, and how many living entities stand strictly inside it.
 */
package com.talvotra.jujutsuaurolith.ryu;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "jujutsucraft_aurelionite",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class RyuPoolDebugSync {
    /**
     * The scan box is 100 blocks wide on x and z and 60 tall, centred on the player.
     */
    private static final double SCAN_HALF_EXTENT = 50.0;
    private static final double SCAN_HEIGHT = 30.0;

    private RyuPoolDebugSync() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase does work, so it runs once per tick rather than twice.
        if (event.phase == TickEvent.Phase.END) {
            if (event.player instanceof ServerPlayer player) {
                if (!player.getPersistentData().m_128471_("debug_ryu_pool_hud")) {
                    return;
                }

                // Sync every 10 ticks
                if (player.m_284548_().m_46467_() % 10L != 0L) {
                    return;
                }

                boolean domain = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                int taxed = 0;
                if (domain) {
                    AABB box = new AABB(
                        player.m_20185_() - SCAN_HALF_EXTENT,
                        player.m_20186_() - SCAN_HEIGHT,
                        player.m_20189_() - SCAN_HALF_EXTENT,
                        player.m_20185_() + SCAN_HALF_EXTENT,
                        player.m_20186_() + SCAN_HEIGHT,
                        player.m_20189_() + SCAN_HALF_EXTENT
                    );

                    // Counts by barrier position alone, without the game-rule, skill_domain or
                    // clash checks that resolveTax applies, so the number can differ from the
                    // entities actually taxed.
                    for (LivingEntity candidate : player.m_284548_().m_45976_(LivingEntity.class, box)) {
                        if (candidate != player && DomainBarrierUtil.isStrictlyInsideDomain(player, candidate)) {
                            taxed++;
                        }
                    }
                }

                AurolithNetwork.sendRyuPoolSync(
                    player,
                    IshigoriCePoolService.getPool(player),
                    IshigoriCePoolService.projectedCastMultiplier(player),
                    domain,
                    taxed
                );
                return;
            }

            return;
        }
    }
}
