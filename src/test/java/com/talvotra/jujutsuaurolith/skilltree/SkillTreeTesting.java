package com.talvotra.jujutsuaurolith.skilltree;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.client.SkillTreeClientState;
import host.ExampleHost;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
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

    /** A new player (not an operator) on the host server and level. */
    public static ServerPlayer join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(HOST.server, HOST.level, profile);
        HOST.server.m_6846_().m_11261_(null, player);
        return player;
    }

    public static void leave(ServerPlayer player) {
        HOST.server.m_6846_().m_11286_(player);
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
