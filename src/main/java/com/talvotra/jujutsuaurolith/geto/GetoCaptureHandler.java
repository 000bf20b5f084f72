package com.talvotra.jujutsuaurolith.geto;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.limb.TechniqueResolver;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Data-driven capture logic for Geto's cursed spirit manipulation.
 *
 * All named-spirit → techniqueID mappings are declared in one registry
 * (SPIRITS); adding a new spirit is a one-line entry.  Spirits not in the
 * registry fall back to the technique resolved from the entity itself.
 */
public final class GetoCaptureHandler {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private GetoCaptureHandler() {}

    // ── Activation check ──────────────────────────────────────────────────────

    public static boolean isGeto(ServerPlayer player) {
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // A player without the capability is never treated as Geto.
        if (vars == null) return false;
        // Either the first or the second technique slot qualifies.
        return vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    }

    // ── Capture eligibility ───────────────────────────────────────────────────

    /**
     * Returns true if Geto is allowed to attempt capture of this mob.
     * Named spirits (special grade or grade 1) are blocked if already stored.
     */
    public static boolean canCapture(ServerPlayer player, String entityDisplayName, String entityId) {
        GetoSpiritQuery.Grade grade = GetoSpiritQuery.classifyByEntityId(entityId);

        // An id that matches no grade pattern still counts as special grade when its display name
        // is in SPIRITS, so registry spirits get the duplicate check even under a generic entity
        // id.
        if (grade == GetoSpiritQuery.Grade.GROUPED && resolveEntry(entityDisplayName) != null) {
            grade = GetoSpiritQuery.Grade.SPECIAL_GRADE;
        }

        // Only special grade and grade 1 spirits are refused as duplicates; grade 2, grade 3 and
        // grouped spirits can be stored again under the same name.
        if (GetoSpiritQuery.isNamedGrade(grade) && GetoSpiritQuery.hasSpirit(player, entityDisplayName)) {
            player.m_5661_(Component.m_237113_("§cYou already have " + entityDisplayName + " stored!"), true);
            return false;
        }

        return true;
    }

    // ── Capture ───────────────────────────────────────────────────────────────

    /**
     * Reach of the debug group capture, in blocks around the player's box.
     */
    private static final double DEBUG_GROUP_RADIUS = 8.0D;

    /**
     * Stores the spirit in Geto's own storage and removes it from the world. Grouped grades add
     * to their count; named spirits keep their technique, health and NBT, so a summon brings
     * them back as they were. When storage refuses (it says why), the spirit stays.
     */
    public static boolean captureSpirit(ServerPlayer player, LivingEntity spirit) {
        String name = spirit.m_7755_().getString();
        String entityId = GetoSpiritQuery.getEntityId(spirit);
        GetoSpiritRegistry.Grade grade = GetoSpiritRegistry.classify(name);
        boolean stored;
        if (GetoSpiritRegistry.isGroupedGrade(grade)) {
            stored = GetoStorageService.addGroupedSpirit(player, grade, entityId);
        } else {
            SpiritEntry entry = resolveEntry(name, player.m_9236_(), spirit);
            stored = GetoStorageService.addNamedSpirit(player, name, entityId, grade,
                    entry != null ? entry.techniqueId() : 0,
                    spirit.m_21223_(), spirit.m_21233_(), spirit.m_20240_(new CompoundTag()));
        }
        if (!stored) return false;
        player.m_5661_(Component.m_237113_("§aCaptured " + name + "!"), true);
        spirit.m_146870_();
        return true;
    }

    /**
     * Debug skills 1817-1819: captures at once every spirit around the player that a single
     * capture would take (alive, tagged CursedSpirit, select 0, not a player and not one of the
     * player's own summons), then ends the skill so it runs once per cast.
     */
    public static void captureDebugGroup(ServerPlayer player, int group) {
        int captured = 0;
        for (LivingEntity spirit : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(DEBUG_GROUP_RADIUS),
                e -> !(e instanceof Player) && e.m_6084_()
                        && e.getPersistentData().m_128471_("CursedSpirit")
                        && e.getPersistentData().m_128459_("select") == 0.0
                        && !player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")))) {
            if (captureSpirit(player, spirit)) captured++;
        }
        player.m_213846_(Component.m_237113_("§7Debug group " + group + ": captured " + captured + " spirit(s)."));
        BifrostRouter.endSkill(player);
    }

    // ── Technique resolution ─────────────────────────────────────────────────

    /** Resolves display name → SpiritEntry. Returns null for generic/unknown spirits. */
    public static SpiritEntry resolveEntry(String entityDisplayName) {
        // The lookup uses the normalized name, so "Hanako-san" and "hanako san" reach the same
        // entry.
        String key = GetoSpiritQuery.normalize(entityDisplayName);
        return SPIRITS.getOrDefault(key, null);
    }

    /**
     * Resolves technique for an entity: checks the registry for mapped names first;
     * falls back to the technique resolved from the living entity itself.
     * Returns null if neither yields a technique.
     */
    public static SpiritEntry resolveEntry(String entityDisplayName, LevelAccessor world, Entity targetEntity) {
        SpiritEntry fromRegistry = resolveEntry(entityDisplayName);
        // A registry entry wins over whatever technique the entity itself would resolve to.
        if (fromRegistry != null) return fromRegistry;

        if (targetEntity instanceof LivingEntity living) {
            int techId = TechniqueResolver.resolveTechnique(living);
            // A technique id of zero or below means no technique, so the result is null.
            if (techId > 0) {
                return new SpiritEntry(entityDisplayName, techId);
            }
        }

        return null;
    }

    // ── Spirit registry ───────────────────────────────────────────────────────

    public record SpiritEntry(String displayName, int techniqueId) {}

    /**
     * All known named cursed spirit → technique mappings.
     * Spirits without an entry use the fallback in resolveEntry instead.
     */
    public static final Map<String, SpiritEntry> SPIRITS = new HashMap<>();

    static {
        register("Jogo",                                    4);
        register("Hanami",                                 14);
        register("Mahito",                                 15);
        register("Dagon",                                   8);
        register("Naoya Zenin (Cursed Spirit)",            19);
        register("Kurourushi",                             23);
        register("Smallpox Deity",                         25);
        register("Insect",                                605);
        register("Ganesha",                               607);
        register("Tamamo-no-Mae Incarnate",               603);
        register("Akuro-o Otake",                         624);
        register("Samurai in Armor",                      623);
        register("Hanako-san",                            625);
        register("Mouse",                                 626);
    }

    private static void register(String displayName, int techniqueId) {
        SpiritEntry entry = new SpiritEntry(displayName, techniqueId);
        SPIRITS.put(GetoSpiritQuery.normalize(displayName), entry);
        // Also index individual words (>3 chars) so partial name searches work
        for (String word : displayName.toLowerCase().split("\\s+")) {
            if (word.length() > 3) SPIRITS.put(word, entry);
        }
    }
}
