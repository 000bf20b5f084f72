// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.stats;

/**
 * The stat types here are bare, unregistered objects and the custom stat ids are plain locations,
 * whereas the game registers both in its built-in registries.
 */
public class Stats {
    public static final net.minecraft.resources.ResourceLocation f_12950_ = new net.minecraft.resources.ResourceLocation("minecraft", "raid_win");
    public static final net.minecraft.resources.ResourceLocation f_12980_ = new net.minecraft.resources.ResourceLocation("minecraft", "mob_kills");
    public static final net.minecraft.resources.ResourceLocation f_12941_ = new net.minecraft.resources.ResourceLocation("minecraft", "player_kills");
    public static final net.minecraft.resources.ResourceLocation f_12940_ = new net.minecraft.resources.ResourceLocation("minecraft", "deaths");
    public static final net.minecraft.resources.ResourceLocation f_12927_ = new net.minecraft.resources.ResourceLocation("minecraft", "damage_dealt");
    public static final net.minecraft.resources.ResourceLocation f_12935_ = new net.minecraft.resources.ResourceLocation("minecraft", "damage_taken");
    public static final net.minecraft.resources.ResourceLocation f_144255_ = new net.minecraft.resources.ResourceLocation("minecraft", "total_world_time");
    public static final StatType<net.minecraft.resources.ResourceLocation> f_12988_ = new StatType<>();
    public static final StatType<net.minecraft.world.entity.EntityType<?>> f_12986_ = new StatType<>();
    public static final StatType<net.minecraft.world.item.Item> f_12982_ = new StatType<>();
}
