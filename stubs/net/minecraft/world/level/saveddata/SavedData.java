// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;
    public SavedData() {}
    public abstract net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag a0);
    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean a0) { dirty = a0; }
    public boolean m_77764_() { return dirty; }
}
