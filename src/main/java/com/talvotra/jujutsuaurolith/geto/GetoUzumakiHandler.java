/*
 * Runs a charged ability that turns a player's stored spirits into a single spawned Uzumaki entity
 * whose health grows with the spirits consumed. One of three start methods writes a mode, zeroes
 * the counters "cnt9", "cnt1" and "cnt2", sets skill 1815 and the active flag, and applies the
 * cursed technique effect. tickUzumaki must then be called once per tick. It counts 20 charge
 * ticks, then 20 animation ticks that store a spawn point and drain cursed energy once. After that
 * it dispatches on the stored mode to consume spirits and spawn the entity at the stored point,
 * and finally clears the shared player data.
 */
package com.talvotra.jujutsuaurolith.geto;

import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;

/**
 * Handles Uzumaki for stored spirits.
 * Uses skill ID 1815; 1816 is also treated as an active Uzumaki.
 */
public final class GetoUzumakiHandler {

    /**
     * Persistent-data keys and mode values shared between the start methods and the release step;
     * executeUzumakiConsumption compares the stored mode against the three mode strings.
     */
    public static final String UZUMAKI_MODE_KEY = "geto_uzumaki_mode";
    public static final String UZUMAKI_TARGET_SLOT_KEY = "geto_uzumaki_target_slot";
    public static final String UZUMAKI_MODE_REGULAR = "regular";
    public static final String UZUMAKI_MODE_RIFFRAFF = "riffraff";
    public static final String UZUMAKI_MODE_SPECIAL = "special";
    public static final String UZUMAKI_ACTIVE_KEY = "geto_uzumaki_active";

    /**
     * Static-only utility, so it is never instantiated.
     */
    private GetoUzumakiHandler() {}

    /**
     * Start Regular Uzumaki.
     */
    public static void startRegularUzumaki(ServerPlayer player) {
        // Regular and Riff-Raff start identically apart from this mode string, which is only read
        // back when the charge completes.
        player.getPersistentData().m_128359_(UZUMAKI_MODE_KEY, UZUMAKI_MODE_REGULAR);
        player.getPersistentData().m_128347_("cnt9", 0.0);
        player.getPersistentData().m_128347_("cnt1", 0.0);
        player.getPersistentData().m_128347_("cnt2", 0.0);
        player.getPersistentData().m_128379_(UZUMAKI_ACTIVE_KEY, true);
        player.getPersistentData().m_128379_("PRESS_Z", true);
        player.getPersistentData().m_128347_("skill", 1815.0);
        
        // Applied with Integer.MAX_VALUE duration, so it lasts indefinitely unless removed
        // elsewhere.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 
            Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Start Riff-Raff Uzumaki from grouped spirits.
     */
    public static void startRiffRaffUzumaki(ServerPlayer player) {
        player.getPersistentData().m_128359_(UZUMAKI_MODE_KEY, UZUMAKI_MODE_RIFFRAFF);
        player.getPersistentData().m_128347_("cnt9", 0.0);
        player.getPersistentData().m_128347_("cnt1", 0.0);
        player.getPersistentData().m_128347_("cnt2", 0.0);
        player.getPersistentData().m_128379_(UZUMAKI_ACTIVE_KEY, true);
        player.getPersistentData().m_128379_("PRESS_Z", true);
        player.getPersistentData().m_128347_("skill", 1815.0);
        
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 
            Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Start Special Uzumaki from a single Special Grade spirit.
     */
    public static void startSingleSpecialUzumaki(ServerPlayer player, int slot) {
        // Validates at start time: an unknown slot, a non-Special-Grade spirit or a spirit that is
        // currently summoned makes the method return without writing any state. The same checks
        // run again at release in executeSpecialConsumption.
        List<GetoStorageService.StoredSpirit> named = GetoStorageService.getNamedSpirits(player);
        GetoStorageService.StoredSpirit target = named.stream()
            .filter(s -> s.slot() == slot)
            .findFirst()
            .orElse(null);
        
        if (target == null || target.grade() != GetoSpiritRegistry.Grade.SPECIAL_GRADE) {
            return;
        }
        
        if (GetoSummonHandler.isSpiritSummoned(player, slot)) {
            return;
        }
        
        player.getPersistentData().m_128359_(UZUMAKI_MODE_KEY, UZUMAKI_MODE_SPECIAL);
        // The slot is remembered here because the release step looks the spirit up again by this
        // slot, not by a reference.
        player.getPersistentData().m_128405_(UZUMAKI_TARGET_SLOT_KEY, slot);
        player.getPersistentData().m_128347_("cnt9", 0.0);
        player.getPersistentData().m_128347_("cnt1", 0.0);
        player.getPersistentData().m_128347_("cnt2", 0.0);
        player.getPersistentData().m_128379_(UZUMAKI_ACTIVE_KEY, true);
        player.getPersistentData().m_128379_("PRESS_Z", true);
        player.getPersistentData().m_128347_("skill", 1815.0);
        
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 
            Integer.MAX_VALUE, 0, false, false));
    }

