/*
 * Checks that the domain-active tick hook swaps in an alternate sure-hit engine for some domains
 * when the ALTERNATE_SURE_HIT rule is on, and leaves the native procedure to run otherwise. Each
 * test saves the rule's value, sets it, builds casters that carry a "skill_domain" id in
 * persistent data, and calls the hook through route. It then reads the engine's side effects: a
 * mob effect, a persistent flag, a spawned entity or the damage taken. The rule, and the map
 * radius where it is changed, are restored in finally because the host level is shared by every
 * test.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import host.ExampleHost;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The alternate sure-hit engines, reached the way the host reaches them: the domain-active tick hook
 * (a mixin on the host's DomainActiveProcedure, called here as the woven hook would call it).
 */
class SureHitEngineTest {
    private final ExampleHost host = ExampleHost.get();

    /**
     * Looks up the hook by class name and reflection and calls it as a static method with the
     * entity's position. It returns whether the hook cancelled the callback, which is how an
     * engine run is told apart from falling through to the native procedure.
     */
    private static boolean route(LevelAccessor world, Entity entity) throws ReflectiveOperationException {
        Class<?> hook = Class.forName("com.talvotra.jujutsuaurolith.mixin.DomainActiveProcedureMixin");
        Method method = hook.getDeclaredMethod("aurolith$routeDomainActive", LevelAccessor.class, double.class, double.class,
                double.class, Entity.class, CallbackInfo.class);
        method.setAccessible(true);
        // The second argument makes the callback cancellable, so the hook is able to cancel it and
        // isCancelled can report that.
        CallbackInfo info = new CallbackInfo("execute", true);
        method.invoke(null, world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity, info);
        return info.isCancelled();
    }

    /** With the rule on, a routed domain runs its engine instead of the native one; others stay native. */
    @ParameterizedTest(name = "rule {0}, domain {1} -> engine ran {2}")
    @CsvSource({
            "true,  17, true,  comedian",
            "true,  34, true,  kugisaki",
            "true,  99, false, ''",
            "false, 17, false, ''",
    })
    void domainActiveTickRunsTheRoutedEngine(boolean rule, double domainId, boolean routed, String mark) throws ReflectiveOperationException {
        var setting = host.level.m_46469_().m_46170_(AurolithGameRules.ALTERNATE_SURE_HIT);
        // The old value is read before the change so finally can put it back for later tests on
        // the same level.
        boolean ruleWas = AurolithGameRules.alternateSureHit(host.level);
        setting.m_46246_(rule, host.server);
        KusakabeAtsuyaEntity caster = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        // Rows trace the routing. With the rule on, id 17 gives the COMEDIAN effect and 34 sets
        // the kugisaki redirect flag. Id 99 gets no engine, and id 17 with the rule off gets none
        // either.
        caster.getPersistentData().m_128347_("skill_domain", domainId);
        // The caster is given a 1200-tick DOMAIN_EXPANSION effect at amplifier 0.
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
        try {
            assertEquals(routed, route(host.level, caster));

            // Both marks are checked on every row, so a row expecting one engine also proves that
            // the other engine's mark is absent, and an empty mark proves both are absent.
            assertEquals(mark.equals("comedian"), caster.m_21023_(JujutsucraftModMobEffects.COMEDIAN.get()));
            assertEquals(mark.equals("kugisaki"), caster.getPersistentData().m_128471_("aurolith:kugisaki_redirect"));
        } finally {
            setting.m_46246_(ruleWas, host.server);
        }
    }

    /** Ranta's domain (46) puts an eye on the entity near its caster; Yorozu's (39) marks it as the sphere's target. */
    @Test
    void rantaAndYorozuDomainsRunTheirEngines() throws ReflectiveOperationException {
        var setting = host.level.m_46469_().m_46170_(AurolithGameRules.ALTERNATE_SURE_HIT);
        boolean ruleWas = AurolithGameRules.alternateSureHit(host.level);
        JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(host.level);
        double radiusWas = map.DomainExpansionRadius;
        setting.m_46246_(true, host.server);
        // With radius 4, the target counts as near both casters: it is 2 blocks from ranta and
        // about 2.24 blocks (the square root of 5) from yorozu.
        map.DomainExpansionRadius = 4.0D;
        KusakabeAtsuyaEntity ranta = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        KusakabeAtsuyaEntity yorozu = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        KusakabeAtsuyaEntity target = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        // The coordinates are far from the other tests' entities, and only the target is added to
        // the level, so it is the only candidate the engines can pick.
        ranta.m_6021_(3100.5D, 1.0D, 3100.5D);
        yorozu.m_6021_(3100.5D, 1.0D, 3101.5D);
        target.m_6021_(3102.5D, 1.0D, 3100.5D);
        host.level.m_7967_(target);
        ranta.getPersistentData().m_128347_("skill_domain", 46.0D);
        yorozu.getPersistentData().m_128347_("skill_domain", 39.0D);
        try {
            assertEquals(true, route(host.level, ranta));
            assertEquals(true, route(host.level, yorozu));

            // Reads the first entry of ranta's "aurolith:domain_entities" string list (NBT tag
            // type 8) as a UUID and looks that entity up in the level.
            Entity eye = host.level.m_8791_(java.util.UUID.fromString(ranta.getPersistentData().m_128437_("aurolith:domain_entities", 8).m_128778_(0)));
            assertEquals(JujutsucraftModEntities.ENTITY_EYE_RANTA.get(), eye.m_6095_());
            assertEquals(target.m_20149_(), eye.getPersistentData().m_128461_("TARGET"));
            assertEquals(target.m_20148_(), yorozu.getPersistentData().m_128342_("aurolith:sphere_target"));
        } finally {
            // Removes everything within 8 blocks of the target, which takes out the target and the
            // eye that was spawned beside it.
            for (Entity entity : host.level.m_8583_()) {
                if (entity.m_20182_().m_82554_(target.m_20182_()) < 8.0D) entity.m_146870_();
            }
            map.DomainExpansionRadius = radiusWas;
            setting.m_46246_(ruleWas, host.server);
        }
    }

    /** Inumaki's domain (3) fires a spell every 60 ticks and its caster takes 2 damage, not shielded by the resistance it also gets. */
    @Test
    void inumakiDomainHurtsItsCasterBeforeTheResistanceComes() throws ReflectiveOperationException {
        var setting = host.level.m_46469_().m_46170_(AurolithGameRules.ALTERNATE_SURE_HIT);
        boolean ruleWas = AurolithGameRules.alternateSureHit(host.level);
        setting.m_46246_(true, host.server);
        // A one-element array lets the anonymous subclass write the result. It starts true, so the
        // test also fails if the caster is never hurt.
        boolean[] resistedWhenHurt = {true};
        KusakabeAtsuyaEntity inumaki = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level) {
            @Override
            public boolean m_6469_(DamageSource source, float amount) {
                // Records whether the resistance effect is already present at the moment the
                // damage arrives.
                resistedWhenHurt[0] = m_21023_(MobEffects.f_19606_);
                return super.m_6469_(source, amount);
            }
        };
        inumaki.getPersistentData().m_128347_("skill_domain", 3.0D);
        // A tick count of 60 lines this call up with the spell's 60-tick cadence, so the spell and
        // its damage to the caster happen on this call.
        inumaki.f_19797_ = 60;
        try {
            assertEquals(true, route(host.level, inumaki));
            assertEquals(false, resistedWhenHurt[0], "Resistance V would take the whole 2 damage");
        } finally {
            setting.m_46246_(ruleWas, host.server);
        }
    }
}
