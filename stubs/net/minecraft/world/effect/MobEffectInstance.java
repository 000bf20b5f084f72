// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    public MobEffectInstance(MobEffect a0) { this(a0, 0, 0); }
    public MobEffectInstance(MobEffect a0, int a1) { this(a0, a1, 0); }
    public MobEffectInstance(MobEffect a0, int a1, int a2) { this(a0, a1, a2, false, true); }
    public MobEffectInstance(MobEffect a0, int a1, int a2, boolean a3, boolean a4) { this(a0, a1, a2, a3, a4, a4); }
    public MobEffectInstance(MobEffect a0, int a1, int a2, boolean a3, boolean a4, boolean a5) {
        effect = a0; duration = a1; amplifier = a2; ambient = a3; visible = a4; showIcon = a5;
    }
    public MobEffectInstance(MobEffectInstance a0) { this(a0.effect, a0.duration, a0.amplifier, a0.ambient, a0.visible, a0.showIcon); }
    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    /**
     * A weaker but longer effect is simply dropped here, whereas the game keeps it as a hidden
     * effect that resumes when this one ends.
     */
    public boolean m_19558_(MobEffectInstance a0) {
        if (a0.amplifier > amplifier || a0.amplifier == amplifier && a0.duration > duration) {
            amplifier = a0.amplifier; duration = a0.duration; ambient = a0.ambient; visible = a0.visible; showIcon = a0.showIcon;
            return true;
        }
        return false;
    }
}
