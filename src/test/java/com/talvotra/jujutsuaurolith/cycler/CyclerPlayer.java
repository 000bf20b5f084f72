package com.talvotra.jujutsuaurolith.cycler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.CyclerScreenRefined;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The cycler tests' player: a {@link TestPlayer} that opens the cycler editor and lets time pass.
 * Closing it also closes any screen the client opened meanwhile and puts the game time back.
 */
public final class CyclerPlayer extends TestPlayer {
    private final long startTime = host.level.m_46467_();

    public CyclerPlayer(String name) {
        super(name);
    }

    @Override
    public CyclerPlayer technique(double techniqueId) {
        super.technique(techniqueId);
        return this;
    }

    @Override
    public CyclerPlayer cursePower(double amount) {
        super.cursePower(amount);
        return this;
    }

    /** Puts Rika in full manifestation, as its start leaves the player: the flag and the effect. */
    public CyclerPlayer manifestRika() {
        getPersistentData().m_128379_("rika_full_active", true);
        m_7292_(new MobEffectInstance(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get(), 6000, 0));
        return this;
    }

    /**
     * Lets ticks pass for this player: game time advances and its effects count down (the host's
     * own effect tick), then one tick runs. The game time is put back on close.
     */
    public void elapse(int ticks) {
        host.level.m_7951_(host.level.m_46467_() + ticks);
        Map<MobEffect, MobEffectInstance> effects = m_21221_();
        for (MobEffectInstance e : List.copyOf(effects.values())) {
            if (e.m_19557_() <= ticks) {
                effects.remove(e.m_19544_());
            } else {
                effects.put(e.m_19544_(), new MobEffectInstance(e.m_19544_(), e.m_19557_() - ticks, e.m_19564_(), e.m_19571_(), e.m_19572_(), e.m_19575_()));
            }
        }
        tick();
    }

    /** Binds the move to the key in the cycler editor and presses the key, as the move's hotkey does. */
    public void press(String moveId, int key) {
        sending(() -> {
            AurolithNetwork.sendCyclerBindHotkey(moveId, key);
            AurolithNetwork.sendCyclerMoveHotkey(moveId, key, true, true);
        });
    }

    public void release(String moveId, int key) {
        sending(() -> AurolithNetwork.sendCyclerMoveHotkey(moveId, key, false, false));
    }

    /** Runs a host procedure on this player as far as the mod sees it: the named static mixin handler on it, by reflection. */
    public void hostProcedure(Class<?> mixin, String handler) {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("execute", true);
        try {
            method.invoke(null, method.getParameterCount() == 3 ? new Object[] {host.level, this, ci}
                    : new Object[] {host.level, m_20185_(), m_20186_(), m_20189_(), this, ci});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One game tick of a running move: the clock moves on; while the technique effect is on, its
     * host procedure runs (see {@link #hostProcedure}); then the player ticks.
     */
    public void techniqueTick(Class<?> mixin, String handler) {
        host.level.m_7951_(host.level.m_46467_() + 1);
        if (m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            hostProcedure(mixin, handler);
        }
        tick(1);
    }

    public void techniqueTicks(Class<?> mixin, String handler, int ticks) {
        for (int i = 0; i < ticks; i++) techniqueTick(mixin, handler);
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
        super.close();
    }
}
