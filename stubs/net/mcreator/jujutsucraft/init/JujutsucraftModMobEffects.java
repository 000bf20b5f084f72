// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the mob effect ids that the project applies or checks under the jujutsucraft
 * namespace, each one a bare MobEffect in the NEUTRAL category with colour 0. No effect here
 * overrides any MobEffect method, so applying one only marks the entity and changes nothing per
 * tick, whereas the host's effects may act on their own. Like the other registers, the fields
 * resolve only after the static register(IEventBus) has been called on the mod bus and the
 * registry event has run.
 */
public class JujutsucraftModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "jujutsucraft");
    public static final RegistryObject<MobEffect> ATTACKING = REGISTRY.register("attacking", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> BRAIN_DAMAGE = REGISTRY.register("brain_damage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> CANCEL_CURSED_TECHNIQUE = REGISTRY.register("cancel_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COMEDIAN = REGISTRY.register("comedian", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME = REGISTRY.register("cooldown_time", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_BACK_STEP = REGISTRY.register("cooldown_time_back_step", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = REGISTRY.register("cooldown_time_combat", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_GUARD = REGISTRY.register("cooldown_time_guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_SIMPLE_DOMAIN = REGISTRY.register("cooldown_time_simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = REGISTRY.register("cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DEATH_PAINTING_BLOOD = REGISTRY.register("death_painting_blood", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = REGISTRY.register("domain_amplification", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = REGISTRY.register("domain_expansion", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> DOUBLE_JUMP_EFFECT = REGISTRY.register("double_jump_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> EFFECT_KIRIN = REGISTRY.register("effect_kirin", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> EFFECT_REIKI = REGISTRY.register("effect_reiki", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> FALLING_BLOSSOM_EMOTION = REGISTRY.register("falling_blossom_emotion", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> FATIGUE = REGISTRY.register("fatigue", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> FLY_EFFECT = REGISTRY.register("fly_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> GUARD = REGISTRY.register("guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INFINITY_EFFECT = REGISTRY.register("infinity_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INSECT_ARMOR_TECHNIQUE = REGISTRY.register("insect_armor_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT = REGISTRY.register("instant_spirit_bodyof_distorted_killing_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> JACKPOT = REGISTRY.register("jackpot", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> MYTHICAL_BEAST_AMBER_EFFECT = REGISTRY.register("mythical_beast_amber_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> NEUTRALIZATION = REGISTRY.register("neutralization", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = REGISTRY.register("physical_gifted_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> PRAYER_SONG = REGISTRY.register("prayer_song", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = REGISTRY.register("reverse_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = REGISTRY.register("simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SIX_EYES = REGISTRY.register("six_eyes", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> STAR_RAGE = REGISTRY.register("star_rage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> STUN = REGISTRY.register("stun", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> SUKUNA_EFFECT = REGISTRY.register("sukuna_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> UNSTABLE = REGISTRY.register("unstable", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));
    public static final RegistryObject<MobEffect> ZONE = REGISTRY.register("zone", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0));

    public JujutsucraftModMobEffects() {}

    /** Adds this class's entries to the mod bus's registration. */
    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }
}
