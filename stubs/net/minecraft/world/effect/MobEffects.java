// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.effect;

/**
 * Every effect here is NEUTRAL with colour 0, whereas the game gives each effect its own category
 * and colour.
 */
public class MobEffects {
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19621_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19590_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19608_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19620_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19598_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19616_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.NEUTRAL, 0);
}
