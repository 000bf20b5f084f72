/*
 * Runs the balance config through the real manager against the empty config folders that
 * BalanceTestSupport prepares. It covers moving the old mod's user file, loading good and broken
 * files, layering user patches over the built-in defaults and parsing single fields. Results are
 * read back through the active resolver and the runtime service. The resolver's skill id is the
 * technique id times 100 plus the select, so technique 3 select 2 is 302.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.OLD_DIR;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.USER_FILE;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.read;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.write;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.writeUserFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.ExampleHost;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The balance config: migration, loading, the resolved overrides and their use at run time. */
@ExtendWith(BalanceTestSupport.class)
class MoveBalanceConfigTest {
    /**
     * One override giving technique 3 select 2, that is skill 302, a cost of 77.
     */
    private static final String OLD_FILE_TEXT = "{\"overrides\":[{\"techniqueId\":3,\"select\":2,\"cost\":77.0}]}";

    /**
     * Fetched anew on every call, so each assertion sees what the last load produced.
     */
    private static MoveBalanceResolver resolver() {
        return MoveBalanceConfigManager.activeResolver();
    }

    @Test
    void theStartMigratesTheOldModsUserFileAndLoadsIt() {
        write(OLD_DIR.resolve("move_balance_user.json"), OLD_FILE_TEXT);

        ConfigMigrationService.migrate(); // as the mod's constructor does, before the load
        MoveBalanceConfigManager.loadDefaultConfig();

        // The copy matches the old file exactly, and its cost of 77 is in force after the load.
        assertEquals(OLD_FILE_TEXT, read(USER_FILE));
        assertTrue(Files.exists(OLD_DIR.resolve("move_balance_user.json")), "the old file stays");
        assertEquals(77.0, resolver().resolveCost(302, 10.0));
    }