    /**
     * Ticks the Uzumaki charge and releases it once charged.
     */
    public static void tickUzumaki(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Only skill 1815 with the active flag set is advanced; 1816 is accepted by
        // isUzumakiActive but never ticked here.
        if (!(entity instanceof ServerPlayer player)) return;
        
        double skill = player.getPersistentData().m_128459_("skill");
        if (skill != 1815.0) return;
        if (!player.getPersistentData().m_128471_(UZUMAKI_ACTIVE_KEY)) return;
        
        double cnt9 = player.getPersistentData().m_128459_("cnt9");
        // Charge phase: cnt9 counts 0 to 19, so it spends exactly 20 calls here before the
        // animation phase starts on the 21st call.
        if (cnt9 < 20.0) {
            // Charging phase - show particles
            spawnChargeParticles(world, player);
            player.getPersistentData().m_128347_("cnt9", cnt9 + 1.0);
            return;
        }
        
        // Animation phase
        animateUzumakiCharge(world, x, y, z, player, cnt9);
        
        // Check if animation complete
        double cnt1 = player.getPersistentData().m_128459_("cnt1");
        // cnt1 is re-read after animateUzumakiCharge has incremented it. On the 20th animation
        // call the value read before the increment is 19 and becomes 20, so release happens on the
        // 40th call overall. The reset below clears all counters and flags so a new start begins
        // from zero.
        if (cnt1 >= 20.0) {
            // Execute spirit consumption
            executeUzumakiConsumption(world, x, y, z, player);
            // Reset
            player.getPersistentData().m_128347_("skill", 0.0);
            player.getPersistentData().m_128347_("cnt9", 0.0);
            player.getPersistentData().m_128347_("cnt1", 0.0);
            player.getPersistentData().m_128347_("cnt2", 0.0);
            player.getPersistentData().m_128379_("PRESS_Z", false);
            player.getPersistentData().m_128379_(UZUMAKI_ACTIVE_KEY, false);
        } else if (cnt1 > 100.0) {
            // Failed to complete - reset
            player.getPersistentData().m_128347_("skill", 0.0);
            player.getPersistentData().m_128347_("cnt9", 0.0);
            player.getPersistentData().m_128347_("cnt1", 0.0);
            player.getPersistentData().m_128347_("cnt2", 0.0);
            player.getPersistentData().m_128379_("PRESS_Z", false);
            player.getPersistentData().m_128379_(UZUMAKI_ACTIVE_KEY, false);
        }
    }

    private static void spawnChargeParticles(LevelAccessor world, ServerPlayer player) {
        if (world instanceof ServerLevel serverLevel) {
            // Runs a vanilla particle command as the player with permission level 4. The "^ ^ ^3"
            // local coordinates place soul particles 3 blocks along the player's view direction,
            // and "@s" limits it to the executing player.
            serverLevel.m_7654_().m_129892_().m_230957_(
                new CommandSourceStack(
                    CommandSource.f_80164_,
                    player.m_20182_(),
                    player.m_20155_(),
                    serverLevel,
                    4,
                    player.m_7755_().getString(),
                    player.m_5446_(),
                    serverLevel.m_7654_(),
                    player),
                "particle soul ^ ^ ^3 0.1 0.1 0.1 0 2 normal @s");
        }
    }

