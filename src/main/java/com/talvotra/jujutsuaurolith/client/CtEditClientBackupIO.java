/*
 * Stores and loads JSON backup text under a backups folder in the Forge config directory, keyed by
 * a caller-given name that sanitizeName reduces to a bare file name ending in .json. Each public
 * method sanitizes first and treats an unusable name as a miss, returning null or false instead of
 * throwing. Reads and writes also turn I/O errors into null or false.
 */
package com.talvotra.jujutsuaurolith.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.fml.loading.FMLPaths;

public final class CtEditClientBackupIO {

    private CtEditClientBackupIO() {}

    private static Path backupsDir() {
        return FMLPaths.CONFIGDIR.get().resolve("jujutsucraft_aurelionite").resolve("backups");
    }

    /**
     * Example: "a\\b/Save" becomes "a/b/Save", then "Save", then "Save.json"; "x..y" returns null.
     * A name already ending in ".JSON" is kept as-is because the suffix check ignores case.
     */
    public static String sanitizeName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String trimmed = name.trim();
        trimmed = trimmed.replace('\\', '/');
        int slash = trimmed.lastIndexOf('/');
        if (slash >= 0) {
            trimmed = trimmed.substring(slash + 1);
        }
        if (trimmed.contains("..") || trimmed.contains("/") || trimmed.contains("\\")) {
            return null;
        }
        if (!trimmed.toLowerCase().endsWith(".json")) {
            trimmed = trimmed + ".json";
        }
        return trimmed;
    }

    public static String readBackup(String name) {
        String filename = sanitizeName(name);
        if (filename == null) {
            return null;
        }
        Path file = backupsDir().resolve(filename);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeBackup(String name, String content) {
        String filename = sanitizeName(name);
        if (filename == null || content == null) {
            return false;
        }
        Path dir = backupsDir();
        Path target = dir.resolve(filename);
        Path temp = null;
        try {
            Files.createDirectories(dir);
            // The content goes to a temp file in the same directory, named with the file name as
            // prefix, and is then moved over the target, so the target is replaced in one step.
            temp = Files.createTempFile(dir, filename, ".tmp");
            Files.writeString(temp, content);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException first) {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignoredDelete) {
                    // Nothing more can be done with a temp file that cannot be deleted.
                }
            }
            // This fallback covers any failure above, including a file system that rejects
            // ATOMIC_MOVE: the target is written directly, without the temp-file step.
            try {
                Files.createDirectories(dir);
                Files.writeString(target, content);
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    public static boolean exists(String name) {
        String filename = sanitizeName(name);
        if (filename == null) {
            return false;
        }
        return Files.exists(backupsDir().resolve(filename));
    }
}
