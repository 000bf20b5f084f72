package com.talvotra.jujutsuaurolith.limb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A level and players of the limb tests' own, so nothing is left on the host's shared level and
 * player: the level records the particles sent and the sounds played in it, a player the messages
 * shown on its action bar.
 */
final class LimbTestWorld {
    static final ExampleHost HOST = ExampleHost.get();

    static {
        // The host's own (vanilla) sounds that LimbSounds looks up by id; the stand-in registers none.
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
        }

        @Override
        public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                double dx, double dy, double dz, double speed) {
            particles.add(particle);
            return count;
        }

        @Override
        public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
            sounds.add(sound.m_11660_().getPath());
        }

        <T extends Entity> List<T> entities(Class<T> type) {
            List<T> out = new ArrayList<>();
            for (Entity e : liveEntities()) if (type.isInstance(e)) out.add(type.cast(e));
            return out;
        }
    }

    static final class TestPlayer extends ServerPlayer {
        final List<String> actionBar = new ArrayList<>();

        TestPlayer(ServerLevel level, String name) {
            super(HOST.server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
            level.m_7967_(this);
        }

        @Override
        public void m_5661_(Component message, boolean overlay) {
            if (overlay) actionBar.add(message.getString());
        }
    }

    static LimbData limbs(LivingEntity entity) {
        return LimbCapabilityProvider.get(entity).resolve().orElseThrow();
    }
}
