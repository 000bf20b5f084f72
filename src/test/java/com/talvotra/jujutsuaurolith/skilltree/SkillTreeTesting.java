package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.client.SkillTreeClientState;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.network.simple.SimpleChannel;

/** What the skill-tree tests share: the game rule, fresh players, and putting the host player back as it was. */
public final class SkillTreeTesting {
    public static final ExampleHost HOST = ExampleHost.get();

    private SkillTreeTesting() {
    }

    /** Sets the enableSkillTree rule of the host level; returns the value it had. */
    public static boolean setEnabled(boolean enabled) {
        GameRules.BooleanValue rule = HOST.level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE);
        boolean before = rule.m_46223_();
        rule.m_46246_(enabled, HOST.server);
        return before;
    }

    /** A new player (not an operator) on the host server and level; the host player stays the packet sender. */
    public static TestPlayer join(String name) {
        TestPlayer player = new TestPlayer(name);
        SimpleChannel.setLoopbackSender(HOST.player);
        return player;
    }

    /** The player's stored skill tree (KronosSkillTree). */
    public static CompoundTag data(Player player) {
        return SkillTreeStorage.getData(player);
    }

    /**
     * Puts the host player back as the login left it: no stored tree, no mirrored unlocks, the
     * passives of a disabled tree, no open screen, an empty client tree out of edit mode and the
     * host player as the packet sender.
     */
    public static void resetHostPlayer() {
        SkillTreeJjcSyncService.clearControlledUnlocks(HOST.player);
        HOST.player.getPersistentData().m_128473_(SkillTreeStorage.ROOT_TAG);
        boolean before = setEnabled(false);
        SkillTreePassiveService.sync(HOST.player);
        setEnabled(before);
        SimpleChannel.setLoopbackSender(HOST.player);
        Minecraft.m_91087_().f_91080_ = null;
        SkillTreeClientState.handleSnapshot(SkillTreeSnapshot.empty(), false, false, null, "");
    }
}
