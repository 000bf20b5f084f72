package com.talvotra.jujutsuaurolith.limb;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider for the per-entity limb capability. It is attached to every living entity, and its
 * {@link LimbData} is saved and loaded with the entity.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LimbCapabilityProvider implements ICapabilitySerializable<CompoundTag> {
    public static final ResourceLocation ID = new ResourceLocation("jujutsucraft_aurelionite:limbs");
    public static final Capability<LimbData> LIMBS = CapabilityManager.get(new CapabilityToken<>() {});
    private final LimbData data = new LimbData();
    private final LazyOptional<LimbData> optional = LazyOptional.of(() -> data);

    /**
     * A null entity, or one that is not living, yields an empty optional.
     */
    public static LazyOptional<LimbData> get(Entity entity) { return entity == null ? LazyOptional.empty() : entity.getCapability(LIMBS); }

    public static void register(RegisterCapabilitiesEvent event) { event.register(LimbData.class); }
    /**
     * Capability registration is posted on the mod lifecycle bus.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        @SubscribeEvent public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) { register(event); }
    }
    /**
     * Only living entities get limbs; each gets its own provider and data.
     */
    @SubscribeEvent public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof LivingEntity) event.addCapability(ID, new LimbCapabilityProvider());
    }
    /**
     * A player respawned after death starts with every limb intact. Any other clone (the way back
     * from the End) keeps the limbs of the old entity. The old entity's capabilities are revived
     * only for the copy.
     */
    @SubscribeEvent public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        get(event.getEntity()).ifPresent(data -> {
            if (event.isWasDeath()) data.resetAll();
            else get(original).ifPresent(data::copyFrom);
        });
        original.invalidateCaps();
    }
    /**
     * Only LIMBS is exposed, and the side argument is ignored.
     */
    @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) { return LIMBS.orEmpty(capability, optional.cast()); }
    @Override public CompoundTag serializeNBT() { return data.serializeNBT(); }
    @Override public void deserializeNBT(CompoundTag nbt) { data.deserializeNBT(nbt); }
}
