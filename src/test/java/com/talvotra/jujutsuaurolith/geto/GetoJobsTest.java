/*
 * Drives Geto's technique through its real entry points: the capture mixin, the
 * technique-procedure mixin and UI action packets sent to the server. It then checks the storage,
 * summon and extraction services. capture and cast call the mixins' static hooks by reflection and
 * report whether the native procedure was cancelled. Storage actions set the player's "skill"
 * value, and cast then runs the per-tick hook that carries out the move. Each test works inside a
 * TestPlayer closed by try-with-resources, and removes any entity it leaves behind in the shared
 * level.
 */
package com.talvotra.jujutsuaurolith.geto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueGetoMixin;
import com.talvotra.jujutsuaurolith.mixin.GetoTest1CaptureMixin;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import host.ExampleHost;
import java.lang.reflect.Method;
import java.util.List;
import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Geto (technique 18): capture, storage, summon and recall, Uzumaki and extraction, as the mixins and the storage actions start them. */
class GetoJobsTest {
    /**
     * Technique id that marks a TestPlayer as a Geto user; other ids fall through to the native
     * procedures.
     */
    private static final double GETO = 18.0D;

    /** A cursed spirit of a registered type beside the player, as Test1Procedure is given it. */
    private static LivingEntity spirit(ServerPlayer near, String name) {
        // Every spirit here is the same entity type, so in these tests the display name alone
        // decides whether it is stored as Jogo, as a grouped grade or as a semi-grade. It is
        // placed one block from the player and flagged as a cursed spirit.
        LivingEntity spirit = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(ExampleHost.get().level);
        spirit.m_6593_(Component.m_237113_(name));
        spirit.m_6034_(near.m_20185_() + 1.0D, near.m_20186_(), near.m_20189_());
        spirit.getPersistentData().m_128379_("CursedSpirit", true);
        ExampleHost.get().level.m_7967_(spirit);
        return spirit;
    }

    private static boolean capture(ServerPlayer player, Entity target) throws Exception {
        // The hook takes the target before the player, so the invocation below passes them in that
        // order.
        Method doCapture = GetoTest1CaptureMixin.class.getDeclaredMethod("doCapture", LevelAccessor.class, Entity.class, Entity.class, CallbackInfo.class);
        doCapture.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("execute", true);
        doCapture.invoke(null, ExampleHost.get().level, target, player, ci);
        return ci.isCancelled();
    }

    private static List<UzumakiEntity> uzumakiNear(ServerPlayer player) {
        // Uzumaki entities inside the player's block box grown by 8 in every direction; the
        // predicate accepts all of them.
        return ExampleHost.get().level.m_6443_(UzumakiEntity.class, new AABB(player.m_20183_()).m_82400_(8.0D), e -> true);
    }

    /** Runs the Geto technique procedure's hook for that many ticks of the cast, as the host does while skill is set. */
    private static CallbackInfo cast(ServerPlayer player, int ticks) throws Exception {
        // Each tick gets a fresh cancellable callback, and only the last one is returned. A count
        // of 0 returns null.
        Method onExecute = CursedTechniqueGetoMixin.class.getDeclaredMethod("onExecute", LevelAccessor.class,
                double.class, double.class, double.class, Entity.class, CallbackInfo.class);
        onExecute.setAccessible(true);
        CallbackInfo ci = null;
        for (int i = 0; i < ticks; i++) {
            ci = new CallbackInfo("execute", true);
            onExecute.invoke(null, ExampleHost.get().level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player, ci);
        }
        return ci;
    }

    private static void action(TestPlayer player, GetoNetwork.GetoUiActionPacket packet) {
        // Sends the packet as if from this player's client, so the server-side handler sees it as
        // the sender.
        player.sending(() -> GetoNetwork.CHANNEL.sendToServer(packet));
    }

    /**
     * A named spirit can be stored only once; a second one is refused with an action-bar message
     * and stays in the world. Grouped grades just count up.
     */
    @Test
    void captureStoresTheSpiritAndANamedSpiritOnlyOnce() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoCapture").technique(GETO)) {
            LivingEntity jogo = spirit(geto, "Jogo");
            assertTrue(capture(geto, jogo), "the native capture is replaced");
            assertTrue(jogo.m_213877_());
            List<GetoStorageService.StoredSpirit> named = GetoStorageService.getNamedSpirits(geto);
            assertEquals(1, named.size());
            assertEquals(4, named.get(0).techniqueId());
            assertEquals(GetoSpiritRegistry.Grade.SPECIAL_GRADE, named.get(0).grade());

            LivingEntity second = spirit(geto, "Jogo");
            // The refused duplicate is removed by hand, since the capture leaves it in the level.
            capture(geto, second);
            assertFalse(second.m_213877_(), "a second Jogo stays in the world");
            assertEquals(1, GetoStorageService.getNamedCount(geto));
            assertTrue(geto.actionBar.contains("§cYou already have Jogo stored!"), geto.actionBar.toString());
            second.m_146870_();

