package com.talvotra.jujutsuaurolith.domain;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import java.util.UUID;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side manager for player barrier definitions, which are stored as compound tags in a list
 * per player. It also drives the per-tick lifecycle of barriers that are active. Registered on the
 * Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
    /**
     * Stored as two booleans, not a name: NORMAL is ShellOnly alone, EMPTY is neither flag, and
     * CURTAIN is both flags. Curtain takes precedence when reading.
     */
    private enum BarrierMode {
        NORMAL,
        EMPTY,
        CURTAIN
    }
    /**
     * If Effects is missing or is not a list, it is replaced with an empty list. Only a list of
     * strings is returned as the stored list that callers can edit in place.
     */
    private static ListTag getEffects(CompoundTag barrier) {
        if (!barrier.m_128425_("Effects", 9)) barrier.m_128365_("Effects", new ListTag());
        return barrier.m_128437_("Effects", 8);
    }
    /**
     * Blank signatures are ignored and duplicates are skipped, so each exception string appears at
     * most once.
     */
    private static void addException(CompoundTag barrier, String signature) {
        if (signature == null || signature.isBlank()) {
            return;
        }
        ListTag exceptions = getExceptions(barrier);
        for (int i = 0; i < exceptions.size(); i++) {
            if (signature.equals(exceptions.m_128778_(i))) {
                return;
            }
        }
        exceptions.add(StringTag.m_129297_(signature));
    }
    /**
     * Each definition gets a fresh random UUID as its Id, so two barriers with the same name stay
     * distinct.
     */
    private static CompoundTag createBarrierDefinitionTag(Player player, String name) {
        CompoundTag barrier = new CompoundTag();
        barrier.m_128359_("Id", UUID.randomUUID().toString());
        barrier.m_128359_("Name", name);
        applyDefaultConfig(barrier, player);
        return barrier;
    }
    private static void applyDefaultConfig(CompoundTag tag, Player player) {
        // A player with Veils but without Simple Barrier may only create curtains, so the default
        // mode follows that.
        if (player instanceof ServerPlayer serverPlayer && !hasSimpleBarrierUnlock(serverPlayer) && hasVeilsUnlock(serverPlayer)) {
            setBarrierMode(tag, BarrierMode.CURTAIN);
        } else {
            setBarrierMode(tag, BarrierMode.NORMAL);
        }
        // The default diameter comes from the world's domain radius. HardnessTotal 2.0 at share
        // 0.5 matches the legacy default of inside 1 plus outside 1.
        tag.m_128347_("Diameter", getDefaultDiameter(player.m_9236_()));
        tag.m_128347_("HeightScale", 1.0D);
        tag.m_128405_("FloorLevel", 0);
        tag.m_128347_("HardnessTotal", 2.0D);
        tag.m_128347_("HardnessInsideShare", 0.5D);
        tag.m_128405_("OffsetRight", 0);
        tag.m_128405_("OffsetUp", 0);
        tag.m_128405_("OffsetForward", 0);
        tag.m_128379_("DefaultPassthrough", false);
        tag.m_128379_("ExceptionBlacklist", false);
        tag.m_128379_("Initialized", false);
        tag.m_128365_("Exceptions", new ListTag());
        tag.m_128365_("Effects", new ListTag());
        tag.m_128365_("InteriorBlocks", new ListTag());
        // Defaults are written first and then narrowed to what the player has unlocked.
        if (player instanceof ServerPlayer serverPlayer) {
            sanitizeBarrierDefinitionForUnlocks(serverPlayer, tag);
        }
    }
    /**
     * Copies config only; Id, Name and Initialized on the target are kept. The list tags are
     * deep-copied, so editing the target never changes the source. The cached shape layout is
     * cleared first because every shape field below is overwritten.
     */
    private static void copyConfigFields(CompoundTag source, CompoundTag target) {
        clearBarrierShapeLayout(target);
        setBarrierMode(target, getBarrierMode(source));
        target.m_128347_("Diameter", getDiameter(source));
        target.m_128347_("HeightScale", getHeightScale(source));
        target.m_128405_("FloorLevel", getFloorLevel(source));
        target.m_128347_("HardnessTotal", getHardnessTotal(source));
        target.m_128347_("HardnessInsideShare", getHardnessInsideShare(source));
        target.m_128405_("OffsetRight", getOffsetRight(source));
        target.m_128405_("OffsetUp", getOffsetUp(source));
        target.m_128405_("OffsetForward", getOffsetForward(source));
        target.m_128379_("DefaultPassthrough", source.m_128471_("DefaultPassthrough"));
        target.m_128379_("ExceptionBlacklist", source.m_128471_("ExceptionBlacklist"));
        target.m_128365_("Exceptions", getExceptions(source).m_6426_());
        target.m_128365_("Effects", getEffects(source).m_6426_());
        target.m_128365_("InteriorBlocks", getInteriorBlueprint(source).m_6426_());
    }
    /**
     * All edits go to a copy that is merged back only at the end. If anything throws, the target
     * stays unchanged. Fields not set here, such as Effects, keep their current values through the
     * merge.
     */
    private static void applyPresetData(ServerLevel level, CompoundTag target, BarrierControlPresetData preset) {
        CompoundTag candidate = target.m_6426_();
        clearBarrierShapeLayout(candidate);
        // The mode is written before the diameter is clamped, so the maximum is read from the
        // candidate in its new mode.
        setBarrierMode(candidate, preset.curtain() ? BarrierMode.CURTAIN : (preset.shellOnly() ? BarrierMode.NORMAL : BarrierMode.EMPTY));
        candidate.m_128347_("Diameter", Math.round(clamp(preset.diameter(), 12.0D, getMaxDiameter(candidate))));
        candidate.m_128347_("HeightScale", clamp(preset.heightScale(), 0.6D, 2.4D));
        candidate.m_128405_("FloorLevel", clampFloorLevel(preset.floorLevel()));
        candidate.m_128347_("HardnessTotal", clamp(preset.hardnessTotal(), 0.5D, 8.0D));
        candidate.m_128347_("HardnessInsideShare", clamp(preset.hardnessInsideShare(), 0.0D, 1.0D));
        candidate.m_128405_("OffsetRight", clampOffset(preset.offsetX()));
        candidate.m_128405_("OffsetUp", clampOffset(preset.offsetY()));
        candidate.m_128405_("OffsetForward", clampOffset(preset.offsetZ()));
        candidate.m_128379_("DefaultPassthrough", preset.defaultPassthrough());
        candidate.m_128379_("ExceptionBlacklist", preset.exceptionBlacklist());
        ListTag exceptions = new ListTag();
        for (String entry : preset.exceptionEntries()) {
            if (entry != null && !entry.isBlank()) {
                exceptions.add(StringTag.m_129297_(entry));
            }
        }
        candidate.m_128365_("Exceptions", exceptions);
        writeInteriorBlueprint(level, candidate, preset.interiorBlocks());
        target.m_128391_(candidate);
    }
    private static boolean hasSimpleBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER) > 0;
    }
    private static boolean hasVeilsUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.VEILS) > 0;
    }
    private static boolean hasAdvancedBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES) > 0;
    }
    private static boolean hasMasterBarrierUnlock(ServerPlayer player) {
        return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.MASTER_OF_BARRIERS) > 0;
    }
    /**
     * The order matters. The curtain/veil mode is settled first, the Advanced Barrier limits then
     * apply only to non-curtains, and curtain rules run last on the final mode. Only edits that
     * change geometry set changedShape. Offsets and exception settings do not.
     */
    private static void sanitizeBarrierDefinitionForUnlocks(ServerPlayer player, CompoundTag barrier) {
        if (player == null || barrier == null) {
            return;
        }
        // Veils without Simple Barrier forces curtain mode. Without Veils, a curtain falls back to
        // NORMAL.
        if (!hasSimpleBarrierUnlock(player) && hasVeilsUnlock(player) && getBarrierMode(barrier) != BarrierMode.CURTAIN) {
            setBarrierMode(barrier, BarrierMode.CURTAIN);
            clearBarrierShapeLayout(barrier);
        } else if (!hasVeilsUnlock(player) && isCurtain(barrier)) {
            setBarrierMode(barrier, BarrierMode.NORMAL);
            clearBarrierShapeLayout(barrier);
        }
        boolean changedShape = false;
        if (!hasAdvancedBarrierUnlock(player)) {
            // Without Advanced Barrier Techniques an EMPTY barrier becomes NORMAL. Size,
            // passthrough and exceptions go back to defaults.
            if (!isCurtain(barrier) && !isShellOnly(barrier)) {
                setBarrierMode(barrier, BarrierMode.NORMAL);
                changedShape = true;
            }
            if (!isCurtain(barrier)) {
                double defaultDiameter = getDefaultDiameter(player.m_9236_());
                // A tolerance is used because diameters are doubles. Rounding has already made
                // them whole numbers.
                if (Math.abs(getDiameter(barrier) - defaultDiameter) > 0.0001D) {
                    barrier.m_128347_("Diameter", defaultDiameter);
                    changedShape = true;
                }
                if (Math.abs(getHeightScale(barrier) - 1.0D) > 0.0001D) {
                    barrier.m_128347_("HeightScale", 1.0D);
                    changedShape = true;
                }
                if (barrier.m_128471_("DefaultPassthrough")) {
                    barrier.m_128379_("DefaultPassthrough", false);
                }
                if (barrier.m_128471_("ExceptionBlacklist")) {
                    barrier.m_128379_("ExceptionBlacklist", false);
                }
                if (!getExceptions(barrier).isEmpty()) {
                    barrier.m_128365_("Exceptions", new ListTag());
                }
            }
        }
        if (isCurtain(barrier)) {
            // Curtain set with ShellOnly clear is an inconsistent pair; both flags are rewritten.
            if (!isShellOnly(barrier)) {
                setBarrierMode(barrier, BarrierMode.CURTAIN);
                changedShape = true;
            }
            if (barrier.m_128451_("OffsetRight") != 0) {
                barrier.m_128405_("OffsetRight", 0);
            }
            if (barrier.m_128451_("OffsetUp") != 0) {
                barrier.m_128405_("OffsetUp", 0);
            }
            if (barrier.m_128451_("OffsetForward") != 0) {
                barrier.m_128405_("OffsetForward", 0);
            }
            // Curtains allow 12 to 176, rounded. The value is compared against the raw stored
            // double, so a missing Diameter (which reads as 0) is also written out.
            double clampedCurtainDiameter = Math.round(clamp(getDiameter(barrier), 12.0D, 176.0D));
            if (Math.abs(barrier.m_128459_("Diameter") - clampedCurtainDiameter) > 0.0001D) {
                barrier.m_128347_("Diameter", clampedCurtainDiameter);
                changedShape = true;
            }
            if (!getInteriorBlueprint(barrier).isEmpty()) {
                barrier.m_128365_("InteriorBlocks", new ListTag());
                changedShape = true;
            }
        }
        if (changedShape) {
            clearBarrierShapeLayout(barrier);
        }
    }
    private static String nextBarrierName(int index) {
        // The index is 0-based and the display name is 1-based: index 0 gives "Barrier 1".
        return "Barrier " + (index + 1);
    }
    private static String getBarrierName(CompoundTag barrier, int fallbackIndex) {
        String name = barrier.m_128461_("Name");
        return name.isBlank() ? nextBarrierName(fallbackIndex) : name;
    }
    /**
     * The value is trimmed and then cut to at most 32 characters. The fallback is returned as
     * given, without trimming or cutting.
     */
    private static String sanitizeName(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return fallback;
        return trimmed.substring(0, Math.min(trimmed.length(), 32));
    }
    private static double getDiameter(CompoundTag barrier) {
        // A missing Diameter means 18. The value is clamped to 12..max and rounded, so 17.6
        // becomes 18.
        double diameter = barrier.m_128425_("Diameter", 6) ? barrier.m_128459_("Diameter") : 18.0D;
        return Math.round(clamp(diameter, 12.0D, getMaxDiameter(barrier)));
    }
    private static boolean isShellOnly(CompoundTag barrier) {
        return barrier != null && barrier.m_128471_("ShellOnly");
    }
    private static boolean isCurtain(CompoundTag barrier) {
        return barrier != null && barrier.m_128471_("Curtain");
    }
    private static BarrierMode getBarrierMode(CompoundTag barrier) {
        if (isCurtain(barrier)) return BarrierMode.CURTAIN;
        return isShellOnly(barrier) ? BarrierMode.NORMAL : BarrierMode.EMPTY;
    }
    private static void setBarrierMode(CompoundTag barrier, BarrierMode mode) {
        if (barrier == null || mode == null) return;
        barrier.m_128379_("ShellOnly", mode != BarrierMode.EMPTY);
        barrier.m_128379_("Curtain", mode == BarrierMode.CURTAIN);
    }
    private static double getDefaultDiameter(LevelAccessor level) {
        // The domain radius is doubled, clamped to 12..88 and rounded. A radius of 16 gives 32, 50
        // gives 88, and 3 gives 12.
        return Math.round(clamp(JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius * 2.0D, 12.0D, 88.0D));
    }
    private static double getHeightScale(CompoundTag barrier) {
        return clamp(barrier.m_128425_("HeightScale", 6) ? barrier.m_128459_("HeightScale") : 1.0D, 0.6D, 2.4D);
    }
    private static int getFloorLevel(CompoundTag barrier) {
        // This always returns 0 whatever is stored, so copying always writes FloorLevel 0.
        return 0;
    }
    private static double getBarrierCostMultiplier(LevelAccessor level, CompoundTag barrier) {
        // The cost grows with the square of the diameter ratio times the height scale, with a
        // floor of 0.05. For example, diameter 64 against a default of 32 at height 1.5 gives
        // 2*2*1.5 = 6.
        double diameterScale = getDiameter(barrier) / Math.max(getDefaultDiameter(level), 0.0001D);
        double heightScale = getHeightScale(barrier) / 1.0D;
        return Math.max(diameterScale * diameterScale * heightScale, 0.05D);
    }
    private static double getBarrierUpkeepMultiplier(ServerPlayer player, CompoundTag barrier) {
        double sizeFactor = getBarrierCostMultiplier(player.m_9236_(), barrier);
        double hpFactor = getBarrierHpUpkeepFactor(player, barrier);
        double passthroughFactor = getBarrierPassthroughUpkeepFactor(barrier);
        double exceptionFactor = getBarrierExceptionUpkeepFactor(barrier);
        double curtainFactor = isCurtain(barrier) ? 0.1D : 1.0D;
        // The factors multiply. A curtain and default passthrough each cut upkeep to a tenth. The
        // result never drops below 0.005.
        return Math.max(sizeFactor * hpFactor * passthroughFactor * exceptionFactor * curtainFactor, 0.005D);
    }
    private static double getBarrierHpUpkeepFactor(ServerPlayer player, CompoundTag barrier) {
        // The baseline is base HP times 2, which matches the default HardnessTotal. A base of 0 or
        // less disables this factor.
        double defaultTotalHp = DomainBarrierUtil.getGenericBarrierBaseHp(player) * 2.0D;
        if (defaultTotalHp <= 0.0001D) return 1.0D;
        double currentTotalHp = getDisplayTotalBlockHp(player, barrier);
        // Each 1000 HP above the baseline adds 1.0. For example, base 100 with hardness 8 gives
        // 800 against 200, so 1 + 600/1000 = 1.6. The floor is 0.05.
        return Math.max(1.0D + ((currentTotalHp - defaultTotalHp) / 1000.0D), 0.05D);
    }
    private static double getBarrierPassthroughUpkeepFactor(CompoundTag barrier) {
        return barrier.m_128471_("DefaultPassthrough") ? 0.1D : 1.0D;
    }
    private static double getBarrierExceptionUpkeepFactor(CompoundTag barrier) {
        return 1.0D;
    }
    private static double getHardnessTotal(CompoundTag barrier) {
        if (barrier.m_128425_("HardnessTotal", 6)) return clamp(barrier.m_128459_("HardnessTotal"), 0.5D, 8.0D);
        // Fallback for tags that have only InsideHardness and OutsideHardness. Each one defaults
        // to 1 and is floored at 0, and their sum is clamped to 0.5..8.
        double legacyInside = Math.max(barrier.m_128425_("InsideHardness", 6) ? barrier.m_128459_("InsideHardness") : 1.0D, 0.0D);
        double legacyOutside = Math.max(barrier.m_128425_("OutsideHardness", 6) ? barrier.m_128459_("OutsideHardness") : 1.0D, 0.0D);
        return clamp(legacyInside + legacyOutside, 0.5D, 8.0D);
    }
    private static double getHardnessInsideShare(CompoundTag barrier) {
        if (barrier.m_128425_("HardnessInsideShare", 6)) return clamp(barrier.m_128459_("HardnessInsideShare"), 0.0D, 1.0D);
        double legacyInside = Math.max(barrier.m_128425_("InsideHardness", 6) ? barrier.m_128459_("InsideHardness") : 1.0D, 0.0D);
        double legacyOutside = Math.max(barrier.m_128425_("OutsideHardness", 6) ? barrier.m_128459_("OutsideHardness") : 1.0D, 0.0D);
        double total = legacyInside + legacyOutside;
        // Both legacy values at 0 give an even split. Otherwise the share is inside/total, so
        // inside 3 and outside 1 give 0.75.
        if (total <= 0.0001D) return 0.5D;
        return clamp(legacyInside / total, 0.0D, 1.0D);
    }
    private static double getInsideHardness(CompoundTag barrier) {
        return getInsideHardness(barrier, "HardnessTotal", "HardnessInsideShare");
    }
    private static double getOutsideHardness(CompoundTag barrier) {
        return getOutsideHardness(barrier, "HardnessTotal", "HardnessInsideShare");
    }
    /**
     * The keyed variants read stored doubles directly with no legacy fallback. A missing total
     * reads as 0.5, and a missing share reads as 0, which puts all hardness outside.
     */
    private static double getInsideHardness(CompoundTag tag, String totalKey, String shareKey) {
        double total = getHardnessTotal(tag, totalKey);
        double share = getHardnessShare(tag, shareKey);
        return total * share;
    }
    private static double getOutsideHardness(CompoundTag tag, String totalKey, String shareKey) {
        double total = getHardnessTotal(tag, totalKey);
        double share = getHardnessShare(tag, shareKey);
        return total * (1.0D - share);
    }
    private static double getDisplayTotalBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getHardnessTotal(barrier);
    }
    private static double getDisplayInsideBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getInsideHardness(barrier);
    }
    private static double getDisplayOutsideBlockHp(ServerPlayer player, CompoundTag barrier) {
        return DomainBarrierUtil.getGenericBarrierBaseHp(player) * getOutsideHardness(barrier);
    }
    private static double getHardnessTotal(CompoundTag tag, String key) {
        return clamp(tag.m_128459_(key), 0.5D, 8.0D);
    }
    private static double getHardnessShare(CompoundTag tag, String key) {
        return clamp(tag.m_128459_(key), 0.0D, 1.0D);
    }
    private static int getOffsetRight(CompoundTag barrier) {
        return clampOffset(barrier.m_128451_("OffsetRight"));
    }
    private static int getOffsetUp(CompoundTag barrier) {
        return clampOffset(barrier.m_128451_("OffsetUp"));
    }
    private static int getOffsetForward(CompoundTag barrier) {
        // Only an int tag counts here, so a Forward offset stored as any other numeric type reads
        // as 0. Right and Up accept any numeric type.
        if (!barrier.m_128425_("OffsetForward", 3)) return 0;
        return clampOffset(barrier.m_128451_("OffsetForward"));
    }
    /**
     * Runs per player tick over every saved definition. Barriers with no live caster entity are
     * skipped after their miss count is updated.
     */
    private static void tickActiveBarriers(ServerPlayer player) {
        ListTag barriers = getBarrierList(player);
        for (int index = 0; index < barriers.size(); index++) {
            CompoundTag barrier = barriers.m_128728_(index);
            LivingEntity caster = findActiveBarrierEntity(player, barrier);
            if (caster == null) {
                int misses = barrier.m_128451_("ActiveCasterLookupMisses") + 1;
                barrier.m_128405_("ActiveCasterLookupMisses", misses);
                // After 40 consecutive ticks with no caster found, the active link is dropped.
                // Finding the caster again resets the count.
                if (misses >= 40) {
                    barrier.m_128473_("ActiveCasterUuid");
                    barrier.m_128473_("ActiveCasterLookupMisses");
                }
                continue;
            }
            // Persistence and chunk loading are synced before any collapse check, so a collapse
            // acts on an entity whose state is current.
            GenericBarrierService.syncOfflineBarrierPersistence(caster, player);
            barrier.m_128473_("ActiveCasterLookupMisses");
            BarrierChunkLoadingService.syncBarrierChunks(caster, getManagedBarrierRadius(caster));
            if (overlapsActiveDomain(caster)) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                continue;
            }
            BarrierZoneSavedData.Zone blockedZone = getBlockingZone(player, barrier, caster, null);
            if (blockedZone != null) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                player.m_5661_(Component.m_237113_("Barrier collapsed inside restricted zone: " + blockedZone.name()), true);
                continue;
            }
            // Phases 1, 2, 3, 5 and 6 each have their own handler and skip upkeep. Any other phase
            // value falls through to the drain and sustain steps below.
            int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
            if (phase == 1) {
                tickManagedCharging(player, caster, barrier);
                continue;
            }
            if (phase == 2) {
                tickManagedBuilding(player, caster, barrier);
                continue;
            }
            if (phase == 3) {
                tickManagedSealing(player, caster, barrier);
                continue;
            }
            if (phase == 5) {
                // Only when breaking or collapsing reports completion is the definition unlinked
                // from its caster.
                if (tickManagedBreaking(caster)) {
                    barrier.m_128473_("ActiveCasterUuid");
                }
                continue;
            }
            if (phase == 6) {
                if (tickManagedCollapsing(caster)) {
                    barrier.m_128473_("ActiveCasterUuid");
                }
                continue;
            }
            // If the caster cannot pay upkeep, the barrier collapses instead of being sustained.
            if (!GenericBarrierService.tickBarrierDrain(caster, player, "jujutsucraft_aurelionite:managed_barrier_drain_timer", GenericBarrierService.getBarrierDrainIntervalTicks(), GenericBarrierService.getBarrierUpkeepAmount(player.m_9236_(), getBarrierUpkeepMultiplier(player, barrier)))) {
                collapseBarrier(player, barrier.m_128461_("Id"));
                continue;
            }
            if (caster.m_9236_() instanceof ServerLevel serverLevel) {
                GenericBarrierService.sustainBarrierDomainEntity(serverLevel, caster);
                applyPassthroughPlaceholder(serverLevel, caster, barrier);
                applyEffectsPlaceholder(serverLevel, caster, barrier);
            }
        }
    }
    /**
     * Each empty case resets the hold, so a cancel hold never carries over to a different barrier.
     */
    private static void tickHotkeyBoundBarrier(ServerPlayer player) {
        String barrierId = getValidatedHotkeyBarrierId(player);
        if (barrierId.isBlank()) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        CompoundTag barrier = findBarrierTag(player, barrierId);
        if (barrier == null) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        LivingEntity caster = findActiveBarrierEntity(player, barrier);
        if (caster == null) {
            resetHotkeyCancelHold(player, null);
            return;
        }
        tickHotkeyCancelHold(player, caster, barrier);
    }
    private static boolean tickHotkeyCancelHold(ServerPlayer player, LivingEntity caster, CompoundTag barrier) {
        int phase = caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
        // A barrier in phase 1 cannot be cancelled by holding; the hold timer is reset instead.
        if (phase == 1) {
            resetHotkeyCancelHold(player, caster);
            return false;
        }
        if (!isHotkeyCancelHeld(player)) {
            resetHotkeyCancelHold(player, caster);
            return false;
        }
        // The timer rises once per tick while the key is held. Releasing the key resets it to
        // zero.
        int timer = player.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks") + 1;
        player.getPersistentData().m_128405_("jujutsucraft_aurelionite:managed_barrier_hotkey_cancel_hold_ticks", timer);
        GenericBarrierService.showBarrierCancelBar(player, timer);
        if (timer < GenericBarrierService.getBarrierHoldTicks()) {
            return false;
        }
        collapseBarrier(player, barrier.m_128461_("Id"));
        // The hold resets after a collapse, so a key still held does not start a new cancel at
        // once.
        resetHotkeyCancelHold(player, null);
        return true;
    }
}
