/*
 * Copies the user's move-balance JSON from the old mod's config folder into this mod's folder,
 * leaving the old file in place; the copy happens only when the new file is missing and the old
 * one exists.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigMigrationService {
   private static final Logger LOGGER = LoggerFactory.getLogger("jujutsucraft_aurelionite");
   private static final String OLD_MOD_ID = "jujutsucraft_kronos_pack";
   private static final String USER_FILENAME = "move_balance_user.json";
   private ConfigMigrationService() {}

   public static void migrate() {
      Path configDir = FMLPaths.CONFIGDIR.get();
      Path newConfigDir = configDir.resolve("jujutsucraft_aurelionite");
      Path newUserFile = newConfigDir.resolve("move_balance_user.json");

      // An existing new file always wins, so user edits there are never overwritten.
      if (Files.exists(newUserFile)) {
         return;
      }

      Path oldConfigDir = configDir.resolve(OLD_MOD_ID);
      Path oldUserFile = oldConfigDir.resolve("move_balance_user.json");

      if (!Files.exists(oldUserFile)) {
         return;
      }

      try {
         Files.createDirectories(newConfigDir);
         // Without REPLACE_EXISTING, this copy throws if the target appears in the meantime, and
         // that error is caught below.
         Files.copy(oldUserFile, newUserFile, StandardCopyOption.COPY_ATTRIBUTES);
         LOGGER.info("Migrated move_balance_user.json from {} to {}", oldConfigDir, newConfigDir);
      } catch (IOException e) {
         // A failure is only logged, so startup continues without the migrated settings.
         LOGGER.warn("Failed to migrate move_balance_user.json", e);
      }
   }
}
