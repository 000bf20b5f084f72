package com.talvotra.jujutsuaurolith.limb;

import java.util.ArrayList;
import java.util.List;

import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A level of the limb tests' own, so nothing is left on the host's shared level and player: it
 * records the particles sent and the sounds played in it. Its players are test players made on it
 * ({@code new TestPlayer(level, name)}), which keep the messages shown on their action bar.
 */
final class LimbTestWorld {
    /** Starts the host, then registers its own (vanilla) sounds that LimbSounds looks up by id; the stand-in registers none. */
    private static void registerHostSounds() {
        ExampleHost.get();
        for (String id : new String[] {"entity.player.attack.sweep", "entity.player.attack.crit", "entity.slime.squish",
                "entity.slime.squish_small", "block.respawn_anchor.charge", "entity.player.levelup"}) {
            ResourceLocation key = new ResourceLocation(id);
            if (ForgeRegistries.SOUND_EVENTS.getValue(key) == null)
                ForgeRegistries.SOUND_EVENTS.register(key, SoundEvent.m_262824_(key));
        }
    }

    private LimbTestWorld() {
    }

    /** Not joined to the host's server, so the host keeps its one overworld. */
    static final class RecordingLevel extends ServerLevel {
        final List<ParticleOptions> particles = new ArrayList<>();
        final List<String> sounds = new ArrayList<>();

        RecordingLevel() {
            super(null, Level.f_46428_);
            registerHostSounds();
        }

        @Override
        public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                double dx, double dy, double dz, double speed) {
            particles.add(particle);
            return count;
        }

        @Override
        public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
            sounds.add(sound.m_11660_().m_135815_());
        }

        <T extends Entity> List<T> entities(Class<T> type) {
            List<T> out = new ArrayList<>();
            for (Entity e : liveEntities()) if (type.isInstance(e)) out.add(type.cast(e));
            return out;
        }
    }

    static LimbData limbs(LivingEntity entity) {
        return LimbCapabilityProvider.get(entity).resolve().orElseThrow();
    }
}
