// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Keeps its target and its no-AI, persistence and loot flags. */
public class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    public Mob() { this(null, null); }
    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public PathNavigation m_21573_() { return navigation; }
    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity a0) { target = a0; }
    public void m_21557_(boolean a0) { noAi = a0; }
    public boolean m_21525_() { return noAi; }
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public void m_21553_(boolean a0) { canPickUpLoot = a0; }
    public boolean m_21531_() { return canPickUpLoot; }
    /**
     * Both turn limits are ignored: pitch and yaw are set at once to face the target's eye height,
     * where Minecraft turns by at most that many degrees per call.
     */
    public void m_21391_(Entity a0, float a1, float a2) {
        double dx = a0.m_20185_() - m_20185_(), dz = a0.m_20189_() - m_20189_();
        double dy = a0.m_20188_() - m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -(Math.atan2(dy, horizontal) * (180F / Math.PI)));
        m_146922_((float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F);
    }
    public SpawnGroupData m_6518_(ServerLevelAccessor a0, DifficultyInstance a1, MobSpawnType a2, SpawnGroupData a3, CompoundTag a4) { return a3; }
}
