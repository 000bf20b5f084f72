package com.talvotra.jujutsuaurolith.limb;

import com.talvotra.jujutsuaurolith.init.AurelioniteEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * A severed body part thrown from the entity that lost it. It falls and slides like a dropped item
 * and disappears after {@link #LIFETIME_TICKS}. Clients learn which part it is, and whose, from the
 * spawn data.
 */
public class SeveredLimbEntity extends Entity implements IEntityAdditionalSpawnData {
    /** 30 seconds at 20 ticks per second. */
    private static final int LIFETIME_TICKS = 600;
    private static final String TAG_LIMB = "Limb";
    private static final String TAG_AGE = "Age";

    private LimbType limbType = LimbType.LEFT_ARM;
    /**
     * Entity id of the one that lost the limb, or -1 when unknown (for instance after a reload).
     * Clients use it to find the skin the part is drawn with.
     */
    private int dropperId = -1;
    private int age;

    // Client side only: the texture found for the dropper, and whether it uses the slim arm model
    private ResourceLocation skinTexture;
    private boolean slimSkin;

    public SeveredLimbEntity(EntityType<? extends SeveredLimbEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Faces the way the dropper faces. The caller sets the position and throw.
     */
    public SeveredLimbEntity(Level level, LivingEntity dropper, LimbType limbType) {
        this(AurelioniteEntities.SEVERED_LIMB.get(), level);
        this.limbType = limbType;
        this.dropperId = dropper.m_19879_();
        this.m_146922_(dropper.m_146908_());
    }

    public LimbType getLimbType() {
        return this.limbType;
    }

    public int getDropperId() {
        return this.dropperId;
    }

    ResourceLocation getSkinTexture() {
        return this.skinTexture;
    }

    void setSkinTexture(ResourceLocation skinTexture, boolean slimSkin) {
        this.skinTexture = skinTexture;
        this.slimSkin = slimSkin;
    }

    boolean isSlimSkin() {
        return this.slimSkin;
    }

    /**
     * Item physics on both sides, so clients move the part smoothly between the server's rare
     * position updates: gravity 0.04, air drag 0.98, more friction and a damped bounce on the
     * ground. Only the server removes it.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        double friction = this.m_20096_() ? 0.6D * 0.98D : 0.98D;
        this.m_20256_(this.m_20184_().m_82542_(friction, 0.98D, friction));
        if (this.m_20096_()) {
            this.m_20256_(this.m_20184_().m_82542_(1.0D, -0.5D, 1.0D));
        }
        this.age++;
        if (!this.m_9236_().f_46443_ && this.age >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.limbType = LimbType.byIndex(tag.m_128451_(TAG_LIMB));
        this.age = tag.m_128451_(TAG_AGE);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_(TAG_LIMB, this.limbType.ordinal());
        tag.m_128405_(TAG_AGE, this.age);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        buffer.writeByte(this.limbType.ordinal());
        buffer.writeInt(this.dropperId);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.limbType = LimbType.byIndex(buffer.readByte());
        this.dropperId = buffer.readInt();
    }
}
