// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }
    public UUID getId() { return id; }
    public String getName() { return name; }
}
