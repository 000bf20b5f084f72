// Host stand-in (not shipped with the mod): parses a block state string such as "minecraft:stone" or "oak_log[axis=y]".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * Looks the block id up in ForgeRegistries.BLOCKS (a bare id means "minecraft:"). A property
     * list "[...]" and, when {@code allowNbt}, a trailing "{...}" are checked for closing brackets
     * only: the result is always the block's default state. {@code blockLookup} is not used.
     */
    public static BlockResult m_245437_(Object blockLookup, String input, boolean allowNbt) throws CommandSyntaxException {
        String text = input.trim();
        int end = text.length();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '[' || text.charAt(i) == '{') {
                end = i;
                break;
            }
        }
        String id = text.substring(0, end);
        String rest = text.substring(end);
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) {
                throw new CommandSyntaxException("Expected ']' to close the block properties", input, input.length());
            }
            rest = rest.substring(close + 1);
        }
        if (!rest.isEmpty() && !(allowNbt && rest.startsWith("{") && rest.endsWith("}"))) {
            throw new CommandSyntaxException("Unexpected text after the block '" + rest + "'", input, input.length() - rest.length());
        }
        Block block;
        try {
            block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id.contains(":") ? id : "minecraft:" + id));
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Invalid block id '" + id + "'", input, 0);
        }
        if (id.isEmpty() || block == null) {
            throw new CommandSyntaxException("Unknown block type '" + id + "'", input, 0);
        }
        return new BlockResult(block.m_49966_());
    }

    /** The parsed state. */
    public record BlockResult(BlockState f_234748_) {
    }
}
