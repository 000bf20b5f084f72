/*
 * Intercepts eating a cursed spirit ball and moves the spirit named in the item's name_data tag
 * into the player's storage. Spirits of a grouped grade go to grouped storage; others go to named
 * storage, which also needs an entity_id tag. The stack shrinks by one and the original procedure
 * is cancelled when a spirit is stored, when the ball has no name, or when a single-cap spirit is
 * already stored. When storage refuses the spirit or entity_id is missing, the original procedure
 * still runs and this code takes nothing from the stack.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoSpiritRegistry;
import com.talvotra.jujutsuaurolith.geto.GetoStorageService;

import net.mcreator.jujutsucraft.procedures.CursedSpiritBallFoodEatenProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedSpiritBallFoodEatenProcedure.class, remap = false)
public class GetoSpiritBallCaptureMixin {

  @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
  private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity,
      ItemStack itemstack, CallbackInfo ci) {
    if (entity == null || world.m_5776_()) return;
    if (!(entity instanceof ServerPlayer player)) return;

    String name = itemstack.m_41783_() != null ? itemstack.m_41783_().m_128461_("name_data") : "";
    if (name.isEmpty()) {
      player.m_5661_(Component.m_237113_("§cThis cursed spirit ball has no spirit data."), true);
      itemstack.m_41774_(1);
      ci.cancel();
      return;
    }

    GetoSpiritRegistry.SpiritEntry entry = GetoSpiritRegistry.resolve(name);
    // An unresolved name gives technique id 0, while the grade is still classified from the name
    // alone.
    int techniqueId = entry != null ? entry.techniqueId() : 0;
    GetoSpiritRegistry.Grade grade = GetoSpiritRegistry.classify(name);

    if (GetoSpiritRegistry.isSingleCap(name) && GetoStorageService.hasNamedSpirit(player, name)) {
      player.m_5661_(Component.m_237113_("§cYou already have " + name + " stored!"), true);
      itemstack.m_41774_(1);
      ci.cancel();
      return;
    }

    if (GetoSpiritRegistry.isGroupedGrade(grade)) {
      if (!GetoStorageService.addGroupedSpirit(player, grade, "spirit_ball")) return;
      player.m_5661_(Component.m_237113_("§aAdded " + name + " to storage!"), true);
      itemstack.m_41774_(1);
      ci.cancel();
      return;
    }

    // Non-grouped Geto spirit ball -> named storage.
    String entityId = itemstack.m_41783_() != null ? itemstack.m_41783_().m_128461_("entity_id") : "";
    if (entityId.isEmpty()) {
      player.m_5661_(Component.m_237113_("§cThis spirit ball cannot be summoned from storage."), true);
      // No cancel here, so after the message the original procedure handles the ball.
      return;
    }

    // Both branches pass the same fixed 100.0 values; a missing registry entry passes technique id
    // 0.
    boolean added = entry != null
        ? GetoStorageService.addNamedSpirit(player, name, entityId, grade, techniqueId, 100.0, 100.0)
        : GetoStorageService.addNamedSpirit(player, name, entityId, grade, 0, 100.0, 100.0);
    if (!added) return;
    player.m_5661_(Component.m_237113_("§aCaptured " + name + " from spirit ball!"), true);
    itemstack.m_41774_(1);
    ci.cancel();
  }
}
