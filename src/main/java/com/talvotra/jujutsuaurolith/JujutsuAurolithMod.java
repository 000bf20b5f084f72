/*
 * Bootstraps the mod when the loader constructs this class. Capability registration listeners for
 * gravity and limb data are attached to the mod event bus, stored config is migrated, and each
 * registry holder registers against that same bus. Game rules, the default move-balance config and
 * two network channels are then set up. Config migration runs before the default balance config is
 * loaded.
 */
package com.talvotra.jujutsuaurolith;

import com.talvotra.jujutsuaurolith.balance.editor.ConfigMigrationService;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.init.AurelioniteEntities;
import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.init.AurolithBlockEntities;
import com.talvotra.jujutsuaurolith.init.AurolithBlocks;
import com.talvotra.jujutsuaurolith.init.AurolithItems;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(JujutsuAurolithMod.MODID)
public final class JujutsuAurolithMod {
    public static final String MODID = "jujutsucraft_aurelionite";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Volatile so a value written on one thread is visible to reads on another; nothing in this
     * class writes it.
     */
    public static volatile boolean copyModifierDown = false;

    public JujutsuAurolithMod() {
        // Takes the mod event bus from the current loading context and passes it to the
        // constructor that does the setup.
        this(FMLJavaModLoadingContext.get().getModEventBus());
    }

    public JujutsuAurolithMod(IEventBus modEventBus) {
        modEventBus.addListener(GravityCapabilityProvider::register);
        modEventBus.addListener(LimbCapabilityProvider::register);
        ConfigMigrationService.migrate();
        AurolithBlocks.register(modEventBus);
        AurolithBlockEntities.register(modEventBus);
        AurelioniteEntities.register(modEventBus);
        AurolithAttributes.register(modEventBus);
        AurolithItems.register(modEventBus);
        AurolithMobEffects.register(modEventBus);
        AurolithGameRules.init();
        MoveBalanceConfigManager.loadDefaultConfig();
        AurolithNetwork.register();
        GetoNetwork.register();
    }
}
