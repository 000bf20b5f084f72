// Host stand-in (not shipped with the mod): the block position argument ("x y z", with ~ and ^ forms).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private BlockPosArgument() {
    }

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** The position, resolved against the source; this stand-in does not check that it is loaded. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parseBlockPos(reader);
    }
}
