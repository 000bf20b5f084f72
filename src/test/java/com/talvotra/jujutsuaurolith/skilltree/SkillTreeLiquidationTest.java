/*
 * Tests the liquidate and liquidate_all commands, which turn spent stats and nodes back into
 * currency. The first seeds an online player's tree data, runs the command through the host and
 * checks the refunded totals and the reply. The second writes NBT player files and an advancements
 * JSON into the world's folders, runs liquidate_all and reads the files back. join swaps
 * host.output so replies are captured. Every file or folder the test makes goes into created, and
 * leave deletes them newest first.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Liquidation turns everything spent back into currency, for online players and for the saved files of offline ones. */
public class SkillTreeLiquidationTest {
    private final ExampleHost host = SkillTreeTesting.HOST;
    private final List<String> replies = new ArrayList<>();
    /**
     * Paths in creation order, parents before the files inside them. leave walks the list
     * backwards.
     */
    private final List<Path> created = new ArrayList<>();
    private TestPlayer player;
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        SkillTreeTesting.resetHostPlayer();
        player = SkillTreeTesting.join("Liquid");
        // Collects the text of each command reply for the assertions. leave sets printing to
        // stdout back.
        host.output = reply -> replies.add(reply.getString());
    }

    @AfterEach
    void leave() throws IOException {
        host.output = reply -> System.out.println(reply.getString());
        player.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
        // Walking backwards deletes files before their folders. A folder that still has entries is
        // skipped, since deleteIfExists cannot remove a non-empty directory.
        for (int i = created.size() - 1; i >= 0; i--) {
            Path path = created.get(i);
            if (Files.isDirectory(path)) {
                try (var entries = Files.list(path)) {
                    if (entries.findAny().isPresent()) {
                        continue;
                    }
                }
            }
            Files.deleteIfExists(path);
        }
    }

    @Test
    void liquidatingRefundsStatsAsPointsAndEachBoughtNodeLevelInItsCurrency() {
        CompoundTag data = SkillTreeTesting.data(player);
        data.m_128405_("AvailablePoints", 5);
        data.m_128405_("Insight", 1);
        data.m_128405_("SkillPoints", 2);
        data.m_128405_(SkillTreeStat.PHYSICAL.id(), 30);
        data.m_128405_(SkillTreeStat.CURSE_ENERGY.id(), 20);
        data.m_128405_(SkillTreeNode.SIMPLE_BARRIER.id(), 1); // 1 skill point
        data.m_128405_(SkillTreeNode.OUTPUT.id(), 3);         // 3 insight
        data.m_128405_(SkillTreeNode.SIMPLE_DOMAIN.id(), 1);  // 1 insight, kept back as the level stays

        host.run("skilltree liquidate Liquid");

        // 5 available plus 30 physical plus 20 curse energy gives 55. Insight is 1 + 3 from OUTPUT
        // = 4, with SIMPLE_DOMAIN's insight kept back. Skill points are 2 + 1 from SIMPLE_BARRIER
        // = 3.
        assertEquals(55, SkillTreeTesting.data(player).m_128451_("AvailablePoints"));
        assertEquals(4, SkillTreeService.getInsight(player));
        assertEquals(3, SkillTreeService.getSkillPoints(player));
        assertEquals(0, SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL));
        assertEquals(0, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.OUTPUT));
        assertEquals(1, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN));
        assertTrue(replies.contains("Liquidated skill tree data for 1 player(s), refunding 55 point(s)."), () -> "replies: " + replies);
    }

    @Test
    void liquidateAllRewritesOfflinePlayerFilesAndSkipsOnlineOnes() throws IOException {
        // The player-data folder of the running world and its sibling advancements folder. They
        // are made through mkdirs so any folder created here is removed afterwards.
        Path playerData = host.server.m_129843_(LevelResource.f_78176_);
        Path advancements = playerData.getParent().resolve("advancements");
        mkdirs(playerData);
        mkdirs(advancements);
        // A name-based UUID is derived from fixed bytes, so the offline player's file names are
        // the same on every run.
        UUID offline = UUID.nameUUIDFromBytes("Offline".getBytes(StandardCharsets.UTF_8));
        CompoundTag stored = new CompoundTag();
        stored.m_128405_("AvailablePoints", 1);
        stored.m_128405_(SkillTreeStat.PHYSICAL.id(), 10);
        stored.m_128405_(SkillTreeNode.SIMPLE_BARRIER.id(), 1);
        Path offlineFile = writePlayerFile(playerData, offline, stored);
        Path offlineAdvancements = advancements.resolve(offline + ".json");
        created.add(offlineAdvancements);
        // One skill-tree advancement, one host RCT advancement and one vanilla entry. Liquidation
        // must drop the first two and keep the vanilla one.
        Files.writeString(offlineAdvancements, "{\"jujutsucraft_aurelionite:move_strike\": {\"done\": true},"
                + " \"jujutsucraft:reverse_cursed_technique_2\": {\"done\": true}, \"minecraft:story/root\": {\"done\": true}}");
        // The online player's stored file holds a stale PHYSICAL of 50 while its live data holds
        // 5. Both must come out unchanged because online players are skipped.
        CompoundTag stale = new CompoundTag();
        stale.m_128405_(SkillTreeStat.PHYSICAL.id(), 50);
        Path onlineFile = writePlayerFile(playerData, player.m_20148_(), stale);
        SkillTreeTesting.data(player).m_128405_(SkillTreeStat.PHYSICAL.id(), 5);

        host.run("skilltree liquidate_all");

        CompoundTag rewritten = readPlayerFile(offlineFile).m_128469_("ForgeData").m_128469_("KronosSkillTree");
        // 1 available plus 10 physical gives 11, and SIMPLE_BARRIER's cost comes back as 1 skill
        // point.
        assertEquals(11, rewritten.m_128451_("AvailablePoints"));
        assertEquals(1, rewritten.m_128451_("SkillPoints"));
        assertEquals(0, rewritten.m_128451_(SkillTreeStat.PHYSICAL.id()));
        assertEquals(0, rewritten.m_128451_(SkillTreeNode.SIMPLE_BARRIER.id()));
        String json = Files.readString(offlineAdvancements);
        assertFalse(json.contains("move_strike") || json.contains("reverse_cursed_technique_2"), json);
        assertTrue(json.contains("minecraft:story/root"), json);
        assertEquals(50, readPlayerFile(onlineFile).m_128469_("ForgeData").m_128469_("KronosSkillTree").m_128451_(SkillTreeStat.PHYSICAL.id()));
        assertEquals(5, SkillTreeTesting.data(player).m_128451_("AvailablePoints"));
        // The reply counts two stored players even though the online player's file keeps its stale
        // 50.
        assertTrue(replies.contains("Liquidated skill tree data for 2 stored player(s) in this world."), () -> "replies: " + replies);
    }

    private void mkdirs(Path directory) throws IOException {
        // Walks up from the target and records each ancestor that does not exist yet, outermost
        // first. Only those are added to created, so folders that were already there are never
        // deleted.
        List<Path> missing = new ArrayList<>();
        for (Path p = directory.toAbsolutePath(); p != null && !Files.exists(p); p = p.getParent()) {
            missing.add(0, p);
        }
        Files.createDirectories(directory);
        created.addAll(missing);
    }

    private Path writePlayerFile(Path playerData, UUID id, CompoundTag skillTree) throws IOException {
        // Nests the tree tag as ForgeData.KronosSkillTree inside a root compound. That is the same
        // path the assertions open after reading the file back.
        CompoundTag forgeData = new CompoundTag();
        forgeData.m_128365_("KronosSkillTree", skillTree);
        CompoundTag root = new CompoundTag();
        root.m_128365_("ForgeData", forgeData);
        Path file = playerData.resolve(id + ".dat");
        created.add(file);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.m_128947_(root, out);
        }
        return file;
    }

    private static CompoundTag readPlayerFile(Path file) throws IOException {
        // Reads with m_128939_, the counterpart of the m_128947_ write above.
        try (InputStream in = Files.newInputStream(file)) {
            return NbtIo.m_128939_(in);
        }
    }
}
