package com.talvotra.jujutsuaurolith.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Floor mechanics of incomplete domains.
 *
 * <ul>
 *   <li><b>Jogo floor damage:</b> every {@link #JOGO_DAMAGE_INTERVAL} ticks per entity, the
 *       caster's {@code Damage}, {@code knockback} and {@code attack} persistent data are
 *       temporarily set, {@code DamageFixProcedure.execute(caster)} computes the final
 *       {@code Damage} value, the fields are restored and the value is applied with a
 *       {@code jujutsucraft:damage_curse} {@code DamageSource}.</li>
 *   <li><b>Megumi slowdown:</b> reduces the horizontal velocity of any non-caster entity
 *       standing on a Megumi floor cell.</li>
 *   <li><b>Megumi floor restore:</b> raises living entities out of a cell whose old block
 *       has been captured.</li>
 * </ul>
 */
public final class IncompleteDomainFloorService {

    public static final double JOGO_SKILL_DOMAIN = 4.0;
    public static final double MEGUMI_SKILL_DOMAIN = 6.0;

    private static final String MEGUMI_DOMAIN_ID_KEY = "aurolith:domain_id";

    public static final String CASTER_TAG_KEY = "caster";

    /** Ticks an entity waits between two Jogo floor hits. */
    public static final int JOGO_DAMAGE_INTERVAL = 20;

    public static final double MEGUMI_SINK_DEPTH = 0.125;

    /** {@code forge:not_living} entity type tag. */
    private static final TagKey<EntityType<?>> NOT_LIVING_TAG = TagKey.m_203882_(
            Registries.f_256939_, ResourceLocation.parse("forge:not_living"));

    /**
     * Per-entity cooldown tracking: UUID → accumulated ticks.
     */
    private static final Map<UUID, Integer> JOGO_COOLDOWN =
            new HashMap<>();

    public static final double MEGUMI_SOUL_SAND_SPEED_FACTOR = 0.4;

    private static final String OLD_BLOCK_KEY = "old_block";

    private static final double RAISE_EPSILON = 1.0e-7;
    private static final double MAX_RAISE_DEFICIT = 0.25;

    private IncompleteDomainFloorService() {}

    /**
     * Returns null when the block entity is missing, the caster tag is empty or not a UUID, no
     * entity has that UUID, or the caster is not flagged as an incomplete domain.
     */
    public static Entity resolveCaster(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return null;
        String casterId = be.getPersistentData().m_128461_(CASTER_TAG_KEY);
        if (casterId.isEmpty()) return null;
        Entity caster;
        try {
            caster = level.m_8791_(UUID.fromString(casterId));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        if (caster == null) return null;
        return IncompleteDomainUtil.isIncompleteDomain(caster) ? caster : null;
    }

    public static boolean isJogoDomain(Entity caster) {
        // Exact double comparison: only a stored value of exactly 4.0 counts.
        return caster.getPersistentData().m_128459_("skill_domain") == JOGO_SKILL_DOMAIN;
    }

    // ─── Jogo floor damage ────────────────────────────────────────────────────

    /**
     * Clears all per-entity Jogo cooldowns.
     */
    public static void clearJogoCooldowns() {
        JOGO_COOLDOWN.clear();
    }

    /**
     * Returns {@code true} if the caster entity is currently running the Megumi
     * domain (skill_domain == 6.0).
     */
    public static boolean isMegumiDomain(Entity caster) {
        return caster.getPersistentData().m_128459_("skill_domain") == MEGUMI_SKILL_DOMAIN;
    }

    /**
     * Applies the Jogo floor damage to {@code entity}.
     *
     * <h3>Flow:</h3>
     * <ol>
     *   <li>Check per-entity cooldown; skip if interval not yet reached.</li>
     *   <li>Snapshot the three persistent-data fields we touch.</li>
     *   <li>Set base damage 9, no knockback and the attack flag.</li>
     *   <li>Run {@link DamageFixProcedure}, read the computed {@code Damage} value.</li>
     *   <li>Restore the three snapshotted fields.</li>
     *   <li>Apply the value with a {@code jujutsucraft:damage_curse} {@code DamageSource}.</li>
     * </ol>
     *
     * @return the final damage amount applied (0 if on cooldown)
     */
    public static float applyJogoDamage(ServerLevel level, Entity entity, Entity caster, BlockPos pos) {
        UUID entityId = entity.m_20148_();

        // Unknown entities start at the full interval, so the first contact hits at once. After a
        // hit the count restarts at 0 and rises one per call, so the next hit lands on the 21st
        // call (counts 0 through 19 are skipped). Entries are keyed by entity only and are removed
        // only by clearJogoCooldowns.
        int tick = JOGO_COOLDOWN.getOrDefault(entityId, JOGO_DAMAGE_INTERVAL);
        if (tick < JOGO_DAMAGE_INTERVAL) {
            JOGO_COOLDOWN.put(entityId, tick + 1);
            return 0.0f;
        }
        // The cooldown resets before the damage calculation. If DamageFixProcedure throws, this
        // hit is still spent and no damage is applied.
        JOGO_COOLDOWN.put(entityId, 0);

        // These snapshots let the caster's own Damage, knockback and attack values survive this
        // borrowed calculation. The finally block restores them even when the procedure throws.
        double savedDamage = caster.getPersistentData().m_128459_("Damage");
        double savedKnockback = caster.getPersistentData().m_128459_("knockback");
        boolean savedAttack = caster.getPersistentData().m_128471_("attack");

        // 9.0 is only the input to DamageFixProcedure. The amount applied is whatever it leaves in
        // Damage.
        caster.getPersistentData().m_128347_("Damage", 9.0);
        caster.getPersistentData().m_128347_("knockback", 0.0);
        caster.getPersistentData().m_128379_("attack", true);

        double finalDamage;
        try {
            DamageFixProcedure.execute(caster);
            finalDamage = caster.getPersistentData().m_128459_("Damage");
        } finally {
            caster.getPersistentData().m_128347_("Damage", savedDamage);
            caster.getPersistentData().m_128347_("knockback", savedKnockback);
            caster.getPersistentData().m_128379_("attack", savedAttack);
        }

        // The hit is attributed to the caster, not to the floor block.
        DamageSource damageSource = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                                ResourceLocation.parse("jujutsucraft:damage_curse"))),
                caster);
        entity.m_6469_(damageSource, (float) finalDamage);
        return (float) finalDamage;
    }

    // ─── Megumi soul-sand slowdown ────────────────────────────────────────────

    /**
     * Applies a soul-sand density slowdown to the living entity standing on a
     * Megumi floor cell.
     */
    public static void applyMegumiSoulSand(LivingEntity entity) {
        Vec3 motion = entity.m_20184_();
        // Only the horizontal components are scaled; vertical motion is kept. The factor compounds
        // per call, e.g. 0.2 becomes 0.08, then 0.032.
        entity.m_20334_(motion.f_82479_ * MEGUMI_SOUL_SAND_SPEED_FACTOR,
                motion.f_82480_,
                motion.f_82481_ * MEGUMI_SOUL_SAND_SPEED_FACTOR);
    }

    public static void applyMegumiSoulSandIfMegumiFloor(Level level, BlockPos pos, LivingEntity entity) {
        if (!level.m_5776_()) return;
        if (!isMegumiFloorCell(level, pos)) return;
        // The caster is never slowed by its own floor.
        if (isFloorCaster(level, pos, entity)) return;
        applyMegumiSoulSand(entity);
    }

    public static boolean isFloorCaster(Level level, BlockPos pos, Entity entity) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        String casterId = be.getPersistentData().m_128461_(CASTER_TAG_KEY);
        // An empty caster tag matches no entity.
        return !casterId.isEmpty() && entity.m_20148_().toString().equals(casterId);
    }

    private static boolean isMegumiFloorCell(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        // Megumi cells store the skill number 6.0 under the domain id key. Any other value, or no
        // block entity, is not a Megumi cell.
        return be.getPersistentData().m_128459_(MEGUMI_DOMAIN_ID_KEY) == MEGUMI_SKILL_DOMAIN;
    }

    /**
     * Raises every eligible living entity inside a Megumi floor cell that has a captured
     * {@code old_block} up to the cell's restored top surface, so it is not left embedded
     * in the block.
     */
    public static void raiseMegumiFloorStandees(ServerLevel level, BlockPos cellPos, Entity exclude) {
        if (!isMegumiFloorCell(level, cellPos)) {
            return;
        }
        // Without a captured old block there is no restored surface to lift onto.
        if (!hasCapturedOldBlock(level, cellPos)) {
            return;
        }

        double x = cellPos.m_123341_();
        double y = cellPos.m_123342_();
        double z = cellPos.m_123343_();
        // The restored top is one block above the cell base; a cell at y=64 gives 65.0.
        double restoredTop = y + 1.0;
        AABB cell = new AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0);

        // Only entities inside the one-block cell box are checked. Domain expansion entities,
        // forge:not_living types and the excluded entity are never moved.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, cell, candidate ->
                candidate != exclude
                        && candidate.m_6084_()
                        && !candidate.m_20159_()
                        && !candidate.m_5833_()
                        && !(candidate instanceof DomainExpansionEntityEntity)
                        && !candidate.m_6095_().m_204039_(NOT_LIVING_TAG))) {
            raiseToRestoredTop(level, living, restoredTop);
        }
    }

    private static boolean hasCapturedOldBlock(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        return be != null && !be.getPersistentData().m_128461_(OLD_BLOCK_KEY).isEmpty();
    }

    private static void raiseToRestoredTop(ServerLevel level, LivingEntity entity, double restoredTop) {
        Vec3 velocity = entity.m_20184_();
        // Entities already moving upward are left alone.
        if (velocity.f_82480_ > 0.0) {
            return;
        }
        // Only shallow sinking is corrected. With the top at 65.0, feet at 64.8 (deficit 0.2) are
        // lifted; feet at 64.7 (deficit 0.3) or within 1e-7 of the top are not.
        double deficit = restoredTop - entity.m_20186_();
        if (deficit <= RAISE_EPSILON || deficit > MAX_RAISE_DEFICIT) {
            return;
        }

        Vec3 destination = new Vec3(entity.m_20185_(), restoredTop, entity.m_20189_());
        // The entity's current box is shifted by the same offset. The move is skipped if that box
        // would collide.
        AABB moved = entity.m_20191_().m_82383_(destination.m_82546_(entity.m_20182_()));
        if (!level.m_45756_(entity, moved)) {
            return;
        }

        if (entity instanceof ServerPlayer player) {
            // Players are repositioned through a separate path that also passes two rotation
            // values; other entities are moved directly.
            player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    entity.m_146908_(), entity.m_146909_());
        } else {
            entity.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            if (entity instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }
        // The velocity captured before the move is written back, so the lift does not change the
        // entity's motion.
        entity.m_20256_(velocity);
        entity.f_19812_ = true;
        entity.f_19864_ = true;
    }
}
