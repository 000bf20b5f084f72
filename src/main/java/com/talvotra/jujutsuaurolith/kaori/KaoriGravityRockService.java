package com.talvotra.jujutsuaurolith.kaori;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Gravity-rock service for Kaori: summons a {@code jujutsucraft:rock_fragment} entity, holds it
 * briefly in front of the player, floats it up to a hover height, and on {@link #crashAll}
 * slams it straight down, hitting entities on the way and exploding on landing.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class KaoriGravityRockService {

    /**
     * Also read by pierce so that a rock never hits another gravity rock, its own included.
     */
    public static final String ROCK_MARKER_KEY = "aurolith:gp_rock";
    // Cap how many gravity-rock fragments one sorcerer can have simultaneously aloft. Each
    // summon over the cap despawns the owner's oldest fragment first.
    private static final int MAX_ROCKS_PER_OWNER = 3;
    // CE cost to call a gravity rock.
    public static final double ROCK_SUMMON_CE_COST = 200.0;

    // Persistent NBT slot names - prefixed with `aurolith:` to avoid collisions with other
    // NBT slots on the rock entity.
    private static final String OWNER_KEY = "aurolith:gp_owner";

    /**
     * Phase numbers are stored as ints in entity NBT, so existing values must keep their meaning.
     */
    private static final String PHASE_KEY = "aurolith:gp_phase";

    private static final String HOVER_Y_KEY = "aurolith:gp_hover_y";

    private static final String AGE_KEY = "aurolith:gp_age";

    private static final String SIZE_KEY = "aurolith:gp_size";

    private static final String HIT_IDS_KEY = "aurolith:gp_hit_ids";

    /** Rise above the ground, then hover until {@link #crashAll} launches it. */
    static final int PHASE_FLOAT = 0;
    static final int PHASE_HOVER = 1;

    /** Falls straight down, hitting entities it passes; landing or hitting a wall explodes it. */
    static final int PHASE_SLAM = 2;

    /** Rubble left where it landed until it despawns. */
    static final int PHASE_REST = 3;

    /**
     * The rock sits just in front of the player's hand for a few ticks after summoning.
     */
    static final int PHASE_HELD = 4;

    /** Age at which a held rock is released to float up. Held rocks do not spin. */
    private static final String HELD_UNTIL_AGE_KEY = "aurolith:gp_held_until";

    static final int ROCK_GET_TICKS = 4;

    /** Where the rock sits relative to the player while held (look * this, then up). */
    private static final double HAND_ANCHOR_FORWARD = 0.45D;

    private static final double HAND_ANCHOR_UP = 0.55D;

    private static final double HOVER_HEIGHT = 20.0D;

    private static final double RISE_SPEED = 0.25D;

    private static final double SLAM_SPEED = -1.2D;

    // 400 deg/sec.
    static final float SPIN_DEG_PER_TICK = 20.0F;

    private static final int MAX_AGE_TICKS = 1200; // 60 s safety cap.

    /**
     * Each owner's list is in summon order, so index 0 is always the oldest rock. Dead rocks are
     * pruned by the server tick, and owners left with no rocks are dropped.
     */
    private static final Map<UUID, List<Entity>> ROCKS_BY_OWNER = new HashMap<>();

    private KaoriGravityRockService() {
    }

    /**
     * Tag {@code rock} with the gravity-rock state for {@code owner} (hovering
     * {@link #HOVER_HEIGHT} above {@code baseY}) and track it. Once the owner has the maximum
     * number of rocks out, the oldest ones are despawned first.
     */
    public static void register(ServerPlayer owner, Entity rock, double baseY, double size) {
        CompoundTag tag = rock.getPersistentData();
        tag.m_128379_(ROCK_MARKER_KEY, true);
        tag.m_128362_(OWNER_KEY, owner.m_20148_());
        tag.m_128405_(PHASE_KEY, PHASE_FLOAT);
        tag.m_128347_(HOVER_Y_KEY, baseY + HOVER_HEIGHT);
        tag.m_128347_(SIZE_KEY, size);
        tag.m_128388_(HIT_IDS_KEY, new long[0]);
        List<Entity> list = ROCKS_BY_OWNER.computeIfAbsent(owner.m_20148_(), k -> new ArrayList<>());
        // Evicts until there is room for one more, so after the add an owner has at most
        // MAX_ROCKS_PER_OWNER rocks. Already-removed entries count toward the cap until the next
        // tick prunes them.
        while (list.size() >= MAX_ROCKS_PER_OWNER) {
            Entity old = list.remove(0);
            despawn(old, true);
        }
        list.add(rock);
    }

    /** Launch every held, floating or hovering gravity rock {@code player} has out at once. */
    public static void crashAll(ServerPlayer player) {
        List<Entity> list = ROCKS_BY_OWNER.get(player.m_20148_());
        if (list == null || list.isEmpty())
            return;
        for (Entity rock : new ArrayList<>(list)) {
            if (rock.m_213877_())
                continue;
            int phase = rock.getPersistentData().m_128451_(PHASE_KEY);
            if (phase == PHASE_HELD || phase == PHASE_FLOAT || phase == PHASE_HOVER) {
                rock.getPersistentData().m_128405_(PHASE_KEY, PHASE_SLAM);
                // Flags the rock so its movement is resent to clients. The same pattern is used
                // after every move.
                rock.f_19864_ = true;
            }
        }
    }

    /**
     * Summon one gravity rock in front of {@code player}. The rock's HP and size scale with the
     * charge factor {@code range}, and it drains {@link #ROCK_SUMMON_CE_COST} CE up front;
     * nothing is summoned if the player has less CE than that.
     */
    public static void spawn(ServerPlayer player, double range) {
        ServerLevel world = player.m_284548_();
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, Direction.UP)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // Checked before anything is created. The cost is only charged at the end, once the entity
        // exists, so a failed spawn costs nothing.
        if (vars.PlayerCursePower < ROCK_SUMMON_CE_COST)
            return;
        // Hover height is measured from this ground level, not from the player's feet. For
        // example, a player standing on ground at y 64 gets a hover target of 84.
        double worldGroundY = snapToSurface(world, player.m_20185_(), player.m_20186_(), player.m_20189_());
        Vec3 base = new Vec3(player.m_20185_(), worldGroundY, player.m_20189_());

        Entity rock = ((EntityType) JujutsucraftModEntities.ROCK_FRAGMENT.get()).m_262451_(world, null, null,
                BlockPos.m_274561_(base.f_82479_, base.f_82480_, base.f_82481_),
                MobSpawnType.MOB_SUMMONED, false, false);
        if (rock == null || !(rock instanceof LivingEntity living))
            return;
        rock.m_146922_(world.f_46441_.m_188501_() * 360.0F); // random start yaw.
        SetRangedAmmoProcedure.execute(player, rock);
        rock.getPersistentData().m_128379_("kronos:technique_origin", true);
        // HP + size scale with the charge factor, floored at zero.
        double f = Math.max(range, 0.0D);
        double hp = 20.0D + f * 12.0D;
        AttributeInstance maxHp = living.m_21051_(Attributes.f_22276_);
        if (maxHp != null)
            maxHp.m_22100_(hp);
        living.m_21153_((float) hp);
        double size = (0.75D + world.f_46441_.m_188500_() * 0.5D) * (1.0D + f * 0.4D);
        AttributeInstance sizeAttr = living.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr != null)
            sizeAttr.m_22100_(size);
        // register sets PHASE_FLOAT and may evict the oldest rock. The next lines move the rock to
        // the hand and override the phase to HELD.
        register(player, rock, base.f_82480_, size);
        Vec3 hand = handAnchor(player);
        rock.m_6021_(hand.f_82479_, hand.f_82480_, hand.f_82481_);
        rock.getPersistentData().m_128405_(PHASE_KEY, PHASE_HELD);
        // AGE_KEY is absent on a fresh rock and reads as 0, so the rock is released at age 4. This
        // is stored as a long and read back with the long getter.
        rock.getPersistentData().m_128356_(HELD_UNTIL_AGE_KEY,
                (rock.getPersistentData().m_128451_(AGE_KEY) + ROCK_GET_TICKS));

        ChangeCurseEnergyProcedure.execute(player, -ROCK_SUMMON_CE_COST);
        // Gravity and AI are turned off so that only tickRock moves the rock.
        rock.m_20242_(true);
        if (rock instanceof Mob m)
            m.m_21557_(true);
        world.m_7967_(rock);
        KaoriLapseGravityHandler.playGravitySound(world, rock.m_20185_(), rock.m_20186_(), rock.m_20189_());
    }

    // Walks up or down (at most 16 steps) to the first air block resting on a solid one.
    private static double snapToSurface(ServerLevel world, double cx, double cy, double cz) {
        BlockPos mp = BlockPos.m_274561_(cx, cy, cz);
        // Climbs through solid blocks and descends through air. If no air-over-solid spot is found
        // within 16 steps, the player's own y is kept.
        for (int i = 0; i < 16; i++) {
            if (world.m_8055_(mp).m_60795_() && !world.m_8055_(mp.m_7495_()).m_60795_())
                return mp.m_123342_();
            mp = world.m_8055_(mp).m_60795_() ? mp.m_7495_() : mp.m_7494_();
        }
        return cy;
    }

    /** Where a held rock hangs: at the player's eye height, pushed out along their gaze and
     * raised slightly. */
    private static Vec3 handAnchor(ServerPlayer player) {
        Vec3 look = player.m_20252_(1.0F);
        Vec3 chest = new Vec3(player.m_20185_(), player.m_20188_(), player.m_20189_());
        return chest.m_82549_(look.m_82490_(HAND_ANCHOR_FORWARD)).m_82520_(0.0D, HAND_ANCHOR_UP, 0.0D);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so rocks advance once per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        if (ROCKS_BY_OWNER.isEmpty())
            return;
        for (ServerLevel world : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
            for (List<Entity> list : new ArrayList<>(ROCKS_BY_OWNER.values())) {
                Iterator<Entity> it = list.iterator();
                while (it.hasNext()) {
                    Entity rock = it.next();
                    // Rocks in other levels are skipped here and ticked when their own level comes
                    // up, so each live rock ticks exactly once per server tick.
                    if (rock.m_213877_() || rock.m_9236_() != world) {
                        if (rock.m_213877_())
                            it.remove();
                        continue;
                    }
                    tickRock(world, rock);
                }
            }
        }
        // Keeps the isEmpty early-out above accurate.
        ROCKS_BY_OWNER.values().removeIf(List::isEmpty);
    }

    private static void tickRock(ServerLevel world, Entity rock) {
        CompoundTag tag = rock.getPersistentData();
        // Age counts up in every phase, including HELD and REST, and is stored on the rock itself.
        int age = tag.m_128451_(AGE_KEY) + 1;
        tag.m_128405_(AGE_KEY, age);
        int phase = tag.m_128451_(PHASE_KEY);
        if (rock.m_20186_() < world.m_141937_())
            {
            despawn(rock, true);
            return;
        }
        // The cap only ends rocks that never get launched. SLAM ends by exploding and REST by its
        // own timer.
        if (age > MAX_AGE_TICKS && phase != PHASE_SLAM && phase != PHASE_REST)
            {
            despawn(rock, true);
            return;
        }
        switch (phase) {
            case PHASE_FLOAT -> {
                double hover = tag.m_128459_(HOVER_Y_KEY);
                // Stops within one step of the target. For a target of 84, a rock at 83.8 switches
                // to HOVER instead of overshooting. Movement collides, so a ceiling can stall the
                // rise until the age cap.
                if (rock.m_20186_() < hover - RISE_SPEED) {
                    rock.m_6478_(MoverType.SELF, new Vec3(0.0D, RISE_SPEED, 0.0D));
                } else {
                    tag.m_128405_(PHASE_KEY, PHASE_HOVER);
                }
                spinAirborneRock(rock);
                rock.f_19864_ = true;
            }
            case PHASE_HOVER -> {

                // The offset is per-tick motion, not a position. Over a period of about 42 ticks
                // it nets to zero, swaying the rock roughly ±0.33 blocks.
                double bob = 0.05D * Math.sin(age * 0.15D);
                rock.m_6478_(MoverType.SELF, new Vec3(0.0D, bob, 0.0D));
                spinAirborneRock(rock);
                rock.f_19864_ = true;
            }
            case PHASE_SLAM -> {
                // At 1.2 blocks per tick, a 20-block drop takes about 17 ticks.
                rock.m_6478_(MoverType.SELF, new Vec3(0.0D, SLAM_SPEED, 0.0D));
                spinAirborneRock(rock);
                rock.f_19864_ = true;
                // Pierce runs before the landing check, so entities touched on the final tick are
                // hit before the blast.
                pierce(world, rock, tag);
                if (rock.m_20096_() || rock.f_19862_)
                    explode(world, rock, tag);
            }
            case PHASE_REST -> {
                if (age >= tag.m_128454_(REST_END_KEY))
                    despawn(rock, true);
            }
            case PHASE_HELD -> {
                ServerPlayer owner = resolveOwner(world, tag);
                // resolveOwner only searches this level. A missing or cross-level owner releases
                // the rock early instead of leaving it stuck.
                if (owner == null || age >= tag.m_128454_(HELD_UNTIL_AGE_KEY)) {
                    tag.m_128405_(PHASE_KEY, PHASE_FLOAT);
                    return;
                }
                Vec3 anchor = handAnchor(owner);
                rock.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
                rock.f_19864_ = true;
            }
            // Any unknown phase value despawns the rock.
            default -> {
                despawn(rock, true);
            }
        }
    }

    private static void spinAirborneRock(Entity rock) {
        rock.m_146922_(rock.m_146908_() + SPIN_DEG_PER_TICK);
    }

    // 75% of the rock's max HP; 15 if it has no max-health attribute.
    static double rockBaseDamage(Entity rock) {
        if (rock instanceof LivingEntity le) {
            AttributeInstance a = le.m_21051_(Attributes.f_22276_);
            if (a != null)
                return a.m_22135_() * 0.75D;
        }
        return 15.0D;
    }

    private static void pierce(ServerLevel world, Entity rock, CompoundTag tag) {
        // Entity ids are stored as longs, one per victim, so each entity is hit at most once per
        // rock.
        long[] hit = tag.m_128467_(HIT_IDS_KEY);
        ServerPlayer owner = resolveOwner(world, tag);
        AABB sweep = rock.m_20191_().m_82400_(0.4);
        for (Entity e : world.m_45933_((Entity) null, sweep))
            {
            if (!(e instanceof LivingEntity)) {
                continue;
            }
            if (e == rock || e == owner)
                {
                continue;
            }
            // Entities under the infinity effect are never struck.
            if (((LivingEntity) e).m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT
                    .get()))
                {
                continue;
            }
            if (e.getPersistentData().m_128471_(ROCK_MARKER_KEY))
                {
                continue;
            }
            boolean already = false;
            for (long id : hit) {
                if (id == e.m_19879_()) {
                    already = true;
                    break;
                }
            }
            if (already) {
                continue;
            }
            hit = append(hit, e.m_19879_());
            // The hit is written back before the attack fires, so a victim is never hit twice even
            // if the attack call fails.
            tag.m_128388_(HIT_IDS_KEY, hit);

            // Stamp the attack fields, then fire the ranged attack at the victim's middle.
            stampRockAttack(world, rock, rockBaseDamage(rock), 0.3, 1.0, -0.5);
            RangeAttackProcedure.execute(world, e.m_20185_(), e.m_20186_() + ((LivingEntity) e).m_20206_() * 0.5, e.m_20189_(), rock);
            clearRockTechniqueState(rock);
        }
    }

    private static void explode(ServerLevel world, Entity rock, CompoundTag tag) {
        double size = tag.m_128459_(SIZE_KEY);
        // The blast radius is twice the size, clamped to 3 to 6 blocks. Size 1.35 gives 3, size
        // 2.25 gives 4.5, and size 3 or more gives 6.
        double radius = Math.min(Math.max(size * 2.0D, 3.0D), 6.0D);
        KaoriLapseGravityHandler.playGravitySound(world, rock.m_20185_(), rock.m_20186_(), rock.m_20189_());
        world.m_8767_(ParticleTypes.f_123812_, rock.m_20185_(), rock.m_20186_() + 0.5D,
                rock.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Particle count scales with radius. A radius of 4.5 gives 18 particles.
        world.m_8767_(ParticleTypes.f_123813_, rock.m_20185_(), rock.m_20186_() + 0.5D,
                rock.m_20189_(), (int) Math.round(radius * 4.0D), radius, radius * 0.5D, radius, 0.0D);
        // AoE damage to anything in radius.
        stampRockAttack(world, rock, rockBaseDamage(rock), 0.4, radius, -0.75);
        RangeAttackProcedure.execute(world, rock.m_20185_(), rock.m_20186_() + 0.5D, rock.m_20189_(), rock);
        clearRockTechniqueState(rock);
        // Leave the rubble where it landed until the rest timer runs out.
        tag.m_128405_(PHASE_KEY, PHASE_REST);
        // Rubble stays for REST_TICKS (100 ticks, 5 s) after landing.
        tag.m_128356_(REST_END_KEY, (tag.m_128451_(AGE_KEY) + REST_TICKS));
    }

    static final int REST_TICKS = 100;

    private static final String REST_END_KEY = "aurolith:gp_rest_end";

    /**
     * Stamp the rock with the knockback/damage fields plus {@code attack=true}, reach, and a
     * fresh {@code effect=0}, and give it the owner's Strength effect if the owner has one.
     */
    private static void stampRockAttack(ServerLevel world, Entity rock, double damage, double knockback, double range,
                                        double yKnockback) {

        CompoundTag nbt = rock.getPersistentData();
        nbt.m_128347_("x_knockback", 0.0D);
        nbt.m_128347_("y_knockback", yKnockback);
        nbt.m_128347_("z_knockback", 0.0D);
        nbt.m_128347_("Damage", damage);
        nbt.m_128347_("knockback", knockback);
        // Pierce reach (1 block) for the sweep, blast radius for the explosion.
        nbt.m_128347_("Range", range);
        nbt.m_128347_("effect", 0.0D);
        nbt.m_128379_("attack", true);

        // Copy the owner's Strength effect onto the rock so the attack scales with it.
        ServerPlayer owner = resolveOwner(world, nbt);
        if (owner != null && rock instanceof LivingEntity le) {
            MobEffectInstance strength = owner
                    .m_21124_(MobEffects.f_19600_);
            if (strength != null)
                {
                // The copy keeps the owner's amplifier, lasts 40 ticks and hides its particles. It
                // is stripped again right after the attack.
                le.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_, 40, strength.m_19564_(), false, false));
            }
        }
    }

    private static void clearRockTechniqueState(Entity rock) {
        if (rock instanceof LivingEntity le) {
            le.m_21195_(MobEffects.f_19600_);
        }
        rock.getPersistentData().m_128347_("effect", -1.0D);
    }

    private static ServerPlayer resolveOwner(ServerLevel world, CompoundTag tag) {
        // A rock without an owner tag never resolves an owner. Its attacks then skip the Strength
        // copy, and a held rock is released at once.
        if (!tag.m_128403_(OWNER_KEY))
            return null;
        Entity e = world.m_8791_(tag.m_128342_(OWNER_KEY));
        return (e instanceof ServerPlayer) ? (ServerPlayer) e : null;
    }

    private static void despawn(Entity rock, boolean brief) {
        // Puff particles only appear on the server side and only when requested. The entity is
        // always discarded.
        if (rock.m_9236_() instanceof ServerLevel sw && brief)
            sw.m_8767_(ParticleTypes.f_123759_, rock.m_20185_(),
                    rock.m_20186_() + rock.m_20206_() * 0.5D, rock.m_20189_(), 10, 0.3D, 0.3D, 0.3D,
                    0.02D);
        rock.m_146870_();
    }

    @SubscribeEvent
    public static void onOwnerLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logout, death and dimension change all clear every rock the player owns.
        despawnAll(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onOwnerDeath(LivingDeathEvent e) {
        // Fires for every living death, but only player deaths own rocks.
        if (e.getEntity() instanceof ServerPlayer sp)
            despawnAll(sp.m_20148_());
    }

    @SubscribeEvent
    public static void onOwnerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        despawnAll(e.getEntity().m_20148_());
    }

    private static void despawnAll(UUID owner) {
        // Removed from the map first, so the tick loop no longer sees these rocks.
        List<Entity> list = ROCKS_BY_OWNER.remove(owner);
        if (list == null)
            return;
        for (Entity rock : list) {
            if (!rock.m_213877_())
                despawn(rock, true);
        }
    }

    /**
     * Returns a new array one longer than the input. The input array is left unchanged.
     */
    private static long[] append(long[] src, int id) {
        long[] dst = new long[src.length + 1];
        System.arraycopy(src, 0, dst, 0, src.length);
        dst[src.length] = id;
        return dst;
    }

}
