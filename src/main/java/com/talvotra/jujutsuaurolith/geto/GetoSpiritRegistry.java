/*
 * Holds a static lookup table of named cursed spirits. Each spirit is registered once with a
 * display name, technique id, grade and single-cap flag, and is indexed under every normalized
 * alias and under its technique id when that id is positive. Callers resolve free-form names
 * through normalize, so differences in case, apostrophes, hyphens and colons still reach the same
 * entry. For names not in the table, classify falls back to substring rules, and isGroupedGrade
 * decides which grades addGroupedSpirit will store as counts.
 */
package com.talvotra.jujutsuaurolith.geto;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GetoSpiritRegistry {

    /**
     * GetoStorageService persists these ordinals as integers, so reordering or inserting constants
     * changes the grade of spirits that are already stored.
     */
    public enum Grade {
        SPECIAL_GRADE,
        GRADE_1,
        SEMI_1,
        GRADE_2,
        SEMI_2,
        GRADE_3,
        UNGRADED
    }

    /**
     * When singleCap is true, addNamedSpirit refuses a second stored spirit with the same
     * normalized name.
     */
    public record SpiritEntry(String displayName, int techniqueId, Grade grade, boolean singleCap) {}

    // Map: normalized name -> SpiritEntry (primary lookup for aliases)
    private static final Map<String, SpiritEntry> BY_NORMALIZED_NAME = new LinkedHashMap<>();
    // Map: technique ID -> SpiritEntry
    private static final Map<Integer, SpiritEntry> BY_TECHNIQUE_ID = new LinkedHashMap<>();

    static {
        register("Jogo", 4, Grade.SPECIAL_GRADE, true,
                "jogo", "special grade cursed spirit jogo");
        register("Hanami", 14, Grade.SPECIAL_GRADE, true,
                "hanami", "special grade cursed spirit hanami");
        register("Mahito", 15, Grade.SPECIAL_GRADE, true,
                "mahito", "special grade cursed spirit mahito");
        register("Dagon", 8, Grade.SPECIAL_GRADE, true,
                "dagon", "special grade cursed spirit dagon");
        register("Naoya Zenin (Cursed Spirit)", 19, Grade.SPECIAL_GRADE, true,
                "naoya cursed spirit");
        register("Kurourushi", 23, Grade.SPECIAL_GRADE, true,
                "kurourushi", "special grade cursed spirit kurourushi");
        register("Smallpox Deity", 25, Grade.SPECIAL_GRADE, true,
                "smallpox deity", "smallpox hag", "smallpoxdeity", "special grade cursed spirit smallpox deity");
        register("Insect", 605, Grade.SPECIAL_GRADE, true,
                "insect", "pterygote insect", "special grade cursed spirit insect");
        register("Ganesha", 607, Grade.SPECIAL_GRADE, true,
                "ganesha", "special grade cursed spirit ganesha");
        register("Tamamo-no-Mae Incarnate", 603, Grade.SPECIAL_GRADE, true,
                "tamamo-no-mae incarnate", "tamamo no mae incarnate",
                "special grade cursed spirit tamamo-no-mae incarnate");
        register("Akuro-o Otake", 624, Grade.SPECIAL_GRADE, true,
                "akuro-o otake", "akuro o otake", "akuro'o otake");
        register("Samurai in Armor", 623, Grade.SPECIAL_GRADE, true,
                "samurai in armor", "samuraiarmor");
        register("Hanako-san", 625, Grade.SPECIAL_GRADE, true,
                "hanako-san", "hanako san", "hanako");
        register("Mouse", 626, Grade.SPECIAL_GRADE, true,
                "mouse");
    }

    private GetoSpiritRegistry() {}

    /**
     * Aliases are normalized before insertion, so raw aliases that normalize alike, such as
     * "tamamo-no-mae incarnate" and "tamamo no mae incarnate", share one key. A later registration
     * using the same alias or technique id would replace the earlier entry. Ids of 0 or below stay
     * out of the id index.
     */
    private static void register(String displayName, int techniqueId, Grade grade,
                                   boolean singleCap, String... aliases) {
        SpiritEntry entry = new SpiritEntry(displayName, techniqueId, grade, singleCap);
        for (String alias : aliases) {
            BY_NORMALIZED_NAME.put(normalize(alias), entry);
        }
        if (techniqueId > 0) {
            BY_TECHNIQUE_ID.put(techniqueId, entry);
        }
    }

    /**
     * Example: "Akuro-o Otake" becomes "akuro o otake", and "Akuro'o Otake" becomes "akuroo
     * otake". The double-space replacement runs as a single pass, so three spaces in a row shrink
     * to two, not one. A null name throws here.
     */
    public static String normalize(String name) {
        String result = name.toLowerCase(Locale.ROOT)
                .replace('§', ' ')
                .replace("'", "")
                .replace("-", " ")
                .replace(":", "")
                .replace("  ", " ")
                .trim();
        return result;
    }

    /**
     * Null or blank input returns null instead of reaching normalize.
     */
    public static SpiritEntry resolve(String name) {
        if (name == null || name.isBlank()) return null;
        return BY_NORMALIZED_NAME.get(normalize(name));
    }

    public static SpiritEntry resolveByTechniqueId(int techniqueId) {
        return BY_TECHNIQUE_ID.get(techniqueId);
    }

    public static boolean isSingleCap(String name) {
        SpiritEntry entry = resolve(name);
        return entry != null && entry.singleCap();
    }

    /**
     * A registry entry always wins. Only unknown names reach the substring rules, so SPECIAL_GRADE
     * can come only from the registry.
     */
    public static Grade classify(String name) {
        SpiritEntry entry = resolve(name);
        if (entry != null) return entry.grade();

        if (name == null || name.isBlank()) return Grade.UNGRADED;

        String n = normalize(name);
        // The semi checks run before their plain grade checks because "semi grade 1" also contains
        // "grade 1". For "Semi-Grade 1 Spirit", the normalized "semi grade 1 spirit" returns
        // SEMI_1 here, where otherwise it would be GRADE_1. Matching is by substring, so "grade
        // 10" also counts as GRADE_1.
        if (n.contains("semi 1") || n.contains("grade semi 1") || n.contains("semi-1")
                || n.contains("semi grade 1")) {
            return Grade.SEMI_1;
        }
        if (n.contains("grade 1") || n.contains("grade1")) {
            return Grade.GRADE_1;
        }
        if (n.contains("semi 2") || n.contains("grade semi 2") || n.contains("semi-2")
                || n.contains("semi grade 2")) {
            return Grade.SEMI_2;
        }
        if (n.contains("grade 2") || n.contains("grade2")) {
            return Grade.GRADE_2;
        }
        if (n.contains("grade 3") || n.contains("grade3")) {
            return Grade.GRADE_3;
        }

        return Grade.UNGRADED;
    }

    /**
     * Only SPECIAL_GRADE and GRADE_1 are excluded, and addGroupedSpirit refuses those two grades.
     */
    public static boolean isGroupedGrade(Grade grade) {
        return grade == Grade.SEMI_1
                || grade == Grade.GRADE_2
                || grade == Grade.SEMI_2
                || grade == Grade.GRADE_3
                || grade == Grade.UNGRADED;
    }
}
