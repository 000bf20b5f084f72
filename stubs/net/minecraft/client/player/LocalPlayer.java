// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.player;

/** The client's own player. */
public class LocalPlayer extends AbstractClientPlayer {
    /** input */
    public Input f_108618_ = new Input();
    /** The client's player lives in a client-side level. */
    public LocalPlayer() { m_284535_(new net.minecraft.client.multiplayer.ClientLevel()); }
}
