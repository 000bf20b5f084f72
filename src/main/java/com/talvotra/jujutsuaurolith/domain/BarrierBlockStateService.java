/*
 * Writes a block state given as text at a position in a server level. applyBlockString handles air
 * by its text, parses other strings through parseState and caches each result by trimmed text, and
 * returns whether the position actually changed. Strings that fail to parse are run as a setblock
 * command instead. canonicalizeStrict checks a string with the same parser but without
 * parseState's bare-id fallback.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class BarrierBlockStateService {
	/**
	 * Only successful parses are stored, so a string that never parses goes through parsing and
	 * the command path on every call.
	 */
	private static final Map<String, BlockState> BLOCK_STATE_CACHE = new ConcurrentHashMap<>();
	private static final int FAST_BLOCK_UPDATE_FLAGS = 2;

	private BarrierBlockStateService() {
	}

	public static boolean applyBlockString(LevelAccessor world, BlockPos pos, String rawState) {
		if (world == null || world.m_5776_() || pos == null)
			return false;
		String state = normalizeState(rawState);
		if (state.isEmpty())
			return false;
		if (!(world instanceof ServerLevel level))
			return false;
		if ("minecraft:air".equals(state) || "air".equals(state)) {
			if (!level.m_8055_(pos).m_60795_()) {
				level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FAST_BLOCK_UPDATE_FLAGS);
				return true;
			}
			return false;
		}

		BlockState parsedState = BLOCK_STATE_CACHE.get(state);
		if (parsedState == null) {
			parsedState = parseState(level, state);
			if (parsedState != null) {
				BLOCK_STATE_CACHE.put(state, parsedState);
			}
		}
		if (parsedState != null) {
			// Skipping an identical state avoids a redundant write and keeps the return value
			// meaning that the block changed.
			if (level.m_8055_(pos).equals(parsedState))
				return false;
			level.m_7731_(pos, parsedState, FAST_BLOCK_UPDATE_FLAGS);
			return true;
		}

		// Unparseable state: fall back to a silent setblock command
		CommandSourceStack source = new CommandSourceStack(CommandSource.f_80164_, Vec3.m_82512_(pos), Vec2.f_82462_, level, 4, "", Component.m_237119_(), level.m_7654_(), null).m_81324_();
		// The command's own result isn't read; comparing the state before and after is how success
		// is reported.
		BlockState before = level.m_8055_(pos);
		level.m_7654_().m_129892_().m_230957_(source, "setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + state);
		return !level.m_8055_(pos).equals(before);
	}

	/**
	 * Returns null for null or blank input or a parse failure, and otherwise keeps the text as
	 * typed, only prefixing the default namespace: "stone" becomes "minecraft:stone", and
	 * "oak_stairs[facing=east]" becomes "minecraft:oak_stairs[facing=east]".
	 */
	public static String canonicalizeStrict(ServerLevel level, String rawState) {
		if (level == null || rawState == null)
			return null;
		String state = rawState.trim();
		if (state.isEmpty())
			return null;
		if ("minecraft:air".equals(state) || "air".equals(state))
			return "minecraft:air";
		try {
			BlockStateParser.m_245437_(level.m_246945_(Registries.f_256747_), state, true);
		} catch (CommandSyntaxException ignored) {
			return null;
		}
		return state.contains(":") ? state : "minecraft:" + state;
	}

	static BlockState parseState(ServerLevel level, String state) {
		try {
			return BlockStateParser.m_245437_(level.m_246945_(Registries.f_256747_), state, true).f_234748_();
		} catch (CommandSyntaxException e) {
			try {
				// When full parsing fails, the text is tried as a plain block id. The containsKey
				// test rejects ids the registry doesn't hold even if getValue gives back a block,
				// and malformed ids are caught and yield null.
				ResourceLocation id = ResourceLocation.parse(state.contains(":") ? state : "minecraft:" + state);
				Block block = ForgeRegistries.BLOCKS.getValue(id);
				return block == null || !ForgeRegistries.BLOCKS.containsKey(id) ? null : block.m_49966_();
			} catch (RuntimeException ignored) {
			}
		}
		return null;
	}

	private static String normalizeState(String rawState) {
		return rawState == null ? "" : rawState.trim();
	}
}
