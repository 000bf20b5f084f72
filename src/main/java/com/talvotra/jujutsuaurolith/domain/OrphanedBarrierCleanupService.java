/*
 * When a chunk loads on the server, scans its block entities for barrier blocks whose persistent
 * data names a caster. Each block whose caster isn't a live entity with the domain expansion
 * effect is restored. The block state saved under "old_block" is written straight into the chunk,
 * with air used when that value is blank or can't be parsed.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Restores barrier blocks left behind in loaded chunks when their caster no longer holds an active domain.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OrphanedBarrierCleanupService {
	/**
	 * A block in this tag counts as a barrier artifact; the three ids below catch specific blocks
	 * by registry key as well.
	 */
	private static final ResourceLocation BARRIER_TAG_ID = ResourceLocation.parse("jujutsucraft:barrier");
	private static final ResourceLocation BLACK_BARRIER_ID = ResourceLocation.parse("jujutsucraft:jujutsu_barrier");
	private static final ResourceLocation IN_BARRIER_ID = ResourceLocation.parse("jujutsucraft:in_barrier");
	private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");

	private OrphanedBarrierCleanupService() {
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getChunk() instanceof LevelChunk chunk))
			return;
		// The loop iterates a copy of the block entity values because restoring a block replaces
		// the state in this chunk during the loop.
		for (BlockEntity blockEntity : new ArrayList<>(chunk.m_62954_().values())) {
			BlockPos pos = blockEntity.m_58899_();
			if (!isChunkLocalBarrierArtifact(chunk, pos))
				continue;
			CompoundTag data = blockEntity.getPersistentData();
			String casterId = data.m_128461_("caster");
			// Blocks with no caster recorded are left alone; only blocks whose caster lookup fails
			// are restored.
			if (casterId.isBlank() || hasLiveActiveDomainOwner(level, casterId))
				continue;
			restoreBarrierBlock(level, chunk, pos, data);
		}
	}

	private static boolean isChunkLocalBarrierArtifact(LevelChunk chunk, BlockPos pos) {
		BlockState state = chunk.m_8055_(pos);
		// The tag test comes first; a block that isn't tagged falls back to comparing its registry
		// id with the three ids.
		if (state.m_204336_(BlockTags.create(BARRIER_TAG_ID))) {
			return true;
		}
		ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
		if (blockId == null) {
			return false;
		}
		return BLACK_BARRIER_ID.equals(blockId)
				|| IN_BARRIER_ID.equals(blockId)
				|| DOMAIN_HOLE_ID.equals(blockId);
	}

	private static boolean hasLiveActiveDomainOwner(ServerLevel level, String casterId) {
		try {
			// A malformed UUID string throws IllegalArgumentException, caught below as "no owner",
			// so that block is restored.
			UUID uuid = UUID.fromString(casterId);
			// The lookup searches only this level, so a caster in another dimension or one not
			// loaded here counts as absent.
			Entity entity = level.m_8791_(uuid);
			if (!(entity instanceof LivingEntity living)) {
				return false;
			}
			return living.m_6084_()
					&& living.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		} catch (IllegalArgumentException exception) {
			return false;
		}
	}

	private static void restoreBarrierBlock(ServerLevel level, LevelChunk chunk, BlockPos pos, CompoundTag data) {
		String oldBlock = data.m_128461_("old_block");
		if (!oldBlock.isBlank()) {
			BlockState parsed = BarrierBlockStateService.parseState(level, oldBlock);
			// If the saved state string can't be parsed, the position becomes air rather than
			// keeping the barrier.
			chunk.m_6978_(pos, parsed != null ? parsed : Blocks.f_50016_.m_49966_(), false);
			return;
		}
		chunk.m_6978_(pos, Blocks.f_50016_.m_49966_(), false);
	}
}
