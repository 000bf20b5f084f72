package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A fresh player with every barrier node, plenty of curse energy and the skill tree enabled, standing
 * at its own spot so its barriers touch no other test's blocks. It is the sender of server-bound
 * packets until closed; closing removes it and everything its barriers left, and restores the rule.
 */
public final class BarrierCaster implements AutoCloseable {
    static final String[] ALL_NODES = {"simple_barrier", "veils", "advanced_barrier_techniques", "master_of_barriers"};

    public final ExampleHost host = ExampleHost.get();
    public final TestPlayer player;
    /** The action-bar and chat messages the player was shown. */
    public final List<String> messages;
    private final boolean skillTreeWas;

    public BarrierCaster(String name, double x, double z, String... nodes) {
        skillTreeWas = AurolithGameRules.enableSkillTree(host.level);
        host.level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE).m_46246_(true, host.server);
        player = TestPlayer.withRandomId(name);
        messages = player.messages;
        player.m_6021_(x, 1.0D, z);
        CompoundTag tree = new CompoundTag();
        for (String node : nodes) {
            tree.m_128405_(node, 1);
        }
        player.getPersistentData().m_128365_("KronosSkillTree", tree);
        setCurseEnergy(1.0E6D);
    }

    public BarrierCaster(String name, double x, double z) {
        this(name, x, z, ALL_NODES);
    }

    public void setCurseEnergy(double amount) {
        player.vars().PlayerCursePower = amount;
    }

    public double curseEnergy() {
        return player.vars().PlayerCursePower + player.vars().PlayerCursePowerChange;
    }

    /** One server tick: game time advances, then the server and this player tick, START and END. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.level.m_7951_(host.level.m_46467_() + 1);
            player.tick();
        }
    }

    public void action(BarrierControlAction action, String barrierId, String value, double amount) {
        AurolithNetwork.sendBarrierControlAction(action, barrierId, value, amount, 0);
    }

    /** Adds a definition through the panel's action and returns its id. */
    public String newBarrier() {
        action(BarrierControlAction.NEW_BARRIER, "", "", 0.0D);
        ListTag barriers = barriers();
        return barriers.m_128728_(barriers.size() - 1).m_128461_("Id");
    }

    public ListTag barriers() {
        return player.getPersistentData().m_128469_("KronosBarrierControl").m_128437_("Barriers", 10);
    }

    public CompoundTag barrier(String id) {
        ListTag barriers = barriers();
        for (int i = 0; i < barriers.size(); i++) {
            if (id.equals(barriers.m_128728_(i).m_128461_("Id"))) {
                return barriers.m_128728_(i);
            }
        }
        return null;
    }

    /** The live managed caster of this player's barrier, or null. */
    public LivingEntity managedCaster(String id) {
        for (Entity entity : host.level.m_8583_()) {
            if (entity instanceof LivingEntity living && BarrierControlService.isManagedBarrierCaster(living)
                    && id.equals(living.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_id"))) {
                return living;
            }
        }
        return null;
    }

    public static int phase(LivingEntity caster) {
        return caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase");
    }

    /** Ticks until the barrier's caster is active (phase 4); fails after 400 ticks. */
    public LivingEntity buildUntilActive(String id) {
        for (int i = 0; i < 400; i++) {
            LivingEntity caster = managedCaster(id);
            if (caster != null && phase(caster) == 4) {
                return caster;
            }
            tick(1);
        }
        throw new AssertionError("barrier " + id + " never became active");
    }

    /** The non-air blocks within the box around this player's spot. */
    public List<BlockPos> blocksNear(int radius) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : host.level.storedBlockStates().keySet()) {
            if (Math.abs(pos.m_123341_() - player.m_20185_()) <= radius && Math.abs(pos.m_123343_() - player.m_20189_()) <= radius) {
                found.add(pos);
            }
        }
        return found;
    }

    public BlockState block(BlockPos pos) {
        return host.level.m_8055_(pos);
    }

    @Override
    public void close() {
        SimpleChannel.setLoopbackSender(host.player);
        for (Entity entity : host.level.m_8583_()) {
            if (entity != host.player && entity != player && entity.m_20182_().m_82554_(player.m_20182_()) < 64.0D) {
                entity.m_146870_();
            }
        }
        for (BlockPos pos : blocksNear(64)) {
            host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
        player.close();
        host.level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE).m_46246_(skillTreeWas, host.server);
    }
}
