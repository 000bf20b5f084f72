// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An entity animated by GeckoLib. */
public interface GeoEntity extends GeoAnimatable {
}
