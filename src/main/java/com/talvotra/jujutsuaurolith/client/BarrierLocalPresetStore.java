/*
 * Keeps barrier control presets in a pretty-printed JSON list in a config file and holds an
 * unmodifiable copy of them in memory. The first call to loadPresets or savePreset reads and
 * normalizes the file once. After that, reads are served from the cache, and each save rebuilds
 * the cache and rewrites the whole file. Presets are matched by name without regard to case, so
 * saving under an existing name replaces that entry but keeps its id. All state is static.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.domain.BarrierControlPresetData;
import com.talvotra.jujutsuaurolith.domain.BarrierInteriorBlockData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public final class BarrierLocalPresetStore {
    /**
     * With HTML escaping disabled, characters such as < or = in preset names are written as they
     * are rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic element type, so Gson builds BarrierControlPresetData
     * records instead of plain maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<BarrierControlPresetData>>() {}.getType();

    private static List<BarrierControlPresetData> cache = List.of();
    /**
     * Set before the read happens, so a failed read is not retried later in the session.
     */
    private static boolean loaded;
    /**
     * Once set, writeCache does nothing for the rest of the session.
     */
    private static boolean readFailed;

    private BarrierLocalPresetStore() {
    }

    public static List<BarrierControlPresetData> loadPresets() {
        ensureLoaded();
        // The result is unmodifiable, so callers cannot change the cache through it.
        return List.copyOf(cache);
    }

    public static BarrierControlPresetData savePreset(BarrierControlPresetData preset) {
        ensureLoaded();
        BarrierControlPresetData normalized = normalize(preset);
        List<BarrierControlPresetData> next = new ArrayList<>(cache);
        // The lookup uses the normalized name, so saving "  Arena " trims to "Arena" and matches
        // an existing "arena".
        int existingIndex = findByName(next, normalized.name());
        if (existingIndex >= 0) {
            BarrierControlPresetData existing = next.get(existingIndex);
            // The entry is rebuilt with the stored entry's id, which drops any new random id from
            // normalize. The stored preset keeps its identity, and its name takes the new
            // spelling.
            normalized = new BarrierControlPresetData(
                    existing.id(),
                    normalized.name(),
                    normalized.shellOnly(),
                    normalized.curtain(),
                    normalized.diameter(),
                    normalized.heightScale(),
                    normalized.floorLevel(),
                    normalized.hardnessTotal(),
                    normalized.hardnessInsideShare(),
                    normalized.offsetX(),
                    normalized.offsetY(),
                    normalized.offsetZ(),
                    normalized.defaultPassthrough(),
                    normalized.exceptionBlacklist(),
                    normalized.exceptionEntries(),
                    normalized.interiorBlocks()
            );
            next.set(existingIndex, normalized);
        } else {
            next.add(normalized);
        }
        // The cache is replaced before writing, so the in-session list includes the preset even
        // when the write is skipped or fails.
        cache = List.copyOf(next);
        writeCache();
        return normalized;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        cache = readCache();
    }

    private static List<BarrierControlPresetData> readCache() {
        Path path = getPath();
        if (!Files.exists(path)) {
            return List.of();
        }

        // Any read or parse error yields an empty list, and the file is then not overwritten this
        // session. normalize drops null list elements, so such an entry is kept without them.
        try (Reader reader = Files.newBufferedReader(path)) {
            List<BarrierControlPresetData> presets = GSON.fromJson(reader, LIST_TYPE);
            if (presets == null) {
                return List.of();
            }
            List<BarrierControlPresetData> normalized = new ArrayList<>();
            for (BarrierControlPresetData preset : presets) {
                if (preset == null) {
                    continue;
                }
                normalized.add(normalize(preset));
            }
            return List.copyOf(normalized);
        } catch (IOException | RuntimeException ignored) {
            readFailed = true;
            return List.of();
        }
    }

    private static void writeCache() {
        if (readFailed) {
            return;
        }
        Path path = getPath();
        try {
            // The parent directories must exist before the first save can open the file. Write
            // errors are dropped silently, and the cache stays updated.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(cache, LIST_TYPE, writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static Path getPath() {
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("config")
                .resolve("jujutsucraft_aurelionite")
                .resolve("barrier_presets.json");
    }

    private static int findByName(List<BarrierControlPresetData> presets, String name) {
        // Locale.ROOT makes case folding independent of the user's locale. The first match wins,
        // and -1 means no preset has that name.
        String needle = name.toLowerCase(java.util.Locale.ROOT);
        for (int index = 0; index < presets.size(); index++) {
            if (presets.get(index).name().toLowerCase(java.util.Locale.ROOT).equals(needle)) {
                return index;
            }
        }
        return -1;
    }

    private static BarrierControlPresetData normalize(BarrierControlPresetData preset) {
        // A missing or blank id gets a fresh random UUID. On load, that id changes on every
        // session until a save writes the cache back to the file.
        String id = preset.id() == null || preset.id().isBlank() ? UUID.randomUUID().toString() : preset.id();
        String name = sanitizeName(preset.name());
        // Null lists become empty lists, and null elements inside them are removed.
        List<String> exceptionEntries = preset.exceptionEntries() == null ? List.of() : preset.exceptionEntries().stream().filter(Objects::nonNull).toList();
        List<BarrierInteriorBlockData> interiorBlocks = preset.interiorBlocks() == null ? List.of() : preset.interiorBlocks().stream().filter(Objects::nonNull).toList();
        return new BarrierControlPresetData(
                id,
                name,
                preset.shellOnly(),
                preset.curtain(),
                preset.diameter(),
                preset.heightScale(),
                preset.floorLevel(),
                preset.hardnessTotal(),
                preset.hardnessInsideShare(),
                preset.offsetX(),
                preset.offsetY(),
                preset.offsetZ(),
                preset.defaultPassthrough(),
                preset.exceptionBlacklist(),
                exceptionEntries,
                interiorBlocks
        );
    }

    private static String sanitizeName(String name) {
        // Null, empty and whitespace-only names become "Preset". A 40-character name is cut to its
        // first 32 characters after trimming.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            return "Preset";
        }
        return trimmed.substring(0, Math.min(trimmed.length(), 32));
    }
}
