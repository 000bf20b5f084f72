/*
 * Server-side rules for domain barrier blocks: which living entity owns a block, how many hit
 * points it has, how hits and escapes wear it down, and how an opened spot is turned back into
 * barrier. Ownership comes from the block's "caster" tag, falling back to the nearest active
 * domain caster whose domain or cover area takes in the block. An attack is traced back through
 * projectile owners and "OWNER_UUID" tags to the living entity behind it. Damage is held by
 * BarrierBlockHp and wounded blocks by BarrierWoundedSet per owner; broken blocks go to
 * DomainBreakQueue while crack stages are broadcast through DomainBarrierBreakProgressData. State
 * is shared through persistent tags on block entities and entities, chiefly "caster", "old_block",
 * "old_barrier", the managed layer key and the cached attack origin, and the later methods raise
 * test shells, spawn test mobs and build a text report to try these rules by hand.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlackHoleEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.entity.MeteorEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.PureLoveCannonEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.mcreator.jujutsucraft.entity.YorozuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class DomainBarrierUtil {

    /**
     * Keys under which resolveAttackLivingEntity caches the resolved owner's UUID and its position
     * at capture time on the attack entity itself, so later hits by the same projectile skip the
     * owner walk while that owner still resolves.
     */
    private static final String DOMAIN_ORIGIN_OWNER_KEY = "jujutsucraft_aurelionite:domain_origin_owner";
    private static final String DOMAIN_ORIGIN_POS_X_KEY = "jujutsucraft_aurelionite:domain_origin_pos_x";
    private static final String DOMAIN_ORIGIN_POS_Y_KEY = "jujutsucraft_aurelionite:domain_origin_pos_y";
    private static final String DOMAIN_ORIGIN_POS_Z_KEY = "jujutsucraft_aurelionite:domain_origin_pos_z";
    /**
     * Caps the owner walk: if no living entity appears among the first eight entities of the
     * chain, starting with the attack itself, the walk ends with no owner.
     */
    private static final int MAX_ATTACK_OWNER_DEPTH = 8;
    private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
    /**
     * Native barrier marker: blocks in this tag, together with managed tracked blocks, count as
     * barrier in isBarrier and isDamageableBarrierBlock, and only ids in it pass
     * isBarrierBlockStateString.
     */
    static final TagKey<Block> BARRIER_TAG = BlockTags.create(BARRIER_TAG_ID);
    /**
     * The domain hole block: isDamageableBarrierBlock rejects it, and openBarrierHole puts it in
     * place of a barrier block it opens.
     */
    private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");
    /**
     * Block id that restoreOverlappingBarrierAt treats like air: a position holding it may be
     * turned back into a live domain's barrier.
     */
    private static final ResourceLocation PHASE_BARRIER_BLOCK_ID = ResourceLocation.parse("jujutsucraft:in_barrier");
    /**
     * Persistent tag naming a barrier block's layer; "OUTSIDE" marks a shell block, while
     * "INSIDE", "FLOOR" and "CUSTOM" mark non-shell layers for the HP and shell checks.
     */
    private static final String MANAGED_BARRIER_LAYER_KEY = "jujutsucraft_aurelionite:managed_barrier_layer";

    /**
     * Scale factors on the HP source's max health: managed barriers use the generic factor times
     * their hardness, other barrier blocks a tenth of it; see resolveBarrierMaxHp.
     */
    private static final double GENERIC_BARRIER_HP_MULTIPLIER = 1.0;
    static final double JJC_BARRIER_HP_MULTIPLIER = 0.10;

    public static final double BARRIER_BREAK_DAMAGE = 1.5;

    /**
     * Flags written on a hole by openBarrierHole; the frozen flag keeps an escape hole held open
     * through handleBarrierHoleTick until syncBarrierHoleState finds no live domain owner and
     * removes it.
     */
    private static final String BARRIER_HOLE_CUSTOM_REPAIR_KEY = "jujutsucraft_aurelionite:barrier_hole_custom_repair";
    private static final String ESCAPE_HOLE_FROZEN_KEY = "jujutsucraft_aurelionite:escape_hole_frozen";
    /**
     * Test shell block id and shell radius for raiseTestShell; with radius 3 the shell holds the
     * cells whose distance from the centre is above 2 and at most 3.
     */
    private static final String TEST_SHELL_BLOCK = "jujutsucraft:jujutsu_barrier";
    private static final int TEST_SHELL_RADIUS = 3;
    /**
     * Persistent flag marking a Yorozu spawned by spawnNativeYorozuDomainMob, read back through
     * isNativeYorozuDomainTestMob.
     */
    private static final String NATIVE_YOROZU_TEST_MOB_KEY = "jujutsucraft_aurelionite:native_yorozu_domain_test_mob";
    private static final ResourceLocation YOROZU_ENTITY_ID = ResourceLocation.parse("jujutsucraft:yorozu");
    /**
     * Yorozu's technique number, which is also the id its domain runs under.
     */
    private static final double YOROZU_DOMAIN_ID = 39.0D;
    /**
     * Effect length given to the test Yorozu's domain, and the remaining duration under which
     * keepNativeYorozuDomainActive renews it: 1200 ticks, renewed once fewer than 600 are left.
     */
    private static final int TEST_DOMAIN_DURATION_TICKS = 1200;
    private static final int TEST_DOMAIN_REFRESH_BELOW_TICKS = 600;

    private DomainBarrierUtil() {
    }

    /**
     * Widens a living attacker to the Entity overload, so mining players and mobs take the same
     * path as projectiles.
     */
    public static boolean domainBlockBreak(LivingEntity attacker, BlockPos toBreak) {
        return domainBlockBreak((Entity) attacker, toBreak);
    }

    public static boolean domainBlockBreak(Entity attackEntity, BlockPos toBreak) {
        // Off the server level nothing is broken and the hit counts as refused.
        if (attackEntity == null || !(attackEntity.m_9236_() instanceof ServerLevel world)) {
            return false;
        }
        // The caster handed on is the living entity behind the attack, or null when the owner walk
        // finds none; the attack entity itself is passed as well.
        LivingEntity caster = resolveAttackLivingEntity(world, attackEntity);
        return DomainScanPerformer.breakSingle(world, caster, attackEntity, toBreak, true);
    }

    /**
     * Scans many candidate blocks for one attack and reports whether at least one block took
     * damage; null or empty inputs report false without resolving an owner.
     */
    public static boolean domainBlockBreakScan(ServerLevel world, Entity attackEntity, List<BlockPos> candidates) {
        if (world == null || attackEntity == null || candidates == null || candidates.isEmpty()) {
            return false;
        }
        LivingEntity caster = resolveAttackLivingEntity(world, attackEntity);
        int damaged = DomainScanPerformer.scan(world, caster, attackEntity, candidates);
        return damaged > 0;
    }

    /**
     * Shell membership comes from the stored layer tag: "OUTSIDE" gives true, "FLOOR" or any other
     * non-blank layer gives false, and a block with no data or a blank layer counts as shell. Null
     * world or position gives false.
     */
    public static boolean isShellBarrierBlock(ServerLevel world, LivingEntity caster, BlockPos pos, CompoundTag blockData) {
        if (world == null || pos == null) {
            return false;
        }
        if (blockData != null) {
            String storedLayer = blockData.m_128461_(MANAGED_BARRIER_LAYER_KEY);
            if (!storedLayer.isBlank()) {
                return "OUTSIDE".equals(storedLayer);
            }
        }
        return true;
    }

    /**
     * Looks the block entity up and hands its persistent tag to the four-argument check; a null
     * caster gives false here, unlike the four-argument form.
     */
    static boolean isShellBarrierBlock(ServerLevel world, BlockPos pos, LivingEntity caster) {
        if (world == null || caster == null || pos == null) {
            return false;
        }
        BlockEntity be = world.m_7702_(pos);
        CompoundTag data = be != null ? be.getPersistentData() : null;
        return isShellBarrierBlock(world, caster, pos, data);
    }

    /**
     * The block's "caster" tag wins when it names a live entity; otherwise the nearest active
     * domain caster covering the block is used, so an untagged or stale block still gets an owner
     * while a domain is up.
     */
    public static LivingEntity resolveOwner(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        BlockEntity be = level.m_7702_(pos);
        LivingEntity tagged = be != null ? resolveTaggedCaster(level, be) : null;
        return tagged != null ? tagged : resolveDomainCaster(level, be, pos);
    }

    /**
     * Tag-only lookup: unlike resolveOwner there is no fallback to nearby domain casters, so a
     * missing or stale "caster" tag gives null.
     */
    public static LivingEntity resolveCasterFromBlockEntity(ServerLevel level, BlockEntity blockEntity) {
        if (level == null || blockEntity == null) {
            return null;
        }
        return resolveTaggedCaster(level, blockEntity);
    }

    /**
     * Damage per hit is the "BlockDamage" value of the attack, else of the caster, else 1.
     * Example: a projectile holding 0 fired by a caster holding 4 deals 4; with both at 0 or
     * negative it deals 1.
     */
    public static double resolveAttackDamage(Entity attackEntity, LivingEntity caster, Map<String, Double> maxHpCache) {
        if (attackEntity == null) {
            return 0.0D;
        }
        // Read as a float, so the stored double is narrowed before the comparisons below.
        float blockDamage = (float) attackEntity.getPersistentData().m_128459_("BlockDamage");
        if (blockDamage <= 0.0F && caster != null) {
            blockDamage = (float) caster.getPersistentData().m_128459_("BlockDamage");
        }
        if (blockDamage <= 0.0F) {
            blockDamage = 1.0F;
        }
        return Math.max(blockDamage, 0.0D);
    }

    /**
     * Wears down the two blocks an escaping entity would pass through, the block at pos and the
     * one above, by a fraction of each block's own max HP. Example: max HP 60 and fraction 0.25
     * take 15 from each; returns true when either block broke.
     */
    public static boolean damageEscapeHole(ServerLevel level, BlockPos pos, LivingEntity escapee, double fraction) {
        if (level == null || pos == null || escapee == null || fraction <= 0.0D) {
            return false;
        }
        boolean brokeAny = false;
        // Immutable copies of the two positions, which are handed on to BarrierWoundedSet and
        // DomainBreakQueue.
        BlockPos[] targets = new BlockPos[] { pos.m_7949_(), pos.m_7494_().m_7949_() };
        for (BlockPos target : targets) {
            if (!isDamageableBarrierBlock(level, target)) {
                continue;
            }
            BlockEntity be = level.m_7702_(target);
            if (be == null) {
                continue;
            }
            LivingEntity owner = resolveOwner(level, target);
            // The max HP is resolved once and used both for ensureMaxHp and for the damage below,
            // so the fraction is taken of the same value the block is held to.
            double maxHp = resolveBarrierMaxHp(level, target, owner);
            BarrierBlockHp.ensureMaxHp(be, owner, maxHp);
            boolean broke = BarrierBlockHp.applyDamage(be, maxHp * fraction, owner);
            if (broke) {
                BarrierWoundedSet.remove(owner, target);
                // A broken block leaves the wounded set and is queued for breaking under its
                // owner's UUID, or an empty id when no owner was found, with the escapee's UUID
                // passed along.
                DomainBreakQueue.enqueueBreak(level, target,
                        owner != null ? owner.m_20148_().toString() : "",
                        escapee.m_20148_());
            } else {
                // An intact block stays in the wounded set, which the heal tick works through, and
                // its crack stage is broadcast; a negative stage is not sent.
                BarrierWoundedSet.add(owner, target);
                byte stage = BarrierBlockHp.crackStage(be);
                if (stage >= 0) {
                    DomainBarrierBreakProgressData.broadcastStage(level, target, stage);
                }
                level.m_5594_(null, target, SoundEvents.f_11983_, SoundSource.NEUTRAL, 0.4F, 0.8F);
            }
            brokeAny |= broke;
        }
        return brokeAny;
    }

    /**
     * Creative-mode server players and entities for which
     * MahoragaReworkService.hasAnyDomainAdaptation holds count as bypass attackers.
     */
    static boolean isBypassAttacker(LivingEntity attacker) {
        return isCreativeBarrierBreaker(attacker) || MahoragaReworkService.hasAnyDomainAdaptation(attacker);
    }

    /**
     * True when the attacker, or for a non-living attack its resolved owner, has an active domain
     * effect or the NEUTRALIZATION effect; the exempt entity classes and slash mode give false
     * before that.
     */
    public static boolean computeInsideBarrier(ServerLevel level, Entity attackEntity) {
        if (level == null || attackEntity == null) {
            return false;
        }
        if (isExemptBreaker(attackEntity)) {
            return false;
        }
        if (attackEntity instanceof LivingEntity living) {
            return DomainClashService.hasActiveDomainEffect(living)
                    || living.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
        }
        // A non-living attack with no resolvable living owner is treated as outside.
        LivingEntity owner = resolveAttackLivingEntity(level, attackEntity);
        if (owner == null) {
            return false;
        }
        return DomainClashService.hasActiveDomainEffect(owner)
                || owner.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
    }

    /**
     * Exempt are the six listed entity classes outright, and a projectile slash only while its
     * synced mode is 1; other slash modes and other entities are not exempt.
     */
    static boolean isExemptBreaker(Entity entity) {
        if (entity instanceof PurpleEntity || entity instanceof FlameArrowEntity
                || entity instanceof PureLoveCannonEntity || entity instanceof UzumakiEntity
                || entity instanceof MeteorEntity || entity instanceof BlackHoleEntity) {
            return true;
        }
        if (entity instanceof ProjectileSlashEntity slash) {
            // A null mode is read as not exempt.
            Integer mode = slash.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode);
            return mode != null && mode == 1;
        }
        return false;
    }

    /**
     * Counts open neighbours, air or blocks with an empty collision shape: up, down, north and
     * south score 2 each, and east and west 1 each only when barrier is false. The result is count
     * >= 8, so with barrier true all four scored sides must be open; with barrier false, three
     * sides (6) plus east and west (2) also reach 8. Null world or position gives true.
     */
    public static boolean isBuriedBarrierBlock(LevelAccessor world, BlockPos pos, boolean barrier) {
        if (world == null || pos == null) {
            return true;
        }
        int count = 0;
        if (isOpenNeighbor(world, pos.m_7494_())) {
            count += 2;
        }
        if (isOpenNeighbor(world, pos.m_7495_())) {
            count += 2;
        }
        if (isOpenNeighbor(world, pos.m_122012_())) {
            count += 2;
        }
        if (isOpenNeighbor(world, pos.m_122019_())) {
            count += 2;
        }
        if (!barrier) {
            if (isOpenNeighbor(world, pos.m_122029_())) {
                count += 1;
            }
            if (isOpenNeighbor(world, pos.m_122024_())) {
                count += 1;
            }
        }
        return count >= 8;
    }

    private static boolean isOpenNeighbor(LevelAccessor world, BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        return state.m_60795_() || state.m_60812_(world, pos).m_83281_();
    }

    /**
     * Barrier-tagged blocks and managed tracked barrier blocks both count; here the managed check
     * is run on any Level, while isDamageableBarrierBlock runs it only on a ServerLevel.
     */
    public static boolean isBarrier(Level world, BlockPos blockPos) {
        if (world == null || blockPos == null) {
            return false;
        }
        return world.m_8055_(blockPos).m_204336_(BARRIER_TAG)
                || BarrierControlService.isManagedTrackedBarrierBlock(world, blockPos);
    }

    /**
     * Air and the domain hole block are never damageable, even where a managed tracker still lists
     * the position; otherwise the barrier tag, then on the server the managed tracker, decide.
     */
    public static boolean isDamageableBarrierBlock(Level world, BlockPos blockPos) {
        if (world == null || blockPos == null) {
            return false;
        }
        BlockState state = world.m_8055_(blockPos);
        if (state.m_60795_()) {
            return false;
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (DOMAIN_HOLE_ID.equals(blockId)) {
            return false;
        }
        if (state.m_204336_(BARRIER_TAG)) {
            return true;
        }
        return world instanceof ServerLevel serverLevel
                && BarrierControlService.isManagedTrackedBarrierBlock(serverLevel, blockPos);
    }

    /**
     * Prefers the block entity's "caster" tag; failing that, among the server's active domain
     * casters whose domain or cover area owns the block, picks the nearest by squared distance.
     * Ties keep the earlier caster in iteration order, and with no owner the result is null.
     */
    public static LivingEntity resolveDomainCaster(Level world, BlockEntity barrierEntity, BlockPos blockPos) {
        LivingEntity taggedCaster = resolveTaggedCaster(world, barrierEntity);
        if (taggedCaster != null) {
            return taggedCaster;
        }
        if (world instanceof ServerLevel serverLevel) {
            Vec3 target = Vec3.m_82512_(blockPos);
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(serverLevel)) {
                if (!ownsBarrierBlock(candidate, blockPos)) {
                    continue;
                }
                // Squared distance is measured from the caster entity itself, not from its domain
                // centre.
                double distance = candidate.m_20238_(target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            return best;
        }
        return null;
    }

    /**
     * Uses the reach radius from getDomainRadius, one below the build radius, and includes the
     * boundary; isStrictlyInsideDomain is the stricter check against the build radius minus a
     * width margin.
     */
    public static boolean isWithinDomain(LivingEntity caster, LivingEntity target) {
        Vec3 center = getDomainCenter(caster);
        double radius = getDomainRadius(caster);
        return target.m_20182_().m_82557_(center) <= radius * radius;
    }

    /**
     * Drops the caster's wounded-block set; off the server level nothing is cleared.
     */
    public static void clearBarrierDamageTracking(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BarrierWoundedSet.clear(caster);
    }

    /**
     * Shorthand with no stored barrier state.
     */
    public static void restoreBarrierHoleBlock(ServerLevel world, BlockPos pos, String oldBlock, String casterId) {
        restoreBarrierHoleBlock(world, pos, oldBlock, null, casterId);
    }

    /**
     * Turns a hole position back into barrier and re-tags it: a live domain's barrier is first
     * placed over air or the phase block, then old_block and the caster tag are written into the
     * block entity, or into the tracked entry when the position has none but is tracked as
     * managed, and block HP is reset to full. With neither a block entity nor a tracked entry only
     * the crack overlay is cleared.
     */
    public static void restoreBarrierHoleBlock(ServerLevel world, BlockPos pos, String oldBlock, String oldBarrier,
            String casterId) {
        if (world == null || pos == null) {
            return;
        }
        LivingEntity overlapOwner = restoreOverlappingBarrierAt(world, pos, oldBlock, oldBarrier, casterId);
        BlockEntity barrierEntity = world.m_7702_(pos);
        BarrierControlService.ManagedTrackedBarrierContext trackedContext = barrierEntity == null
                ? BarrierControlService.resolveManagedTrackedBarrierContext(world, pos, null)
                : null;
        if (barrierEntity == null && trackedContext == null) {
            DomainBarrierBreakProgressData.clearVisualProgress(world, pos);
            return;
        }
        CompoundTag blockData = barrierEntity != null ? barrierEntity.getPersistentData() : trackedContext.trackedEntry();
        // A blank old block is not written, so a value already stored stays.
        if (oldBlock != null && !oldBlock.isBlank()) {
            blockData.m_128359_("old_block", oldBlock);
        }
        // The given caster id is written first as a fallback; it is overwritten below whenever a
        // live caster is resolved.
        if (overlapOwner == null && casterId != null && !casterId.isBlank()) {
            blockData.m_128359_("caster", casterId);
        }
        // Caster order: the live domain owner found while restoring the overlap, then the entity
        // named by casterId, then the tagged or nearest owner, or the tracked entry's caster when
        // there is no block entity.
        LivingEntity caster = overlapOwner;
        if (caster == null) {
            caster = resolveCasterById(world, casterId);
        }
        if (caster == null) {
            caster = barrierEntity != null
                    ? resolveDomainCaster(world, barrierEntity, pos)
                    : trackedContext.caster();
        }
        DomainBarrierBreakProgressData.clearVisualProgress(world, pos);
        // HP is reset on whatever block entity stands at pos after the restore steps above.
        BlockEntity restoreBe = world.m_7702_(pos);
        if (restoreBe != null) {
            BarrierBlockHp.resetToFull(restoreBe);
        }
        if (caster == null) {
            return;
        }
        blockData.m_128359_("caster", caster.m_20148_().toString());
    }

    /**
     * Reads the "caster" tag as a UUID and returns the server entity with that id when it is
     * living; an empty or unparsable tag, a missing or non-living entity, or a client level give
     * null.
     */
    private static LivingEntity resolveTaggedCaster(Level world, BlockEntity barrierEntity) {
        if (!(world instanceof ServerLevel serverLevel) || barrierEntity == null) {
            return null;
        }
        String casterId = barrierEntity.getPersistentData().m_128461_("caster");
        if (casterId.isEmpty()) {
            return null;
        }
        try {
            return serverLevel.m_8791_(UUID.fromString(casterId)) instanceof LivingEntity livingEntity
                    ? livingEntity
                    : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Same lookup as resolveTaggedCaster, but from a UUID string rather than a block's tag; null
     * or blank ids give null.
     */
    private static LivingEntity resolveCasterById(ServerLevel serverLevel, String casterId) {
        if (serverLevel == null || casterId == null || casterId.isBlank()) {
            return null;
        }
        try {
            return serverLevel.m_8791_(UUID.fromString(casterId)) instanceof LivingEntity livingEntity
                    ? livingEntity
                    : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static boolean hasActiveDomain(LivingEntity livingEntity) {
        return DomainClashService.hasActiveDomainEffect(livingEntity);
    }

    /**
     * Finds the living entity behind an attack. A cached origin owner on the attack is used while
     * it still resolves, and a stale one is removed with its position keys. Otherwise the walk
     * starts at the attack itself, stops at the first living entity, and steps to a projectile's
     * owner or, failing that, to the entity named by the "OWNER_UUID" tag, for at most eight
     * entities.
     */
    static LivingEntity resolveAttackLivingEntity(ServerLevel world, Entity attackEntity) {
        if (world == null || attackEntity == null) {
            return null;
        }
        CompoundTag attackData = attackEntity.getPersistentData();
        String originOwner = attackData.m_128461_(DOMAIN_ORIGIN_OWNER_KEY);
        if (!originOwner.isBlank()) {
            LivingEntity markedOwner = resolveLivingEntityByUuid(world, originOwner);
            if (markedOwner != null) {
                return markedOwner;
            }
            attackData.m_128473_(DOMAIN_ORIGIN_OWNER_KEY);
            attackData.m_128473_(DOMAIN_ORIGIN_POS_X_KEY);
            attackData.m_128473_(DOMAIN_ORIGIN_POS_Y_KEY);
            attackData.m_128473_(DOMAIN_ORIGIN_POS_Z_KEY);
        }

        Set<UUID> visited = new HashSet<>();
        Entity current = attackEntity;
        LivingEntity resolved = null;
        for (int depth = 0; current != null && depth < MAX_ATTACK_OWNER_DEPTH; depth++) {
            UUID uuid = current.m_20148_();
            // A UUID seen twice means the owner chain loops back on itself; the walk stops with no
            // owner.
            if (!visited.add(uuid)) {
                break;
            }
            if (current instanceof LivingEntity livingEntity) {
                resolved = livingEntity;
                break;
            }
            Entity next = current instanceof Projectile projectile ? projectile.m_19749_() : null;
            if (next == null) {
                String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
                if (!ownerUuid.isBlank()) {
                    next = resolveEntityByUuid(world, ownerUuid);
                }
            }
            current = next;
        }
        // The owner is cached on projectiles and tagged non-living attacks the first time it is
        // found, so the same attack keeps that owner even if its chain later breaks; living
        // attackers are not cached.
        if (resolved != null && shouldCaptureAttackOrigin(attackEntity, attackData)
                && !attackData.m_128441_(DOMAIN_ORIGIN_OWNER_KEY)) {
            attackData.m_128359_(DOMAIN_ORIGIN_OWNER_KEY, resolved.m_20148_().toString());
            attackData.m_128347_(DOMAIN_ORIGIN_POS_X_KEY, resolved.m_20185_());
            attackData.m_128347_(DOMAIN_ORIGIN_POS_Y_KEY, resolved.m_20186_());
            attackData.m_128347_(DOMAIN_ORIGIN_POS_Z_KEY, resolved.m_20189_());
        }
        return resolved;
    }

    /**
     * Example: an arrow, being a Projectile, or a non-projectile entity with an "OWNER_UUID" tag
     * qualifies; a player or mob attacking directly does not.
     */
    private static boolean shouldCaptureAttackOrigin(Entity attackEntity, CompoundTag attackData) {
        return !(attackEntity instanceof LivingEntity)
                && (attackEntity instanceof Projectile || !attackData.m_128461_("OWNER_UUID").isBlank());
    }

    /**
     * Unparsable UUID strings give null instead of throwing.
     */
    private static Entity resolveEntityByUuid(ServerLevel world, String uuidString) {
        if (world == null || uuidString == null || uuidString.isBlank()) {
            return null;
        }
        try {
            return world.m_8791_(UUID.fromString(uuidString));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static LivingEntity resolveLivingEntityByUuid(ServerLevel world, String uuidString) {
        Entity resolved = resolveEntityByUuid(world, uuidString);
        return resolved instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Client levels answer false; on the server an entity is inside some domain when at least one
     * active caster holds it strictly inside.
     */
    public static boolean isEntityInsideAnyDomain(Entity entity) {
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            for (LivingEntity caster : DomainRuntimeService.getActiveDomainCasters(serverLevel)) {
                if (isStrictlyInsideDomain(caster, entity)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The caster always counts as inside its own domain. Other targets are sampled at 0.35 of
     * their height, clamped to 0.25..0.9 blocks above their feet: a 1.8-tall player is sampled
     * 0.63 up, a 0.5-tall mob 0.25 up, and the entity's width widens the margin.
     */
    public static boolean isStrictlyInsideDomain(LivingEntity caster, Entity target) {
        if (caster == null || target == null) {
            return false;
        }
        if (target == caster) {
            return true;
        }
        double sampleY = target.m_20186_() + Math.min(Math.max(target.m_20206_() * 0.35D, 0.25D), 0.9D);
        return isStrictlyInsideDomain(caster, new Vec3(target.m_20185_(), sampleY, target.m_20189_()), target.m_20205_());
    }

    /**
     * Point checks use a width of 0.6, which yields the minimum margin of 0.85.
     */
    public static boolean isStrictlyInsideDomain(LivingEntity caster, Vec3 position) {
        return isStrictlyInsideDomain(caster, position, 0.60D);
    }

    /**
     * Inside means squared distance strictly below (build radius - margin)^2, with margin =
     * clamp(max(width / 2, 0.85), 0.85, 2.0). Example: build radius 16 and width 0.6 give margin
     * 0.85 and strict radius 15.15; width 3 gives 1.5 and 14.5; width 6 is capped at 2.0. A radius
     * under the margin leaves strict radius 0, so no position is inside.
     */
    private static boolean isStrictlyInsideDomain(LivingEntity caster, Vec3 position, double targetWidth) {
        if (caster == null || position == null) {
            return false;
        }
        Vec3 center = getDomainCenter(caster);
        double radius = getDomainBuildRadius(caster);
        double insideMargin = Mth.m_14008_(Math.max(targetWidth * 0.5D, 0.85D), 0.85D, 2.0D);
        double strictRadius = Math.max(radius - insideMargin, 0.0D);
        return position.m_82557_(center) < strictRadius * strictRadius;
    }

    /**
     * Only a ServerPlayer in creative mode qualifies.
     */
    private static boolean isCreativeBarrierBreaker(LivingEntity attacker) {
        return attacker instanceof ServerPlayer serverPlayer && serverPlayer.m_7500_();
    }

    /**
     * A block belongs to a caster when its centre is within the reach radius plus 1.5 of the
     * domain centre, or, while the caster's "Cover" flag is set, within cnt_cover plus 1.5 of the
     * cover centre. Example: reach radius 15 accepts blocks up to 16.5 away.
     */
    private static boolean ownsBarrierBlock(LivingEntity caster, BlockPos blockPos) {
        if (caster == null || blockPos == null) {
            return false;
        }
        Vec3 blockCenter = Vec3.m_82512_(blockPos);
        Vec3 center = getDomainCenter(caster);
        double radius = getDomainRadius(caster) + 1.5D;
        if (blockCenter.m_82557_(center) <= radius * radius) {
            return true;
        }
        if (caster.getPersistentData().m_128471_("Cover")) {
            Vec3 coverCenter = getCoverCenter(caster);
            double coverRadius = Math.max(caster.getPersistentData().m_128459_("cnt_cover"), 0.0D) + 1.5D;
            // coverRadius above 1.5 means cnt_cover was above zero; a zero or negative cover size
            // adds no area.
            if (coverRadius > 1.5D && blockCenter.m_82557_(coverCenter) <= coverRadius * coverRadius) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 getDomainCenter(LivingEntity caster) {
        return DomainClashService.resolveDomainCenter(caster);
    }

    private static Vec3 getCoverCenter(LivingEntity caster) {
        return new Vec3(
                caster.getPersistentData().m_128459_("x_pos_doma2"),
                caster.getPersistentData().m_128459_("y_pos_doma2"),
                caster.getPersistentData().m_128459_("z_pos_doma2"));
    }

    /**
     * Reach radius: the world's DomainExpansionRadius, multiplied by 9 when the domain effect's
     * amplifier is above 0, minus one and not below zero. Example: radius 16 gives 15, or 143 with
     * amplifier 1.
     */
    private static double getDomainRadius(LivingEntity caster) {
        MobEffectInstance domain = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        double radius = JujutsucraftModVariables.MapVariables.get(caster.m_9236_()).DomainExpansionRadius;
        if (domain != null && domain.m_19564_() > 0) {
            radius *= 9.0D;
        }
        return Math.max(radius - 1.0D, 0.0D);
    }

    /**
     * Max health of the HP source (the managed or generic barrier owner, else the caster), at
     * least 1; a null caster or a non-positive max health gives 1.
     */
    public static double getLegacyBarrierBaseHp(LivingEntity caster) {
        LivingEntity hpSource = resolveBarrierHpSource(caster);
        if (hpSource == null || hpSource.m_21233_() <= 0.0D) {
            return 1.0D;
        }
        return Math.max(hpSource.m_21233_(), 1.0D);
    }

    /**
     * With the generic multiplier at 1.0 this equals the legacy base HP.
     */
    public static double getGenericBarrierBaseHp(LivingEntity caster) {
        return getLegacyBarrierBaseHp(caster) * GENERIC_BARRIER_HP_MULTIPLIER;
    }

    /**
     * Managed tracked blocks with a known caster get base x hardness, the outside or inside
     * hardness picked by the stored layer tag, or by BarrierControlService's outside test when the
     * tag is missing or unknown; hardness is floored at 0.1. Other blocks get a tenth of base, and
     * both results floor at 1. Example: base 20 with hardness 3 gives 60, with hardness 0 gives 2;
     * unmanaged base 20 gives 2, base 5 gives 1.
     */
    public static double resolveBarrierMaxHp(ServerLevel level, BlockPos pos, LivingEntity caster) {
        boolean managed = level != null && pos != null
                && BarrierControlService.isManagedTrackedBarrierBlock(level, pos);
        double base = getLegacyBarrierBaseHp(caster);
        if (managed && caster != null) {
            BlockEntity be = level.m_7702_(pos);
            boolean outside = true;
            if (be != null) {
                String storedLayer = be.getPersistentData().m_128461_(MANAGED_BARRIER_LAYER_KEY);
                if ("OUTSIDE".equals(storedLayer)) {
                    outside = true;
                } else if ("INSIDE".equals(storedLayer) || "FLOOR".equals(storedLayer) || "CUSTOM".equals(storedLayer)) {
                    outside = false;
                } else {
                    outside = BarrierControlService.isManagedBarrierOutsideBlock(caster, pos);
                }
            } else {
                outside = BarrierControlService.isManagedBarrierOutsideBlock(caster, pos);
            }
            double hardness = outside
                    ? BarrierControlService.getManagedBarrierOutsideHardness(caster)
                    : BarrierControlService.getManagedBarrierInsideHardness(caster);
            return Math.max(base * GENERIC_BARRIER_HP_MULTIPLIER * Math.max(hardness, 0.1D), 1.0D);
        }
        return Math.max(base * JJC_BARRIER_HP_MULTIPLIER, 1.0D);
    }

    // Returns true when the given barrier block is an outer shell block.
    private static boolean isOutsideBarrierBlock(LivingEntity caster, BlockPos pos, BlockEntity barrierEntity) {
        if (caster == null || pos == null) {
            return false;
        }
        // The block counts as outside when its current id matches the caster's "domain_outside"
        // tag; otherwise when its centre lies at least build radius - 1 from the domain centre.
        // Example: build radius 16 marks blocks 15 or more away as outside.
        String outsideBlock = caster.getPersistentData().m_128461_("domain_outside");
        ResourceLocation currentBlockId = ForgeRegistries.BLOCKS.getKey(caster.m_9236_().m_8055_(pos).m_60734_());
        if (!outsideBlock.isBlank() && currentBlockId != null && outsideBlock.equals(currentBlockId.toString())) {
            return true;
        }
        Vec3 center = getDomainCenter(caster);
        Vec3 blockCenter = Vec3.m_82512_(pos);
        double dx = blockCenter.f_82479_ - center.f_82479_;
        double dy = blockCenter.f_82480_ - center.f_82480_;
        double dz = blockCenter.f_82481_ - center.f_82481_;
        double buildRadius = getDomainBuildRadius(caster);
        return dx * dx + dy * dy + dz * dz >= (buildRadius - 1.0D) * (buildRadius - 1.0D);
    }

    /**
     * Managed and generic barrier casters lend the HP of their owning player when one resolves,
     * managed being checked first; otherwise the caster itself is the HP source.
     */
    private static LivingEntity resolveBarrierHpSource(LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        if (BarrierControlService.isManagedBarrierCaster(caster)) {
            ServerPlayer owner = BarrierControlService.resolveManagedBarrierOwner(caster);
            if (owner != null) {
                return owner;
            }
        }
        if (GenericBarrierService.isGenericBarrierCaster(caster)) {
            ServerPlayer owner = GenericBarrierService.resolveBarrierOwner(caster);
            if (owner != null) {
                return owner;
            }
        }
        return caster;
    }

    /**
     * Build radius: the same scaling as the reach radius without the minus one, and at least 1.
     * Example: radius 16 gives 16, or 144 with an amplifier above 0.
     */
    private static double getDomainBuildRadius(LivingEntity caster) {
        MobEffectInstance domain = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        double radius = JujutsucraftModVariables.MapVariables.get(caster.m_9236_()).DomainExpansionRadius;
        if (domain != null && domain.m_19564_() > 0) {
            radius *= 9.0D;
        }
        return Math.max(radius, 1.0D);
    }

    /**
     * Closes a queued virtual hole. With no live domain owning the spot, the old block, or air
     * when none was kept, is put back; with one, the stored barrier state is reapplied and, only
     * if that took, restoreBarrierHoleBlock rewrites the tags and resets HP.
     */
    public static void restoreVirtualHole(ServerLevel world, DomainBreakQueue.HoleRecord record) {
        if (world == null || record == null) {
            return;
        }
        BlockPos pos = record.pos();
        DomainBarrierBreakProgressData.clearVisualProgress(world, pos);
        resolveCasterById(world, record.casterId());
        LivingEntity liveCaster = resolveLiveDomainCasterAt(world, pos, record.casterId());
        if (liveCaster == null) {
            String restores = record.oldBlock() != null && !record.oldBlock().isBlank()
                    ? record.oldBlock()
                    : "minecraft:air";
            BarrierBlockStateService.applyBlockString(world, pos, restores);
            return;
        }
        boolean barrierApplied = BarrierBlockStateService.applyBlockString(world, pos, record.oldBarrier());
        if (!barrierApplied) {
            return;
        }
        DomainBarrierUtil.restoreBarrierHoleBlock(world, pos, record.oldBlock(), record.oldBarrier(), record.casterId());
    }

    /**
     * A null or blank id gives false; otherwise the answer is whether the entity with that id has
     * an active domain.
     */
    public static boolean hasActiveDomainById(ServerLevel world, String casterId) {
        if (casterId == null || casterId.isBlank()) {
            return false;
        }
        return DomainBarrierUtil.hasActiveDomain(DomainBarrierUtil.resolveCasterById(world, casterId));
    }

    public static boolean isDomainHoleBlock(Level world, BlockPos pos) {
        return DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(world.m_8055_(pos).m_60734_()));
    }

    /**
     * Replaces only air or the phase barrier block. Tries, in order, the live caster's outside or
     * inside barrier state, the stored old barrier, then the old block, keeping the first that
     * names a barrier-tagged block and leaves a barrier at pos. Returns the live caster even when
     * none applied, and null when the spot is occupied or no live domain owns it.
     */
    private static LivingEntity restoreOverlappingBarrierAt(ServerLevel world, BlockPos pos, String oldBlock,
            String oldBarrier, String casterId) {
        if (world == null || pos == null) {
            return null;
        }
        BlockState currentState = world.m_8055_(pos);
        ResourceLocation currentBlockId = ForgeRegistries.BLOCKS.getKey(currentState.m_60734_());
        if (!currentState.m_60795_() && !PHASE_BARRIER_BLOCK_ID.equals(currentBlockId)) {
            return null;
        }
        LivingEntity liveDomainCaster = resolveLiveDomainCasterAt(world, pos, casterId);
        if (liveDomainCaster == null) {
            return null;
        }
        if (applyLiveDomainBarrierState(world, pos, liveDomainCaster)) {
            return liveDomainCaster;
        }
        if (applyBarrierStateStringIfBarrier(world, pos, oldBarrier)) {
            return liveDomainCaster;
        }
        applyBarrierStateStringIfBarrier(world, pos, oldBlock);
        return liveDomainCaster;
    }

    public static boolean hasLiveDomainOwnerAt(ServerLevel world, BlockPos pos, String preferredCasterId) {
        return DomainBarrierUtil.resolveLiveDomainCasterAt(world, pos, preferredCasterId) != null;
    }

    public static boolean hasOtherLiveDomainOwnerAt(ServerLevel world, BlockPos pos, String excludedCasterId) {
        return DomainBarrierUtil.resolveOtherLiveDomainOwnerAt(world, pos, excludedCasterId) != null;
    }

    /**
     * Returns the first owning active caster in iteration order, not the nearest, skipping the one
     * whose UUID string equals excludedCasterId.
     */
    public static LivingEntity resolveOtherLiveDomainOwnerAt(ServerLevel world, BlockPos pos, String excludedCasterId) {
        if (world == null || pos == null) {
            return null;
        }
        for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(world)) {
            if (excludedCasterId != null && !excludedCasterId.isBlank()
                    && excludedCasterId.equals(candidate.m_20149_())) {
                continue;
            }
            if (DomainBarrierUtil.ownsBarrierBlock(candidate, pos)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The preferred caster wins when it has an active domain and owns pos; otherwise the nearest
     * owner among active casters is checked for an active domain again before it is returned.
     */
    private static LivingEntity resolveLiveDomainCasterAt(ServerLevel world, BlockPos pos, String preferredCasterId) {
        LivingEntity preferredCaster = DomainBarrierUtil.resolveCasterById(world, preferredCasterId);
        if (preferredCaster != null && DomainBarrierUtil.hasActiveDomain(preferredCaster)
                && DomainBarrierUtil.ownsBarrierBlock(preferredCaster, pos)) {
            return preferredCaster;
        }
        LivingEntity liveCaster = DomainBarrierUtil.resolveDomainCaster(world, null, pos);
        if (liveCaster != null && DomainBarrierUtil.hasActiveDomain(liveCaster)) {
            return liveCaster;
        }
        return null;
    }

    /**
     * The block at pos decides which of the caster's stored barrier states is used:
     * "domain_outside" for shell blocks, "domain_inside" for the rest.
     */
    private static boolean applyLiveDomainBarrierState(ServerLevel world, BlockPos pos, LivingEntity liveDomainCaster) {
        if (world == null || pos == null || liveDomainCaster == null) {
            return false;
        }
        String blockState = isOutsideBarrierBlock(liveDomainCaster, pos, world.m_7702_(pos))
                ? liveDomainCaster.getPersistentData().m_128461_("domain_outside")
                : liveDomainCaster.getPersistentData().m_128461_("domain_inside");
        return applyBarrierStateStringIfBarrier(world, pos, blockState);
    }

    /**
     * Succeeds only when the string names a barrier-tagged block, the string was applied, and the
     * position counts as barrier afterwards.
     */
    private static boolean applyBarrierStateStringIfBarrier(ServerLevel world, BlockPos pos, String blockState) {
        if (!isBarrierBlockStateString(blockState)) {
            return false;
        }
        return BarrierBlockStateService.applyBlockString(world, pos, blockState)
                && DomainBarrierUtil.isBarrier(world, pos);
    }

    /**
     * Strips any bracketed state properties and adds the "minecraft:" namespace when none is
     * given, then checks the block's default state against the barrier tag. Example: "stone[x=y]"
     * becomes "minecraft:stone". Unparsable ids give false.
     */
    private static boolean isBarrierBlockStateString(String blockState) {
        if (blockState == null || blockState.isBlank()) {
            return false;
        }
        String blockId = blockState;
        int stateStart = blockId.indexOf('[');
        if (stateStart >= 0) {
            blockId = blockId.substring(0, stateStart);
        }
        if (!blockId.contains(":")) {
            blockId = "minecraft:" + blockId;
        }
        ResourceLocation resourceLocation;
        try {
            resourceLocation = ResourceLocation.parse(blockId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        Block block = ForgeRegistries.BLOCKS.getValue(resourceLocation);
        return block != null && block.m_49966_().m_204336_(BARRIER_TAG);
    }

    /**
     * Places a block state string by running a "setblock ~ ~ ~" command from the block centre at
     * permission level 4 with its output suppressed.
     */
    private static void setBlock(ServerLevel level, BlockPos pos, String blockState) {
        CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_, Vec3.m_82512_(pos), Vec2.f_82462_,
                level, 4, "", Component.m_237119_(), level.m_7654_(), null).m_81324_();
        level.m_7654_().m_129892_().m_230957_(source, "setblock ~ ~ ~ " + blockState);
    }

    /**
     * Counts block entities within radius of center whose "caster" tag equals ownerUuid, but only
     * while that owner exists and has an active domain. Other caster ids are looked up and have
     * their tag removed when no entity has that UUID or the id does not parse.
     */
    public static int countBarrierBlocksOwnedBy(ServerLevel level, Vec3 center, double radius, String ownerUuid) {
        if (level == null || center == null || ownerUuid == null || ownerUuid.isBlank()) {
            return 0;
        }
        UUID parsed;
        try {
            parsed = UUID.fromString(ownerUuid);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        net.minecraft.world.entity.Entity owner = level.m_8791_(parsed);
        if (!(owner instanceof LivingEntity living) || !hasActiveDomain(living)) {
            return 0;
        }
        double radiusSq = radius * radius;
        // The scan covers a cube of side 2r + 1 and keeps offsets within the sphere. Example:
        // radius 2.5 gives r = 3, 343 cells, of which those with dx^2 + dy^2 + dz^2 <= 6.25 are
        // read.
        int r = (int) Math.ceil(radius);
        BlockPos centerPos = BlockPos.m_274446_(center);
        int count = 0;
        java.util.HashSet<String> checkedStaleUuids = new java.util.HashSet<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radiusSq) {
                        continue;
                    }
                    BlockPos pos = centerPos.m_7918_(dx, dy, dz);
                    BlockEntity be = level.m_7702_(pos);
                    if (be == null) {
                        continue;
                    }
                    CompoundTag data = be.getPersistentData();
                    String caster = data.m_128461_("caster");
                    if (caster.isEmpty()) {
                        continue;
                    }
                    if (ownerUuid.equals(caster)) {
                        count++;
                    } else if (checkedStaleUuids.add(caster)) {
                        try {
                            if (level.m_8791_(UUID.fromString(caster)) == null) {
                                data.m_128473_("caster");
                            }
                        } catch (IllegalArgumentException ignored) {
                            data.m_128473_("caster");
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * True while the caster has barrier blocks that took damage and have not healed or broken.
     */
    public static boolean hasTrackedBarrierDamage(LivingEntity caster) {
        return caster != null && !BarrierWoundedSet.isEmpty(caster);
    }

    /**
     * One heal tick for the caster's wounded barrier blocks. Off the server level nothing heals.
     */
    public static void tickBarrierDamageHealing(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BarrierWoundedSet.healTick(level, caster);
    }

    /**
     * The living entity behind an attack, but only while it has an active domain. Off the server
     * level, or when the owner chain ends without a domain caster, this gives null.
     */
    public static LivingEntity resolveDomainAttackOwner(LevelAccessor world, Entity attackEntity) {
        if (!(world instanceof ServerLevel serverLevel) || attackEntity == null) {
            return null;
        }
        LivingEntity owner = resolveAttackLivingEntity(serverLevel, attackEntity);
        return owner != null && hasActiveDomain(owner) ? owner : null;
    }

    /**
     * Replaces a barrier block with the domain hole block. The hole keeps the barrier's old block,
     * its barrier state and its caster under the keys the hole tick reads, and is flagged for the
     * custom repair and as an escape hole held open while its domain stays active.
     */
    public static void openBarrierHole(ServerLevel level, BlockPos pos) {
        // Positions that are not damageable barrier, including air and existing holes, are left as
        // they are.
        if (level == null || pos == null || !isDamageableBarrierBlock(level, pos)) {
            return;
        }
        // Everything is read from the barrier before it is replaced.
        BlockEntity barrierEntity = level.m_7702_(pos);
        CompoundTag barrierData = barrierEntity != null ? barrierEntity.getPersistentData() : null;
        LivingEntity owner = resolveOwner(level, pos);
        // The caster id comes from the resolved owner, else from the barrier's raw "caster" tag,
        // else it is empty.
        String casterId = owner != null ? owner.m_20149_() : barrierData != null ? barrierData.m_128461_("caster") : "";
        String oldBlock = barrierData != null ? barrierData.m_128461_("old_block") : "";
        String oldBarrier = BarrierControlService.toBlockStateString(level.m_8055_(pos));
        // The block leaves the wounded set and loses its crack overlay before it turns into a
        // hole.
        BarrierWoundedSet.remove(owner, pos);
        DomainBarrierBreakProgressData.clearVisualProgress(level, pos);
        BarrierBlockStateService.applyBlockString(level, pos, DOMAIN_HOLE_ID.toString());
        BlockEntity holeEntity = level.m_7702_(pos);
        // When the hole block did not take, or it has no block entity, nothing is tagged.
        if (holeEntity == null || !isDomainHoleBlock(level, pos)) {
            return;
        }
        CompoundTag holeData = holeEntity.getPersistentData();
        holeData.m_128359_("old_block", oldBlock);
        holeData.m_128359_("old_barrier", oldBarrier);
        holeData.m_128359_("caster", casterId);
        holeData.m_128379_(BARRIER_HOLE_CUSTOM_REPAIR_KEY, true);
        holeData.m_128379_(ESCAPE_HOLE_FROZEN_KEY, true);
    }

    /**
     * True cancels the native hole tick: a frozen escape hole is held open, unrepaired, while its
     * domain is active. Every other hole keeps the native handling.
     */
    public static boolean handleBarrierHoleTick(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockEntity holeEntity = level.m_7702_(pos);
        if (holeEntity == null) {
            return false;
        }
        CompoundTag holeData = holeEntity.getPersistentData();
        // The freeze flag alone does not hold the hole: a live domain must also own the position,
        // preferring the hole's stored caster.
        return holeData.m_128471_(ESCAPE_HOLE_FROZEN_KEY) && hasLiveDomainOwnerAt(level, pos, holeData.m_128461_("caster"));
    }

    /**
     * Brings the hole's tags in step with the live domain before the native tick repairs it: the
     * caster becomes the live domain caster at pos, and with none left the escape freeze is
     * dropped so the repair may close the hole.
     */
    public static void syncBarrierHoleState(ServerLevel level, BlockPos pos, String casterId) {
        if (level == null || pos == null) {
            return;
        }
        BlockEntity holeEntity = level.m_7702_(pos);
        if (holeEntity == null) {
            return;
        }
        CompoundTag holeData = holeEntity.getPersistentData();
        // Rewriting the caster ties a hole whose stored caster is gone to another live domain that
        // still covers it.
        LivingEntity liveCaster = resolveLiveDomainCasterAt(level, pos, casterId);
        if (liveCaster != null) {
            holeData.m_128359_("caster", liveCaster.m_20149_());
        } else {
            holeData.m_128473_(ESCAPE_HOLE_FROZEN_KEY);
        }
    }

    /**
     * True while a live domain caster, preferably the hole's own, still owns the hole position.
     */
    public static boolean isEscapeHoleFrozenForActiveDomain(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockEntity holeEntity = level.m_7702_(pos);
        // Unlike handleBarrierHoleTick this does not read the frozen flag.
        return holeEntity != null && hasLiveDomainOwnerAt(level, pos, holeEntity.getPersistentData().m_128461_("caster"));
    }

    /**
     * Test hits skip the attacker checks of real hits: only the shell layer and the block's HP
     * decide. Each hit deals the player's block damage; the loop stops when the block breaks or
     * can no longer be hit, so the result is the number of hits that landed.
     */
    public static int testDomainBlockBreaks(ServerPlayer player, BlockPos pos, int hits) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int applied = 0;
        // Damageability is checked again on each pass, so a block that has turned into air or a
        // hole ends the loop.
        while (applied < hits && isDamageableBarrierBlock(level, pos)) {
            BlockEntity be = level.m_7702_(pos);
            if (be == null || BarrierBlockHp.isBroken(be)) {
                break;
            }
            LivingEntity owner = resolveOwner(level, pos);
            // Blocks with an owner must be shell blocks; ownerless blocks are hit regardless of
            // layer.
            if (owner != null && !isShellBarrierBlock(level, pos, owner)) {
                break;
            }
            BarrierBlockHp.ensureMaxHp(be, owner, resolveBarrierMaxHp(level, pos, owner));
            // The player is passed as the attack, so its own "BlockDamage" tag, else the owner's,
            // else 1 sets the damage.
            boolean broke = BarrierBlockHp.applyDamage(be, resolveAttackDamage(player, owner, null), owner);
            applied++;
            if (broke) {
                BarrierWoundedSet.remove(owner, pos);
                // Queued without a breaker UUID, unlike escape damage.
                DomainBreakQueue.enqueueBreak(level, pos, owner != null ? owner.m_20148_().toString() : "");
                break;
            }
            BarrierWoundedSet.add(owner, pos);
            byte stage = BarrierBlockHp.crackStage(be);
            if (stage >= 0) {
                DomainBarrierBreakProgressData.broadcastStage(level, pos, stage);
            }
        }
        return applied;
    }

    /**
     * Real hits go through domainBlockBreak, as a player's mining does, with every attacker check
     * and the splash. The loop stops at the first refused hit or once the block has broken.
     */
    public static int testRealDomainBlockBreaks(ServerPlayer player, BlockPos pos, int hits) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int applied = 0;
        while (applied < hits && !BarrierBlockHp.isBroken(level.m_7702_(pos))) {
            if (!domainBlockBreak(player, pos)) {
                break;
            }
            applied++;
        }
        return applied;
    }

    /**
     * Builds a chat report for pos: one line off the server level, otherwise five lines, or six
     * when the block has a block entity, covering the block id, the barrier predicates, owner and
     * shell status, HP values, the player's domain and bypass state, and the hole tags.
     */
    public static List<Component> buildDomainBreakTestReport(ServerPlayer player, BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            lines.add(Component.m_237113_("Domain break test: no server level."));
            return lines;
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        BlockEntity be = level.m_7702_(pos);
        LivingEntity owner = resolveOwner(level, pos);
        lines.add(Component.m_237113_("Domain break test at " + pos.m_123341_() + " " + pos.m_123342_() + " "
                + pos.m_123343_() + ": " + (blockId == null ? "unknown" : blockId.toString())));
        lines.add(Component.m_237113_("barrier=" + isBarrier(level, pos)
                + " damageable=" + isDamageableBarrierBlock(level, pos)
                + " managed=" + BarrierControlService.isManagedTrackedBarrierBlock(level, pos)
                + " hole=" + isDomainHoleBlock(level, pos)
                + " buried=" + isBuriedBarrierBlock(level, pos, true)));
        // The shell flag reads true when no owner resolves, matching testDomainBlockBreaks, which
        // checks the layer of owned blocks only.
        lines.add(Component.m_237113_("owner=" + (owner == null ? "none" : owner.m_7755_().getString() + " " + owner.m_20149_())
                + " ownerDomain=" + hasActiveDomain(owner)
                + " shell=" + (owner == null || isShellBarrierBlock(level, pos, owner))));
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
        lines.add(Component.m_237113_(String.format(Locale.ROOT, "hp=%.2f maxHp=%.2f resolvedMaxHp=%.2f crackStage=%d",
                BarrierBlockHp.getHp(be), BarrierBlockHp.getMaxHp(be), resolveBarrierMaxHp(level, pos, owner),
                BarrierBlockHp.crackStage(be))));
        lines.add(Component.m_237113_("player domain=" + hasActiveDomain(player)
                + " insideBarrierEffect=" + computeInsideBarrier(level, player)
                + " insideOwnerDomain=" + (owner != null && isStrictlyInsideDomain(owner, player))
                + " bypass=" + isBypassAttacker(player)));
        if (be != null) {
            CompoundTag data = be.getPersistentData();
            lines.add(Component.m_237113_("caster=" + data.m_128461_("caster")
                    + " old_block=" + data.m_128461_("old_block")
                    + " customRepair=" + data.m_128471_(BARRIER_HOLE_CUSTOM_REPAIR_KEY)
                    + " escapeFrozen=" + data.m_128471_(ESCAPE_HOLE_FROZEN_KEY)));
        }
        return lines;
    }

    /**
     * The simulated HP is the HP of every shell block, as no caster backs this shell.
     */
    public static int spawnTestBarrierShell(ServerPlayer player, BlockPos center, double simulatedHp) {
        if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        // A null caster means the shell blocks carry no caster tag.
        return raiseTestShell(level, center, null, simulatedHp);
    }

    /**
     * The mob is the tagged caster of a test shell raised around it, and the simulated HP is its
     * max health, so its shell blocks get their HP from it like any barrier's HP source.
     */
    public static LivingEntity spawnTestBarrierMob(ServerPlayer player, BlockPos center, double simulatedHp) {
        if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // An armor stand serves as the test mob; it is placed on the block centre, has gravity
        // turned off, and gets simulatedHp as both max health and current health before it is
        // added to the level.
        ArmorStand mob = EntityType.f_20529_.m_20615_(level);
        if (mob == null) {
            return null;
        }
        mob.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        mob.m_20242_(true);
        AttributeInstance maxHealth = mob.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(simulatedHp);
        }
        mob.m_21153_((float) simulatedHp);
        level.m_7967_(mob);
        raiseTestShell(level, center, mob, -1.0D);
        return mob;
    }

    /**
     * Places the test barrier block on every air cell of a one-block-thick sphere around center,
     * leaving other blocks alone. A caster, when given, is tagged on each block; a positive hp
     * seeds each block's HP, otherwise it is seeded from the owner on the first hit.
     */
    private static int raiseTestShell(ServerLevel level, BlockPos center, LivingEntity caster, double hp) {
        int placed = 0;
        int r = TEST_SHELL_RADIUS;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Example: (3,0,0) at distance 3 and (2,2,0) at about 2.83 are kept; (2,0,0)
                    // at 2 lies inside the shell and (2,2,2) at about 3.46 lies beyond it.
                    if (distance > r || distance <= r - 1) {
                        continue;
                    }
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // Occupied cells are skipped, and a failed placement is not counted.
                    if (!level.m_8055_(pos).m_60795_()
                            || !BarrierBlockStateService.applyBlockString(level, pos, TEST_SHELL_BLOCK)) {
                        continue;
                    }
                    BlockEntity be = level.m_7702_(pos);
                    // The caster tag is what lets resolveOwner find the mob as the owner of each
                    // block.
                    if (be != null && caster != null) {
                        be.getPersistentData().m_128359_("caster", caster.m_20149_());
                    }
                    if (be != null && hp > 0.0D) {
                        BarrierBlockHp.setMaxHp(be, hp);
                        BarrierBlockHp.setHp(be, hp);
                    }
                    placed++;
                }
            }
        }
        return placed;
    }

    public static boolean isNativeYorozuDomainTestMob(YorozuEntity yorozu) {
        return yorozu != null && yorozu.getPersistentData().m_128471_(NATIVE_YOROZU_TEST_MOB_KEY);
    }

    /**
     * Arms the native Yorozu domain (domain 39, centred where the mob stands) when it has none,
     * and tops the domain effect up once fewer than 600 ticks remain.
     */
    public static void keepNativeYorozuDomainActive(YorozuEntity yorozu) {
        if (yorozu == null || !(yorozu.m_9236_() instanceof ServerLevel)) {
            return;
        }
        MobEffectInstance domain = yorozu.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // With no domain effect, the domain id and the mob's current position are written before
        // the effect is added below.
        if (domain == null) {
            CompoundTag data = yorozu.getPersistentData();
            data.m_128347_("skill_domain", YOROZU_DOMAIN_ID);
            data.m_128347_("x_pos_doma", yorozu.m_20185_());
            data.m_128347_("y_pos_doma", yorozu.m_20186_());
            data.m_128347_("z_pos_doma", yorozu.m_20189_());
        } else if (domain.m_19557_() >= TEST_DOMAIN_REFRESH_BELOW_TICKS) {
            return;
        }
        // A fresh effect is added: 1200 ticks, amplifier 0, not ambient, particles hidden.
        // Amplifier 0 keeps the reach radius at the unscaled DomainExpansionRadius.
        yorozu.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                TEST_DOMAIN_DURATION_TICKS, 0, false, false));
    }

    /**
     * The owner's UUID is stored under "owner", where DomainTestMobService reads it.
     */
    public static LivingEntity spawnNativeYorozuDomainMob(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // An unknown entity type gives null; an entity that is not a Yorozu is discarded without
        // being added to the level.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(YOROZU_ENTITY_ID);
        Entity entity = type != null ? type.m_20615_(level) : null;
        if (!(entity instanceof YorozuEntity yorozu)) {
            if (entity != null) {
                entity.m_146870_();
            }
            return null;
        }
        // Placed on the block centre, facing the player's yaw.
        yorozu.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        yorozu.getPersistentData().m_128379_(NATIVE_YOROZU_TEST_MOB_KEY, true);
        yorozu.getPersistentData().m_128362_("owner", player.m_20148_());
        level.m_7967_(yorozu);
        // The domain is armed right after spawning, so the mob starts with an active domain.
        keepNativeYorozuDomainActive(yorozu);
        return yorozu;
    }
}
