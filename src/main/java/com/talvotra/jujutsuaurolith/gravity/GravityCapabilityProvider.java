/*
 * Attaches a fresh GravityStateCore to each entity through AttachCapabilitiesEvent and exposes it
 * through the GRAVITY capability. The static helpers read that core and fall back to defaults when
 * it is absent. Registration runs on the mod bus through ModBusEvents, while attachment runs on
 * the Forge bus through this class's own subscription. Each provider owns one core, and that
 * core's random capability token ties every handle it issues to this entity.
 */
package com.talvotra.jujutsuaurolith.gravity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider for the entity gravity capability. It is attached to every entity
 * and does not persist any state to NBT.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GravityCapabilityProvider implements ICapabilitySerializable<CompoundTag> {
    public static final ResourceLocation ID = ResourceLocation.parse("jujutsucraft_aurelionite:gravity");
    public static final Capability<GravityStateCore> GRAVITY = CapabilityManager.get(new CapabilityToken<>() {});
    private final GravityStateCore state = new GravityStateCore();
    /**
     * Wraps the single core, so every getCapability call returns the same instance.
     */
    private final LazyOptional<GravityStateCore> optional = LazyOptional.of(() -> state);

    /**
     * A null entity yields an empty optional instead of throwing.
     */
    public static LazyOptional<GravityStateCore> get(Entity entity) { return entity == null ? LazyOptional.empty() : entity.getCapability(GRAVITY); }
    /**
     * An entity without the capability, or with no active sources, resolves to
     * GravityResolvedState.DEFAULT. In that case isNoGravity returns false and direction returns
     * DOWN.
     */
    public static GravityResolvedState resolved(Entity entity) { return get(entity).map(GravityStateCore::resolved).orElse(GravityResolvedState.DEFAULT); }
    public static boolean isNoGravity(Entity entity) { return resolved(entity).mode() == GravityMode.NO_GRAVITY; }
    public static Direction direction(Entity entity) { return resolved(entity).direction(); }

    public static void register(RegisterCapabilitiesEvent event) { event.register(GravityStateCore.class); }
    /**
     * Capability registration is posted on the mod lifecycle bus.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        @SubscribeEvent public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) { register(event); }
    }
    @SubscribeEvent public static void attach(AttachCapabilitiesEvent<Entity> event) { event.addCapability(ID, new GravityCapabilityProvider()); }
    /**
     * orEmpty returns the core only when GRAVITY itself is requested. The side argument is
     * ignored, so every side gets the same core.
     */
    @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) { return GRAVITY.orEmpty(capability, optional.cast()); }
    @Override public CompoundTag serializeNBT() { return new CompoundTag(); }
    @Override public void deserializeNBT(CompoundTag nbt) {}
}
