package com.talvotra.jujutsuaurolith.bifrost;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public final class BifrostRouter {

    /**
     * Dispatches the selected skill for a technique to its Bifrost implementation.
     *
     * @return true if a Bifrost skill ran (caller should stop here);
     *         false if the skill should fall through to the normal dispatch.
     */
    public static boolean route(LevelAccessor world, double x, double y, double z,
                                Entity entity, int techniqueId) {
        // Ensures skills are registered before the lookup, on every call.
        synchronized (BifrostRouter.class) {
            BifrostSkills.init();
        }
        // Returns false on the client, so the normal dispatch continues there.
        if (entity == null || world.m_5776_()) return false;

        BifrostSkill skill = BifrostRegistry.find(techniqueId, entity.getPersistentData().m_128459_("skill"));
        if (skill == null) return false;
        skill.run(world, x, y, z, entity);
        return true;
    }

    /**
     * Starts a Bifrost skill server-side: sets the "skill" data and gives the player
     * an endless Cursed Technique mob effect.
     */
    public static void startSkill(ServerPlayer player, double skillId) {
        // The effect lasts Integer.MAX_VALUE ticks and stays until endSkill removes it.
        player.getPersistentData().m_128347_("skill", skillId);
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
    }

    /** Tears the charge state fully down: effect + skill data + PRESS_Z. */
    public static void endSkill(Entity entity) {
        // Entities that are not living skip the effect removal but still have "skill" and PRESS_Z
        // reset.
        if (entity instanceof LivingEntity living) {
            living.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
        entity.getPersistentData().m_128347_("skill", 0.0);
        entity.getPersistentData().m_128379_("PRESS_Z", false);
    }

    /**
     * Routes the release of a charge to its skill, looked up by skill id alone.
     *
     * @return true if a chargeable Bifrost skill consumed the release.
     */
    public static boolean routeRelease(Entity entity) {
        // Ignores the technique and matches on the skill id alone, so the release routes to
        // whichever skill holds that id.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        BifrostSkill skill = BifrostRegistry.findBySkill(entity.getPersistentData().m_128459_("skill"));
        // Non-chargeable skills return false, so the caller keeps its normal release handling.
        if (skill == null || !skill.isChargeable()) return false;
        skill.onRelease(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        return true;
    }

    private BifrostRouter() {}
}
