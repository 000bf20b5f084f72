/*
 * Static geometry, hit-testing and drawing helpers shared by the skill tree screens, covering a
 * pentagon hub of five stat vertices and a per-stat tree viewport. Tree nodes are placed from a
 * SkillTreeLayout's world coordinates, shifted so the tree's horizontal and vertical midpoints
 * land on the pane center. drawTreeViewport, resolveNodeAt and computeFitZoom therefore agree on
 * where each node sits. Hub geometry scales with the pane through hubScale, and drawHub and the
 * hover tests resolveHubVertex and isCenterHovered share that scale. Node colour, shape and glow
 * style are chosen here from node state and passed to SkillTreeRenderer and NodeArt, which draw
 * the pixels.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Static drawing, layout and hit-testing helpers for the skill tree screens.
 */
public final class SkillTreeShared {
    /**
     * The private constructor keeps the class static-only, so no instance can be created outside
     * it.
     */
    private SkillTreeShared() {}

    /** Move node frame size at zoom 1. */
    public static final int NODE_SIZE_SKILL = 30;
    /** Passive node frame size at zoom 1. */
    public static final int NODE_SIZE_PASSIVE = 22;
    /** Keystone node frame size at zoom 1. */
    public static final int NODE_SIZE_KEYSTONE = 40;
    /** Stat hub vertex nodes. */
    public static final int VERTEX_SIZE = 42;
    /**
     * Hub center diameter before scaling; isCenterHovered uses half of it plus a 4 px pad, and
     * drawHub uses it scaled with a 16 px floor.
     */
    public static final int CENTER_SIZE = 36;
    /**
     * Distance from the pane center to each hub vertex before hubScale; at the smallest scale of
     * 0.55 this becomes 70.4.
     */
    public static final int HUB_RADIUS = 128;
    public static final int TREE_TOP_BAR_HEIGHT = 26;
    /**
     * Nav button sizes shared by getBackRect, getPrevRect and getNextRect, so drawing and click
     * tests use the same rects.
     */
    public static final int NAV_BUTTON_HEIGHT = 16;
    public static final int BACK_BUTTON_WIDTH = 72;
    public static final int ARROW_BUTTON_WIDTH = 52;

    /** Moves draw as a diamond on the tree. */
    public static boolean isSkillShape(SkillTreeNode node) {
        return node.isMove();
    }

    /**
     * Keystone membership outranks move or passive for size, frame texture, glow texture and gem
     * key.
     */
    public static final Set<SkillTreeNode> KEYSTONE_NODES = Set.of(
        SkillTreeNode.NEW_SHADOW_STYLE,
        SkillTreeNode.BATTO_SWORD_DRAWING,
        SkillTreeNode.EVENING_MOON_SWORD_DRAWING,
        SkillTreeNode.DIVERGENT_FIST,
        SkillTreeNode.PLUS_ULTRA,
        SkillTreeNode.AUTO_RCT
    );

    public static boolean isKeystone(SkillTreeNode node) {
        return KEYSTONE_NODES.contains(node);
    }

    /**
     * The keystone check runs first, so a keystone that is also a move is 40 wide, not 30. Sizes
     * are at zoom 1 and callers multiply by zoom: at zoom 0.5 a passive is hit within a radius of
     * 5.5.
     */
    public static int nodeSize(SkillTreeNode node) {
        if (isKeystone(node)) {
            return NODE_SIZE_KEYSTONE;
        }
        return node.isMove() ? NODE_SIZE_SKILL : NODE_SIZE_PASSIVE;
    }

    public static final ResourceLocation BRICK_TEXTURE =
        new ResourceLocation("jujutsuaurolith", "textures/gui/skilltree/skilltree_bricks.png");

    /**
     * Tiles the 64 px brick texture row by row. Edge tiles shrink both the destination and the
     * source size to what remains, so a 150 px width gets tiles of 64, 64 and 22 px, with the last
     * showing only the first 22 texels instead of a squashed texture.
     */
    public static void drawBrickBackdrop(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        for (int ty = y; ty < y + height; ty += 64) {
            for (int tx = x; tx < x + width; tx += 64) {
                int w = Math.min(64, x + width - tx);
                int h = Math.min(64, y + height - ty);
                guiGraphics.m_280411_(BRICK_TEXTURE, tx, ty, w, h, 0f, 0f, w, h, 64, 64);
            }
        }
        // Drawn once over the whole rect after the tiles, so this fixed colour lies on top of the
        // bricks.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xD40A0C11);
    }

