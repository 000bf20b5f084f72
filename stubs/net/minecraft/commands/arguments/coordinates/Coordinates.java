// Host stand-in (not shipped with the mod): three typed coordinates (absolute, ~relative or ^local), resolved against a command source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's Coordinates is an interface with separate world and local implementations. This stub
 * puts both kinds in one class and picks one by the local flag.
 */
public class Coordinates {
    private final double[] values = new double[3];
    private final boolean[] relative = new boolean[3];
    private final boolean local;

    private Coordinates(boolean local) {
        this.local = local;
    }

    /**
     * Reads "x y z". Each part is an integer, or {@code ~} with an optional offset from the source
     * position; or all three are {@code ^} offsets (left, up, forward) from the source's view.
     */
    public static Coordinates parseBlockPos(StringReader reader) throws CommandSyntaxException {
        Coordinates coordinates = new Coordinates(reader.canRead() && reader.peek() == '^');
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    throw reader.error("Incomplete position, expected three coordinates");
                }
                reader.skip();
            }
            if (coordinates.local) {
                if (!reader.canRead() || reader.peek() != '^') {
                    throw reader.error("Cannot mix ^ coordinates with other kinds");
                }
                reader.skip();
                coordinates.values[i] = readOffset(reader);
            } else if (reader.canRead() && reader.peek() == '^') {
                throw reader.error("Cannot mix ^ coordinates with other kinds");
            } else if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                coordinates.relative[i] = true;
                coordinates.values[i] = readOffset(reader);
            } else {
                coordinates.values[i] = reader.readInt();
            }
        }
        return coordinates;
    }

    /** The block containing the resolved point. */
    public BlockPos getBlockPos(CommandSourceStack source) {
        // Local (^) offsets start from the source position here. In Minecraft they start from the
        // source's anchor, which can be the eyes rather than the feet.
        Vec3 origin = source.m_81371_();
        double x;
        double y;
        double z;
        if (local) {
            Vec2 rotation = source.m_81376_();
            double pitch = Math.toRadians(rotation.f_82470_);
            double yaw = Math.toRadians(rotation.f_82471_);
            double[] forward = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
            double[] left = {Math.cos(yaw), 0.0D, Math.sin(yaw)};
            double[] up = {forward[1] * left[2] - forward[2] * left[1], forward[2] * left[0] - forward[0] * left[2], forward[0] * left[1] - forward[1] * left[0]};
            x = origin.f_82479_ + left[0] * values[0] + up[0] * values[1] + forward[0] * values[2];
            y = origin.f_82480_ + left[1] * values[0] + up[1] * values[1] + forward[1] * values[2];
            z = origin.f_82481_ + left[2] * values[0] + up[2] * values[1] + forward[2] * values[2];
        } else {
            x = relative[0] ? origin.f_82479_ + values[0] : values[0];
            y = relative[1] ? origin.f_82480_ + values[1] : values[1];
            z = relative[2] ? origin.f_82481_ + values[2] : values[2];
        }
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    private static double readOffset(StringReader reader) throws CommandSyntaxException {
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
    }
}
