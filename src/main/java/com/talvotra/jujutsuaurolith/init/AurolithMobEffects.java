/*
 * Registers the mod's status effects: a set of single named effects plus ten cooldown slots that
 * share the class IndexedMoveTechniqueCooldownEffect, each built with its own index from 0 to 9.
 * The slots are gathered into an ordered list so callers can pick one by number through
 * getMoveCooldownEffect instead of naming a field. The register method must attach MOB_EFFECTS to
 * the mod event bus before any get() call, including the one inside that lookup.
 */
package com.talvotra.jujutsuaurolith.init;

import com.talvotra.jujutsuaurolith.cooldown.GlobalTechniqueCooldownEffect;
import com.talvotra.jujutsuaurolith.cooldown.IndexedMoveTechniqueCooldownEffect;
import com.talvotra.jujutsuaurolith.cooldown.WorldCutCooldownEffect;
import com.talvotra.jujutsuaurolith.guard.ParryStunEffect;
import com.talvotra.jujutsuaurolith.kashimo.AmberBurnoutEffect;
import com.talvotra.jujutsuaurolith.mahoraga.WheelDrainEffect;
import com.talvotra.jujutsuaurolith.passive.PhysicalGiftedWaterRunningEffect;
import com.talvotra.jujutsuaurolith.rct.HealingOutputAllyEffect;
import com.talvotra.jujutsuaurolith.rct.HealingOutputCurseEffect;
import com.talvotra.jujutsuaurolith.skilltree.DesperateMeasureEffect;
import com.talvotra.jujutsuaurolith.wingking.WingKingEffect;
import com.talvotra.jujutsuaurolith.yuta.YutaFullManifestationEffect;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AurolithMobEffects {
	public static final DeferredRegister<MobEffect> MOB_EFFECTS =
			DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "jujutsucraft_aurelionite");

	/**
	 * Each effect has its own registry path. Paths must be unique within this deferred register,
	 * since registering the same name twice fails.
	 */
	public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_WATER_RUNNING =
			MOB_EFFECTS.register("physical_gifted_water_running", PhysicalGiftedWaterRunningEffect::new);

	public static final RegistryObject<MobEffect> GLOBAL_TECHNIQUE_COOLDOWN =
			MOB_EFFECTS.register("global_technique_cooldown", GlobalTechniqueCooldownEffect::new);

	public static final RegistryObject<MobEffect> AMBER_BURNOUT =
			MOB_EFFECTS.register("amber_burnout", AmberBurnoutEffect::new);
	public static final RegistryObject<MobEffect> HEALING_OUTPUT_ALLY =
			MOB_EFFECTS.register("healing_output_ally", HealingOutputAllyEffect::new);
	public static final RegistryObject<MobEffect> HEALING_OUTPUT_CURSE =
			MOB_EFFECTS.register("healing_output_curse", HealingOutputCurseEffect::new);
	public static final RegistryObject<MobEffect> WING_KING =
			MOB_EFFECTS.register("wing_king", WingKingEffect::new);
	public static final RegistryObject<MobEffect> WHEEL_DRAIN =
			MOB_EFFECTS.register("wheel_drain", WheelDrainEffect::new);
	public static final RegistryObject<MobEffect> YUTA_FULL_MANIFESTATION =
			MOB_EFFECTS.register("yuta_full_manifestation", YutaFullManifestationEffect::new);

	public static final RegistryObject<MobEffect> DESPERATE_MEASURE =
			MOB_EFFECTS.register("desperate_measure", DesperateMeasureEffect::new);
	public static final RegistryObject<MobEffect> WORLD_CUT_COOLDOWN =
			MOB_EFFECTS.register("world_cut_cooldown", WorldCutCooldownEffect::new);
	public static final RegistryObject<MobEffect> PARRY_STUN =
			MOB_EFFECTS.register("parry_stun", ParryStunEffect::new);

	/**
	 * The index given to each constructor matches the number in its field name and registry path,
	 * so slot n always holds an effect built with n.
	 */
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_0 =
			MOB_EFFECTS.register("move_technique_cooldown_0", () -> new IndexedMoveTechniqueCooldownEffect(0));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_1 =
			MOB_EFFECTS.register("move_technique_cooldown_1", () -> new IndexedMoveTechniqueCooldownEffect(1));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_2 =
			MOB_EFFECTS.register("move_technique_cooldown_2", () -> new IndexedMoveTechniqueCooldownEffect(2));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_3 =
			MOB_EFFECTS.register("move_technique_cooldown_3", () -> new IndexedMoveTechniqueCooldownEffect(3));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_4 =
			MOB_EFFECTS.register("move_technique_cooldown_4", () -> new IndexedMoveTechniqueCooldownEffect(4));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_5 =
			MOB_EFFECTS.register("move_technique_cooldown_5", () -> new IndexedMoveTechniqueCooldownEffect(5));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_6 =
			MOB_EFFECTS.register("move_technique_cooldown_6", () -> new IndexedMoveTechniqueCooldownEffect(6));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_7 =
			MOB_EFFECTS.register("move_technique_cooldown_7", () -> new IndexedMoveTechniqueCooldownEffect(7));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_8 =
			MOB_EFFECTS.register("move_technique_cooldown_8", () -> new IndexedMoveTechniqueCooldownEffect(8));
	public static final RegistryObject<MobEffect> MOVE_TECHNIQUE_COOLDOWN_9 =
			MOB_EFFECTS.register("move_technique_cooldown_9", () -> new IndexedMoveTechniqueCooldownEffect(9));

	/**
	 * The list position is the lookup key, so element n must be MOVE_TECHNIQUE_COOLDOWN_n, and a
	 * new slot needs a new field appended here in order. List.of gives an immutable list that
	 * rejects null, and static initialisation order ensures the fields above are already set.
	 */
	private static final List<RegistryObject<MobEffect>> MOVE_COOLDOWN_SLOTS = List.of(
			MOVE_TECHNIQUE_COOLDOWN_0, MOVE_TECHNIQUE_COOLDOWN_1, MOVE_TECHNIQUE_COOLDOWN_2,
			MOVE_TECHNIQUE_COOLDOWN_3, MOVE_TECHNIQUE_COOLDOWN_4, MOVE_TECHNIQUE_COOLDOWN_5,
			MOVE_TECHNIQUE_COOLDOWN_6, MOVE_TECHNIQUE_COOLDOWN_7, MOVE_TECHNIQUE_COOLDOWN_8,
			MOVE_TECHNIQUE_COOLDOWN_9);

	/**
	 * Picks the slot at the given index and resolves it; for example, index 4 returns the effect
	 * built as IndexedMoveTechniqueCooldownEffect(4). An index outside 0 to 9 throws
	 * IndexOutOfBoundsException from List.get. Calling this before the effects are registered
	 * makes the RegistryObject's get fail.
	 */
	public static MobEffect getMoveCooldownEffect(int index) {
		return MOVE_COOLDOWN_SLOTS.get(index).get();
	}

	private AurolithMobEffects() {
	}

	/**
	 * Call this once during mod construction on the mod bus. Every field above stays unresolved
	 * until the registry event that follows.
	 */
	public static void register(IEventBus eventBus) {
		MOB_EFFECTS.register(eventBus);
	}
}
