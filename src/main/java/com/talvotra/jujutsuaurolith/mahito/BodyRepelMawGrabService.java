package com.talvotra.jujutsuaurolith.mahito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BodyRepelEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BodyRepelMawGrabService {
    /**
     * One entry per successful mount on a server level. Entries are removed on death, on release,
     * or when the victim can no longer be found.
     */
    private static final List<Hold> HELD = new ArrayList<>();
    /** Server-side counter for consecutive ticks a held victim sits inside solid terrain. */
    private static final Map<UUID, Integer> STUCK_TICKS = new HashMap<>();
    /** ~0.5s of continuous inside-block anchoring before we force-release. */
    private static final int STUCK_RELEASE_TICKS = 10;

    /**
     * How far above the released entity we'll search for an open spot to teleport
     * them to.
     */
    private static final int MAX_UPWARD_SEARCH = 24;

    private BodyRepelMawGrabService() {
    }

    /**
     * Mounts the victim onto the Body Repel form and tracks the hold until it is released.
     */
    public static void mount(BodyRepelEntity bodyRepel, LivingEntity victim) {
        // Null arguments and forms that fail either state check are rejected before any change is
        // made.
        if (bodyRepel == null || victim == null || bodyRepel.m_213877_() || !bodyRepel.m_6084_()) return;
        // Already holding something? Drop out.
        if (!bodyRepel.m_20197_().isEmpty()) return;
        // Mounting requires the victim NOT already be a passenger anywhere.
        if (victim.m_20159_()) return;

        // Force the victim onto the form.
        if (!victim.m_7998_(bodyRepel, true)) return;
        // Clear any prior stuck-tick count so fresh grabs get a fresh window.
        STUCK_TICKS.remove(victim.m_20148_());

        // Only holds on a ServerLevel are tracked. On any other level the victim is mounted but
        // never checked by onServerTick.
        if (victim.m_9236_() instanceof ServerLevel serverLevel) {
            HELD.add(new Hold(serverLevel, victim.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity victim = event.getEntity();
        if (victim.m_20202_() instanceof BodyRepelEntity) {
            victim.m_6038_();
        }
        // Every hold with this victim's id is removed, so a duplicate entry cannot outlive a
        // death.
        HELD.removeIf(hold -> hold.victimId.equals(victim.m_20148_()));
        STUCK_TICKS.remove(victim.m_20148_());
    }

    /**
     * Releases held victims whose form is gone, who died, or who have been stuck
     * inside solid terrain for too long.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || HELD.isEmpty()) return;
        // Iterates over a copy, because holds are removed from HELD inside the loop.
        List<Hold> snapshot = new ArrayList<>(HELD);
        for (Hold hold : snapshot) {
            Entity victim = hold.level.m_8791_(hold.victimId);
            // A victim that is not found in the hold's level is dropped without a dismount or a
            // rescue.
            if (victim == null) {
                HELD.remove(hold);
                STUCK_TICKS.remove(hold.victimId);
                continue;
            }
            Entity vehicle = victim.m_20202_();
            boolean release = !(victim instanceof LivingEntity living)
                    || living.m_21224_()
                    || !(vehicle instanceof BodyRepelEntity)
                    || vehicle.m_213877_()
                    || !vehicle.m_6084_();
            if (!release) {
                if (!hold.level.m_45756_(victim, victim.m_20191_())) {
                    // merge starts the count at 1 and adds 1 per tick, so the tenth consecutive
                    // stuck tick releases. Any free tick resets the count.
                    if (STUCK_TICKS.merge(hold.victimId, 1, Integer::sum) >= STUCK_RELEASE_TICKS) {
                        release = true;
                    }
                } else {
                    STUCK_TICKS.remove(hold.victimId);
                }
            }
            if (release) {
                // The count is cleared before the dismount, so a later grab of the same victim
                // starts at zero.
                STUCK_TICKS.remove(hold.victimId);
                victim.m_6038_();
                rescueIfInsideBlocks(victim);
                HELD.remove(hold);
            }
        }
    }

    /**
     * If the released entity is inside solid terrain, find the lowest open
     * space directly above them and teleport them there; failing that, try the
     * neighbouring columns.
     */
    private static void rescueIfInsideBlocks(Entity victim) {
        if (victim instanceof LivingEntity living && living.m_21224_()) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_45756_(victim, victim.m_20191_())) return;

        Vec3 current = victim.m_20182_();
        // Search the column directly above in 1-block increments until the
        // bounding box has no block colliding.
        double baseY = Math.floor(current.f_82480_);
        // The search starts at the floored Y and includes the top bound. For example, y 64.7 tries
        // 64, 65, and so on up to 88, which is 25 tries.
        for (int up = 0; up <= MAX_UPWARD_SEARCH; up++) {
            double targetY = baseY + up;
            if (teleportIfFree(level, victim, current, current.f_82479_, targetY, current.f_82481_)) return;
        }

        // Try to rescue at least laterally within a small radius. Only reached
        // if no open spot was found straight up.
        for (int dx = -1; dx <= 1; dx++) {
            // The lateral tries keep the unfloored Y and test the eight neighbours one block away
            // in x and z. If none is free, the victim stays where it is.
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (teleportIfFree(level, victim, current,
                        current.f_82479_ + dx, current.f_82480_, current.f_82481_ + dz)) return;
            }
        }
    }

    private static boolean teleportIfFree(ServerLevel level, Entity victim,
                                          Vec3 current,
                                          double x, double y, double z) {
        // The box is shifted by the same offset as the target, so the check covers the box at the
        // destination.
        net.minecraft.world.phys.AABB moved = victim.m_20191_()
                .m_82386_(x - current.f_82479_, y - current.f_82480_, z - current.f_82481_);
        if (!level.m_45756_(victim, moved)) return false;
        // Players take the first branch, which keeps their current rotation. All other entities
        // use m_6021_.
        if (victim instanceof ServerPlayer player && !player.m_213877_() && !player.m_21224_()) {
            player.f_8906_.m_9774_(x, y, z, player.m_146908_(), player.m_146909_());
        } else {
            victim.m_6021_(x, y, z);
        }
        return true;
    }

    private record Hold(ServerLevel level, UUID victimId) {
    }
}
