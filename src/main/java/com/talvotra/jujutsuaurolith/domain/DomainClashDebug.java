/*
 * Emits diagnostic log lines about domain clashes, but only when the aurolith.domain.debug system
 * property was true at class load; otherwise every logging method returns at once. Callers either
 * log directly through event, or use rateLimited, which lets at most one line per key through each
 * second. The remaining helpers build the text for those lines: caller finds the calling code
 * location, state summarizes one caster's domain data, and clashExplain works through the same
 * tests as DomainClashService.areDomainsClashing, printing every intermediate value and the final
 * verdict.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Domain-clash diagnostics.
 *
 * <p>Enabled only when JVM system property {@code aurolith.domain.debug}=true.
 * By default this class does nothing, so no logs are emitted unless you
 * explicitly enable it for debugging.
 *
 * <p>Log lines are prefixed with {@code DOMAINDBG|}.
 */
public final class DomainClashDebug {
    public static final String TAG = "DOMAINDBG";
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; because the
     * field is static final, setting the property after the class loads changes nothing.
     */
    public static final boolean ENABLED = Boolean.getBoolean("aurolith.domain.debug");
    /**
     * Matched by exact class name in caller, so frames from that service are skipped just like
     * frames from this class.
     */
    private static final String BARRIER_DESTABILIZE = "com.talvotra.jujutsuaurolith.domain.BarrierDestabilizeService";

    private DomainClashDebug() {
    }

    public static void event(String kind, String detail) {
        if (!ENABLED) return;
        JujutsuAurolithMod.LOGGER.info("{}|{}|{}", TAG, kind, detail);
    }

    public static void rateLimited(String key, String kind, String detail) {
        if (!ENABLED) return;
        if (!allow(key)) return;
        event(kind, detail);
    }

    /**
     * The Supplier overload lets callers defer building an expensive message, such as a
     * clashExplain string.
     */
    public static void rateLimited(String key, String kind, Supplier<String> detail) {
        if (!ENABLED) return;
        if (!allow(key)) return;
        // The supplier is called only after both the ENABLED check and the rate limit pass, so
        // suppressed calls never build their text.
        event(kind, detail.get());
    }

    // At most one log line per key within the window.
    private static final Map<String, Long> RATE_LIMIT_NANOS = new HashMap<>();
    /**
     * One second, in System.nanoTime units.
     */
    private static final long RATE_LIMIT_NANOS_WINDOW = 1_000_000_000L;

    /**
     * The first call for a key always passes; after that, a call passes only when at least a
     * second has gone by since the last call that passed. For example, calls at 0 s, 0.6 s and 1.1
     * s give true, false, true.
     */
    private static boolean allow(String key) {
        long now = System.nanoTime();
        Long previous = RATE_LIMIT_NANOS.get(key);
        if (previous != null && (now - previous) < RATE_LIMIT_NANOS_WINDOW) {
            return false;
        }
        // The time is recorded only when a call passes, so suppressed calls do not push the window
        // forward.
        RATE_LIMIT_NANOS.put(key, now);
        return true;
    }