    @Test
    void migrationNeverReplacesAUserFileAlreadyThere() {
        write(OLD_DIR.resolve("move_balance_user.json"), OLD_FILE_TEXT);
        writeUserFile("{\"techniqueId\":3,\"select\":2,\"cost\":5.0}");
        String current = read(USER_FILE);

        ConfigMigrationService.migrate();

        // A user file already there is left as it was, even though the old mod's file also exists.
        assertEquals(current, read(USER_FILE));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "''                                          | true",
            "{}                                          | true",
            "{\"overrides\":[null,{\"select\":4}]}       | true",
            "{\"overrides\":[{\"cost\":\"cheap\"}]}      | false",
            "[1,2]                                       | false",
    })
    void loadingReadsEmptyOrIdlessFilesAsNoOverridesAndRefusesMalformedOnes(String text, boolean readable) {
        // Empty text, an empty object and entries that are null or have no ids all load without
        // error but add nothing; a text value for cost or a top-level array sets lastLoadError.
        write(USER_FILE, text);

        MoveBalanceConfigManager.loadDefaultConfig();

        assertEquals(readable, MoveBalanceConfigManager.lastLoadError() == null, MoveBalanceConfigManager.lastLoadError());
        // In every case the resolver still holds the 11 built-in overrides, so a failed load keeps
        // the defaults.
        assertEquals(11, resolver().allOverrides().size(), "only the built-in defaults");
    }

    @Test
    void userPatchesOverlayTheDefaultsFieldByFieldInFileOrder() {
        // Two patches for skill 1607 in file order, one for 302 with a zero cost and a negative
        // cooldown, and one keyed by a move id instead of numbers.
        writeUserFile("{\"techniqueId\":16,\"select\":7,\"cost\":100.0,\"damageMultiplier\":2.0}",
                "{\"techniqueId\":16,\"select\":7,\"cost\":120.0}",
                "{\"techniqueId\":3,\"select\":2,\"cost\":0.0,\"cooldownTicks\":-5}",
                "{\"moveId\":\"shared:fire\",\"cost\":40.0}");
        MoveBalanceConfigManager.loadDefaultConfig();

        assertEquals(120.0, resolver().resolveCost(1607, 1.0), "the later patch of the same move wins");
        assertEquals(2.0, resolver().applyDamageMultiplier(1607, 1.0), "fields the later patch leaves keep the earlier value");
        // 160 comes from the built-in default for 1607, since neither patch sets cooldownTicks.
        assertEquals(160, resolver().resolveCooldownTicks(1607, 1), "fields no patch sets keep the built-in default");
        assertEquals(30.0, resolver().resolveCost(302, 30.0), "0 and negatives keep the game's value");
        assertEquals(20, resolver().resolveCooldownTicks(302, 20));
        // Move-id overrides resolve apart from skill ids; an id with no patch passes the game's
        // value, 7, through.
        assertEquals(40.0, resolver().resolveMoveIdCost("shared:fire", 1.0));
        assertEquals(7.0, resolver().resolveMoveIdCost("shared:ice", 7.0));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "COST          | 2.5    | cost=2.5",
            "cooldown      | ' 40 ' | cooldownTicks=40",
            "damage        | 1.25   | damageMultiplier=1.25",
            "charge        | 0.6    | chargeTimeMultiplier=0.6",
            "max           | 3      | maxCharge=3.0",
            "ignore        | TRUE   | ignore=true",
            "moveId        | a:b    | moveId=a:b",
            "cost          | ''     | cost=null",
    })
    void fieldsParseByNameOrAliasAndEmptyUnsetsThem(String field, String value, String expected) {
        // Each case starts from cost 9 and sets one more field by name or alias, in any letter
        // case and with surrounding spaces; the expected text must appear in the patch's toString,
        // and an empty value turns cost back to null.
        MoveBalanceOverride.Patch patch = MoveBalanceOverride.patch(3, 2).withField("cost", "9").withField(field, value);
        assertTrue(patch.toString().contains(expected), patch.toString());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "cost     | NaN", "damage | Infinity", "cooldown | 1.5", "ignore | yes", "speed | 1",
    })
    void badFieldValuesAreRefused(String field, String value) {
        // NaN, infinity, a fraction for a tick count, a word other than true or false, and an
        // unknown field name each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> MoveBalanceOverride.patch(3, 2).withField(field, value));
    }

    @Test
    void costCooldownDamageAndIgnoreApplyAtRunTime() {
        writeUserFile("{\"techniqueId\":4,\"select\":1,\"cost\":60.0,\"cooldownTicks\":90,"
                + "\"damageMultiplier\":2.0,\"maxCharge\":3.0,\"ignore\":true}");
        MoveBalanceConfigManager.loadDefaultConfig();
        // The caster's persistent data selects skill 401 and sets the charge counter cnt6 to 5;
        // the runtime service reads both.
        ServerPlayer caster = new ServerPlayer(ExampleHost.get().server, ExampleHost.get().level,
                new GameProfile(UUID.randomUUID(), "Caster"));
        CompoundTag data = caster.getPersistentData();
        data.m_128347_("skill", 401);
        data.m_128347_("cnt6", 5);

        // Technique 4 select 1 is the patched 401 and costs 60; select 2 is the unpatched 402, so
        // the game's 25 passes through.
        assertEquals(60.0, MoveBalanceRuntimeService.resolveSelectedCost(caster, 4.0, 1.0, 25.0));
        assertEquals(25.0, MoveBalanceRuntimeService.resolveSelectedCost(caster, 4.0, 2.0, 25.0));
        assertEquals(90, resolver().resolveCooldownTicks(401, 30));
        // x2 damage, and a full charge (cnt6 5) gives x3 instead of the game's 1 + 5 * 0.1
        assertEquals(2.0 * 3.0 / 1.5, MoveBalanceRuntimeService.applyConfiguredDamageMultiplier(caster, 1.0), 1e-9);
        // Ignore applies only to the patched skill; its neighbour 402 reads false.
        assertTrue(resolver().resolveIgnore(401));
        assertFalse(resolver().resolveIgnore(402));
    }

    @Test
    void theChargeTimeMultiplierSlowsChargingEachPlayerTick() {
        ServerPlayer caster = new ServerPlayer(ExampleHost.get().server, ExampleHost.get().level,
                new GameProfile(UUID.randomUUID(), "Charger"));
        CompoundTag data = caster.getPersistentData();
        data.m_128347_("skill", 1607); // built-in default: charge time x0.6
        data.m_128347_("cnt6", 1);

        // One END-phase player tick through the event bus drives the charge handler.
        tick(caster);

        // Starting from 1, one tick leaves cnt6 at 1 divided by 0.6, about 1.667.
        assertEquals(1 / 0.6, data.m_128459_("cnt6"), 1e-9);
    }

    private static void tick(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }
}
