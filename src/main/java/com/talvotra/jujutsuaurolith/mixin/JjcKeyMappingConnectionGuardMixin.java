/*
 * At the start of setDown on thirteen anonymous key-mapping classes, this drops the key state
 * change when Minecraft.m_91403_() or the f_91074_ field is null, so the native handler never runs
 * then. Two of these classes are also silenced while the cycler overlay reported by
 * CyclerClientState is hidden. The method is listed under both of its names so that either one is
 * matched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import java.util.Set;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$1",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$2",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$3",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$4",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$5",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$6",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$7",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$8",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$9",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$10",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$11",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$12",
        "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$13"
}, remap = false)
public class JjcKeyMappingConnectionGuardMixin {

    // The names are compared with getClass().getName(), which at runtime is the target key-mapping
    // class because the injected method runs inside it.
    private static final Set<String> HUD_OFF_DISABLED_KEYMAPPING_CLASSES = Set.of(
            "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$4",
            "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings$11"
    );

    @Inject(method = {"setDown(Z)V", "m_7249_(Z)V"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void aurolith$skipWhenNoConnection(boolean isDown, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.m_91087_();
        // This null check comes first, so the overlay check below only runs when both values are
        // present.
        if (minecraft.m_91403_() == null || minecraft.f_91074_ == null) {
            ci.cancel();
            return;
        }
        // Both conditions must hold, so the other eleven classes keep working with the overlay
        // hidden, and these two work again once it is shown.
        if (!CyclerClientState.isOverlayVisible()
                && HUD_OFF_DISABLED_KEYMAPPING_CLASSES.contains(getClass().getName())) {
            ci.cancel();
        }
    }
}
