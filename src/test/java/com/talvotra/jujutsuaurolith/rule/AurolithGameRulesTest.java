/*
 * Checks the mod's game rules against the English language file. Every public field of
 * AurolithGameRules whose type is exactly GameRules.Key becomes a rule name, and each name must
 * have a "gamerule." entry. A second test sets the integer fraction rule to 250 on the host level
 * and expects sskBarragFraction to read 0.025, then sets the rule to 0 again.
 */
package com.talvotra.jujutsuaurolith.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.ExampleHost;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Stream;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Each game rule the mod registers is named for the game-rule screen; the integer rule is read as a fraction. */
class AurolithGameRulesTest {

    /**
     * Feeds the parameterized test. It reads the fields by reflection and keeps those whose
     * declared type equals GameRules.Key. It reads each key's value and maps it through m_46328_
     * to the string used after "gamerule." in the lang lookup.
     */
    static Stream<String> rules() {
        return Arrays.stream(AurolithGameRules.class.getFields())
                .filter(f -> f.getType() == GameRules.Key.class)
                .map(AurolithGameRulesTest::key)
                .map(GameRules.Key::m_46328_);
    }

    private static GameRules.Key<?> key(Field field) {
        try {
            // Passing null reads a static field. The checked exception is rethrown unchecked so
            // the read can sit inside the stream's map step.
            return (GameRules.Key<?>) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject lang() throws IOException {
        // The file is reparsed on each call, read as UTF-8 from the test classpath.
        try (var in = AurolithGameRulesTest.class.getResourceAsStream("/assets/jujutsucraft_aurelionite/lang/en_us.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rules")
    void eachRuleHasANameOnTheGameRuleScreen(String name) throws IOException {
        assertTrue(lang().has("gamerule." + name), "gamerule." + name);
    }

    @Test
    void sskBarragFractionIsReadInHundredthsOfAPercent() throws IOException {
        assertTrue(lang().has("gamerule.sskBarragFraction"));
        Level level = ExampleHost.get().level;
        GameRules.IntegerValue value = level.m_46469_().m_46170_(AurolithGameRules.SSK_BARRAG_FRACTION);
        try {
            // 250 read back as 0.025 means the integer is divided by 10000 (250 / 10000 = 0.025),
            // so one unit is a hundredth of a percent.
            value.m_151489_(250, null);
            assertEquals(0.025F, AurolithGameRules.sskBarragFraction(level), 1.0E-7F);
        } finally {
            // Runs in finally, so the shared level gets 0 again even if the assertion fails. It
            // sets 0 rather than the earlier value.
            value.m_151489_(0, null);
        }
    }
}
