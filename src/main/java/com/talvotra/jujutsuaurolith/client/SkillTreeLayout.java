package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Pure-Java layout computation for the skill tree UI.
 *
 * A single radial layout is shared by all trees: every tree root sits
 * on a radius-100 ring around the origin, children step outward
 * with a fixed ring step, and each root's descendants are confined to its
 * own angular wedge so branches never cross.
 *
 * All coordinates here are world-space (unzoomed pixels relative to the
 * layout origin). Screen-space helpers take a viewport center so the
 * caller doesn't have to pass it on every node.
 */
public final class SkillTreeLayout {
    /** Ring-0 distance (roots) from the origin, in world pixels. */
    public static final double RING0 = 100.0;
    /** Distance step between successive rings (children are one ring further out). */
    public static final double RING_STEP = 84.0;

    private final double originX;
    private final double originY;
    private double zoom;

    /** World-space position per node (center). */
    private final Map<SkillTreeNode, Double> worldX = new EnumMap<>(SkillTreeNode.class);
    private final Map<SkillTreeNode, Double> worldY = new EnumMap<>(SkillTreeNode.class);

    public SkillTreeLayout(double originX, double originY, double zoom) {
        this.originX = originX;
        this.originY = originY;
        this.zoom = zoom;
        // Positions are unzoomed, so they are computed once here and never change when setZoom is
        // called.
        precompute();
    }

    public double zoom() {
        return this.zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    /** Returns the node's tier. */
    public static int tierOf(SkillTreeNode node) {
        return node.tier();
    }

    /** World-space X of the node's center. */
    public double worldX(SkillTreeNode node) {
        // A node that was never placed reports 0.0, not originX.
        return worldX.getOrDefault(node, 0.0);
    }

    /** World-space Y of the node's center. */
    public double worldY(SkillTreeNode node) {
        return worldY.getOrDefault(node, 0.0);
    }

    /**
     * Maps a world-space X to viewport (screen) space given the current
     * zoom and the viewport's center.
     */
    public double toScreenX(double worldX, double viewportCenterX) {
        // Scales about world 0,0, not about originX/originY. For example, a world X of 50 at zoom
        // 2 with a viewport center of 200 maps to 300.
        return viewportCenterX + worldX * this.zoom;
    }

    public double toScreenY(double worldY, double viewportCenterY) {
        return viewportCenterY + worldY * this.zoom;
    }

    /**
     * Circle hit-test: whether the point lies within the given radius of the center.
     */
    public static boolean containsCircle(double centerX, double centerY, double radius, double pointX, double pointY) {
        double dx = pointX - centerX;
        double dy = pointY - centerY;
        // Comparing squared distances avoids a square root. A point exactly on the edge counts as
        // inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    // ---- layout ---------------------------------------------------------------

    private void precompute() {
        // Each tree gets the full circle to itself. Trees sharing the same origin therefore use
        // the same rings.
        Map<SkillTreeStat, List<SkillTreeNode>> byTree = new EnumMap<>(SkillTreeStat.class);
        for (SkillTreeNode node : SkillTreeNode.values()) {
            byTree.computeIfAbsent(node.tree(), key -> new ArrayList<>()).add(node);
        }
        for (List<SkillTreeNode> treeNodes : byTree.values()) {
            layoutRadial(treeNodes);
        }
    }

    private void layoutRadial(List<SkillTreeNode> treeNodes) {
        Map<SkillTreeNode, List<SkillTreeNode>> children = new EnumMap<>(SkillTreeNode.class);
        List<SkillTreeNode> roots = new ArrayList<>();
        for (SkillTreeNode node : treeNodes) {
            SkillTreeNode parent = node.unlockParent();
            if (parent == null) {
                roots.add(node);
                continue;
            }
            // The order of children follows the enum declaration order of SkillTreeNode.values(),
            // and that order sets the angular order of the children.
            children.computeIfAbsent(parent, key -> new ArrayList<>()).add(node);
        }

        Map<SkillTreeNode, Integer> leaves = new EnumMap<>(SkillTreeNode.class);
        for (SkillTreeNode root : roots) {
            countLeaves(root, children, leaves);
        }
        int total = 0;
        for (SkillTreeNode root : roots) {
            total += leaves.getOrDefault(root, 1);
        }

        // Screen Y grows downward, so an angle of -PI/2 puts the first root above the origin.
        double angle = -Math.PI / 2.0; // first root straight up
        for (SkillTreeNode root : roots) {
            // A wedge is proportional to its leaf count. For example, roots with 3 and 1 leaves
            // get 3PI/2 and PI/2.
            double span = (leaves.getOrDefault(root, 1) / (double) Math.max(1, total)) * Math.PI * 2.0;
            assignRadial(root, angle, span, 0, children, leaves);
            angle += span;
        }
    }

    private static int countLeaves(SkillTreeNode node, Map<SkillTreeNode, List<SkillTreeNode>> children, Map<SkillTreeNode, Integer> leaves) {
        List<SkillTreeNode> kids = children.getOrDefault(node, List.of());
        int count;
        if (kids.isEmpty()) {
            count = 1;
        } else {
            count = 0;
            for (SkillTreeNode kid : kids) {
                count += countLeaves(kid, children, leaves);
            }
        }
        leaves.put(node, count);
        return count;
    }

    private void assignRadial(SkillTreeNode node, double start, double span, int depth, Map<SkillTreeNode, List<SkillTreeNode>> children, Map<SkillTreeNode, Integer> leaves) {
        // A node sits in the middle of its wedge. Its radius is 100 + 84 * depth, so depth 2 gives
        // 268.
        double angle = start + span / 2.0;
        double radius = RING0 + RING_STEP * depth;
        this.worldX.put(node, this.originX + Math.cos(angle) * radius);
        this.worldY.put(node, this.originY + Math.sin(angle) * radius);

        List<SkillTreeNode> kids = children.getOrDefault(node, List.of());
        if (kids.isEmpty()) {
            return;
        }
        int kidLeaves = 0;
        for (SkillTreeNode kid : kids) {
            kidLeaves += leaves.getOrDefault(kid, 1);
        }
        double cursor = start;
        for (SkillTreeNode kid : kids) {
            // Children split the parent's wedge in proportion to their leaves, so sibling subtrees
            // never overlap.
            double width = (leaves.getOrDefault(kid, 1) / (double) Math.max(1, kidLeaves)) * span;
            assignRadial(kid, cursor, width, depth + 1, children, leaves);
            cursor += width;
        }
    }
}
