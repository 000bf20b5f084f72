// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers a fixed set of item ids under the jujutsucraft namespace, each one supplied as a plain
 * Item with default properties. Armor-, sword- and tool-named ids are plain Items too, with no
 * armor slot, material or use behaviour of their own here. The suppliers run only when the item
 * registry event fires, which requires the static register(IEventBus) to have attached REGISTRY to
 * the mod bus first. Reading a field's value before then fails in Forge.
 */
public class JujutsucraftModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "jujutsucraft");
    public static final RegistryObject<Item> ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_CHESTPLATE = REGISTRY.register("armor_instant_spirit_bodyof_distorted_killing_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_HELMET = REGISTRY.register("armor_instant_spirit_bodyof_distorted_killing_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_LEGGINGS = REGISTRY.register("armor_instant_spirit_bodyof_distorted_killing_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLACK_ROPE = REGISTRY.register("black_rope", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLAZING_COURAGE = REGISTRY.register("blazing_courage", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ANGEL_CHESTPLATE = REGISTRY.register("clothes_angel_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_ANGEL_HELMET = REGISTRY.register("clothes_angel_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CLOTHES_DAGON_CHESTPLATE = REGISTRY.register("clothes_dagon_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> CURSED_TECHNIQUE_CHANGER = REGISTRY.register("cursed_technique_changer", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DAITENGU_FAN = REGISTRY.register("daitengu_fan", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> EXECUTIONERS_SWORD = REGISTRY.register("executioners_sword", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FESTER_LIFE_BLADE = REGISTRY.register("fester_life_blade", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GARUDA_ITEM = REGISTRY.register("garuda_item", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GARUDA_ITEM_BALL = REGISTRY.register("garuda_item_ball", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GAVEL = REGISTRY.register("gavel", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GAVEL_BIG = REGISTRY.register("gavel_big", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GAVEL_LONG = REGISTRY.register("gavel_long", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GLASSES_MAKI_CHESTPLATE = REGISTRY.register("glasses_maki_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GLASSES_MAKI_LEGGINGS = REGISTRY.register("glasses_maki_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HITEN = REGISTRY.register("hiten", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_CHESTPLATE = REGISTRY.register("insect_armor_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_HELMET = REGISTRY.register("insect_armor_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INSECT_ARMOR_LEGGINGS = REGISTRY.register("insect_armor_leggings", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> INVERTED_SPEAR_OF_HEAVEN = REGISTRY.register("inverted_spear_of_heaven", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ITEM_MASTER_PHYSICAL_GIFTED = REGISTRY.register("item_master_physical_gifted", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ITEM_MASTER_REVERSE_CURSED_TECHNIQUE = REGISTRY.register("item_master_reverse_cursed_technique", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ITEM_MASTER_SIMPLE_DOMAIN = REGISTRY.register("item_master_simple_domain", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MAHORAGA_BODY_HELMET = REGISTRY.register("mahoraga_body_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MAHORAGA_WHEEL_HELMET = REGISTRY.register("mahoraga_wheel_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MYTHICAL_BEAST_AMBER_HELMET = REGISTRY.register("mythical_beast_amber_helmet", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PLAYFUL_CLOUD = REGISTRY.register("playful_cloud", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPLIT_SOUL_KATANA = REGISTRY.register("split_soul_katana", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SUKUNA_BODY_CHESTPLATE = REGISTRY.register("sukuna_body_chestplate", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SWORD_OGI = REGISTRY.register("sword_ogi", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SWORD_OKKOTSU_YUTA = REGISTRY.register("sword_okkotsu_yuta", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WING_KING_CHESTPLATE = REGISTRY.register("wing_king_chestplate", () -> new Item(new Item.Properties()));

    public JujutsucraftModItems() {}

    /** Adds this class's entries to the mod bus's registration. */
    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }
}
