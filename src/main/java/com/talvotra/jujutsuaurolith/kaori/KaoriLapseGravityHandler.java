package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.util.CursePowerUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side upkeep for Reversal Self.
 *
 * <ul>
 *   <li>Drops Reversal Self when Kaori's stability is invalidated.</li>
 *   <li>Drains curse power from non-creative players and drops Reversal Self
 *       when they run out.</li>
 *   <li>Periodically resyncs the Kaori gravity state to the player.</li>
 * </ul>
 *
 * Self-anti-gravity upkeep is handled by {@link KaoriSelfAntiGravityDrainHandler}.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class KaoriLapseGravityHandler {

    /**
     * Player-data key holding the last drain tick; it differs from the self-anti-gravity key so
     * each ability keeps its own drain interval.
     */
    private static final String LAST_DRAIN_TICK_KEY = "aurolithKaoriReversalSelfLastDrainTick";
    private static final SoundEvent EXPLODE_SOUND = SoundEvents.f_11913_;

    private static final net.minecraft.resources.ResourceLocation GRAVITY_SOUND_ID = net.minecraft.resources.ResourceLocation.parse("jujutsucrafts:gravity_reverse");

    private KaoriLapseGravityHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Both phases fire every tick, so filtering to END runs upkeep once per tick, after the
        // player's own update.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // Keeps the upkeep server-side, as the class contract states.
        if (player.m_9236_().m_5776_()) return;
        handleReversalSelf(player);
    }

    private static void handleReversalSelf(Player player) {
        if (!KaoriSkillService.isReversalSelfActive(player)) return;
        // While self-AG is up, its own handler does the upkeep.
        if (KaoriSkillService.isSelfAntiGravityActive(player)) return;

        // Checked before draining so an invalidated player is not charged on the tick they lose
        // Reversal Self.
        if (KaoriSkillService.isKaoriStabilityInvalidated(player)) {
            KaoriSkillService.deactivateReversalSelf(player);
            return;
        }

        // Non-creative players pay CE while Reversal Self is on.
        if (!player.m_7500_()) {
            CursePowerUpkeep.Result ceResult = CursePowerUpkeep.drainFromReserve(player, LAST_DRAIN_TICK_KEY,
                    AurolithBalanceTuning.kaoriReversalSelfCursePowerDrainAmount(),
                    AurolithBalanceTuning.kaoriReversalSelfCursePowerDrainIntervalTicks());
            // Returning here skips the periodic resync, because deactivateReversalSelf already
            // sends one.
            if (ceResult == CursePowerUpkeep.Result.OUT_OF_CURSE_POWER) {
                KaoriSkillService.deactivateReversalSelf(player);
                return;
            }
        }

        // Periodic resync of the per-player gravity state.
        if (player.f_19797_ % 20 == 0 && player instanceof ServerPlayer sp)
            KaoriSkillService.syncGravityState(sp);
    }

    /**
     * Plays the gravity sound effect on the server.
     */
    public static void playGravitySound(Level level, double x, double y, double z) {
        // On any other level type nothing plays; a null player sends the sound to every nearby
        // listener.
        if (level instanceof ServerLevel)
            level.m_5594_(null, BlockPos.m_274561_(x, y, z), gravitySound(), SoundSource.NEUTRAL, 1.0F, 2.0F);
    }

    /**
     * Layered cue: the gravity sound at half pitch, then two louder explosion sounds at slightly
     * different pitches.
     */
    public static void playReversalSound(Level level, double x, double y, double z) {
        if (level instanceof ServerLevel sl) {
            sl.m_5594_(null, BlockPos.m_274561_(x, y, z), gravitySound(), SoundSource.NEUTRAL, 1.0F, 0.5F);
            sl.m_5594_(null, BlockPos.m_274561_(x, y, z), EXPLODE_SOUND, SoundSource.NEUTRAL, 2.0F, 1.0F);
            sl.m_5594_(null, BlockPos.m_274561_(x, y, z), EXPLODE_SOUND, SoundSource.NEUTRAL, 2.0F, 1.25F);
        }
    }

    /**
     * Resolves the gravity sound from the registry, falling back to
     * vanilla explode sound if it is not registered.
     */
    private static SoundEvent gravitySound() {
        // Looked up on each call rather than cached in a field.
        SoundEvent gravity = ForgeRegistries.SOUND_EVENTS.getValue(GRAVITY_SOUND_ID);
        return gravity != null ? gravity : EXPLODE_SOUND;
    }
}
