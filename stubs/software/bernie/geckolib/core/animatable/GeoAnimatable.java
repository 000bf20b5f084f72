// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package software.bernie.geckolib.core.animatable;

/** Something GeckoLib animates (an entity, item or block entity). */
public interface GeoAnimatable {
}
