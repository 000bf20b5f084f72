// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;

/** Keeps its server, connection, advancements and stats. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public int f_8943_;

    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer() { this(null, null, null); }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level == null ? net.minecraft.core.BlockPos.f_121853_ : level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_ != null ? f_8924_ : super.m_20194_(); }
    public PlayerAdvancements m_8960_() { return advancements; }
    public ServerStatsCounter m_8951_() { return stats; }
    @Override public void m_36246_(Stat<?> a0) { stats.m_13023_(this, a0, 1); }
    public void m_8999_(ServerLevel a0, double a1, double a2, double a3, float a4, float a5) {
        if (a0 != null) m_284535_(a0);
        m_7678_(a1, a2, a3, a4, a5);
    }
    public void m_289599_(double a0, double a1, double a2, boolean a3) {}
    /** Stand-in hook: receives the chat and action-bar messages sent to this player (the real one sends them to its client). */
    public java.util.function.Consumer<Component> messages = message -> {};
    public void m_213846_(Component a0) { messages.accept(a0); }
    public void m_240418_(Component a0, boolean a1) { messages.accept(a0); }
    @Override public void m_5661_(Component a0, boolean a1) { messages.accept(a0); }
    @Override public boolean m_20310_(int a0) { return f_8924_ != null && f_8924_.m_129944_(m_36316_()) >= a0; }
}
