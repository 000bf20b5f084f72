// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.multiplayer;

/** A tab list entry. */
public class PlayerInfo {
    private final com.mojang.authlib.GameProfile profile;
    public PlayerInfo(com.mojang.authlib.GameProfile profile, boolean enforceSecureChat) { this.profile = profile; }
    /** getProfile */
    public com.mojang.authlib.GameProfile m_105312_() { return profile; }
}
