/*
 * Copies the pitch keyframes of each authored bend part into the bend state of its parent part,
 * and disables and empties that bend when no curve is authored. applyAll walks the fixed TRANSFERS
 * pairs and hands each one to transferAuthoredCurve, which falls back to clearBend. Both reach the
 * State's private isEnabled and keyFrames fields through StateHelper, whose static initializer
 * resolves them once by reflection. Each pair catches its own failures, so one bone that fails
 * does not stop the later pairs.
 */
package com.talvotra.jujutsuaurolith.kaori;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves authored bend curves into the live {@code bend} state of each bone.
 * <p>
 * Clips author the bend curve in a separate {@code <bone>Bend} part. This class
 * reads that part's {@code pitch} keyframes and copies them into the parent
 * bone's {@code bend} state; bones without an authored curve get their bend
 * disabled and cleared.
 */
public final class SpaceAnimationBends {
    /**
     * Each row is {parent part, authored source part}, and each row writes only its own parent's
     * bend state.
     */
    private static final String[][] TRANSFERS = {
            {"body", "bodyBend"},
            {"rightArm", "rightArmBend"},
            {"leftArm", "leftArmBend"},
            {"rightLeg", "rightLegBend"},
            {"leftLeg", "leftLegBend"},
    };

    private SpaceAnimationBends() {
    }

    public static void applyAll(KeyframeAnimation animation) {
        if (animation == null) return;
        for (String[] transfer : TRANSFERS) {
            transferAuthoredCurve(animation, transfer[0], transfer[1]);
        }
    }

    private static void transferAuthoredCurve(KeyframeAnimation animation, String parentBone, String bendSourceBone) {
        try {
            // A clip without the source part gets the parent's bend switched off and emptied, so
            // the parent never keeps a curve that this clip does not author.
            KeyframeAnimation.StateCollection source = animation.getPart(bendSourceBone);
            if (source == null) {
                clearBend(animation, parentBone);
                return;
            }
            List<KeyframeAnimation.KeyFrame> authored = keyFrames(StateHelper.of(source, "pitch").state);
            if (authored == null || authored.isEmpty()) {
                clearBend(animation, parentBone);
                return;
            }

            KeyframeAnimation.StateCollection parent = animation.getPart(parentBone);
            // A missing parent leaves nothing to write into, so nothing is cleared either.
            if (parent == null) return;

            StateHelper bend = StateHelper.of(parent, "bend");
            StateHelper.ENABLED.setBoolean(bend.state, true);

            // Frames are rebuilt through the public (int, float, Ease) constructor, so the
            // parent's list holds its own KeyFrame objects and not the source's.
            Constructor<KeyframeAnimation.KeyFrame> ctor = KeyframeAnimation.KeyFrame
                    .class.getConstructor(int.class, float.class, Ease.class);
            List<KeyframeAnimation.KeyFrame> copy = new ArrayList<>(authored.size());
            for (KeyframeAnimation.KeyFrame k : authored) {
                copy.add(ctor.newInstance(k.tick, k.value, k.ease));
            }
            // Sorts by tick in ascending order, so ticks authored as 10, 0, 5 end up as 0, 5, 10;
            // frames with equal ticks keep their authored order because List.sort is stable.
            copy.sort((a, b) -> Integer.compare(a.tick, b.tick));

            StateHelper.KEYFRAMES.set(bend.state, copy);
        } catch (Throwable ignored) {
            // Reflection failures are ignored; the animation is used as far as it was changed.
        }
    }

    private static void clearBend(KeyframeAnimation animation, String parentBone) {
        try {
            KeyframeAnimation.StateCollection parent = animation.getPart(parentBone);
            if (parent == null) return;
            StateHelper bend = StateHelper.of(parent, "bend");
            StateHelper.ENABLED.setBoolean(bend.state, false);
            StateHelper.KEYFRAMES.set(bend.state, new ArrayList<>());
        } catch (Throwable ignored) {
            // Reflection failures are ignored; the bend is then left as it was.
        }
    }

    private static List<KeyframeAnimation.KeyFrame> keyFrames(
            KeyframeAnimation.StateCollection.State state) throws Exception {
        // The unchecked cast returns the source state's own list, which is only read here and
        // never changed.
        return (List<KeyframeAnimation.KeyFrame>) StateHelper.KEYFRAMES.get(state);
    }

    private static final class StateHelper {
        final KeyframeAnimation.StateCollection.State state;
        static final Field ENABLED;
        static final Field KEYFRAMES;

        static {
            try {
                Class<?> stateCls = KeyframeAnimation.StateCollection.State.class;
                // If either private field is absent, class initialization fails and every later
                // use throws; the catches in the callers absorb this.
                ENABLED = stateCls.getDeclaredField("isEnabled");
                KEYFRAMES = stateCls.getDeclaredField("keyFrames");
                ENABLED.setAccessible(true);
                KEYFRAMES.setAccessible(true);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        private StateHelper(KeyframeAnimation.StateCollection.State state) {
            this.state = state;
        }

        static StateHelper of(KeyframeAnimation.StateCollection collection, String field) throws Exception {
            // The bend and pitch names are looked up as public fields of StateCollection.
            Field f = KeyframeAnimation.StateCollection.class.getField(field);
            return new StateHelper((KeyframeAnimation.StateCollection.State) f.get(collection));
        }
    }
}
