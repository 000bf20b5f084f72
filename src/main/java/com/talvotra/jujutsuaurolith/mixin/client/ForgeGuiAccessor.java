/*
 * Mixin accessor that exposes ForgeGui's leftHeight field as a getter; remap is off, so the field
 * name is used as written.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ForgeGui.class, remap = false)
public interface ForgeGuiAccessor
{
    @Accessor("leftHeight")
    int aurolith$getLeftHeight();
}