    public static ResourceLocation statIcon(SkillTreeStat stat) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // SkillTreeStat will not compile here until it is given an icon.
        String file = switch (stat) {
            case BARRIER -> "barriers_icon.png";
            case PHYSICAL -> "physical_icon.png";
            case CURSE_ENERGY -> "curse_energy_icon.png";
            case INNATE_TECHNIQUE -> "innate_technique_icon.png";
            case REVERSE_CURSE_TECHNIQUE -> "rct_icon.png";
        };
        return new ResourceLocation("jujutsuaurolith", "textures/gui/skilltree/" + file);
    }

    /**
     * Same order as VERTEX_ORDER but without INNATE_TECHNIQUE.
     */
    public static final List<SkillTreeStat> SPENDABLE_STATS = List.of(
        SkillTreeStat.BARRIER,
        SkillTreeStat.PHYSICAL,
        SkillTreeStat.CURSE_ENERGY,
        SkillTreeStat.REVERSE_CURSE_TECHNIQUE
    );

    /** Hub vertex order, clockwise from the top. */
    public static final List<SkillTreeStat> VERTEX_ORDER = List.of(
        SkillTreeStat.BARRIER,
        SkillTreeStat.PHYSICAL,
        SkillTreeStat.CURSE_ENERGY,
        SkillTreeStat.INNATE_TECHNIQUE,
        SkillTreeStat.REVERSE_CURSE_TECHNIQUE
    );

    /**
     * Lower bound applied by computeFitZoom, so very small panes still keep nodes at least at 0.35
     * zoom.
     */
    public static final double MIN_FIT_ZOOM = 0.35;

    /** A vertex position on the regular pentagon hub: {@code i = 0} is at the top, going clockwise. */
    public record Point(double x, double y) {
        public static Point of(double x, double y) {
            return new Point(x, y);
        }
    }

    /**
     * indexOf gives -1 for a stat not in VERTEX_ORDER, which vertexPosition would put one step
     * counter-clockwise from the top.
     */
    public static int vertexIndex(SkillTreeStat stat) {
        return VERTEX_ORDER.indexOf(stat);
    }

    public static Point vertexPosition(int index, double centerX, double centerY, double radius) {
        // Each index adds 72 degrees, and subtracting 90 degrees puts index 0 straight up. Screen
        // y grows downward, so increasing angle runs clockwise. For index 1 at radius 128 around
        // (0,0), the angle is -18 degrees, giving x 121.7 and y -39.6.
        double angle = Math.PI * 2.0d / 5.0d * index - Math.PI / 2.0d;
        return Point.of(centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius);
    }

    /** The hub shrinks with the pane, clamped between 0.55 and 1. */
    public static double hubScale(Rect content) {
        // Uses the shorter pane side over 420: a 300x500 pane gives 0.714, a 200 px side gives
        // 0.476 and rises to 0.55, and a 500 px side gives 1.19 and drops to 1.
        return Math.min(1.0d, Math.max(0.55d, Math.min(content.width(), content.height()) / 420.0d));
    }

    public static Point hubVertexPosition(Rect content, SkillTreeStat stat) {
        return vertexPosition(vertexIndex(stat), content.centerX(), content.centerY(), HUB_RADIUS * hubScale(content));
    }

    /** Which stat vertex the pointer is over, or null. Mirrors the vertex node draw size plus a small pad. */
    public static SkillTreeStat resolveHubVertex(Rect content, double mouseX, double mouseY) {
        // Hit testing uses a square, not a circle. Its half side is the scaled vertex half plus 4
        // px, which is 25 at scale 1.
        int cx = content.centerX();
        int cy = content.centerY();
        double scale = hubScale(content);
        double radius = HUB_RADIUS * scale;
        double half = VERTEX_SIZE * scale / 2.0d + 4.0d;
        for (int i = 0; i < VERTEX_ORDER.size(); i++) {
            Point vertex = vertexPosition(i, cx, cy, radius);
            // Vertices are tested in VERTEX_ORDER order, so if squares overlap on a tiny pane the
            // earlier stat wins.
            if (Math.abs(mouseX - vertex.x()) < half && Math.abs(mouseY - vertex.y()) < half) {
                return VERTEX_ORDER.get(i);
            }
        }
        return null;
    }

    public static boolean isCenterHovered(Rect content, double mouseX, double mouseY) {
        // At scale 1 the hover circle has a radius of 18 plus 4, which is 22 px.
        double radius = CENTER_SIZE * hubScale(content) / 2.0d + 4.0d;
        return SkillTreeLayout.containsCircle(content.centerX(), content.centerY(), radius, mouseX, mouseY);
    }

    /**
     * contains is inclusive on all four edges, so a point exactly at x + width counts as inside.
     * The centers use integer division, so a width of 101 centers at x + 50.
     */
    public record Rect(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        public int centerX() {
            return x + width / 2;
        }

        public int centerY() {
            return y + height / 2;
        }
    }

    /**
     * drawTreeViewport calls this once per node after all connectors are drawn, passing the node's
     * rounded screen center and whether it is the hovered node.
     */
    @FunctionalInterface
    public interface NodeRenderer {
        void render(GuiGraphics guiGraphics, SkillTreeNode node, int screenX, int screenY, boolean hovered);
    }

    /**
     * Midpoint of the smallest and largest world x over the tree's nodes. An empty tree leaves min
     * at +infinity above max and returns 0. It is recomputed on every call, and nodeScreenX calls
     * it once per node.
     */
    public static double treeCenterX(SkillTreeLayout layout, SkillTreeStat stat) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            double x = layout.worldX(node);
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        return min > max ? 0.0d : (min + max) / 2.0d;
    }

    /**
     * The largest zoom (at or below {@code 1.0}) at which the tree's whole node bounds fit the pane
     * with a little padding.
     */
    public static double computeFitZoom(SkillTreeLayout layout, Rect viewport, SkillTreeStat stat) {
        // Measures the tree's world bounding box. For bounds of 400x200, padding of 26 per side
        // gives 452x252. In a 300x300 viewport the fit is min(0.664, 1.19) = 0.664. A 100x100
        // viewport would give 0.221, which is raised to 0.35.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            double x = layout.worldX(node);
            double y = layout.worldY(node);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // No nodes means no bounds, so the default zoom of 1 is returned.
        if (minX > maxX || minY > maxY) {
            return 1.0d;
        }
        double pad = 26.0d;
        double width = maxX - minX + pad * 2.0d;
        double height = maxY - minY + pad * 2.0d;
        // A viewport with no positive area returns zoom 1 instead of a fit of zero or below.
        if (width <= 0 || height <= 0 || viewport.width() <= 0 || viewport.height() <= 0) {
            return 1.0d;
        }
        double fit = Math.min(viewport.width() / width, viewport.height() / height);
        return Math.min(1.0d, Math.max(MIN_FIT_ZOOM, fit));
    }

    public static int nodeScreenX(SkillTreeLayout layout, Rect content, SkillTreeNode node) {
        // Node world x is shifted so the tree's x midpoint maps to content.centerX(). The tree
        // comes from node.tree(), not from a passed stat as in nodeScreenY.
        double centered = layout.worldX(node) - treeCenterX(layout, node.tree());
        return (int) Math.round(layout.toScreenX(centered, content.centerX()));
    }

    public static int nodeScreenY(SkillTreeLayout layout, Rect content, SkillTreeNode node, SkillTreeStat stat) {
        // The vertical anchor is recomputed from the whole tree for every node, so screen y is not
        // cached across calls.
        return (int) Math.round(layout.toScreenY(layout.worldY(node), computeViewportCenterY(layout, content, stat)));
    }

    /**
     * Returns the anchor at which the tree's vertical midpoint lands on the pane center, allowing
     * for zoom. For world y 0 to 200, zoom 0.5 and centerY 150, the result is 150 - 100 * 0.5 =
     * 100. An empty tree returns centerY.
     */
    public static double computeViewportCenterY(SkillTreeLayout layout, Rect content, SkillTreeStat stat) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            double y = layout.worldY(node);
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        return min > max ? content.centerY() : content.centerY() - ((min + max) / 2.0d) * layout.zoom();
    }

    /** True if {@code node} sits on the unlock chain that reaches {@code hoveredNode}. */
    public static boolean isNodeInHoverPath(SkillTreeNode node, SkillTreeNode hoveredNode) {
        // Walks from the hovered node up through unlockParent until null. A null hoveredNode
        // returns false at once, and the hovered node counts as on its own path.
        for (SkillTreeNode current = hoveredNode; current != null; current = current.unlockParent()) {
            if (current == node) {
                return true;
            }
        }
        return false;
    }

    public static SkillTreeNode resolveNodeAt(SkillTreeLayout layout, Rect content, SkillTreeStat stat, double mouseX, double mouseY) {
        // Points outside the pane are rejected first, so nodes drawn past the pane edge cannot be
        // hit.
        if (!content.contains(mouseX, mouseY)) {
            return null;
        }
        // The first node in forTree order whose circle contains the point wins. The hit diameter
        // is the zoomed node size with no pad, unlike the padded hub vertices. Every nodeScreenX/Y
        // call walks the tree again, so the cost grows with the square of the node count.
        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            int centerX = nodeScreenX(layout, content, node);
            int centerY = nodeScreenY(layout, content, node, stat);
            double hitRadius = nodeSize(node) * layout.zoom() / 2.0d;
            if (SkillTreeLayout.containsCircle(centerX, centerY, hitRadius, mouseX, mouseY)) {
                return node;
            }
        }
        return null;
    }

    public static void drawTreeViewport(
        GuiGraphics guiGraphics,
        SkillTreeLayout layout,
        Rect content,
        SkillTreeStat stat,
        SkillTreeNode hoveredNode,
        NodeRenderer nodeRenderer
    ) {
        // Background layers are drawn in order, with each later fill, gradient or border drawn
        // over the earlier ones.
        guiGraphics.m_280509_(content.x(), content.y(), content.x() + content.width(), content.y() + content.height(), 0xED151A24);
        guiGraphics.m_280509_(content.x() + 1, content.y() + 1, content.x() + content.width() - 1, content.y() + content.height() - 1, 0x28101520);
        SkillTreeRenderer.fillVerticalGradient(guiGraphics, content.x(), content.y(), content.width(), content.height(), 0x08FFFFFF, 0);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, content.x(), content.y(), content.width(), content.height(), 0x364C6179);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, content.x() + 3, content.y() + 3, content.width() - 6, content.height() - 6, 0x13202C40);

        int baseColor = stat.color();
        // This call and the matching one after the node loop bracket all connector and node
        // drawing with the pane bounds.
        guiGraphics.m_280588_(content.x(), content.y(), content.x() + content.width(), content.y() + content.height());

        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            SkillTreeNode parent = node.unlockParent();
            // Roots and nodes whose parent belongs to another tree get no connector.
            if (parent == null || parent.tree() != stat) {
                continue;
            }

            // A node on the hover chain has its parent on the chain too, so exactly the edges from
            // the root down to the hovered node are drawn brighter.
            boolean highlighted = isNodeInHoverPath(node, hoveredNode);
            int fromX = nodeScreenX(layout, content, parent);
            int fromY = nodeScreenY(layout, content, parent, stat);
            int toX = nodeScreenX(layout, content, node);
            int toY = nodeScreenY(layout, content, node, stat);

            SkillTreeRenderer.drawCurvedConnector(
                guiGraphics,
                fromX,
                fromY,
                toX,
                toY,
                0xFF0E1016,
                SkillTreeRenderer.tint(baseColor, highlighted ? 0.92f : 0.54f)
            );
        }

        // Nodes are drawn after every connector, so lines pass beneath node art.
        for (SkillTreeNode node : SkillTreeNode.forTree(stat)) {
            nodeRenderer.render(guiGraphics, node, nodeScreenX(layout, content, node), nodeScreenY(layout, content, node, stat), hoveredNode == node);
        }
        guiGraphics.m_280618_();
    }

    /**
     * Precedence runs concealed, then hovered, then maxed, then available, then partly levelled,
     * then locked grey. Maxed needs a level above zero, so level 0 never counts as maxed. At level
     * 3 of 3 the tint is 1.25, or 1.4 if hovered.
     */
    public static int nodeStateColor(SkillTreeNode node, int level, boolean concealed, boolean available, boolean hovered) {
        int baseColor = node.tree().color();
        if (concealed) {
            return SkillTreeRenderer.opaque(0x2A3038);
        }

        boolean maxed = level > 0 && level >= node.maxLevel();
        if (hovered) {
            return SkillTreeRenderer.tint(baseColor, maxed ? 1.4f : 1.15f);
        }
        if (maxed) {
            return SkillTreeRenderer.tint(baseColor, 1.25f);
        }
        if (available) {
            return SkillTreeRenderer.tint(baseColor, 0.95f);
        }
        if (level > 0) {
            return SkillTreeRenderer.tint(baseColor, 0.62f);
        }
        return SkillTreeRenderer.opaque(0x2A3038);
    }

    public static String keystoneGemKey(SkillTreeNode node) {
        // A keystone's key is its lowercased enum name, such as AUTO_RCT giving auto_rct. Every
        // other node gets null, which is passed straight to drawNodeGem.
        return isKeystone(node) ? node.name().toLowerCase() : null;
    }

    public static void drawNodeArt(
        GuiGraphics guiGraphics,
        int centerX,
        int centerY,
        int size,
        SkillTreeNode node,
        int stateLevel,
        int stateColor
    ) {
        // Authored art replaces the gem and frame entirely, and the early return keeps the generic
        // frame from drawing over it.
        if (NodeArt.hasAuthoredArt(node)) {
            int frameSize = NodeArt.frameWidth(node);
            int frameCount = NodeArt.frameCount(node);
            // The animated unlock strip plays only when the node has a level and the strip has
            // more than one frame. Otherwise the locked texture's frameSize square is scaled to
            // size.
            if (stateLevel > 0 && frameCount > 1) {
                int frame = NodeAnimations.frameFor(node, System.nanoTime());
                // A negative frame from NodeAnimations shows the last frame of the strip.
                if (frame < 0) {
                    frame = frameCount - 1;
                }
                SkillTreeRenderer.blitStripFrame(guiGraphics, NodeArt.unlockSheet(node), centerX, centerY, size, frameSize, frameCount, frame);
            } else {
                guiGraphics.m_280411_(NodeArt.lockedTexture(node), centerX - size / 2, centerY - size / 2, size, size, 0f, 0f, frameSize, frameSize, frameSize, frameSize);
            }
            return;
        }
        // The gem is drawn before the frame, so the frame sits on top of it.
        boolean diamond = nodeShape(node) == NodeShape.DIAMOND;
        SkillTreeRenderer.drawNodeGem(guiGraphics, centerX, centerY, size, diamond, keystoneGemKey(node), stateColor);
        SkillTreeRenderer.drawNodeFrame(guiGraphics, centerX, centerY, size, diamond, isKeystone(node));
    }

    public enum NodeShape { CIRCLE, DIAMOND, AUTHORED }

    /**
     * AUTHORED takes priority, so the diamond and circle choice only applies to nodes without
     * NodeArt.
     */
    public static NodeShape nodeShape(SkillTreeNode node) {
        if (NodeArt.hasAuthoredArt(node)) {
            return NodeShape.AUTHORED;
        }
        return node.isMove() ? NodeShape.DIAMOND : NodeShape.CIRCLE;
    }

    /** How a node's hover glow is drawn. */
    public enum NodeGlowStyle { HALO, SILHOUETTE }

    public static final int GLOW_HALO_SPREAD = 3;
    /** At or above this node size the silhouette glow is used; below it a soft halo. */
    public static final int GLOW_TRACE_MIN_PX = 12;
    public static final int SHAPE_GLOW_APRON_PX = 1;

    /**
     * Uses the on-screen size, so zooming can switch style: a passive node of 22 at zoom 0.5
     * becomes 11 and gets a halo, while 12 or more gets a silhouette.
     */
    static NodeGlowStyle glowStyle(int size) {
        if (size < GLOW_TRACE_MIN_PX) {
            return NodeGlowStyle.HALO;
        }
        return NodeGlowStyle.SILHOUETTE;
    }

    /**
     * Draw a node's hover glow, picking the style for its current on-screen size: a silhouette glow
     * from the node's glow texture, or a soft halo for small nodes.
     */
    public static void drawNodeGlow(GuiGraphics guiGraphics, SkillTreeNode node, int centerX, int centerY, int size, int color) {
        NodeShape shape = nodeShape(node);
        int half = size / 2;
        switch (glowStyle(size)) {
            case SILHOUETTE -> {
                net.minecraft.resources.ResourceLocation texture;
                int texSize;
                float scale;
                if (NodeArt.hasAuthoredArt(node)) {
                    texture = NodeArt.glowTexture(node);
                    texSize = NodeArt.glowTextureSize(node);
                    // Authored nodes scale the glow texture by the same factor that maps the art's
                    // frame width to the screen, so the glow keeps its margin around the art.
                    scale = (float) size / NodeArt.frameWidth(node);
                } else {
                    boolean diamond = shape == NodeShape.DIAMOND;
                    boolean keystone = isKeystone(node);
                    texture = new net.minecraft.resources.ResourceLocation("jujutsuaurolith",
                        SkillTreeRenderer.nodeFrameGlowPath(diamond, keystone));
                    // texSize adds 2 to the node texture size but scale uses the plain size, so
                    // the glow is slightly larger than the node. A 32 px texture drawn at 30 gives
                    // a scale of 0.9375 and a glow of 34 * 0.9375, which rounds to 32.
                    texSize = SkillTreeRenderer.nodeTextureSize(diamond, keystone) + 2;
                    scale = (float) size / SkillTreeRenderer.nodeTextureSize(diamond, keystone);
                }
                // The glow is never drawn smaller than 4 px.
                SkillTreeRenderer.drawSilhouetteGlow(guiGraphics, texture, centerX, centerY,
                    Math.max(4, Math.round(texSize * scale)), texSize, color);
            }
            // The halo extends 6 px beyond the node's half size and follows the diamond shape for
            // moves.
            case HALO -> SkillTreeRenderer.drawSoftHalo(guiGraphics, centerX, centerY, half + 6, color, shape == NodeShape.DIAMOND);
        }
    }

    /** Draw the stat-hub pentagon centered on {@code content}. */
    public static void drawHub(
        GuiGraphics guiGraphics,
        Font font,
        Rect content,
        SkillTreeSnapshot snapshot,
        int hoveredVertexIndex,
        boolean centerHovered
    ) {
        guiGraphics.m_280509_(content.x(), content.y(), content.x() + content.width(), content.y() + content.height(), 0xE80E1116);
        SkillTreeRenderer.fillVerticalGradient(guiGraphics, content.x(), content.y(), content.width(), content.height(), 0x08FFFFFF, 0);
        SkillTreeRenderer.drawInnerBorder(guiGraphics, content.x(), content.y(), content.width(), content.height(), 0x1E242D);

        int cx = content.centerX();
        int cy = content.centerY();
        double scale = hubScale(content);
        double radius = HUB_RADIUS * scale;
        // Floors keep tiny panes readable. At scale 0.55 the vertex is 23.1 and becomes 23, the
        // center 19.8 becomes 20, and the label pad 8.8 becomes 9.
        int vertexSize = Math.max(16, (int) Math.round(VERTEX_SIZE * scale));
        int centerSize = Math.max(16, (int) Math.round(CENTER_SIZE * scale));
        int labelPad = Math.max(8, (int) Math.round(16 * scale));

        // Pentagon rim — vertex to vertex, clockwise.
        for (int i = 0; i < 5; i++) {
            // Edge i joins vertex i to vertex (i + 1) mod 5, so edge 4 closes back to the top.
            // Each edge blends from one stat's colour to the next.
            SkillTreeStat from = VERTEX_ORDER.get(i);
            SkillTreeStat to = VERTEX_ORDER.get((i + 1) % 5);
            Point a = vertexPosition(i, cx, cy, radius);
            Point b = vertexPosition((i + 1) % 5, cx, cy, radius);
            SkillTreeRenderer.drawGradientLine(
                guiGraphics,
                (int) Math.round(a.x()),
                (int) Math.round(a.y()),
                (int) Math.round(b.x()),
                (int) Math.round(b.y()),
                SkillTreeRenderer.withAlpha(from.color(), 0.75f),
                SkillTreeRenderer.withAlpha(to.color(), 0.75f),
                2
            );
        }

        for (int i = 0; i < VERTEX_ORDER.size(); i++) {
            SkillTreeStat stat = VERTEX_ORDER.get(i);
            Point position = vertexPosition(i, cx, cy, radius);
            int vertexX = (int) Math.round(position.x());
            int vertexY = (int) Math.round(position.y());
            int value = snapshot.statValue(stat);
            // Brightness runs from 0.3 at a value of 0 up to 1.0 at 150. A value of 75 gives 0.3 +
            // 0.7 * 0.5 = 0.65.
            float brightness = 0.3f + 0.7f * Mth.m_14036_(value / 150f, 0f, 1f);
            boolean hovered = i == hoveredVertexIndex;
            // A hovered vertex grows by 4 px. half is recomputed from the new size, so it stays
            // centered on the same point.
            int size = vertexSize + (hovered ? 4 : 0);
            int half = size / 2;
            int x0 = vertexX - half;
            int y0 = vertexY - half;

            SkillTreeRenderer.fillRoundedRect(guiGraphics, x0, y0, size, size, 5, 0xED131A26);
            SkillTreeRenderer.drawInnerBorder(guiGraphics, x0, y0, size, size, hovered ? 0xFFB78B49 : 0xFF3A414D);

            int inset = 3;
            int iconBox = size - inset * 2;
            // This call and the one after the dim overlay bracket drawing to the icon box inside
            // the 3 px inset.
            guiGraphics.m_280588_(x0 + inset, y0 + inset, x0 + inset + iconBox, y0 + inset + iconBox);
            // The full 64x64 icon texture is scaled into the iconBox square.
            guiGraphics.m_280411_(statIcon(stat), x0 + inset, y0 + inset, iconBox, iconBox, 0f, 0f, 64, 64, 64, 64);
            // Dim the icon the lower the stat value is.
            int dimAlpha = (int) ((1f - brightness) * 128f);
            if (dimAlpha > 0) {
                // dimAlpha is shifted into the top byte above a fixed colour, so only the overlay
                // strength varies.
                guiGraphics.m_280509_(x0 + inset, y0 + inset, x0 + inset + iconBox, y0 + inset + iconBox, (dimAlpha << 24) | 0x0D0F17);
            }
            guiGraphics.m_280618_();

            // The label is centered under the vertex, labelPad below its lower edge, so it moves
            // down as the vertex grows on hover.
            guiGraphics.m_280653_(font, Component.m_237115_(stat.translationKey()), vertexX, vertexY + half + labelPad, 0x8A9198);
        }

        // Center: the void ray.
        SkillTreeRenderer.drawVoidRay(guiGraphics, cx, cy, centerSize / 2, centerHovered ? 0xFFC49A55 : 0xFF9C7A3C);

        // The grade readout.
        guiGraphics.m_280137_(font, snapshot.grade(), cx, cy - 4, 0xE8E2D0);
    }

    /**
     * Legend entries are the five stats in VERTEX_ORDER plus keystone and maxed, seven in total.
     * The row is measured first and then drawn, so it can be centered.
     */
    public static void drawLegend(GuiGraphics guiGraphics, Font font, Rect content) {
        List<Component> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (SkillTreeStat stat : VERTEX_ORDER) {
            labels.add(Component.m_237115_(stat.translationKey()));
            colors.add(stat.color());
        }
        labels.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.legend_keystone"));
        colors.add(0xB78B49);
        labels.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_maxed"));
        colors.add(0xF1E5C6);

        int gap = 10;
        int swatch = 8;
        int total = 0;
        for (Component label : labels) {
            total += swatch + 3 + font.m_92895_(label.getString());
        }
        // Total width is each swatch, its 3 px gap and its text width, plus a 10 px gap between
        // entries. Seven labels of 40 px give 7 * 51 + 60 = 417.
        total += gap * (labels.size() - 1);

        // The strip sits near the bottom of the pane and is drawn before the entries, so they
        // appear on top of it.
        int y = content.y() + content.height() - 13;
        guiGraphics.m_280509_(content.x(), y - 3, content.x() + content.width(), y + 11, 0xC00D0F17);
        // The row starts half its measured width left of center.
        int x = content.centerX() - total / 2;
        for (int i = 0; i < labels.size(); i++) {
            guiGraphics.m_280509_(x, y + 1, x + swatch, y + 1 + swatch, SkillTreeRenderer.opaque(colors.get(i)));
            guiGraphics.m_280614_(font, labels.get(i), x + swatch + 3, y, 0xE8E2D0, false);
            // The advance repeats the measurement exactly, so the row ends where the total
            // predicted.
            x += swatch + 3 + font.m_92895_(labels.get(i).getString()) + gap;
        }
    }

    /**
     * Hover comes from the same rect used for drawing. The label key is the given langKey under
     * the shared skilltree prefix.
     */
    public static void drawNavButton(GuiGraphics guiGraphics, Font font, Rect rect, String langKey, int accent, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        SkillTreeRenderer.drawTopTab(guiGraphics, rect.x(), rect.y(), rect.width(), rect.height(), accent, hovered);
        guiGraphics.m_280653_(font, Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree." + langKey), rect.centerX(), rect.y() + 4, 0xF1E5D2);
    }

    public static Rect getBackRect(Rect content) {
        // The Back button sits 8 px in from the left edge and 5 px down.
        return new Rect(content.x() + 8, content.y() + 5, BACK_BUTTON_WIDTH, NAV_BUTTON_HEIGHT);
    }

    public static Rect getPrevRect(Rect content) {
        // Prev sits one arrow width plus an 8 px gap left of Next. For a pane at x 0 and 400 wide,
        // Prev spans 280 to 332 and Next starts at 340.
        return new Rect(content.x() + content.width() - ARROW_BUTTON_WIDTH * 2 - 8 - 8, content.y() + 5, ARROW_BUTTON_WIDTH, NAV_BUTTON_HEIGHT);
    }

    public static Rect getNextRect(Rect content) {
        // Next ends 8 px from the pane's right edge.
        return new Rect(content.x() + content.width() - ARROW_BUTTON_WIDTH - 8, content.y() + 5, ARROW_BUTTON_WIDTH, NAV_BUTTON_HEIGHT);
    }

    /**
     * The usable area is 86% of the interior width and 66% of its height. A box of 30 with padding
     * 3 gives an interior of 24, or 20.64 by 15.84. A 40 px wide text with font.f_92710_ of 9
     * gives min(0.516, 1.76) = 0.516 before the bounds and snapScale are applied. Each measure is
     * at least 1, so empty text cannot divide by zero.
     */
    public static float fitTextScaleToBox(Font font, Component text, int boxSize, int padding, float minScale, float maxScale) {
        int interiorSize = Math.max(1, boxSize - padding * 2);
        int textWidth = Math.max(1, font.m_92852_(text));
        int textHeight = Math.max(1, font.f_92710_);
        float usableWidth = interiorSize * 0.86f;
        float usableHeight = interiorSize * 0.66f;
        float widthScale = usableWidth / textWidth;
        float heightScale = usableHeight / textHeight;
        return SkillTreeRenderer.snapScale(Mth.m_14036_(Math.min(widthScale, heightScale), minScale, maxScale));
    }

    public static int getCenteredTextY(Font font, int centerY, float scale) {
        // Returns the top y that centers text of scaled height font.f_92710_ * scale on centerY,
        // minus one more pixel. With 9 and scale 1, Math.round(4.5) is 5, giving centerY - 6.
        return centerY - Math.round(font.f_92710_ * scale / 2.0f) - 1;
    }
}
