package com.talvotra.jujutsuaurolith.domain.domainactive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import host.ExampleHost;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The alternate sure-hit engines, reached the way the host reaches them: the domain-active tick hook
 * (a mixin on the host's DomainActiveProcedure, called here as the woven hook would call it).
 */
class SureHitEngineTest {
    private final ExampleHost host = ExampleHost.get();

    private static boolean route(LevelAccessor world, Entity entity) throws ReflectiveOperationException {
        Class<?> hook = Class.forName("com.talvotra.jujutsuaurolith.mixin.DomainActiveProcedureMixin");
        Method method = hook.getDeclaredMethod("aurolith$routeDomainActive", LevelAccessor.class, double.class, double.class,
                double.class, Entity.class, CallbackInfo.class);
        method.setAccessible(true);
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
        boolean ruleWas = AurolithGameRules.alternateSureHit(host.level);
        setting.m_46246_(rule, host.server);
        KusakabeAtsuyaEntity caster = new KusakabeAtsuyaEntity(JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), host.level);
        caster.getPersistentData().m_128347_("skill_domain", domainId);
        caster.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
        try {
            assertEquals(routed, route(host.level, caster));

            assertEquals(mark.equals("comedian"), caster.m_21023_(JujutsucraftModMobEffects.COMEDIAN.get()));
            assertEquals(mark.equals("kugisaki"), caster.getPersistentData().m_128471_("aurolith:kugisaki_redirect"));
        } finally {
            setting.m_46246_(ruleWas, host.server);
        }
    }
}
