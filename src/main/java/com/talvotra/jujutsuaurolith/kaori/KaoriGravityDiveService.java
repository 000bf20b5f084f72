package com.talvotra.jujutsuaurolith.kaori;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gravity dive, the air form of the antigravity punch's rock variant: the caster drops straight
 * down like a slammed gravity rock and hits everything around the spot where it lands. While
 * diving, LivingEntityTravelGravityMixin zeroes the caster's travel input.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KaoriGravityDiveService {
    /**
     * The gravity rock's slam speed, 1.2 blocks per tick straight down.
     */
    private static final double DIVE_SPEED = -1.2D;
    /**
     * A dive that never lands (over the void, or held up by a no-gravity source) ends after 100
     * ticks, five seconds.
     */
    private static final int MAX_DIVE_TICKS = 100;
    /**
     * The landing hits like the gravity rock the ground form summons at the same charge: 75% of
     * its 20 + 12 per charge HP as damage, and twice its mean size, 1 + 0.4 per charge, as blast
     * radius, clamped to 3 to 6 blocks.
     */
    private static final double IMPACT_BASE_DAMAGE = 15.0D;
    private static final double IMPACT_DAMAGE_PER_CHARGE = 9.0D;
    private static final double IMPACT_KNOCKBACK = 0.4D;

    /**
     * Keyed by entity id, as the lapse float set is, so the travel mixin can read it by id.
     */
    private static final Map<Integer, Dive> DIVES = new HashMap<>();

    private static final class Dive {
        final ServerLevel level;
        final double charge;
        int ticks;

        Dive(final ServerLevel level, final double charge) {
            this.level = level;
            this.charge = charge;
        }
    }

    private KaoriGravityDiveService() {
    }

    /**
     * Starts the dive from where the player is. A negative charge counts as 0; a second call
     * restarts the dive with the new charge.
     */
    public static void startDive(ServerPlayer player, double charge) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        DIVES.put(player.m_19879_(), new Dive(player.m_284548_(), Math.max(charge, 0.0D)));
        push(player);
        KaoriLapseGravityHandler.playGravitySound(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    public static boolean isDiving(LivingEntity entity) {
        return entity != null && DIVES.containsKey(entity.m_19879_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || DIVES.isEmpty()) {
            return;
        }
        var it = DIVES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Dive dive = entry.getValue();
            Entity entity = dive.level.m_6815_(entry.getKey());
            // A diver that died, logged out or left the level ends its dive without a landing.
            if (!(entity instanceof LivingEntity diver) || !diver.m_6084_() || ++dive.ticks > MAX_DIVE_TICKS) {
                it.remove();
                continue;
            }
            if (diver.m_20096_() || diver.m_20069_()) {
                it.remove();
                land(dive.level, diver, dive.charge);
                continue;
            }
            push(diver);
        }
    }

    /**
     * The fall distance is cleared with every push, so the dive itself never deals fall damage.
     */
    private static void push(LivingEntity diver) {
        diver.m_20256_(new Vec3(0.0D, DIVE_SPEED, 0.0D));
        diver.f_19789_ = 0.0F;
        diver.f_19864_ = true;
    }

    private static void land(ServerLevel level, LivingEntity diver, double charge) {
        double radius = Math.min(Math.max(2.0D * (1.0D + charge * 0.4D), 3.0D), 6.0D);
        KaoriLapseGravityHandler.playGravitySound(level, diver.m_20185_(), diver.m_20186_(), diver.m_20189_());
        level.m_8767_(ParticleTypes.f_123812_, diver.m_20185_(), diver.m_20186_() + 0.5D, diver.m_20189_(),
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123813_, diver.m_20185_(), diver.m_20186_() + 0.5D, diver.m_20189_(),
                (int) Math.round(radius * 4.0D), radius, radius * 0.5D, radius, 0.0D);

        // The attack fields are stamped on the diver for the range attack and put back after it,
        // so a technique running by then keeps its own values.
        CompoundTag data = diver.getPersistentData();
        double oldDamage = data.m_128459_("Damage");
        double oldRange = data.m_128459_("Range");
        double oldKnockback = data.m_128459_("knockback");
        data.m_128347_("Damage", IMPACT_BASE_DAMAGE + charge * IMPACT_DAMAGE_PER_CHARGE);
        data.m_128347_("Range", radius);
        data.m_128347_("knockback", IMPACT_KNOCKBACK);
        RangeAttackProcedure.execute(level, diver.m_20185_(), diver.m_20186_() + 0.5D, diver.m_20189_(), diver);
        data.m_128347_("Damage", oldDamage);
        data.m_128347_("Range", oldRange);
        data.m_128347_("knockback", oldKnockback);
    }
}
