package com.talvotra.jujutsuaurolith.testsupport.solo;

import com.mojang.authlib.GameProfile;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A player of its own on the host's server, that keeps the lines it is sent and is the sender of
 * client-to-server packets while it is open. Closing it leaves the server and hands the sender
 * back to the host's player, so the shared player is not touched.
 */
public class SoloPlayer extends ServerPlayer implements AutoCloseable {
    public final List<String> messages = new ArrayList<>();

    public SoloPlayer(String name) {
        super(ExampleHost.get().server, ExampleHost.get().level, new GameProfile(UUID.randomUUID(), name));
        ExampleHost.get().server.m_6846_().m_11261_(null, this);
        SimpleChannel.setLoopbackSender(this);
    }

    public JujutsucraftModVariables.PlayerVariables vars() {
        return getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /** Completes the advancement with this id for this player. */
    public SoloPlayer grant(String advancement) {
        m_8960_().m_135988_(f_8924_.m_129889_().m_136041_(new ResourceLocation(advancement)), "done");
        return this;
    }

    @Override
    public void m_213846_(Component message) {
        messages.add(message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        messages.add(message.getString());
    }

    @Override
    public void m_240418_(Component message, boolean overlay) {
        messages.add(message.getString());
    }

    /** Runs a typed command as this player at operator level 4; replies go to {@link #messages}. */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(reply -> messages.add(reply.getString()), m_20182_(), Vec2.f_82462_,
                m_284548_(), 4, m_7755_().getString(), m_7755_(), f_8924_, this);
        return f_8924_.m_129892_().m_230957_(source, line);
    }

    /** One server tick and one tick of this player, START and END, as the host posts them. */
    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, phase, f_8924_));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, this));
            }
        }
    }

    @Override
    public void close() {
        ExampleHost.get().server.m_6846_().m_11286_(this);
        SimpleChannel.setLoopbackSender(ExampleHost.get().player);
    }
}
