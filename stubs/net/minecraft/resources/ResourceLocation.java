// Host stand-in (not shipped with the mod): Minecraft's namespaced id ("namespace:path").
package net.minecraft.resources;

/**
 * Holds a namespace and a path that may use only lowercase letters, digits, underscore, hyphen and
 * dot (the path also slash), and uses the minecraft namespace when an id has no separator or
 * starts with one.
 */
public class ResourceLocation {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // A bad id throws IllegalArgumentException in this stub, unlike Minecraft, which
            // throws its own ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(split(id, ':'));
    }

    private ResourceLocation(String[] parts) {
        this(parts[0], parts[1]);
    }

    /** "ns:path" or "path" (namespace "minecraft"). */
    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** tryParse: null when the id is malformed. */
    public static ResourceLocation m_135820_(String id) {
        String[] parts = split(id, ':');
        return isValidNamespace(parts[0]) && isValidPath(parts[1]) ? new ResourceLocation(parts) : null;
    }

    /** of(id, separator). */
    public static ResourceLocation m_135822_(String id, char separator) {
        return new ResourceLocation(split(id, separator));
    }

    /** getNamespace. */
    public String m_135827_() {
        return namespace;
    }

    /** getPath. */
    public String m_135815_() {
        return path;
    }

    private static String[] split(String id, char separator) {
        String[] parts = {DEFAULT_NAMESPACE, id};
        int index = id.indexOf(separator);
        if (index >= 0) {
            parts[1] = id.substring(index + 1);
            if (index >= 1) {
                parts[0] = id.substring(0, index);
            }
        }
        return parts;
    }

    private static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
