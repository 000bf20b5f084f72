package com.talvotra.jujutsuaurolith.limb;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.Map;
import java.util.Optional;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves a living entity to its Jujutsucraft technique ID number.
 *
 * Players are read from the Jujutsucraft player variables capability.
 * For NPCs/mobs (non-Player entities) the entity type registry name is
 * mapped to a known technique ID, with persistent NBT as a fallback.
 */
public final class TechniqueResolver {

    /**
     * Static-only helper; not instantiable. Map.ofEntries rejects duplicate keys when the class
     * loads, so each registry name may appear only once.
     */
    private TechniqueResolver() {}

    /**
     * Maps entity type registry names to Jujutsucraft technique ID numbers.
     *
     * Format: "jujutsucraft:entity_name" -> technique ID
     */
    private static final Map<String, Integer> ENTITY_TECHNIQUE_MAP = Map.ofEntries(
            // Sukuna & Fushiguro & Ryomen Sukuna (technique 1)
            Map.entry("jujutsucraft:sukuna", 1),
            Map.entry("jujutsucraft:sukuna_fushiguro", 1),
            Map.entry("jujutsucraft:ryomen_sukuna", 1),

            // Gojo Satoru (technique 2)
            Map.entry("jujutsucraft:gojo_satoru", 2),
            Map.entry("jujutsucraft:gojo_satoru_school_days", 2),

            // Inumaki Toge (technique 3)
            Map.entry("jujutsucraft:inumaki_toge", 3),

            // Jogo (technique 4)
            Map.entry("jujutsucraft:jogo", 4),
            
            // Okkotsu Yuta (technique 5)
            Map.entry("jujutsucraft:okkotsu_yuta", 5),
            Map.entry("jujutsucraft:okkotsu_yuta_culling_game", 5),

            // Fushiguro Megumi (technique 6)
            Map.entry("jujutsucraft:fushiguro_megumi", 6),
            Map.entry("jujutsucraft:fushiguro_megumi_shibuya", 6),

            // Kashimo Hajime (technique 7)
            Map.entry("jujutsucraft:kashimo_hajime", 7),
            
            // Zenin Naoya & Naobito (technique 19)
            Map.entry("jujutsucraft:zenin_naoya", 19),
            Map.entry("jujutsucraft:zenin_naoya_cursed_spirit", 19),
            Map.entry("jujutsucraft:zenin_naobito", 19),
            Map.entry("jujutsucraft:naoya_zenin", 19),
            Map.entry("jujutsucraft:naobito_zenin", 19),

            // Tsukumo Yuki (technique 9)
            Map.entry("jujutsucraft:tsukumo_yuki", 9),
            
            // Choso & Eso & Kamo (technique 10)
            Map.entry("jujutsucraft:choso", 10),
            Map.entry("jujutsucraft:eso", 10),
            Map.entry("jujutsucraft:kamo_noritoshi", 10),
            
            // Mei Mei (technique 11)
            Map.entry("jujutsucraft:mei_mei", 11),

            // Geto Suguru (technique 18)
            Map.entry("jujutsucraft:geto_suguru", 18),
            Map.entry("jujutsucraft:geto_suguru_curse_user", 18),

            // Ishigori Ryu (technique 13)
            Map.entry("jujutsucraft:ishigori_ryu", 13),
            Map.entry("jujutsucraft:ryu", 13),

            // Hanami (technique 14)
            Map.entry("jujutsucraft:hanami", 14),

            // Mahito (technique 15)
            Map.entry("jujutsucraft:mahito", 15),

            // Yorozu (technique 39)
            Map.entry("jujutsucraft:yorozu", 39),

            // Takaba Fumihiko (technique 17)
            Map.entry("jujutsucraft:takaba_fumihiko", 17),

            // Uraume (technique 24) & Todo Aoi (technique 20)
            Map.entry("jujutsucraft:uraume", 24),
            Map.entry("jujutsucraft:todo_aoi", 20),

            // Itadori Yuji (technique 21)
            Map.entry("jujutsucraft:itadori_yuji", 21),
            Map.entry("jujutsucraft:itadori_yuji_shibuya", 21),
            Map.entry("jujutsucraft:itadori_yuji_shinjuku", 21),

            // Jinichi (technique 22)
            Map.entry("jujutsucraft:zenin_jinichi", 22),

            // Kurourushi (technique 23)
            Map.entry("jujutsucraft:kurourushi", 23),

            // Uro Takako (technique 38)
            Map.entry("jujutsucraft:uro_takako", 38),

            // Zenin Ogi (technique 26)
            Map.entry("jujutsucraft:zenin_ogi", 26),

            // Higuruma (technique 27)
            Map.entry("jujutsucraft:higuruma_hiromi", 27),

            // Kurusu Hana (technique 28)
            Map.entry("jujutsucraft:kurusu_hana", 28),

            // Hakari (technique 29)
            Map.entry("jujutsucraft:hakari_kinji", 29),

            // Miguel (technique 30)
            Map.entry("jujutsucraft:miguel", 30),
            Map.entry("jujutsucraft:miguel_dancer", 30),

            // Kusakabe Atsuya (technique 31)
            Map.entry("jujutsucraft:kusakabe_atsuya", 31),

            // Zenin Chojuro (technique 32)
            Map.entry("jujutsucraft:zenin_chojuro", 32),

            // Yaga Masamichi (technique 33)
            Map.entry("jujutsucraft:yaga_masamichi", 33),

            // Nobara (technique 34)
            Map.entry("jujutsucraft:nobara_kugisaki", 34),

            // Yoshino Junpei (technique 35)
            Map.entry("jujutsucraft:yoshino_junpei", 35),

            // Nishimiya Momo (technique 36)
            Map.entry("jujutsucraft:nishimiya_momo", 36),

            // Dhruv Lakdawalla (technique 37)
            Map.entry("jujutsucraft:dhruv_lakdawalla", 37),

            // Roppongi (technique 38)
            Map.entry("jujutsucraft:roppongi", 38),
            Map.entry("jujutsucraft:roppongi_curse_user", 38),

            // Miwa (technique 39)
            Map.entry("jujutsucraft:miwa_kasumi", 39),

            // Kurusu Hana Angel (technique 28)
            Map.entry("jujutsucraft:kurusu_hana_angel", 28),

            // Fushiguro Toji (technique 40)
            Map.entry("jujutsucraft:fushiguro_toji", 40),
            Map.entry("jujutsucraft:fushiguro_toji_bug", 40),

            // Kenjaku (technique 41)
            Map.entry("jujutsucraft:kenjaku", 41),

            // Panda (technique 42)
            Map.entry("jujutsucraft:panda_normal", 42),

            // Rozetsu (technique 43)
            Map.entry("jujutsucraft:rozetsu", 43),

            // Reggie Star (technique 44)
            Map.entry("jujutsucraft:reggie_star", 44),

            // Zenin Ranta (technique 46)
            Map.entry("jujutsucraft:zenin_ranta", 46),

            // Dagon (technique 80)
            Map.entry("jujutsucraft:dagon", 80));

