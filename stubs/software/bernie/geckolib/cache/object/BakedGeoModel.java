// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package software.bernie.geckolib.cache.object;

/** A model's geometry, baked from its file. */
public class BakedGeoModel {
    public BakedGeoModel() {}
}
