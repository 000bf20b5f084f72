/*
 * Keeps the client's copy of the skill tree, replaced whole by handleSnapshot or patched by
 * handleDelta, along with the admin edit target, and pushes each change into whichever tree screen
 * is open. When an update reaches an open screen without a request to open one, the old and new
 * snapshots are compared to pick an unlock sound and to start unlock animations through
 * NodeAnimations. Logging out resets the snapshot, the edit flag and the target fields to their
 * starting values and clears animations.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.client.framework.SoundHelper;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeDelta;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SkillTreeClientState {
    private static SkillTreeSnapshot latestSnapshot = SkillTreeSnapshot.empty();

    private static boolean editMode;
    private static UUID editTargetId = new UUID(0L, 0L);
    private static String editTargetName = "";

    private SkillTreeClientState() {
    }

    public static void handleSnapshot(SkillTreeSnapshot snapshot, boolean openScreen, boolean nextEditMode, UUID nextEditTargetId, String nextEditTargetName) {
        // A null id is replaced by the same default the field starts with, so the equality check
        // below never sees null.
        UUID packetTargetId = nextEditTargetId == null ? new UUID(0L, 0L) : nextEditTargetId;
        Minecraft mc = Minecraft.m_91087_();
        // While the admin screen is open, a refresh (openScreen false) for a different player is
        // dropped entirely, so neither the screen nor the stored state switches away from the
        // player being edited.
        if (mc.f_91080_ instanceof SkillTreeAdminScreen adminScreen
                && !openScreen
                && !packetTargetId.equals(adminScreen.getTargetId())) {
            return;
        }

        // The old snapshot is kept so unlock feedback can compare against it.
        SkillTreeSnapshot previousSnapshot = latestSnapshot;
        latestSnapshot = snapshot;
        editMode = nextEditMode;
        editTargetId = packetTargetId;
        editTargetName = nextEditTargetName == null ? "" : nextEditTargetName;

        if (mc.f_91080_ instanceof SkillTreeScreen screen) {
            screen.updateSnapshot(snapshot);
            // A plain refresh plays feedback and stops here; when openScreen is true, control
            // falls through and a newly built screen is passed to m_91152_ in place of the open
            // one.
            if (!openScreen) {
                playUnlockFeedback(mc, previousSnapshot, snapshot);
                return;
            }
        } else if (mc.f_91080_ instanceof SkillTreeAdminScreen adminScreen) {
            adminScreen.updateSnapshot(snapshot);
            adminScreen.updateTarget(editTargetId, editTargetName);
            if (!openScreen) {
                playUnlockFeedback(mc, previousSnapshot, snapshot);
                return;
            }
        }

        if (openScreen) {
            // This packet's edit flag picks the admin screen, which also gets the target id and
            // name.
            if (editMode) {
                mc.m_91152_(new SkillTreeAdminScreen(snapshot, editTargetId, editTargetName));
            } else {
                mc.m_91152_(new SkillTreeScreen(snapshot));
            }
        }
    }

    public static SkillTreeSnapshot getLatestSnapshot() {
        return latestSnapshot;
    }

    public static void handleDelta(SkillTreeDelta delta) {
        Minecraft mc = Minecraft.m_91087_();
        // Deltas are ignored while the admin screen is open, so latestSnapshot stays at the last
        // full snapshot; here only handleSnapshot updates that screen.
        if (mc.f_91080_ instanceof SkillTreeAdminScreen) {
            return;
        }

        SkillTreeSnapshot before = latestSnapshot;
        // The delta is stored even with no tree screen open, so getLatestSnapshot reflects it, but
        // sound and animations only trigger while SkillTreeScreen is showing.
        latestSnapshot = latestSnapshot.applyDelta(delta);
        if (mc.f_91080_ instanceof SkillTreeScreen screen) {
            screen.updateSnapshot(latestSnapshot);
            playUnlockFeedback(mc, before, latestSnapshot);
        }
    }

    public static boolean isEditMode() {
        return editMode;
    }

    public static UUID getEditTargetId() {
        return editTargetId;
    }

    public static String getEditTargetName() {
        return editTargetName;
    }

    private static boolean hasNodeRankIncrease(SkillTreeSnapshot previousSnapshot, SkillTreeSnapshot nextSnapshot) {
        for (SkillTreeNode node : SkillTreeNode.values()) {
            // Any rise counts, a first unlock from 0 included.
            if (nextSnapshot.nodeLevel(node) > previousSnapshot.nodeLevel(node)) {
                return true;
            }
        }
        return false;
    }

    /** Nodes that were 0 in {@code previousSnapshot} but non-zero in {@code nextSnapshot} — true first-time unlocks, not mere rank-ups of an already-owned node. */
    public static java.util.Set<SkillTreeNode> firstTimeUnlocks(SkillTreeSnapshot previousSnapshot, SkillTreeSnapshot nextSnapshot) {
        // Insertion order follows the enum order; a node going 0→1 is included, one going 1→2 is
        // not.
        java.util.Set<SkillTreeNode> unlocked = new LinkedHashSet<>();
        for (SkillTreeNode node : SkillTreeNode.values()) {
            if (previousSnapshot.nodeLevel(node) == 0 && nextSnapshot.nodeLevel(node) > 0) {
                unlocked.add(node);
            }
        }
        return unlocked;
    }

    static boolean usesAuthoredUnlockSound(SkillTreeSnapshot previousSnapshot, SkillTreeSnapshot nextSnapshot) {
        for (SkillTreeNode node : firstTimeUnlocks(previousSnapshot, nextSnapshot)) {
            if (NodeArt.hasAuthoredArt(node)) {
                return true;
            }
        }
        return false;
    }

    private static void playUnlockFeedback(Minecraft mc, SkillTreeSnapshot previousSnapshot, SkillTreeSnapshot nextSnapshot) {
        // If any first-time unlock has authored art, only the node-unlock sound plays; otherwise
        // the orb sound plays on any level rise. Rank-ups never start animations, and
        // NodeAnimations.start skips nodes without art.
        if (usesAuthoredUnlockSound(previousSnapshot, nextSnapshot)) {
            SoundHelper.playNodeUnlock(mc);
        } else if (hasNodeRankIncrease(previousSnapshot, nextSnapshot)) {
            SoundHelper.playVanillaOrbUnlock(mc);
        }
        NodeAnimations.start(firstTimeUnlocks(previousSnapshot, nextSnapshot), System.nanoTime());
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        latestSnapshot = SkillTreeSnapshot.empty();
        editMode = false;
        editTargetId = new UUID(0L, 0L);
        editTargetName = "";
        // Animations are dropped too, so no unlock frames carry into the next connection.
        NodeAnimations.clear();
    }
}
