// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server;

/** The advancements by id; an id asked for is made on first use (no data files are loaded). */
public class ServerAdvancementManager {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.advancements.Advancement> advancements = new java.util.concurrent.ConcurrentHashMap<>();
    public ServerAdvancementManager() {}
    public net.minecraft.advancements.Advancement m_136041_(net.minecraft.resources.ResourceLocation a0) {
        return a0 == null ? null : advancements.computeIfAbsent(a0, id -> new net.minecraft.advancements.Advancement(id, java.util.Set.of()));
    }
    public java.util.Collection<net.minecraft.advancements.Advancement> m_136028_() { return advancements.values(); }
}
