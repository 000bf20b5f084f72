package com.talvotra.jujutsuaurolith.testsupport;

import com.mojang.authlib.GameProfile;
import host.ExampleHost;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A fresh player of a test's own, joined to the example host's server and level, that keeps the
 * lines it is sent and is the sender of server-bound packets until closed. Closing it leaves the
 * server and hands the sender back to the host's player, so the shared player is not touched.
 */
public class TestPlayer extends ServerPlayer implements AutoCloseable {
    public final ExampleHost host = ExampleHost.get();
    /** Every line it was sent (chat, action bar and the replies to its commands), in order. */
    public final List<String> messages = new ArrayList<>();
    /** The chat lines and command replies alone. */
    public final List<String> chat = new ArrayList<>();
    /** The action-bar lines alone. */
    public final List<String> actionBar = new ArrayList<>();
    private int permission = 4;

    /** Its id comes from its name: a player made again under the same name is the same player (as after a relog). */
    public TestPlayer(String name) {
        this(name, idOf(name));
    }

    private TestPlayer(String name, UUID id) {
        super(ExampleHost.get().server, ExampleHost.get().level, new GameProfile(id, name));
        host.server.m_6846_().m_11261_(null, this);
        SimpleChannel.setLoopbackSender(this);
    }

    /** A player of a level of the test's own, added to it as an entity: not joined to the server and not the sender. */
    public TestPlayer(ServerLevel level, String name) {
        super(ExampleHost.get().server, level, new GameProfile(idOf(name), name));
        level.m_7967_(this);
    }

    /** A player whose id is new each time, so nothing kept under an earlier player of that name reaches it. */
    public static TestPlayer withRandomId(String name) {
        return new TestPlayer(name, UUID.randomUUID());
    }

    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public JujutsucraftModVariables.PlayerVariables vars() {
        return getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElseThrow();
    }

    /** Sets its first technique. */
    public TestPlayer technique(double techniqueId) {
        vars().PlayerCurseTechnique = techniqueId;
        return this;
    }

    /** Fills curse power to this amount, which is also its maximum, so a tick does not clamp it. */
    public TestPlayer cursePower(double amount) {
        vars().PlayerCursePowerMAX = amount;
        vars().PlayerCursePower = amount;
        return this;
    }

    /** Completes the advancement with this id for this player. */
    public TestPlayer grant(String advancement) {
        m_8960_().m_135988_(f_8924_.m_129889_().m_136041_(new ResourceLocation(advancement)), "done");
        return this;
    }

    /** Makes it a server operator of this level, the level its commands then run at (4 until then). */
    public TestPlayer operator(int level) {
        f_8924_.op(m_36316_(), level);
        permission = level;
        return this;
    }

    private void record(Component message, boolean overlay) {
        messages.add(message.getString());
        (overlay ? actionBar : chat).add(message.getString());
    }

    @Override
    public void m_213846_(Component message) {
        record(message, false);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        record(message, overlay);
    }

    @Override
    public void m_240418_(Component message, boolean overlay) {
        record(message, overlay);
    }

    /** Runs a typed command as this player; its replies are kept as chat lines. Returns the command's result. */
    public int run(String line) {
        CommandSourceStack source = new CommandSourceStack(reply -> record(reply, false), m_20182_(), Vec2.f_82462_,
                m_284548_(), permission, m_7755_().getString(), m_7755_(), f_8924_, this);
        return f_8924_.m_129892_().m_230957_(source, line);
    }

    /** One server tick and one tick of this player, START and END, as the host posts them. */
    public void tick() {
        for (TickEvent.Phase phase : TickEvent.Phase.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(() -> true, phase, host.server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, this));
        }
    }

    /** That many ticks, the player one tick older before each. */
    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            f_19797_++;
            tick();
        }
    }

    /** Makes this player the sender of server-bound packets, as it was when opened, and runs the action: for tests with several open players. */
    public void sending(Runnable action) {
        SimpleChannel.setLoopbackSender(this);
        action.run();
    }

    @Override
    public void close() {
        host.server.m_6846_().m_11286_(this);
        SimpleChannel.setLoopbackSender(host.player);
    }
}
