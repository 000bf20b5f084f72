package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.AITrueSphereProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps {@link AITrueSphereProcedure#execute} to add two features:
 *
 * <ol>
 *   <li><b>Counter-Command input buffer.</b> Polls
 *       {@code aurolith:ts_next_command} each tick. When a dash command
 *       is buffered, fires it once the sphere's move-cycle has ended
 *       ({@code move == 0}) and {@code cnt_x == 0}.</li>
 *   <li><b>Cooldown hold.</b> While the cooldown started by
 *       {@link TrueSphereArrivalPumpMixin} is running, every tick pins
 *       the entity to the stored hold position until the cooldown
 *       elapses.</li>
 * </ol>
 *
 * All state is stored on the sphere's {@code getPersistentData()}.
 */
@Mixin(value = AITrueSphereProcedure.class, remap = false)
public class TrueSphereCommandBufferMixin {

    /**
     * The cooldown and hold keys are shared with TrueSphereArrivalPumpMixin and must stay
     * identical.
     */
    private static final String CMD_PENDING_KEY = "aurolith:ts_next_command";
    private static final String COOLDOWN_UNTIL_KEY = "aurolith:ts_cooldown_until";
    private static final String HOLD_X_KEY = "aurolith:ts_hold_x";
    private static final String HOLD_Y_KEY = "aurolith:ts_hold_y";
    private static final String HOLD_Z_KEY = "aurolith:ts_hold_z";

    /**
     * Step 1: at the TOP of the procedure, before vanilla reads flags.
     * If a Counter-Command is pending AND the move cycle has ended AND
     * we're not still in a cooldown, fire the dash command.
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 1)
    private static void aurolith$processCommandBuffer(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return;
        }
        if (entity.getPersistentData().m_128459_("move") != 0.0) {
            return; // mid-dash cycle; can't interrupt
        }
        if (entity.getPersistentData().m_128459_("cnt_x") != 0.0) {
            return; // cnt_x still set; wait for it to clear
        }

        // Honor the cooldown — pending commands wait it out.
        double cooldownUntil = entity.getPersistentData().m_128459_(COOLDOWN_UNTIL_KEY);
        // A missing key reads 0 and a cleared cooldown is -1, so both count as no cooldown. With
        // cooldownUntil 420, tick 419 waits and tick 420 proceeds.
        if (cooldownUntil > 0.0 && (double) entity.f_19797_ < cooldownUntil) {
            return;
        }
        // End of cooldown — clear it.
        if (cooldownUntil > 0.0) {
            // Reset to -1 so later ticks skip the cooldown branch.
            entity.getPersistentData().m_128347_(COOLDOWN_UNTIL_KEY, -1.0);
        }

        // Any nonzero value counts as a pending command; only zero versus nonzero is checked.
        int pending = entity.getPersistentData().m_128451_(CMD_PENDING_KEY);
        if (pending == 0) {
            return;
        }
        // Clear BEFORE dispatch so a re-entrant call can't double-fire.
        entity.getPersistentData().m_128405_(CMD_PENDING_KEY, 0);
        // The dash fires at HEAD, so this tick's procedure body already sees the new move value.
        aurolith$triggerDash(entity);
    }

    /**
     * HEAD-side debug overlay: shows the sphere's buffer, move, counter
     * and cooldown state on the owner's action bar.
     *
     * <p>Only fires when the sphere's owner is online and has the debug
     * toggle on.</p>
     */
    @Inject(method = "execute", at = @At("HEAD"), require = 1)
    private static void aurolith$debugOverlay(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return;
        }
        // Missing or malformed owner UUIDs silently skip the overlay.
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) {
            return;
        }
        java.util.UUID uuid;
        try {
            uuid = java.util.UUID.fromString(ownerUuid);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The UUID lookup returns null for an offline owner; client-side calls already returned
        // above.
        ServerPlayer player = entity.m_20194_().m_6846_().m_11259_(uuid);
        if (player == null || !player.getPersistentData().m_128471_("aurolith:ts_debug")) {
            return;
        }
        int pending = entity.getPersistentData().m_128451_(CMD_PENDING_KEY);
        double move = entity.getPersistentData().m_128459_("move");
        double cnt2 = entity.getPersistentData().m_128459_("cnt2");
        double cntX = entity.getPersistentData().m_128459_("cnt_x");
        double cooldownUntil = entity.getPersistentData().m_128459_(COOLDOWN_UNTIL_KEY);
        int halt = entity.getPersistentData().m_128451_("aurolith:ts_halt");
        // Clamped at zero, so an expired or cleared (-1) cooldown shows 0.
        int cdRemaining = (int) Math.max(0, Math.round(cooldownUntil - (double) entity.f_19797_));
        String msg = "§7B:§b" + pending
                + " §7M:§b" + String.format("%.1f", move)
                + " §7c2:§b" + (int) cnt2
                + " §7cx:§b" + (int) cntX
                + " §7CD:§b" + cdRemaining
                + " §7h:§b" + halt;
        // The true flag sends the text to the action bar instead of chat.
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(msg), true);
    }

    /**
     * At the BOTTOM of the procedure, AFTER vanilla has done its thing.
     * If a cooldown is active, restore the hold position so the sphere
     * visibly hangs in the air.
     */
    @Inject(method = "execute", at = @At("TAIL"), require = 1)
    private static void aurolith$enforceHold(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return;
        }
        // The hold applies only between dashes; a running dash is never pinned.
        if (entity.getPersistentData().m_128459_("move") != 0.0) {
            return; // dash in progress
        }
        double cooldownUntil = entity.getPersistentData().m_128459_(COOLDOWN_UNTIL_KEY);
        if (cooldownUntil <= 0.0) {
            return; // free-flight cycle
        }
        if ((double) entity.f_19797_ >= cooldownUntil) {
            // Cooldown is expired — but if there's no pending Counter-
            // Command, drop the sentinel. With a pending command we keep
            // cd_until intact: step 1 (the next HEAD pass) will consume it
            // and fire the dash.
            int pending = entity.getPersistentData().m_128451_(CMD_PENDING_KEY);
            if (pending == 0) {
                entity.getPersistentData().m_128347_(COOLDOWN_UNTIL_KEY, -1.0);
            }
            return;
        }
        // Runs after the procedure has moved the sphere, so each tick ends back at the hold point
        // until the cooldown tick is reached.
        entity.m_6034_(
                entity.getPersistentData().m_128459_(HOLD_X_KEY),
                entity.getPersistentData().m_128459_(HOLD_Y_KEY),
                entity.getPersistentData().m_128459_(HOLD_Z_KEY)
        );
    }

    /**
     * Redirects the first {@code CompoundTag.putDouble} call of the
     * procedure: a {@code cnt_x} write of 1 is stored as 0, every other
     * write passes through unchanged.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V",
                     ordinal = 0,
                     remap = true),
            require = 1
    )
    private static void aurolith$blockNativeCntX(CompoundTag tag, String key, double value) {
        // ordinal = 0 intercepts only the first putDouble in execute; if that call writes any
        // other key or value, it passes through unchanged.
        if ("cnt_x".equals(key) && value == 1.0) {
            tag.m_128347_(key, 0.0);
        } else {
            tag.m_128347_(key, value);
        }
    }

    /**
     * Force {@code cnt_x = 0} after the entire AI procedure has finished,
     * so no {@code cnt_x} value written during the tick survives it.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 1)
    private static void aurolith$forceCntXZero(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
    ) {
        // RETURN, unlike TAIL, covers every return in execute, so cnt_x is zeroed even on early
        // exits. Unlike the other hooks, this one also runs for dead spheres.
        if (entity == null || entity.m_9236_().m_5776_()) return;
        entity.getPersistentData().m_128347_("cnt_x", 0.0);
    }

    // ----------------------------------------------------------------
    //  Triggers
    // ----------------------------------------------------------------

    /**
     * Fires a dash:
     *
     * <ol>
     *   <li>{@code ResetCounterProcedure(sphere)} resets the counter state.</li>
     *   <li>{@code cnt_x} is cleared.</li>
     *   <li>{@code cnt_x2 += 1; move = cnt_x2}.</li>
     *   <li>A {@code data merge entity @s {NoAI:1b}} runs as the sphere.</li>
     * </ol>
     */
    private static void aurolith$triggerDash(Entity entity) {
        // Step 1: reset counter state.
        ResetCounterProcedure.execute(entity);
        // Step 1b: clear cnt_x.
        entity.getPersistentData().m_128347_("cnt_x", 0);

        // Step 2: increment cnt_x2 and use it as the move value.
        double cntX2 = entity.getPersistentData().m_128459_("cnt_x2") + 1;
        // A missing cnt_x2 reads 0, so the first dash sets both values to 1; from 3 the next dash
        // gives 4. move is then nonzero, so the buffer and the hold stay idle until move returns
        // to 0.
        entity.getPersistentData().m_128347_("cnt_x2", cntX2);
        entity.getPersistentData().m_128347_("move", cntX2);

        // Step 3: set NoAI on the sphere via a server command.
        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
            // Permission level 4 covers the /data command, and @s resolves to the sphere because
            // it is the source entity. The level is null when it is not a ServerLevel.
            entity.m_20194_().m_129892_().m_230957_(
                    new CommandSourceStack(
                            CommandSource.f_80164_,
                            entity.m_20182_(),
                            entity.m_20155_(),
                            entity.m_9236_() instanceof ServerLevel sl ? sl : null,
                            4,
                            entity.m_7755_().getString(),
                            entity.m_5446_(),
                            entity.m_20194_(),
                            entity),
                    "data merge entity @s {NoAI:1b}");
        }
    }
}
