// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package dev.kosmx.playerAnim.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.core.util.Ease;

/** A keyframed player animation: per body part, per axis, a list of keyframes. */
public class KeyframeAnimation {
    private final Map<String, StateCollection> bodyParts = new HashMap<>();

    public KeyframeAnimation() {}

    /** The part's keyframe tracks, or null when the animation has no such part. */
    public StateCollection getPart(String partID) {
        return bodyParts.get(partID);
    }

    /** The tracks of one body part. */
    public static class StateCollection {
        public final State pitch = new State();
        public final State bend = new State();

        public StateCollection() {}

        /** One track: whether it is used, and its keyframes in tick order. */
        public static class State {
            private boolean isEnabled;
            private List<KeyFrame> keyFrames = new ArrayList<>();

            public State() {}
        }
    }

    public static class KeyFrame {
        public final int tick;
        public final float value;
        public final Ease ease;

        public KeyFrame(int tick, float value, Ease ease) {
            this.tick = tick;
            this.value = value;
            this.ease = ease;
        }
    }
}