    /**
     * Returns the technique ID for the living entity, or 0 if none found.
     *
     * Resolution order:
     * 1. capability on players,
     * 2. entity registry map,
     * 3. PlayerCurseTechnique in persistent NBT,
     * 4. skill-based fallback (skill >= 100 = technique*100).
     */
    public static int resolveTechnique(LivingEntity entity) {
        // 1. Player variables capability on players.
        if (entity instanceof Player) {
            // For players the capability value wins over the registry map and NBT; if it is empty
            // or both technique slots are zero, resolution falls through to the later steps.
            var capability = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
            Optional<JujutsucraftModVariables.PlayerVariables> optional = capability.resolve();
            if (optional.isPresent()) {
                var vars = optional.get();
                // The capability stores a double, so it is rounded first. For example, 4.6 becomes
                // 5, and 0.4 becomes 0, which counts as no technique.
                int capabilityTechnique = (int) Math.round(vars.PlayerCurseTechnique);
                // Zero or negative values fall through to the secondary technique instead of being
                // returned.
                if (capabilityTechnique > 0) {
                    return capabilityTechnique;
                }
                // Used only when the primary slot does not round to a positive value.
                int secondaryTechnique = (int) Math.round(vars.PlayerCurseTechnique2);
                if (secondaryTechnique > 0) {
                    return secondaryTechnique;
                }
            }
        }

        // 2. Entity type map (handles NPCs like Yuki, Sukuna, Gojo)
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // With no registry key there is nothing to look up, so resolution goes on to the NBT
        // steps.
        if (entityId != null) {
            // The lookup matches the full "namespace:path" string, so map keys must include the
            // "jujutsucraft:" prefix.
            Integer mapped = ENTITY_TECHNIQUE_MAP.get(entityId.toString());
            if (mapped != null) {
                return mapped;
            }
        }

        // 3. Fallback to persistent NBT
        double ctNbt = entity.getPersistentData().m_128459_("PlayerCurseTechnique");
        // An NBT value of 0 or less is skipped, which lets the skill fallback run.
        if (ctNbt > 0) {
            // Rounded the same way as the capability value, so 14.5 gives 15.
            return (int) Math.round(ctNbt);
        }

        // 4. Fallback to skill-based technique detection
        double skill = entity.getPersistentData().m_128459_("skill");
        // Skill values below 100 never give a technique. From 100 up, the hundreds part is the ID.
        if (skill >= 100) {
            // The cast truncates, so skill 1550 gives 1550 / 100 = 15.5, which becomes technique
            // 15.
            int techId = (int) (skill / 100);
            if (techId > 0) {
                return techId;
            }
        }

        // 0 means no technique was found. Callers test for a value greater than 0.
        return 0;
    }

    /**
     * Returns true if the living entity has a copyable technique.
     */
    public static boolean hasCopyableTechnique(LivingEntity entity) {
        int techId = resolveTechnique(entity);
        // The techId > 0 check runs first, so YutaCopyService is never asked about ID 0.
        return techId > 0 && YutaCopyService.isCopyableTechnique(techId);
    }

    /**
     * Returns true if this entity is a player (for technique source tracking).
     */
    public static boolean isPlayerSource(LivingEntity entity) {
        // This is an instanceof check only. A mob whose technique comes from the registry map is
        // not a player source.
        return entity instanceof Player;
    }
}
