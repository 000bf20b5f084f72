// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.entity.BulletBallProjectileEntity;
import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.entity.CrowEntity;
import net.mcreator.jujutsucraft.entity.DomainExpansionEntityEntity;
import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.entity.LiquidMetalEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RockFragmentEntity;
import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers entity types under the jujutsucraft namespace through one DeferredRegister, each built
 * lazily by the private register helper, which keeps the builder and builds it under its id only
 * when Forge fires the entity-type registry event. Every type is in MobCategory.MISC with a fixed
 * hitbox width and height, and the fields resolve only after the static register(IEventBus) has
 * attached REGISTRY to the mod bus during mod construction. Reading a RegistryObject before that
 * event has run fails in Forge.
 */
public class JujutsucraftModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "jujutsucraft");
    public static final RegistryObject<EntityType<BulletBallProjectileEntity>> BULLET_BALL_PROJECTILE = register("bullet_ball_projectile", EntityType.Builder.<BulletBallProjectileEntity>m_20704_(BulletBallProjectileEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    public static final RegistryObject<EntityType<CockroachesEntity>> COCKROACHES = register("cockroaches", EntityType.Builder.<CockroachesEntity>m_20704_(CockroachesEntity::new, MobCategory.MISC).m_20699_(0.6F, 0.6F));
    public static final RegistryObject<EntityType<CrowEntity>> CROW = register("crow", EntityType.Builder.<CrowEntity>m_20704_(CrowEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.7F));
    public static final RegistryObject<EntityType<DomainExpansionEntityEntity>> DOMAIN_EXPANSION_ENTITY = register("domain_expansion_entity", EntityType.Builder.<DomainExpansionEntityEntity>m_20704_(DomainExpansionEntityEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final RegistryObject<EntityType<EntityDoorsEntity>> ENTITY_DOORS = register("entity_doors", EntityType.Builder.<EntityDoorsEntity>m_20704_(EntityDoorsEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    /** No host class of this type is stood in for: the type creates a plain entity, so a spawned eye can be read back. */
    public static final RegistryObject<EntityType<Entity>> ENTITY_EYE_RANTA = register("entity_eye_ranta", EntityType.Builder.<Entity>m_20704_(Entity::new, MobCategory.MISC).m_20699_(0.6F, 0.6F));
    public static final RegistryObject<EntityType<KusakabeAtsuyaEntity>> KUSAKABE_ATSUYA = register("kusakabe_atsuya", EntityType.Builder.<KusakabeAtsuyaEntity>m_20704_(KusakabeAtsuyaEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final RegistryObject<EntityType<LiquidMetalEntity>> LIQUID_METAL = register("liquid_metal", EntityType.Builder.<LiquidMetalEntity>m_20704_(LiquidMetalEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final RegistryObject<EntityType<Rika2Entity>> RIKA_2 = register("rika_2", EntityType.Builder.<Rika2Entity>m_20704_(Rika2Entity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final RegistryObject<EntityType<RockFragmentEntity>> ROCK_FRAGMENT = register("rock_fragment", EntityType.Builder.<RockFragmentEntity>m_20704_(RockFragmentEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    /** No host class of this type is stood in for, so the type creates no entity. */
    public static final RegistryObject<EntityType<Entity>> RYU = register("ryu", EntityType.Builder.<Entity>m_20704_((type, world) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    public static final RegistryObject<EntityType<UzumakiEntity>> UZUMAKI = register("uzumaki", EntityType.Builder.<UzumakiEntity>m_20704_(UzumakiEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    /** Looked up by id (jujutsucraft:yorozu) by the domain test command. */
    static final RegistryObject<EntityType<net.mcreator.jujutsucraft.entity.YorozuEntity>> YOROZU = register("yorozu", EntityType.Builder.<net.mcreator.jujutsucraft.entity.YorozuEntity>m_20704_(net.mcreator.jujutsucraft.entity.YorozuEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.8F));

    public JujutsucraftModEntities() {}

    private static <T extends Entity> RegistryObject<EntityType<T>> register(String name, EntityType.Builder<T> builder) {
        return REGISTRY.register(name, () -> builder.m_20712_(name));
    }

    /** Adds this class's entries to the mod bus's registration. */
    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
    }
}