    /**
     * Called every tick after the charge phase. It reads cnt1 before incrementing it, so the
     * checks below see 0 to 19 while the stored value runs 1 to 20.
     */
    private static void animateUzumakiCharge(LevelAccessor world, double x, double y, double z, 
            ServerPlayer player, double cnt9) {
        // Increment cnt1 (animation timer)
        double cnt1 = player.getPersistentData().m_128459_("cnt1");
        player.getPersistentData().m_128347_("cnt1", cnt1 + 1.0);

        // Calculate position in front of player
        double yaw = Math.toRadians(player.m_146908_() + 90.0F);
        double pitch = Math.toRadians(0.0);
        // Negative distance flips the offset; with width 0.6 it is -3.6. The angle is the player's
        // yaw plus 90 degrees and pitch is fixed at 0, so height is always three quarters of the
        // player's height.
        double distance = (-3.0f) - player.m_20205_();

        // Example: yaw 0 gives an angle of 90 degrees, cos 0 and sin 1, so x is unchanged and z
        // moves by -3.6.
        double xPos = player.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * distance;
        double yPos = player.m_20186_() + player.m_20206_() * 0.75 + Math.sin(pitch) * -1.0 * distance;
        double zPos = player.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * distance;

        // Stored on the player because spawnUzumakiEntity reads these coordinates later instead of
        // recomputing them. The last animation tick therefore decides where the entity appears.
        player.getPersistentData().m_128347_("x_pos", xPos);
        player.getPersistentData().m_128347_("y_pos", yPos);
        player.getPersistentData().m_128347_("z_pos", zPos);

        // Apply slowness effect
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 4, false, false));

        // Spawn charging particles
        if (cnt1 < 20.0) {
            if (world instanceof ServerLevel serverLevel) {
                // Progress scales the particle count and spread with the pre-increment cnt1. At 0
                // it spawns 0 particles; at 19 it is about 0.974, giving 48 and 24 particles with
                // a spread of about 1.46.
                double progress = cnt1 / 19.5;
                serverLevel.m_8767_(ParticleTypes.f_123760_, xPos, yPos + 2.0, zPos, 
                    (int) (50.0 * progress), 1.5 * progress, 1.5 * progress, 1.5 * progress, 0.0);
                serverLevel.m_8767_(ParticleTypes.f_123746_, xPos, yPos + 2.0, zPos, 
                    (int) (25.0 * progress), 1.5 * progress, 1.5 * progress, 1.5 * progress, 0.0);
            }

            // Drain cursed energy on first tick
            if (player.getPersistentData().m_128459_("cnt2") == 0.0) {
                // cnt2 acts as a once-only latch, so the 700 cursed-energy charge and the effects
                // below are applied on a single tick per activation.
                player.getPersistentData().m_128347_("cnt2", 1.0);
                
                JujutsucraftModVariables.PlayerVariables playerVars =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (playerVars != null) {
                    playerVars.PlayerCursePowerChange -= 700.0;
                    playerVars.syncPlayerVariables(player);
                }
                
                // Cooldown length is twice the player's stored COOLDOWN_TICKS value; for example
                // 100 gives 200 ticks.
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 
                    (int)(player.getPersistentData().m_128459_("COOLDOWN_TICKS") * 2.0), 0, false, false));
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 100, 0, false, false));
            }
        }

        // Play animation on the first animation tick
        if (cnt1 == 0.0 && !player.m_9236_().m_5776_()) {
            // The pre-increment cnt1 is 0 only on the first animation tick, so the animation
            // starts once.
            PlayAnimationProcedure.execute(world, player);
        }

        // If cnt1 > 100, cancel
        if (cnt1 > 100.0) {
            player.getPersistentData().m_128347_("skill", 0.0);
        }
    }

    private static void executeUzumakiConsumption(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        // Any mode other than special or riffraff, including an unset one, falls through to the
        // regular path.
        String mode = player.getPersistentData().m_128461_(UZUMAKI_MODE_KEY);
        
        if (UZUMAKI_MODE_SPECIAL.equals(mode)) {
            executeSpecialConsumption(world, x, y, z, player);
        } else if (UZUMAKI_MODE_RIFFRAFF.equals(mode)) {
            executeRiffRaffConsumption(world, x, y, z, player);
        } else {
            executeRegularConsumption(world, x, y, z, player);
        }
        
        // Reset skill to 0
        player.getPersistentData().m_128347_("skill", 0.0);
    }

    /**
     * Power per grouped spirit depends on grade. Example: 3 SEMI_1 and 5 GRADE_3 give 3*20 + 5*2 =
     * 70, and every grouped entry is consumed in full.
     */
    private static void executeRegularConsumption(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        // Calculate total power from all grouped spirits
        int totalPower = 0;
        List<GetoStorageService.GroupedSpirit> grouped = GetoStorageService.getGroupedSpirits(player);
        for (GetoStorageService.GroupedSpirit g : grouped) {
            int powerPerSpirit = switch (g.grade()) {
                case SEMI_1 -> 20;
                case GRADE_2 -> 10;
                case SEMI_2 -> 5;
                case GRADE_3 -> 2;
                default -> 1;
            };
            totalPower += g.count() * powerPerSpirit;
            // Consume grouped spirits
            GetoStorageService.consumeGroupedSpirits(player, g.grade(), g.count());
        }
        
        // Without grouped spirits, consume named non-Special Grade spirits (destructive)
        if (totalPower == 0) {
            // Fallback when no grouped spirits gave power. It takes named non-Special-Grade
            // spirits that have a technique id above 0 and whose extraction succeeds. Each adds
            // its hp capped at 200 and is removed; spirits whose extraction fails stay stored.
            List<GetoStorageService.StoredSpirit> named = GetoStorageService.getNamedSpirits(player);
            for (GetoStorageService.StoredSpirit s : named) {
                // Skip Special Grades
                if (s.grade() == GetoSpiritRegistry.Grade.SPECIAL_GRADE) {
                    continue;
                }
                if (s.techniqueId() > 0) {
                    if (GetoExtractionService.extractTechnique(player, s.techniqueId(), s.name())) {
                        totalPower += (int) Math.min(s.hp(), 200.0);
                        GetoStorageService.removeNamedSpirit(player, s.slot());
                        // The limit is checked after adding, so the total can pass 400. Example:
                        // hp 150, 300 and 180 give 150 + 200 + 180 = 530 before the loop stops.
                        if (totalPower >= 400) break;
                    }
                }
            }
        }
        
        // Nothing is spawned here, but tickUzumaki still clears the charge state afterwards, and
        // the cursed energy drained at the start is not returned.
        if (totalPower <= 0) {
            player.m_5661_(Component.m_237113_("§cNo eligible curses available for Uzumaki."), true);
            return;
        }
        
        // Spawn Uzumaki entity
        spawnUzumakiEntity(world, x, y, z, player, totalPower);
    }

    /**
     * Uses the same grade weights as the regular path, but with no named-spirit fallback.
     */
    private static void executeRiffRaffConsumption(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        // Calculate total power from all grouped spirits
        int totalPower = 0;
        List<GetoStorageService.GroupedSpirit> grouped = GetoStorageService.getGroupedSpirits(player);
        for (GetoStorageService.GroupedSpirit g : grouped) {
            int powerPerSpirit = switch (g.grade()) {
                case SEMI_1 -> 20;
                case GRADE_2 -> 10;
                case SEMI_2 -> 5;
                case GRADE_3 -> 2;
                default -> 1;
            };
            totalPower += g.count() * powerPerSpirit;
            // Consume grouped spirits
            GetoStorageService.consumeGroupedSpirits(player, g.grade(), g.count());
        }
        
        if (totalPower <= 0) {
            player.m_5661_(Component.m_237113_("§cNo grouped curses available for Riff-Raff Uzumaki."), true);
            return;
        }
        
        // Raises small totals to 400; for example 70 becomes 400 and the entity gets 800 hp.
        totalPower = Math.max(totalPower, 400); // Minimum power 400
        
        spawnUzumakiEntity(world, x, y, z, player, totalPower);
    }

    private static void executeSpecialConsumption(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        // The slot was checked at start, but the spirit is looked up again here. It could have
        // been removed, replaced or summoned during the charge.
        int targetSlot = player.getPersistentData().m_128451_(UZUMAKI_TARGET_SLOT_KEY);
        List<GetoStorageService.StoredSpirit> spirits = GetoStorageService.getNamedSpirits(player);
        GetoStorageService.StoredSpirit target = null;
        
        for (GetoStorageService.StoredSpirit s : spirits) {
            if (s.slot() == targetSlot) {
                target = s;
                break;
            }
        }
        
        // Each failed check returns without a message or spawn, while tickUzumaki still resets the
        // state.
        if (target == null || target.grade() != GetoSpiritRegistry.Grade.SPECIAL_GRADE) {
            return;
        }
        
        if (GetoSummonHandler.isSpiritSummoned(player, targetSlot)) {
            return;
        }
        
        // Extract technique
        if (!GetoExtractionService.extractTechnique(player, target.techniqueId(), target.name())) {
            return;
        }
        
        // Remove the Special Grade spirit (destructive)
        GetoStorageService.removeNamedSpirit(player, targetSlot);
        // Refreshes the player's cycler display after the named spirit list has changed.
        CyclerDisplayService.syncToPlayer(player, false);
        
        // Calculate power from Special Grade HP
        int power = (int) Math.max(target.hp(), 400.0); // Minimum 400
        
        // Spawn Uzumaki
        spawnUzumakiEntity(world, x, y, z, player, power);
    }

    /**
     * Spawns at the coordinates stored by animateUzumakiCharge, so it depends on that method
     * having run at least once for this activation. The world argument x, y and z are not used for
     * placement.
     */
    private static void spawnUzumakiEntity(LevelAccessor world, double x, double y, double z, 
            ServerPlayer player, int power) {
        if (world instanceof ServerLevel serverLevel) {
            double xPos = player.getPersistentData().m_128459_("x_pos");
            double yPos = player.getPersistentData().m_128459_("y_pos");
            double zPos = player.getPersistentData().m_128459_("z_pos");

            Entity entity = ((EntityType<?>) JujutsucraftModEntities.UZUMAKI.get()).m_262496_(
                serverLevel, BlockPos.m_274561_(xPos, yPos, zPos), MobSpawnType.MOB_SUMMONED);
            // The entity type's spawn call may yield no entity; in that case the consumed spirits
            // are not returned.
            if (entity == null) return;
            
            // Random facing between 0 and 360 degrees from the level's random source.
            entity.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);

            if (entity instanceof LivingEntity living) {
                SetRangedAmmoProcedure.execute(player, living);
            }

            // Base 400 HP + power
            double hp = 400 + power;
            if (entity instanceof LivingEntity living) {
                AttributeInstance attr = living.m_21051_(Attributes.f_22276_);
                if (attr != null) {
                    // The maximum-health attribute is set before current health, so the new health
                    // value is not limited by the entity's default maximum.
                    attr.m_22100_(hp);
                }
                living.m_21153_((float) hp);
            }

            // The power is recorded on the entity's own persistent data under a namespaced key for
            // code that reads it later.
            entity.getPersistentData().m_128347_("aurolith:uzumaki_power", power);
        }
    }

    /**
     * Check if Uzumaki is currently active for a player.
     */
    public static boolean isUzumakiActive(ServerPlayer player) {
        double skill = player.getPersistentData().m_128459_("skill");
        // Reports active whenever skill is 1815 or 1816, whatever the active flag says.
        return skill == 1815.0 || skill == 1816.0;
    }
}