    /** Returns the first stack frame outside this class, BarrierDestabilizeService and java.* classes. */
    public static String caller() {
        // The first frame is normally Thread.getStackTrace itself, which the java. prefix test
        // skips.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String cls = element.getClassName();
            if (cls.equals(DomainClashDebug.class.getName())) continue;
            if (cls.equals(BARRIER_DESTABILIZE)) continue;
            if (cls.startsWith("java.")) continue;
            return cls + "#" + element.getMethodName() + ":" + element.getLineNumber();
        }
        // Reached only when every frame was skipped.
        return "unknown";
    }

    /** Caster status summary */
    public static String state(LivingEntity caster) {
        if (caster == null) return "caster=null";
        CompoundTag data = caster.getPersistentData();
        MobEffectInstance de = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        String eff = de == null ? "none"
                : String.format(Locale.ROOT, "dur=%d/amp=%d", de.m_19557_(), de.m_19564_());
        boolean registered = false;
        boolean insideOther = false;
        // Outside a ServerLevel, registered and insideOther stay false, whatever the caster's real
        // state.
        if (caster.m_9236_() instanceof ServerLevel level) {
            registered = DomainRuntimeService.getActiveDomainCasters(level)
                    .stream().anyMatch(c -> c.m_20148_().equals(caster.m_20148_()));
            insideOther = DomainBarrierUtil.isEntityInsideAnyDomain(caster);
        }
        return String.format(Locale.ROOT,
                "caster=%s uuid=%s effect[%s] skill_domain=%.0f select=%.0f Cover=%b Failed=%b DomainDefeated=%b "
                        + "cnt5=%.0f totalDamage=%.1f x_pos_doma=[%.1f,%.1f,%.1f] pos=[%.1f,%.1f,%.1f] registered=%b insideOtherDomain=%b",
                caster.m_7755_().getString(),
                caster.m_20148_(),
                eff,
                data.m_128459_("skill_domain"),
                data.m_128459_("select"),
                data.m_128471_("Cover"),
                data.m_128471_("Failed"),
                data.m_128471_("DomainDefeated"),
                data.m_128459_("cnt5"),
                data.m_128459_("totalDamage"),
                data.m_128459_("x_pos_doma"),
                data.m_128459_("y_pos_doma"),
                data.m_128459_("z_pos_doma"),
                caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                registered, insideOther);
    }

    /** Detailed explanation for the two-party domain clash judgment */
    public static String clashExplain(LivingEntity a, LivingEntity b) {
        // Reports which side is missing rather than throwing.
        if (a == null || b == null) {
            return "first=" + (a == null ? "null" : "ok") + " second=" + (b == null ? "null" : "ok");
        }
        if (!(a.m_9236_() instanceof ServerLevel level)) {
            return "level-not-server";
        }
        // Printed for inspection only; whether b is registered has no effect on the verdict below.
        boolean bInMgr = DomainRuntimeService.getActiveDomainCasters(level)
                .stream().anyMatch(c -> c.m_20148_().equals(b.m_20148_()));
        Vec3 ca = DomainClashService.resolveDomainCenter(a);
        Vec3 cb = DomainClashService.resolveDomainCenter(b);
        double r = DomainClashService.getDomainBuildRadius(a) + DomainClashService.getDomainBuildRadius(b);
        // Unlike areDomainsClashing, which compares the m_82557_ value with the squared radius,
        // this uses m_82554_ directly, so the printed value can be read against combinedRadius.
        double centerDistance = ca.m_82554_(cb);
        boolean sameLevel = a.m_9236_() == b.m_9236_();
        boolean aEligible = DomainClashService.isClashEligibleDomain(a);
        boolean bEligible = DomainClashService.isClashEligibleDomain(b);
        boolean allied = DomainClashService.areDomainsAllied(a, b);
        boolean centerOverlap = centerDistance <= r;
        boolean insideA = DomainBarrierUtil.isStrictlyInsideDomain(a, b);
        boolean insideB = DomainBarrierUtil.isStrictlyInsideDomain(b, a);
        // Every factor is computed before this line so all of them appear in the output; the
        // combination matches the order of tests in DomainClashService.areDomainsClashing.
        boolean clash = a != b && sameLevel && aEligible && bEligible && !allied
                && (centerOverlap || insideA || insideB);
        return String.format(Locale.ROOT,
                "a=%s | b=%s | sameLevel=%b | bRegistered=%b | aEligible=%b bEligible=%b | allied=%b | "
                        + "centerDistance=%.2f combinedRadius=%.2f centerOverlap=%b | insideAB=%b insideBA=%b | verdict=%b",
                a.m_7755_().getString(), b.m_7755_().getString(),
                sameLevel, bInMgr, aEligible, bEligible, allied,
                centerDistance, r, centerOverlap, insideA, insideB, clash);
    }
}
