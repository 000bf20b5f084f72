package com.talvotra.jujutsuaurolith.cycler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.client.CyclerScreenRefined;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import host.ExampleHost;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A fresh player joined to the example host and the sender of server-bound packets until closed;
 * closing also closes any screen the client opened meanwhile.
 */
public final class TestPlayer implements AutoCloseable {
    public final ExampleHost host = ExampleHost.get();
    public final ServerPlayer player;
    private final long startTime = host.level.m_46467_();

    public TestPlayer(String name) {
        player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        host.server.m_6846_().m_11261_(null, player);
        SimpleChannel.setLoopbackSender(player);
    }

    public JujutsucraftModVariables.PlayerVariables vars() {
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElseThrow();
    }

    public TestPlayer technique(int techniqueId) {
        vars().PlayerCurseTechnique = techniqueId;
        return this;
    }

    /** Fills curse power to this amount, which is also its maximum, so a tick does not clamp it. */
    public TestPlayer cursePower(double amount) {
        vars().PlayerCursePowerMAX = amount;
        vars().PlayerCursePower = amount;
        return this;
    }

    public void award(String advancement) {
        player.m_8960_().m_135988_(host.server.m_129889_().m_136041_(new ResourceLocation(advancement)), "done");
    }

    /** Puts Rika in full manifestation, as its start leaves the player: the flag and the effect. */
    public TestPlayer manifestRika() {
        player.getPersistentData().m_128379_("rika_full_active", true);
        player.m_7292_(new MobEffectInstance(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get(), 6000, 0));
        return this;
    }

    /** One server tick and one tick of this player (START and END), as the host runs them. */
    public void tick() {
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, phase, host.server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
        }
    }

    /**
     * Lets ticks pass for this player: game time advances and its effects count down (the host's
     * own effect tick), then one tick runs. The game time is put back on close.
     */
    public void elapse(int ticks) {
        host.level.m_7951_(host.level.m_46467_() + ticks);
        Map<MobEffect, MobEffectInstance> effects = player.m_21221_();
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (e.m_19557_() <= ticks) {
                effects.remove(e.m_19544_());
            } else {
                effects.put(e.m_19544_(), new MobEffectInstance(e.m_19544_(), e.m_19557_() - ticks, e.m_19564_(), e.m_19571_(), e.m_19572_(), e.m_19575_()));
            }
        }
        tick();
    }

    /** Asks for the cycler editor, as the open-cycler key does, and returns the ids of its rows. */
    public List<String> openEditor() {
        AurolithNetwork.requestCyclerOpen();
        return rows().stream().map(CyclerMoveSnapshot::id).toList();
    }

    /** The rows of the open cycler editor, as the client last received them. */
    public static List<CyclerMoveSnapshot> rows() {
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof CyclerScreenRefined, "the cycler editor is open");
        return snapshot().moves();
    }

    public static CyclerSnapshot snapshot() {
        try {
            Field field = CyclerScreenRefined.class.getDeclaredField("snapshot");
            field.setAccessible(true);
            return (CyclerSnapshot) field.get(Minecraft.m_91087_().f_91080_);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static CyclerMoveSnapshot row(String moveId) {
        return rows().stream().filter(m -> m.id().equals(moveId)).findFirst().orElseThrow(() -> new AssertionError(moveId + " not listed"));
    }

    @Override
    public void close() {
        Minecraft.m_91087_().m_91152_(null);
        host.level.m_7951_(startTime);
        host.server.m_6846_().m_11286_(player);
        SimpleChannel.setLoopbackSender(host.player);
    }
}
