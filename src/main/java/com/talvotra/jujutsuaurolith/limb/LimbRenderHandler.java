package com.talvotra.jujutsuaurolith.limb;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;

/**
 * Applies limb visibility and scale to the living-entity model.
 *
 * On {@link RenderLivingEvent.Pre} (before the model renders) we query
 * {@link ClientLimbCache} for the entity's limb snapshot and adjust each body
 * part accordingly:
 *
 *   PlayerModel: SEVERED and REVERSING parts (skin and overlay) are hidden,
 *                INTACT parts are visible at full scale unless in the clothing delay.
 *   HumanoidModel: SEVERED parts are hidden, REVERSING parts are visible and
 *                scaled by regrowth progress, INTACT parts are visible at full scale.
 *   Other models: ModelPart fields and their children are matched to limbs by
 *                name and handled like HumanoidModel parts.
 *
 * We also clear the entity cache on player respawn so stale snapshots from
 * before the respawn don't bleed into the new session.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", value = Dist.CLIENT)
public class LimbRenderHandler {
    /**
     * Records only the parts this handler itself turned off, so a later restore never forces on a
     * part that a model keeps off on its own. Weak keys let parts of discarded models drop out
     * without explicit removal.
     */
    private static final Set<ModelPart> HIDDEN_NAMED_PARTS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Resolved lazily on first use; if no matching field is found it stays null and the lookup is
     * retried on every call.
     */
    private static Field modelPartChildrenField;

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (EffectiveSide.get().isClient()) ClientLimbCache.clear();
    }

    /** The local player's respawn as seen on the client thread, for remote and integrated servers. */
    @SubscribeEvent
    public static void onClientPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        ClientLimbCache.clear();
    }

    /** An entity leaving the client's level takes its snapshot along; tracking it again resends one. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_) ClientLimbCache.remove(event.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Generic path: any model type. HumanoidModel-specific body parts are
        // still handled below when available, while all ModelPart fields are
        // scanned so creature, multipart, and modded model boxes can be hidden.
        LivingEntity entity = event.getEntity();
        // A renderer draws every entity it handles with this one model, so any change made here
        // carries over to the next entity unless it is set again or reset.
        EntityModel<?> model = event.getRenderer().m_7200_();
        ClientLimbCache.EntityLimbSnapshot snap = ClientLimbCache.get(entity.m_19879_());
        // If the entity is a player, also check for clothing-repair delays.
        // Players may have no limb snapshot but still have delays
        // that require hiding bare-skin parts even though no limbs are SEVERED.
        boolean isPlayer = entity instanceof Player;
        // Delays are only looked up for players; for any other entity hasDelay is always false.
        boolean hasDelay = isPlayer && LimbRegrowthClientState.hasAnyDelay(entity.m_19879_());
        // With no snapshot and no delay, earlier changes are undone, since the shared model may
        // still carry them from another entity.
        if (snap == null && !hasDelay) {
            resetUnsupportedModelVisibility(model);
            return;
        }
        // PlayerModel is a HumanoidModel subclass, so it must be tested first or its overlay parts
        // would be skipped. Only this branch runs on a null snapshot; on other models a delay
        // alone changes nothing.
        if (model instanceof PlayerModel<?> pm) {
            applyPreVisibility(pm, snap, entity.m_19879_(), isPlayer);
        } else if (model instanceof HumanoidModel<?> hm && snap != null) {
            applyHumanoidModelVisibility(hm, snap);
        } else if (snap != null) {
            applyNamedModelPartVisibility(model, snap);
        }
    }

    /**
     * The six humanoid parts are fully reset here. The named walk below turns f_104207_ back on
     * only for parts in HIDDEN_NAMED_PARTS, but resets scale on every part it reaches.
     */
    private static void resetUnsupportedModelVisibility(EntityModel<?> model) {
        if (model instanceof HumanoidModel<?> hm) {
            resetModelPart(hm.f_102812_);
            resetModelPart(hm.f_102811_);
            resetModelPart(hm.f_102814_);
            resetModelPart(hm.f_102813_);
            resetModelPart(hm.f_102808_);
            resetModelPart(hm.f_102810_);
        }
        resetNamedModelPartVisibility(model);
    }

    // Player-specific path: PlayerModel exposes both the regular and overlay
    // (clothing) ModelParts for each limb.  When a limb is severed, regrowing or in
    // the clothing-repair delay, we must hide BOTH layers so the player's skin
    // and their jacket/sleeve do not leave a floating sleeve behind.
    private static void applyPreVisibility(PlayerModel<?> model,
                                           ClientLimbCache.EntityLimbSnapshot snap,
                                           int entityId,
                                           boolean isPlayer) {
        for (LimbType type : LimbType.values()) {
            ModelPart part    = getModelPart(model, type);
            ModelPart overlay = getOverlayPart(model, type);
            // A null snapshot counts every limb as INTACT, so only clothing delays can hide
            // anything.
            LimbState state = snap != null ? snap.getState(type) : LimbState.INTACT;

            // The two hiding branches leave scale untouched; only the intact branch resets it to
            // 1.
            if (state == LimbState.SEVERED || state == LimbState.REVERSING) {
                // Severed and regrowing limbs are hidden on both layers.
                part.f_104207_ = false;
                if (overlay != null) {
                    overlay.f_104207_ = false;
                }
            } else if (isPlayer && LimbRegrowthClientState.isInClothingDelay(entityId, type)) {
                // Clothing-repair delay: hide the skin and overlay layers.
                part.f_104207_ = false;
                if (overlay != null) {
                    overlay.f_104207_ = false;
                }
            } else {
                // Intact: visible at full scale.
                part.f_104207_ = true;
                part.f_233553_ = 1.0F;
                part.f_233554_ = 1.0F;
                part.f_233555_ = 1.0F;
                if (overlay != null) {
                    // A player's overlay visibility already follows their skin options.
                    if (!isPlayer) {
                        overlay.f_104207_ = true;
                    }
                    overlay.f_233553_ = 1.0F;
                    overlay.f_233554_ = 1.0F;
                    overlay.f_233555_ = 1.0F;
                }
            }
        }
    }

    /**
     * Unlike the PlayerModel path, a REVERSING part stays visible here and grows with regrowth
     * progress.
     */
    private static void applyHumanoidModelVisibility(HumanoidModel<?> model,
                                                     ClientLimbCache.EntityLimbSnapshot snap) {
        applyNpcModelPartState(model.f_102812_, snap, LimbType.LEFT_ARM);
        applyNpcModelPartState(model.f_102811_, snap, LimbType.RIGHT_ARM);
        applyNpcModelPartState(model.f_102814_, snap, LimbType.LEFT_LEG);
        applyNpcModelPartState(model.f_102813_, snap, LimbType.RIGHT_LEG);
        applyNpcModelPartState(model.f_102808_, snap, LimbType.HEAD);
        setNamedPartState(model.f_102809_, snap, LimbType.HEAD);
        applyNpcModelPartState(model.f_102810_, snap, LimbType.BODY);
    }

    private static void applyNpcModelPartState(ModelPart part,
                                               ClientLimbCache.EntityLimbSnapshot snap,
                                               LimbType type) {
        if (part == null || snap == null || type == null) {
            return;
        }
        LimbState state = snap.getState(type);
        // Scale is reset so no partial regrowth scale is left on a hidden part.
        if (state == LimbState.SEVERED) {
            part.f_104207_ = false;
            setPartScale(part, 1.0F);
            return;
        }
        if (state == LimbState.REVERSING) {
            part.f_104207_ = true;
            setPartScale(part, regrowthScale(snap.getRegenProgress(type)));
            return;
        }
        part.f_104207_ = true;
        setPartScale(part, 1.0F);
    }

    /**
     * Clamps progress to [0, 1] and maps it onto [0.08, 1], so a regrowth that has just started is
     * still a small stub. Examples: 0 gives 0.08, 0.5 gives 0.54, 1 gives 1.0, and 2 clamps to
     * 1.0.
     */
    private static float regrowthScale(float progress) {
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        return 0.08F + 0.92F * clamped;
    }

    private static void setPartScale(ModelPart part, float scale) {
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }

    private static void resetModelPart(ModelPart part) {
        if (part == null) {
            return;
        }
        part.f_104207_ = true;
        setPartScale(part, 1.0F);
    }

    /**
     * Walks the class and every superclass because getDeclaredFields only returns fields declared
     * by that exact class. Top-level parts are matched by field name, their children by the keys
     * of the children map.
     */
    private static void applyNamedModelPartVisibility(EntityModel<?> model,
                                                      ClientLimbCache.EntityLimbSnapshot snap) {
        // Identity-keyed, so a part reachable from several fields or as a child is handled once,
        // and a cycle cannot recurse forever.
        IdentityHashMap<ModelPart, Boolean> visited = new IdentityHashMap<>();
        Class<?> current = model.getClass();
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                // Fields are selected by declared type; a field declared as Object that holds a
                // ModelPart is skipped.
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(model);
                    if (value instanceof ModelPart part) {
                        applyNamedPartRecursive(part, field.getName(), snap, visited);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Inaccessible fields cannot be limb-mapped and are skipped;
                    // normal rendering is unaffected.
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Same traversal as applyNamedModelPartVisibility; a null model does nothing.
     */
    private static void resetNamedModelPartVisibility(EntityModel<?> model) {
        if (model == null) {
            return;
        }
        IdentityHashMap<ModelPart, Boolean> visited = new IdentityHashMap<>();
        Class<?> current = model.getClass();
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(model);
                    if (value instanceof ModelPart part) {
                        resetNamedPartRecursive(part, visited);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Same defensive field reflection used by the named-part renderer path.
                }
            }
            current = current.getSuperclass();
        }
    }

    private static void resetNamedPartRecursive(ModelPart part,
                                                IdentityHashMap<ModelPart, Boolean> visited) {
        // put returns the previous value, so a non-null result means the part was already visited.
        if (part == null || visited.put(part, Boolean.TRUE) != null) {
            return;
        }

        if (HIDDEN_NAMED_PARTS.remove(part)) {
            // Restore exactly what this handler previously removed. Parts that
            // started invisible in the model are deliberately left untouched.
            part.f_104207_ = true;
        }
        // Always restore full scale, clearing any partial regrowth.
        setPartScale(part, 1.0F);

        // Children are reset whether or not their parent had been hidden.
        for (ModelPart child : getModelPartChildren(part).values()) {
            resetNamedPartRecursive(child, visited);
        }
    }

    private static void applyNamedPartRecursive(ModelPart part,
                                                String name,
                                                ClientLimbCache.EntityLimbSnapshot snap,
                                                IdentityHashMap<ModelPart, Boolean> visited) {
        if (part == null || visited.put(part, Boolean.TRUE) != null) {
            return;
        }

        // A part with no match is left as it is, but its children are still examined under their
        // own names; a parent's match is not inherited.
        LimbType matched = matchNamedPartToLimb(name);
        if (matched != null) {
            setNamedPartState(part, snap, matched);
        }

        for (Map.Entry<String, ModelPart> child : getModelPartChildren(part).entrySet()) {
            applyNamedPartRecursive(child.getValue(), child.getKey(), snap, visited);
        }
    }

    /**
     * Test order settles overlaps: sided arm tokens, then sided leg tokens, then head, then body.
     * Examples: "leftWing" gives LEFT_ARM, "leg_r" gives RIGHT_LEG, "upperJaw" gives HEAD,
     * "headBody" gives HEAD, "tail" gives BODY, and an unsided "hand" gives null.
     */
    private static LimbType matchNamedPartToLimb(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);

        // A name containing both "left" and "right" is treated as left, because left is tested
        // first.
        boolean left = lower.contains("left") || lower.endsWith("_l") || lower.endsWith("left");
        boolean right = lower.contains("right") || lower.endsWith("_r") || lower.endsWith("right");

        // Arms may include common modded positional children such as hand, finger,
        // wing, feather, tentacle, pincer, or fin boxes.
        if (left && nameContainsAny(lower, "arm", "hand", "finger", "wing", "feather", "tentacle", "pincer", "fin")) {
            return LimbType.LEFT_ARM;
        }
        if (right && nameContainsAny(lower, "arm", "hand", "finger", "wing", "feather", "tentacle", "pincer", "fin")) {
            return LimbType.RIGHT_ARM;
        }

        // Legs may include foot, claw, or boot children.
        if (left && nameContainsAny(lower, "leg", "foot", "boot", "claw")) {
            return LimbType.LEFT_LEG;
        }
        if (right && nameContainsAny(lower, "leg", "foot", "boot", "claw")) {
            return LimbType.RIGHT_LEG;
        }

        // Target head or any bone commonly rooted at the head (jaw/mouth/teeth/eyes).
        if (nameContainsAny(lower, "head", "face", "hair", "eye", "jaw", "mouth", "tooth", "teeth", "horn", "beak", "skull")) {
            return LimbType.HEAD;
        }

        // Any body trunk/root bone is BODY, including large creature torsos or tail roots.
        if (lower.equals("body") || lower.equals("allbody") || lower.contains("body")
                || lower.contains("torso") || lower.contains("chest") || lower.contains("abdomen")
                || lower.contains("tail") || lower.contains("fin") || lower.contains("tentacle")
                || lower.contains("feather")) {
            return LimbType.BODY;
        }
        return null;
    }

    private static boolean nameContainsAny(String lower, String... tokens) {
        for (String token : tokens) {
            if (lower.contains(token)) return true;
        }
        return false;
    }

    /**
     * Returns a fresh identity-keyed copy, or an empty map when the field cannot be found or read.
     * Entries whose key is not a String or whose value is not a ModelPart are dropped.
     */
    private static Map<String, ModelPart> getModelPartChildren(ModelPart part) {
        if (modelPartChildrenField == null) {
            // Resolve by *type signature* (Map<String,ModelPart>) rather than by
            // the field name, which depends on the name mapping in use.
            modelPartChildrenField = findChildrenFieldByType();
        }
        if (modelPartChildrenField == null) {
            return Collections.emptyMap();
        }
        try {
            Object value = modelPartChildrenField.get(part);
            if (value instanceof Map<?, ?> raw) {
                Map<String, ModelPart> children = new IdentityHashMap<>();
                for (Map.Entry<?, ?> entry : raw.entrySet()) {
                    if (entry.getKey() instanceof String key && entry.getValue() instanceof ModelPart child) {
                        children.put(key, child);
                    }
                }
                return children;
            }
        } catch (IllegalAccessException | RuntimeException ignored) {
            // inaccessible; treat as having no children
        }
        return Collections.emptyMap();
    }

    /**
     * Finds the {@code ModelPart} children map by its declared type
     * ({@code Map<String, ModelPart>}) so resolution does not depend on the
     * field name. Returns {@code null} if no such field exists.
     */
    private static Field findChildrenFieldByType() {
        // Takes the first field whose generic type is exactly Map<String, ModelPart>; wildcard or
        // other type arguments do not match.
        for (Field f : ModelPart.class.getDeclaredFields()) {
            if (!Map.class.isAssignableFrom(f.getType())) continue;
            Type gt = f.getGenericType();
            if (gt instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 2 && args[0] == String.class && args[1] == ModelPart.class) {
                    try {
                        f.setAccessible(true);
                        return f;
                    } catch (RuntimeException ignored) {
                        // access refused; try next candidate
                    }
                }
            }
        }
        return null;
    }

    /**
     * A SEVERED part is recorded so that a later non-severed state can turn it back on. Parts not
     * in the set keep their current f_104207_ value.
     */
    private static void setNamedPartState(ModelPart part,
                                          ClientLimbCache.EntityLimbSnapshot snap,
                                          LimbType matched) {
        LimbState state = snap.getState(matched);
        if (state == LimbState.SEVERED) {
            part.f_104207_ = false;
            HIDDEN_NAMED_PARTS.add(part);
            setPartScale(part, 1.0F);
        } else if (HIDDEN_NAMED_PARTS.remove(part)) {
            // Restore only parts this matcher hid earlier. Existing mod models can
            // contain intentionally hidden helper bones that must never be forced visible.
            part.f_104207_ = true;
        }
        // Runs for every state: SEVERED and INTACT get 1, and REVERSING gets regrowthScale. For
        // example, progress 0.25 gives 0.08 + 0.23 = 0.31.
        setPartScale(part, state == LimbState.REVERSING
                ? regrowthScale(snap.getRegenProgress(matched))
                : 1.0F);
    }

    /**
     * The switch has no default, so adding a LimbType constant will not compile until this switch
     * and the one in getOverlayPart both gain a case.
     */
    static ModelPart getModelPart(PlayerModel<?> model, LimbType type) {
        return switch (type) {
            case LEFT_ARM  -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG  -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
            case HEAD      -> model.f_102808_;
            case BODY      -> model.f_102810_;
        };
    }

    /**
     * Returns the PlayerModel overlay (clothing) ModelPart corresponding to
     * {@code type}.  Only PlayerModel has overlay parts; HumanoidModel does not.
     */
    static ModelPart getOverlayPart(PlayerModel<?> model, LimbType type) {
        return switch (type) {
            case LEFT_ARM  -> model.f_103374_;
            case RIGHT_ARM -> model.f_103375_;
            case LEFT_LEG  -> model.f_103376_;
            case RIGHT_LEG -> model.f_103377_;
            case HEAD      -> model.f_102809_;
            case BODY      -> model.f_103378_;
        };
    }
}