            LivingEntity grade3 = spirit(geto, "Grade 3 Curse");
            capture(geto, grade3);
            // The second grade 3 spirit is captured without being kept in a variable, because
            // capture despawns it.
            capture(geto, spirit(geto, "Grade 3 Curse"));
            assertEquals(2, GetoStorageService.getGroupedCount(geto, GetoSpiritRegistry.Grade.GRADE_3), "grouped grades count up");
        }
    }

    @Test
    void aSemiGradeSpiritIsCapturedIntoItsGroupedGrade() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoSemi").technique(GETO)) {
            // A semi-grade capture goes to the SEMI_1 grouped count and not into the named list.
            capture(geto, spirit(geto, "Semi-Grade 1 Curse"));
            assertEquals(1, GetoStorageService.getGroupedCount(geto, GetoSpiritRegistry.Grade.SEMI_1));
            assertEquals(0, GetoStorageService.getNamedCount(geto), "not stored as a named grade 1 spirit");
        }
    }

    @Test
    void nonGetoCaptureFallsThroughToTheNativeProcedure() throws Exception {
        // Technique 2 is not Geto, so the hook leaves the callback uncancelled and the spirit
        // stays; the test removes it afterwards.
        try (TestPlayer other = new TestPlayer("NotGeto").technique(2.0D)) {
            LivingEntity jogo = spirit(other, "Jogo");
            assertFalse(capture(other, jogo));
            assertFalse(jogo.m_213877_());
            jogo.m_146870_();
        }
    }

    @Test
    void debugGroupSkillCapturesTheWildSpiritsAroundAndEndsTheCast() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoGroup").technique(GETO)) {
            LivingEntity wild = spirit(geto, "Grade 2 Curse");
            LivingEntity own = spirit(geto, "Grade 2 Curse");
            // OWNER_UUID set to the player marks this spirit as the player's own summon, which the
            // group capture skips.
            own.getPersistentData().m_128359_("OWNER_UUID", geto.m_20149_());
            // Skill 1818 selects the group capture. One tick captures the unowned spirit into the
            // GRADE_2 count and resets skill to 0.
            geto.getPersistentData().m_128347_("skill", 1818.0D);
            assertTrue(cast(geto, 1).isCancelled());
            assertTrue(wild.m_213877_());
            assertFalse(own.m_213877_(), "the player's own summon stays out");
            assertEquals(1, GetoStorageService.getGroupedCount(geto, GetoSpiritRegistry.Grade.GRADE_2));
            assertEquals(0.0D, geto.getPersistentData().m_128459_("skill"));
            own.m_146870_();
        }
    }

    @Test
    void summonAndRecallByStorageActionsKeepTheSpiritStored() {
        try (TestPlayer geto = new TestPlayer("GetoSummon").technique(GETO)) {
            // The stored entry is at index 0, with technique 14 and 15 as the health the summon
            // spawns with.
            assertTrue(GetoStorageService.addNamedSpirit(geto, "Hanami", "jujutsucraft:kusakabe_atsuya",
                    GetoSpiritRegistry.Grade.SPECIAL_GRADE, 14, 15.0D, 20.0D));
            action(geto, new GetoNetwork.GetoUiActionPacket("summon_named", 0));
            Entity summoned = GetoSummonHandler.resolveSummonedEntity(geto, 0);
            assertNotNull(summoned, "summon_named spawns the stored spirit");
            assertEquals(geto.m_20149_(), summoned.getPersistentData().m_128461_("OWNER_UUID"));
            assertEquals(15.0F, ((LivingEntity) summoned).m_21223_());

            ((LivingEntity) summoned).m_21153_(9.0F);
            // Health is lowered to 9 first, so a stored hp of 9 after the recall proves the recall
            // writes back current health instead of keeping the old 15.
            action(geto, new GetoNetwork.GetoUiActionPacket("recall_named", 0));
            assertTrue(summoned.m_213877_());
            assertFalse(GetoSummonHandler.isSpiritSummoned(geto, 0));
            assertEquals(9.0D, GetoStorageService.getNamedSpirits(geto).get(0).hp(), "the recall keeps the spirit's health");
        }
    }

    @Test
    void specialUzumakiConsumesTheSpiritExtractsItsTechniqueAndSpawnsUzumaki() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoUzumaki").technique(GETO)) {
            // Clears any Uzumaki left nearby so the later count of one refers to this cast only.
            uzumakiNear(geto).forEach(Entity::m_146870_);
            GetoStorageService.addNamedSpirit(geto, "Jogo", "jujutsucraft:kusakabe_atsuya",
                    GetoSpiritRegistry.Grade.SPECIAL_GRADE, 4, 900.0D, 900.0D);
            // The special Uzumaki action names stored index 0 and only sets skill to 1815. The 40
            // ticks of cast that follow do the work: consume Jogo, record extraction 4, charge
            // -700 curse power change, and spawn one Uzumaki whose power is Jogo's 900 hp.
            action(geto, new GetoNetwork.GetoUiActionPacket("uzumaki_special", new int[] {0}));
            assertEquals(1815.0D, geto.getPersistentData().m_128459_("skill"));

            cast(geto, 40);
            assertEquals(0, GetoStorageService.getNamedCount(geto), "the special grade spirit is consumed");
            assertTrue(GetoExtractionService.hasExtraction(geto, 4));
            assertEquals(-700.0D, geto.vars().PlayerCursePowerChange);
            List<UzumakiEntity> uzumaki = uzumakiNear(geto);
            assertEquals(1, uzumaki.size());
            assertEquals(900.0D, uzumaki.get(0).getPersistentData().m_128459_("aurolith:uzumaki_power"), "the spirit's HP");
            uzumaki.get(0).m_146870_();
        }
    }

    @Test
    void techniqueKeyOnUzumakiFiresARegularUzumakiFromTheGroupedPool() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoKeyUzumaki").technique(GETO)) {
            uzumakiNear(geto).forEach(Entity::m_146870_);
            // Three GRADE_2 and four GRADE_3 spirits give the 38 power checked below.
            for (int i = 0; i < 3; i++) GetoStorageService.addGroupedSpirit(geto, GetoSpiritRegistry.Grade.GRADE_2, "x");
            for (int i = 0; i < 4; i++) GetoStorageService.addGroupedSpirit(geto, GetoSpiritRegistry.Grade.GRADE_3, "x");
            // The host's technique start sets the selected move as skill; its procedure then runs each tick.
            geto.getPersistentData().m_128347_("skill", 1815.0D);
            // The hook is still cancelling on the 40th tick, when the cast ends and resets skill
            // to 0.
            assertTrue(cast(geto, 40).isCancelled());
            assertEquals(0, GetoStorageService.getTotalStoredCount(geto));
            assertEquals(0.0D, geto.getPersistentData().m_128459_("skill"), "the cast ends on release");
            List<UzumakiEntity> uzumaki = uzumakiNear(geto);
            assertEquals(1, uzumaki.size());
            // 3 x 10 + 4 x 2 = 38 power, with no floor.
            assertEquals(38.0D, uzumaki.get(0).getPersistentData().m_128459_("aurolith:uzumaki_power"));
            uzumaki.get(0).m_146870_();
        }
    }

    @Test
    void riffRaffUzumakiSumsTheGroupedPoolWithAFloorOf400() throws Exception {
        try (TestPlayer geto = new TestPlayer("GetoRiffRaff").technique(GETO)) {
            uzumakiNear(geto).forEach(Entity::m_146870_);
            // Three SEMI_1 and two GRADE_2 spirits sum to 80, which the riff-raff floor lifts to
            // 400.
            for (int i = 0; i < 3; i++) GetoStorageService.addGroupedSpirit(geto, GetoSpiritRegistry.Grade.SEMI_1, "x");
            for (int i = 0; i < 2; i++) GetoStorageService.addGroupedSpirit(geto, GetoSpiritRegistry.Grade.GRADE_2, "x");
            action(geto, new GetoNetwork.GetoUiActionPacket("uzumaki_riffraff", 0));
            cast(geto, 40);
            assertEquals(0, GetoStorageService.getTotalStoredCount(geto));
            List<UzumakiEntity> uzumaki = uzumakiNear(geto);
            assertEquals(1, uzumaki.size());
            // 3 x 20 + 2 x 10 = 80 power, raised to the floor of 400.
            assertEquals(400.0D, uzumaki.get(0).getPersistentData().m_128459_("aurolith:uzumaki_power"));
            uzumaki.get(0).m_146870_();
        }
    }

    @Test
    void extractionsKeepTheThreeNewestAndRefuseRepeats() {
        try (TestPlayer geto = new TestPlayer("GetoExtract").technique(GETO)) {
            // Extractions are added through the debug command. With room for three, the fourth (8)
            // pushes out the oldest (4), leaving 14, 15, 8 oldest first, and posts a discard
            // message.
            for (int id : new int[] {4, 14, 15, 8}) {
                geto.run("aurelionite debug geto extract " + id);
            }
            assertEquals(List.of(14, 15, 8), GetoExtractionService.getExtractions(geto).stream().map(e -> e.techniqueId).toList());
            assertTrue(geto.chat.contains("§cExtraction of " + YutaCopyService.getTechniqueDisplayName(4) + " was discarded to make room."));

            // Adding 8 again is refused with a chat message and the count stays 3.
            geto.run("aurelionite debug geto extract 8");
            assertEquals(3, GetoExtractionService.getExtractions(geto).size());
            assertTrue(geto.chat.contains("§cFailed to add extraction (already exists or not copyable): #8"));
            assertFalse(GetoExtractionService.addExtraction(geto, 18), "Geto's own technique is not copyable");

            // One use of 14 removes it entirely.
            GetoExtractionService.consumeExtractionUse(geto, 14);
            assertFalse(GetoExtractionService.hasExtraction(geto, 14), "a single-use extraction is consumed");
        }
    }
}
