// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Keeps the inventory (which holds the equipment), abilities, food data, cooldowns and profile. */
public class Player extends LivingEntity {
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;

    public Player() { this(null, BlockPos.f_121853_, 0.0F, null); }

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile != null ? profile : new GameProfile(m_20148_(), "Player");
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
        if (pos != null) m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public boolean m_7578_() { return false; }
    /**
     * Fixed at false here; in Minecraft, creative and spectator depend on the player's game mode.
     */
    public boolean m_7500_() { return false; }
    @Override public boolean m_5833_() { return false; }
    public void m_5661_(Component a0, boolean a1) {}
    public void m_36246_(Stat<?> a0) {}
    public void m_6915_() { f_36096_ = f_36095_; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override public ItemStack m_6844_(EquipmentSlot a0) {
        switch (a0) {
            case MAINHAND: return inventory.m_36056_();
            case OFFHAND: return inventory.f_35976_.get(0);
            default: return inventory.f_35975_.get(a0.m_20749_());
        }
    }
    /**
     * Only stores the stack; Minecraft also runs its equip handling, such as the equip sound.
     */
    @Override public void m_8061_(EquipmentSlot a0, ItemStack a1) {
        ItemStack stack = a1 == null ? ItemStack.f_41583_ : a1;
        switch (a0) {
            case MAINHAND: inventory.f_35974_.set(inventory.f_35977_, stack); break;
            case OFFHAND: inventory.f_35976_.set(0, stack); break;
            default: inventory.f_35975_.set(a0.m_20749_(), stack);
        }
    }

    /**
     * Spawns the item at eye height less 0.3 with no pickup delay and no throw motion. Minecraft
     * gives it both.
     */
    public ItemEntity m_36176_(ItemStack a0, boolean a1) {
        if (a0 == null || a0.m_41619_() || m_9236_() == null) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), a0);
        m_9236_().m_7967_(item);
        return item;
    }
}
