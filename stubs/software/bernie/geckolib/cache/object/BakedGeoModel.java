// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package software.bernie.geckolib.cache.object;

/** A model's geometry, baked from its file. */
public class BakedGeoModel {
    public BakedGeoModel() {}
}
