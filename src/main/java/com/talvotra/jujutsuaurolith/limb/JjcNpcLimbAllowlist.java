/*
 * Decides which living entities can lose limbs and classifies entities as JJC NPCs or as
 * curse-like, all keyed on the entity type's registry id from getEntityTypeId. Players can always
 * lose limbs, while any other entity needs its full id string in ALLOWED_NPC_IDS. Curse-like
 * detection layers a persistent-data flag, an id set plus a grade prefix, and substrings of the
 * entity class's simple name, so an entity without a listed id can still match.
 */
package com.talvotra.jujutsuaurolith.limb;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class JjcNpcLimbAllowlist {
    /**
     * isJjcNpc counts only this exact namespace, so allowlisted ids under "jujutsucrafts" are not
     * JJC NPCs by that test.
     */
    public static final String JJC_NAMESPACE = "jujutsucraft";
    /**
     * Holds exact, case-sensitive full ids (namespace:path) from both the jujutsucraft and
     * jujutsucrafts namespaces. A type missing here cannot lose limbs unless the entity is a
     * Player.
     */
    private static final Set<String> ALLOWED_NPC_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jujutsucraft:awasaka_jiro",
            "jujutsucraft:bayer",
            "jujutsucraft:charles_bernard",
            "jujutsucraft:choso",
            "jujutsucraft:curse_user",
            "jujutsucraft:curse_user_1",
            "jujutsucraft:cursed_spirit_grade_01",
            "jujutsucraft:dagon",
            "jujutsucraft:daido_hagane",
            "jujutsucraft:dhruv_lakdawalla",
            "jujutsucraft:eso",
            "jujutsucraft:fushiguro_megumi",
            "jujutsucraft:fushiguro_megumi_shibuya",
            "jujutsucraft:fushiguro_toji",
            "jujutsucraft:fushiguro_toji_bug",
            "jujutsucraft:geto_suguru",
            "jujutsucraft:geto_suguru_curse_user",
            "jujutsucraft:gojo_satoru",
            "jujutsucraft:gojo_satoru_school_days",
            "jujutsucraft:haba",
            "jujutsucraft:hakari_kinji",
            "jujutsucraft:hanami",
            "jujutsucraft:hanyu",
            "jujutsucraft:hazenoki",
            "jujutsucraft:higuruma_hiromi",
            "jujutsucraft:hoshi_kirara",
            "jujutsucraft:ino_takuma",
            "jujutsucraft:inumaki_toge",
            "jujutsucraft:ishigori_ryu",
            "jujutsucraft:itadori_yuji",
            "jujutsucraft:itadori_yuji_shibuya",
            "jujutsucraft:itadori_yuji_shinjuku",
            "jujutsucraft:jogo",
            "jujutsucraft:jujutsu_sorcerer",
            "jujutsucraft:kamo_noritoshi",
            "jujutsucraft:kashimo_hajime",
            "jujutsucraft:kenjaku",
            "jujutsucraft:kukuru",
            "jujutsucraft:kumiya_juzo",
            "jujutsucraft:kurusu_hana",
            "jujutsucraft:kusakabe_atsuya",
            "jujutsucraft:larue",
            "jujutsucraft:mahito",
            "jujutsucraft:mechamaru",
            "jujutsucraft:mei_mei",
            "jujutsucraft:miguel",
            "jujutsucraft:miguel_dancer",
            "jujutsucraft:mimiko",
            "jujutsucraft:miwa_kasumi",
            "jujutsucraft:miyo_rokujushi",
            "jujutsucraft:nanako",
            "jujutsucraft:nanami_kento",
            "jujutsucraft:negi_toshihisa",
            "jujutsucraft:nishimiya_momo",
            "jujutsucraft:nobara_kugisaki",
            "jujutsucraft:okkotsu_yuta",
            "jujutsucraft:okkotsu_yuta_culling_game",
            "jujutsucraft:orcasan",
            "jujutsucraft:panda_normal",
            "jujutsucraft:polymorphic_soul_isomer",
            "jujutsucraft:q",
            "jujutsucraft:reggie_star",
            "jujutsucraft:rozetsu",
            "jujutsucraft:rozetsu_shikigami",
            "jujutsucraft:shigemo_haruta",
            "jujutsucraft:suda_manami",
            "jujutsucraft:sukuna",
            "jujutsucraft:sukuna_fushiguro",
            "jujutsucraft:sukuna_perfect",
            "jujutsucraft:takaba_fumihiko",
            "jujutsucraft:todo_aoi",
            "jujutsucraft:transfigured_human",
            "jujutsucraft:tsukumo_yuki",
            "jujutsucraft:uro_takako",
            "jujutsucraft:uraume",
            "jujutsucraft:yaga_masamichi",
            "jujutsucraft:yorozu",
            "jujutsucraft:yoshino_junpei",
            "jujutsucraft:zenin_chojuro",
            "jujutsucraft:zenin_jinichi",
            "jujutsucraft:zenin_maki",
            "jujutsucraft:zenin_maki_culling_game",
            "jujutsucraft:zenin_naobito",
            "jujutsucraft:zenin_naoya",
            "jujutsucraft:zenin_naoya_cursed_spirit",
            "jujutsucraft:zenin_nobuaki",
            "jujutsucraft:zenin_ogi",
            "jujutsucraft:zenin_ranta",
            "jujutsucrafts:angel",
            "jujutsucrafts:angel_light",
            "jujutsucrafts:choso_tombs_of_the_star",
            "jujutsucrafts:cursed_spirit_sugawara_michizane",
            "jujutsucrafts:dabura_karaba",
            "jujutsucrafts:dabura_karaba_chieftain",
            "jujutsucrafts:dead_gojo",
            "jujutsucrafts:dead_sukuna",
            "jujutsucrafts:domain_kaori",
            "jujutsucrafts:entity_aizen",
            "jujutsucrafts:entity_mechamaru",
            "jujutsucrafts:entity_rock",
            "jujutsucrafts:ino_takuma_shinjuku",
            "jujutsucrafts:iori_utahime",
            "jujutsucrafts:ishigori_ryu_old",
            "jujutsucrafts:itadori_kaori",
            "jujutsucrafts:itadori_yuji_modulo",
            "jujutsucrafts:jijang",
            "jujutsucrafts:kaori_kenjaku",
            "jujutsucrafts:kaito_yuki",
            "jujutsucrafts:kamo_noritoshi",
            "jujutsucrafts:kashimo_old",
            "jujutsucrafts:kokichi_muta",
            "jujutsucrafts:kuroi",
            "jujutsucrafts:kurosu",
            "jujutsucrafts:mahito_modulo",
            "jujutsucrafts:maruru",
            "jujutsucrafts:mechamaru_main_body",
            "jujutsucrafts:mei_mei",
            "jujutsucrafts:nobara_doll",
            "jujutsucrafts:nobara_kugisaki_shinjuku",
            "jujutsucrafts:okkotsu_gojo",
            "jujutsucrafts:okkotsu_iori",
            "jujutsucrafts:player_clone",
            "jujutsucrafts:remi",
            "jujutsucrafts:rindo_saki",
            "jujutsucrafts:sokushinbutsu",
            "jujutsucrafts:summon_merger",
            "jujutsucrafts:taira_no_masakado",
            "jujutsucrafts:tengen",
            "jujutsucrafts:transfigured_human_junpei",
            "jujutsucrafts:tsukmo_yuki_tombs_of_the_star",
            "jujutsucrafts:tsurugi_okkotsu",
            "jujutsucrafts:uraume_heian",
            "jujutsucrafts:usami_kou",
            "jujutsucrafts:wasure_itadori",
            "jujutsucrafts:yorozu_tsumaki",
            "jujutsucrafts:yoshinobu_gakuganji",
            "jujutsucrafts:yuka_okkotsu",
            "jujutsucrafts:zenin_mai"
    )));
    /**
     * Explicit curse-like ids. Any id starting with "jujutsucraft:cursed_spirit_grade_" also
     * matches through the prefix check in isCurseLikeId, so the grade_01 entry is covered twice.
     */
    private static final Set<String> CURSE_LIKE_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jujutsucraft:cursed_spirit_grade_01",
            "jujutsucraft:dagon",
            "jujutsucraft:hanami",
            "jujutsucraft:jogo",
            "jujutsucraft:mahito",
            "jujutsucraft:polymorphic_soul_isomer",
            "jujutsucraft:rozetsu",
            "jujutsucraft:transfigured_human",
            "jujutsucraft:zenin_naoya_cursed_spirit"
    )));

    private JjcNpcLimbAllowlist() {
    }

    /**
     * Player instances return true before any registry lookup, so players never need an allowlist
     * entry.
     */
    public static boolean canLoseLimbs(LivingEntity entity) {
        if (entity instanceof Player) return true;
        return isAllowedNpc(entity);
    }

    public static boolean isAllowedNpc(LivingEntity entity) {
        ResourceLocation id = getEntityTypeId(entity);
        // An entity with no type or no registry key is not allowed.
        if (id == null) return false;
        return ALLOWED_NPC_IDS.contains(id.toString());
    }

    /**
     * Compares only the namespace, so any type registered under jujutsucraft counts, whether or
     * not it is listed in ALLOWED_NPC_IDS.
     */
    public static boolean isJjcNpc(LivingEntity entity) {
        ResourceLocation id = getEntityTypeId(entity);
        return id != null && JJC_NAMESPACE.equals(id.m_135827_());
    }

    /**
     * Checks run in order and stop at the first hit: the "CursedSpirit" persistent-data value read
     * via m_128471_, then the type id, then the class name. A null entity gives false.
     */
    public static boolean isCurseLike(LivingEntity entity) {
        if (entity == null) return false;
        if (entity.getPersistentData().m_128471_("CursedSpirit")) return true;
        ResourceLocation id = getEntityTypeId(entity);
        if (id != null && isCurseLikeId(id.toString())) return true;
        // The class-name fallback matches substrings of the simple name lowercased with
        // Locale.ROOT; for example, a class named JogoEntity matches "jogo" even if its registry
        // id is not in CURSE_LIKE_IDS.
        String className = entity.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return className.contains("cursedspirit")
                || className.contains("jogo")
                || className.contains("hanami")
                || className.contains("mahito")
                || className.contains("dagon")
                || className.contains("transfigured")
                || className.contains("polymorphicsoulisomer")
                || className.contains("naoyacursedspirit");
    }

    /**
     * Unlike the allowlist lookup, this check is case-insensitive: "JujutsuCraft:Jogo" is lowered
     * to "jujutsucraft:jogo" and matches. Null or blank ids give false.
     */
    public static boolean isCurseLikeId(String entityTypeId) {
        if (entityTypeId == null || entityTypeId.isBlank()) return false;
        String id = entityTypeId.toLowerCase(Locale.ROOT);
        // The prefix also matches grades that are not listed, for example
        // "jujutsucraft:cursed_spirit_grade_02".
        return CURSE_LIKE_IDS.contains(id)
                || id.startsWith("jujutsucraft:cursed_spirit_grade_");
    }

    /**
     * Every check in this class uses this lookup. It returns null for a null entity or a null
     * m_6095_() value, and otherwise whatever key the Forge entity-type registry holds for that
     * type, which may itself be null.
     */
    public static ResourceLocation getEntityTypeId(LivingEntity entity) {
        if (entity == null || entity.m_6095_() == null) return null;
        return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
    }
}
