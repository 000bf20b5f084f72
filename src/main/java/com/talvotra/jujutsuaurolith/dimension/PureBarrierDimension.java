package com.talvotra.jujutsuaurolith.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Reference to the custom dimension level key. Also provides a helper to teleport players into the dimension. */
public final class PureBarrierDimension {
    /**
     * The key's namespace and path must match the dimension's registered id, or the lookup below
     * finds no level.
     */
    public static final ResourceKey<Level> LEVEL_KEY = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.parse("jujutsucraft_aurelionite:pure_barrier")
    );

    /** Teleports the player to the Pure Barrier dimension, keeping their current position and rotation. */
    public static void teleportTo(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        ServerLevel target = player.m_20194_().m_129880_(LEVEL_KEY);
        // With no level under that key, the call returns without moving the player.
        if (target == null) return;
        player.m_8999_(target, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
    }

    /**
     * Only static members, so instances are blocked.
     */
    private PureBarrierDimension() {}
}
