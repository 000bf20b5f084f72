// Host stand-in (not shipped with the mod): Minecraft's chat text component (factories, plain string, style, JSON).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * A piece of chat text. The only implementation is {@link MutableComponent}, which holds
 * either literal text or a translation key with its arguments, plus a {@link Style}.
 */
public interface Component extends Message {

    /** A literal text component (literal). */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literalOf(text);
    }

    /** A translatable component without arguments (translatable). */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatableOf(key, new Object[0]);
    }

    /** A translatable component with arguments (translatable(key, args...)). */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatableOf(key, args);
    }

    /** An empty literal component (empty). */
    static MutableComponent m_237119_() {
        return MutableComponent.literalOf("");
    }

    /**
     * The plain text. No language file is loaded: a translatable component renders its key,
     * see {@link MutableComponent#getString()}.
     */
    @Override
    String getString();

    /** The style (getStyle). */
    Style m_7383_();

    /** A mutable copy with the same contents and style (copy). */
    MutableComponent m_6881_();

    /** JSON form of components, as stored in item lore. */
    final class Serializer {
        private Serializer() {
        }

        /** The component as a JSON text object (toJson). */
        public static String m_130703_(Component component) {
            StringBuilder json = new StringBuilder();
            if (component instanceof MutableComponent mutable) {
                mutable.appendJson(json);
            } else {
                json.append("{\"text\":");
                MutableComponent.appendJsonString(json, component.getString());
                json.append('}');
            }
            return json.toString();
        }
    }
}
