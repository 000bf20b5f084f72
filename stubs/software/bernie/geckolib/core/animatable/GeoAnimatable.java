// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package software.bernie.geckolib.core.animatable;

/** Something GeckoLib animates (an entity, item or block entity). */
public interface GeoAnimatable {
}
