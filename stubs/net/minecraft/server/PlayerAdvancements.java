// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

/** Keeps a player's progress per advancement. */
public class PlayerAdvancements {
    private final java.util.Map<Advancement, AdvancementProgress> progress = new java.util.HashMap<>();
    public PlayerAdvancements() {}
    public AdvancementProgress m_135996_(Advancement a0) {
        return progress.computeIfAbsent(a0, adv -> {
            AdvancementProgress p = new AdvancementProgress();
            if (adv != null) p.m_8198_(adv.m_138325_());
            return p;
        });
    }
    public boolean m_135988_(Advancement a0, String a1) {
        AdvancementProgress p = m_135996_(a0);
        boolean wasDone = p.m_8193_();
        return p.m_8196_(a1) && !wasDone;
    }
    public boolean m_135998_(Advancement a0, String a1) { return m_135996_(a0).m_8209_(a1); }
}
