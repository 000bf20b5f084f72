/*
 * Hooks the reverse-cursed-technique key procedure in two places. A head injection writes one info
 * line per server-side player call. A redirect rewrites the procedure's own field reads. Both use
 * require = 0, so a missing target leaves that hook inactive instead of failing the load. The head
 * log reads PlayerCursePowerFormer in mixin code, which the redirect does not touch, so it records
 * the raw stored value.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyReverseCursedTechniqueOnKeyPressedProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Diagnostic for the RCT (Reverse Cursed Technique) toggle.
 * Logs all relevant state before the RCT key procedure executes.
 * Also forces PlayerCursePowerFormer >= 200 where the procedure reads it.
 */
@Mixin(value = KeyReverseCursedTechniqueOnKeyPressedProcedure.class, remap = false)
public class JjskRctDiagnosticMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("jujutsucraft_aurelionite");

    /**
     * The handler takes only an Entity, so it can bind only to an execute overload with that
     * single parameter.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 0)
    private static void aurolith$diagnoseRct(Entity entity, CallbackInfo ci) {
        // Nothing is logged for non-player entities, or for players whose level reports m_5776_ as
        // true.
        if (!(entity instanceof Player player)) return;
        if (entity.m_9236_().m_5776_()) return;

        // If the capability is missing, a detached default PlayerVariables is used, so the log
        // shows its default values instead of throwing.
        JujutsucraftModVariables.PlayerVariables v = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        MobEffect rctEffect = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        MobEffect ctEffect = JujutsucraftModMobEffects.CURSED_TECHNIQUE.get();

        boolean hasRctEffect = player.m_21023_(rctEffect);
        boolean hasCtActive = player.m_21023_(ctEffect);
        double skill = player.getPersistentData().m_128459_("skill");

        // Check advancements
        boolean hasRct1 = false, hasRct2 = false;
        // Both flags stay false for a non-server Player or an unregistered advancement id. A false
        // in the log can therefore mean either not earned or not found.
        if (player instanceof ServerPlayer sp) {
            var adv = sp.f_8924_.m_129889_();
            var rct1 = adv.m_136041_(ResourceLocation.parse("jujutsucraft:reverse_cursed_technique_1"));
            var rct2 = adv.m_136041_(ResourceLocation.parse("jujutsucraft:reverse_cursed_technique_2"));
            if (rct1 != null) hasRct1 = sp.m_8960_().m_135996_(rct1).m_8193_();
            if (rct2 != null) hasRct2 = sp.m_8960_().m_135996_(rct2).m_8193_();
        }

        // Power values print with one decimal and ids and skill with none. For example, 150.25
        // logs as "150.3" and 17.6 logs as "18".
        LOGGER.info("[RCT Diag] player={} powerFormer={} power={} ct1={} ct2={} hasRCT={} hasCT={} skill={} rct1={} rct2={}",
            player.m_7755_().getString(),
            String.format("%.1f", v.PlayerCursePowerFormer),
            String.format("%.1f", v.PlayerCursePower),
            String.format("%.0f", v.PlayerCurseTechnique),
            String.format("%.0f", v.PlayerCurseTechnique2),
            hasRctEffect, hasCtActive,
            String.format("%.0f", skill),
            hasRct1, hasRct2);
    }

    /**
     * Every read of PlayerCursePowerFormer in the procedure sees at least 200.
     */
    @Redirect(
        method = "execute",
        at = @At(value = "FIELD", target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePowerFormer:D", opcode = Opcodes.GETFIELD),
        require = 0
    )
    private static double aurolith$ensureCursePowerFormer(JujutsucraftModVariables.PlayerVariables instance) {
        // Reads only are changed: a stored 120 reads as 200 while 350 stays 350. The field itself
        // is never written here, so it keeps its stored value.
        return Math.max(200.0, instance.PlayerCursePowerFormer);
    }
}
