// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

/** Keeps position, motion, rotation, UUID, tags, persistent data, level and the removed flag; saves its capabilities. */
public class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public int f_19797_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float f_19859_;
    public float f_19860_;
    public float f_19789_;
    public int f_19802_;
    public boolean f_19812_;
    public boolean f_19864_;
    public boolean f_19862_;

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean silent;
    private boolean customNameVisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final SynchedEntityData entityData = new SynchedEntityData(this);

    public Entity() { this(null, null); }

    /**
     * Unlike the game's constructor, this one never calls m_8097_, so a subclass's synced-data
     * setup does not run.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ----- capabilities
    public void reviveCaps() {}
    public void invalidateCaps() {}
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return CapabilityDispatcher.of(this).getCapability(cap, side);
    }

    // ----- identity, level, state
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID a0) { uuid = a0; }
    public String m_20149_() { return uuid.toString(); }
    public EntityType<?> m_6095_() { return type; }
    public String m_20078_() { return type == null ? null : type.m_147048_(); }
    public Level m_9236_() { return level; }
    public void m_284535_(Level a0) { level = a0; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public SynchedEntityData m_20088_() { return entityData; }
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String a0) { return tags.size() < 1024 && tags.add(a0); }
    public boolean m_20137_(String a0) { return tags.remove(a0); }
    public boolean m_7306_(Entity a0) { return this == a0; }
    public boolean m_20310_(int a0) { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_6084_() { return !m_213877_(); }

    // ----- removal
    public void m_142687_(RemovalReason a0) { if (removalReason == null) removalReason = a0; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }

    // ----- position
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double m_20188_() { return y + m_20192_(); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    /**
     * Ignores the partial tick, whereas the game interpolates from the previous position.
     */
    public Vec3 m_20299_(float a0) { return m_146892_(); }
    public void m_20343_(double a0, double a1, double a2) { x = a0; y = a1; z = a2; }
    public void m_6034_(double a0, double a1, double a2) { m_20343_(a0, a1, a2); }
    public void m_146884_(Vec3 a0) { m_6034_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    public void m_20219_(Vec3 a0) { m_146884_(a0); }
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {
        f_19854_ = f_19790_ = a0; f_19855_ = f_19791_ = a1; f_19856_ = f_19792_ = a2;
        m_6034_(a0, a1, a2);
        m_146922_(a3); m_146926_(a4);
        f_19859_ = a3; f_19860_ = a4;
    }
    public void m_6021_(double a0, double a1, double a2) { m_7678_(a0, a1, a2, yRot, xRot); }
    /**
     * Relative flags are ignored and a new level is only stored, whereas the game moves a copy of
     * a non-player entity into that level and removes this one.
     */
    public boolean m_264318_(ServerLevel a0, double a1, double a2, double a3, Set<RelativeMovement> a4, float a5, float a6) {
        if (a0 != null && a0 != level) level = a0;
        m_7678_(a1, a2, a3, a5, a6);
        return true;
    }
    /**
     * Moves by the full vector with no collision, unlike the game.
     */
    public void m_6478_(MoverType a0, Vec3 a1) { m_6034_(x + a1.f_82479_, y + a1.f_82480_, z + a1.f_82481_); }
    public double m_20275_(double a0, double a1, double a2) { double dx = x - a0, dy = y - a1, dz = z - a2; return dx * dx + dy * dy + dz * dz; }
    public double m_20238_(Vec3 a0) { return m_20275_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    public double m_20280_(Entity a0) { return m_20275_(a0.x, a0.y, a0.z); }
    public float m_20270_(Entity a0) { return (float) Math.sqrt(m_20280_(a0)); }

    // ----- size
    public EntityDimensions m_6972_(Pose a0) { return type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_(); }
    public float m_20205_() { return m_6972_(pose).f_20377_; }
    public float m_20206_() { return m_6972_(pose).f_20378_; }
    public float m_20192_() { return m_20206_() * 0.85F; }
    public float m_274421_() { return 0.6F; }
    public AABB m_20191_() {
        double h = m_20205_() / 2.0D;
        return new AABB(x - h, y, z - h, x + h, y + m_20206_(), z + h);
    }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose a0) { pose = a0; }

    // ----- motion and rotation
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 a0) { deltaMovement = a0; }
    public void m_20334_(double a0, double a1, double a2) { m_20256_(new Vec3(a0, a1, a2)); }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    /**
     * Stores any float, NaN included, whereas the game discards non-finite angles.
     */
    public void m_146922_(float a0) { yRot = a0; }
    public void m_146926_(float a0) { xRot = a0; }
    public void m_5618_(float a0) {}
    public void m_5616_(float a0) {}
    public float m_6080_() { return 0.0F; }
    /**
     * Ignores the anchor and, unlike the game, does not wrap the angles: a target at dx -1, dz
     * -0.001 gives a yaw near -269.94 here, not about 90.06.
     */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor a0, Vec3 a1) {
        Vec3 from = m_146892_();
        double dx = a1.f_82479_ - from.f_82479_, dy = a1.f_82480_ - from.f_82480_, dz = a1.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -(Math.atan2(dy, horizontal) * (180F / Math.PI)));
        m_146922_((float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F);
        m_5616_(m_146908_());
    }
    public Vec2 m_20155_() { return new Vec2(xRot, yRot); }
    public Vec3 m_20252_(float a0) { return m_20171_(xRot, yRot); }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = (float) Math.cos(f1);
        float f3 = (float) Math.sin(f1);
        float f4 = (float) Math.cos(f);
        float f5 = (float) Math.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean a0) { onGround = a0; }
    public boolean m_20069_() { return false; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean a0) { noGravity = a0; }

    // ----- flags
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean a0) { invulnerable = a0; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean a0) { invisible = a0; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean a0) { silent = a0; }
    public void m_20340_(boolean a0) { customNameVisible = a0; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean a0) { sprinting = a0; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean a0) { shiftKeyDown = a0; }

    // ----- names
    public void m_6593_(Component a0) { customName = a0; }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public Component m_7755_() { return customName != null ? customName : Component.m_237113_(type == null ? "entity" : type.m_147048_()); }
    public Component m_5446_() { return m_7755_(); }

    // ----- riding
    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public boolean m_20363_(Entity a0) { return passengers.contains(a0); }
    /**
     * Refuses only itself, null and its current vehicle; the force flag is ignored and the game's
     * rider checks do not run.
     */
    public boolean m_7998_(Entity a0, boolean a1) {
        if (a0 == this || a0 == null || vehicle == a0) return false;
        m_8127_();
        vehicle = a0;
        a0.passengers.add(this);
        return true;
    }
    public boolean m_20329_(Entity a0) { return m_7998_(a0, false); }
    public void m_6038_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void m_8127_() { m_6038_(); }

    // ----- damage, drops, saving
    public boolean m_6469_(DamageSource a0, float a1) { return false; }
    public DamageSources m_269291_() { return level == null ? new DamageSources(null) : level.m_269111_(); }
    public ItemEntity m_19983_(ItemStack a0) {
        if (a0 == null || a0.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, a0);
        level.m_7967_(item);
        return item;
    }
    /**
     * Writes only UUID, ForgeData, ForgeCaps and m_7380_'s data, and m_20258_ reads back only
     * those, whereas the game also saves position, motion and rotation.
     */
    public CompoundTag m_20240_(CompoundTag a0) {
        a0.m_128362_("UUID", uuid);
        a0.m_128365_("ForgeData", getPersistentData().m_6426_());
        a0.m_128365_("ForgeCaps", CapabilityDispatcher.of(this).serializeNBT());
        m_7380_(a0);
        return a0;
    }
    public void m_20258_(CompoundTag a0) {
        if (a0.m_128403_("UUID")) uuid = a0.m_128342_("UUID");
        if (a0.m_128441_("ForgeData")) persistentData = a0.m_128469_("ForgeData");
        if (a0.m_128441_("ForgeCaps")) CapabilityDispatcher.of(this).deserializeNBT(a0.m_128469_("ForgeCaps"));
        m_7378_(a0);
    }
    protected void m_8097_() {}
    protected void m_7378_(CompoundTag a0) {}
    protected void m_7380_(CompoundTag a0) {}
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }

    /**
     * Here tick only counts ticks, whereas in the game the level increments that counter before
     * calling tick, which runs the per-tick updates.
     */
    public void m_8119_() { f_19797_++; }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
        public boolean m_146965_() { return this == KILLED || this == DISCARDED; }
    }

    public static interface MoveFunction {
        void m_20372_(Entity a0, double a1, double a2, double a3);
    }
}
