// Host stand-in (not shipped with the mod): the entity anchor (which point of an entity to aim from) used by look-at calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        EYES
    }
}
