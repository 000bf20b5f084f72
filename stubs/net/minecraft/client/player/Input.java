// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.player;

/** The movement keys held this tick. */
public class Input {
    /** jumping */
    public boolean f_108572_;
    /** shiftKeyDown */
    public boolean f_108573_;
    public Input() {}
}
