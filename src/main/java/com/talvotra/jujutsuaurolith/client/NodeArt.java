package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Per-node art resolution: which nodes have authored unlock-animation art,
 * which textures to use, and the frame sizes and timings of the unlock sheet.
 * Only {@link SkillTreeNode#LAYOUT_INNATE_DOMAIN} and
 * {@link SkillTreeNode#DOMAIN_AMPLIFICATION} currently have frame art; every
 * node resolves its textures to the shared {@code innate_technique} sheets.
 */
public final class NodeArt {
	private static final String TEXTURE_ROOT = "jujutsuaurolith:textures/gui/skilltree/";
	private static final String INNATE_TECHNIQUE_KEY = "innate_technique";

	/**
	 * Every node listed here also needs cases in frameCount, cumulativeMs and totalMs. With the
	 * default totalMs of 0, frameFor would end its animation on the first query.
	 */
	private static final java.util.Set<SkillTreeNode> AUTHORED_NODES = java.util.Set.of(
			SkillTreeNode.LAYOUT_INNATE_DOMAIN,
			SkillTreeNode.DOMAIN_AMPLIFICATION
	);

	private NodeArt() {}

	/** True when {@code node} has authored unlock-animation art in {@link #AUTHORED_NODES}. */
	public static boolean hasAuthoredArt(SkillTreeNode node) {
		return AUTHORED_NODES.contains(node);
	}

	/**
	 * The node is ignored, so every node shares the innate_technique sheets.
	 */
	private static String key(SkillTreeNode node) {
		return INNATE_TECHNIQUE_KEY;
	}

	public static ResourceLocation lockedTexture(SkillTreeNode node) {
		// Example: jujutsuaurolith:textures/gui/skilltree/node_innate_technique_locked.png.
		return new ResourceLocation(TEXTURE_ROOT + "node_" + key(node) + "_locked.png");
	}

	public static ResourceLocation unlockSheet(SkillTreeNode node) {
		return new ResourceLocation(TEXTURE_ROOT + "node_" + key(node) + "_unlock.png");
	}

	public static ResourceLocation glowTexture(SkillTreeNode node) {
		return new ResourceLocation(TEXTURE_ROOT + "node_" + key(node) + "_glow.png");
	}

	public static int glowTextureSize(SkillTreeNode node) {
		return switch (node) {
			case LAYOUT_INNATE_DOMAIN, DOMAIN_AMPLIFICATION -> 24;
			default -> frameWidth(node);
		};
	}


	public static int frameWidth(SkillTreeNode node) {
		return SkillTreeShared.nodeSize(node);
	}

	public static int frameCount(SkillTreeNode node) {
		return switch (node) {
			// This should match the length of the cumulative timing array and the number of frames
			// in the unlock sheet.
			case LAYOUT_INNATE_DOMAIN, DOMAIN_AMPLIFICATION -> 31;
			default -> 1;
		};
	}

	public static int[] cumulativeMs(SkillTreeNode node) {
		return switch (node) {
			case LAYOUT_INNATE_DOMAIN, DOMAIN_AMPLIFICATION -> NodeAnimData.INNATE_TECHNIQUE_CUMULATIVE_MS;
			// The default is a single frame starting at 0 ms.
			default -> new int[]{0};
		};
	}

	public static int totalMs(SkillTreeNode node) {
		return switch (node) {
			// frameFor stops the animation once this many ms have elapsed, so it must be later
			// than the last cumulative frame start.
			case LAYOUT_INNATE_DOMAIN, DOMAIN_AMPLIFICATION -> 1860;
			default -> 0;
		};
	}
}
