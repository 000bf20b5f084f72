/*
 * Carries a partial skill-tree update: changed node levels, changed stat values and four counters.
 * It is written to and read from a network buffer in a fixed order.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public record SkillTreeDelta(Map<SkillTreeNode, Integer> nodeLevels,
                             Map<SkillTreeStat, Integer> statValues,
                             int availablePoints,
                             int insight,
                             int skillPoints,
                             int effectiveOutputLevel) {
    public static SkillTreeDelta unchanged() {
        // Empty maps and -1 in every counter mark a delta that changes nothing.
        return new SkillTreeDelta(Map.of(), Map.of(), -1, -1, -1, -1);
    }

    /**
     * Writes the node count followed by id and level pairs, then the stat count followed by its
     * pairs, then the four counters. decode must read in exactly this order.
     */
    public static void encode(SkillTreeDelta delta, FriendlyByteBuf buffer) {
        buffer.m_130130_(delta.nodeLevels().size());
        delta.nodeLevels().forEach((node, level) -> {
            buffer.m_130070_(node.id());
            buffer.m_130130_(level);
        });
        buffer.m_130130_(delta.statValues().size());
        delta.statValues().forEach((stat, value) -> {
            buffer.m_130070_(stat.id());
            buffer.m_130130_(value);
        });
        buffer.m_130130_(delta.availablePoints());
        buffer.m_130130_(delta.insight());
        buffer.m_130130_(delta.skillPoints());
        buffer.m_130130_(delta.effectiveOutputLevel());
    }

    public static SkillTreeDelta decode(FriendlyByteBuf buffer) {
        int nodeCount = buffer.m_130242_();
        Map<SkillTreeNode, Integer> nodes = new EnumMap<>(SkillTreeNode.class);
        for (int i = 0; i < nodeCount; i++) {
            // Each id goes through fromId into an EnumMap, so if an id repeats, the last level
            // read is kept.
            nodes.put(SkillTreeNode.fromId(buffer.m_130277_()), buffer.m_130242_());
        }
        int statCount = buffer.m_130242_();
        Map<SkillTreeStat, Integer> stats = new EnumMap<>(SkillTreeStat.class);
        for (int i = 0; i < statCount; i++) {
            stats.put(SkillTreeStat.fromId(buffer.m_130277_()), buffer.m_130242_());
        }
        // Java evaluates arguments left to right, so the four reads land in the same order that
        // encode wrote them.
        return new SkillTreeDelta(nodes, stats, buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

}
