package com.talvotra.jujutsuaurolith.limb;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sounds at an entity that loses or regrows a limb. They are vanilla sound events, looked up by id
 * in the sound registry, and heard by everyone near the entity.
 */
public final class LimbSounds {
    private static final ResourceLocation BLADE_SWEEP = new ResourceLocation("entity.player.attack.sweep");
    private static final ResourceLocation HEAVY_CRIT = new ResourceLocation("entity.player.attack.crit");
    private static final ResourceLocation FLESH_SQUISH = new ResourceLocation("entity.slime.squish");
    private static final ResourceLocation FLESH_SQUISH_SMALL = new ResourceLocation("entity.slime.squish_small");
    private static final ResourceLocation REGEN_CHARGE = new ResourceLocation("block.respawn_anchor.charge");
    private static final ResourceLocation REGEN_DONE = new ResourceLocation("entity.player.levelup");

    private LimbSounds() {}

    /** A heavy blow and a deep, wet cut. */
    public static void playHeadSeverSound(LivingEntity entity) {
        play(entity, HEAVY_CRIT, 1.0F, 0.6F);
        play(entity, FLESH_SQUISH, 1.0F, 0.5F);
    }

    /** A blade sweep and a wet cut. */
    public static void playSeverSound(LivingEntity entity) {
        play(entity, BLADE_SWEEP, 1.0F, 0.8F);
        play(entity, FLESH_SQUISH, 0.8F, 0.7F);
    }

    public static void playRegenStartSound(LivingEntity entity) {
        play(entity, REGEN_CHARGE, 0.6F, 1.4F);
    }

    public static void playRegenCompleteSound(LivingEntity entity) {
        play(entity, REGEN_DONE, 0.5F, 1.5F);
    }

    /** The soft beat heard every ten ticks while flesh regrows. */
    public static void playRegenPulseSound(LivingEntity entity) {
        play(entity, FLESH_SQUISH_SMALL, 0.4F, 1.2F);
    }

    /**
     * Players' sounds go to the player channel, everyone else's to the hostile one. An id missing
     * from the registry plays nothing.
     */
    private static void play(LivingEntity entity, ResourceLocation id, float volume, float pitch) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
        if (entity == null || sound == null) return;
        SoundSource source = entity instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        entity.m_9236_().m_5594_(null, entity.m_20183_(), sound, source, volume, pitch);
    }
}
