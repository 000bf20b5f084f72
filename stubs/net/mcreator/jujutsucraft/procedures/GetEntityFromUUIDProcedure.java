// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.procedures;

public class GetEntityFromUUIDProcedure {
    public GetEntityFromUUIDProcedure() {}

    /** The level's entity with that UUID, or null (also for a malformed UUID or a non-server level). */
    public static net.minecraft.world.entity.Entity execute(net.minecraft.world.level.LevelAccessor world, String uuid) {
        try {
            return world instanceof net.minecraft.server.level.ServerLevel level ? level.m_8791_(java.util.UUID.fromString(uuid)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
