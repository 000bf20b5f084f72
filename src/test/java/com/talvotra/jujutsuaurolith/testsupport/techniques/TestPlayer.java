package com.talvotra.jujutsuaurolith.testsupport.techniques;

import com.mojang.authlib.GameProfile;
import host.ExampleHost;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A fresh player of its own, joined to the host's server and level, that keeps the chat and
 * action-bar lines it is sent. Tests close it after use, so the shared host player stays as it was.
 */
public class TestPlayer extends ServerPlayer implements AutoCloseable {
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();

    public TestPlayer(String name) {
        super(ExampleHost.get().server, ExampleHost.get().level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        ExampleHost.get().server.m_6846_().m_11261_(null, this);
    }

    /** A player whose first technique is the given id. */
    public static TestPlayer withTechnique(String name, double technique) {
        TestPlayer player = new TestPlayer(name);
        player.vars().PlayerCurseTechnique = technique;
        return player;
    }

    public JujutsucraftModVariables.PlayerVariables vars() {
        return getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    @Override
    public void m_213846_(Component message) {
        chat.add(message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message.getString());
    }

    @Override
    public void m_240418_(Component message, boolean overlay) {
        m_5661_(message, overlay);
    }

    /** Runs a typed command as this player, at operator level 4 as the host's player; returns its result. */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(reply -> chat.add(reply.getString()), m_20182_(), Vec2.f_82462_,
                m_284548_(), 4, m_7755_().getString(), m_7755_(), f_8924_, this);
        return f_8924_.m_129892_().m_230957_(source, line);
    }

    /** One server tick and one tick of this player, START and END, as the host posts them. */
    public void tick() {
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, phase, ExampleHost.get().server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, this));
        }
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            f_19797_++;
            tick();
        }
    }

    /** Runs the action with this player as the sender of client-to-server packets. */
    public void sending(Runnable action) {
        SimpleChannel.setLoopbackSender(this);
        try {
            action.run();
        } finally {
            SimpleChannel.setLoopbackSender(ExampleHost.get().player);
        }
    }

    @Override
    public void close() {
        ExampleHost.get().server.m_6846_().m_11286_(this);
    }
}
