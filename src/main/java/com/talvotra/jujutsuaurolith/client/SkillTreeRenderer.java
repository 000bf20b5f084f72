/*
 * Static helpers that draw a skill-tree GUI out of axis-aligned rectangle calls on GuiGraphics.
 * They cover colour arithmetic on packed ARGB ints, rasterised discs, lines, curves, arcs and
 * polygons, and small widgets such as pills, tabs, pips and progress bars. Complex shapes are
 * built from simpler ones: curved connectors and arcs become straight segments for drawLine,
 * rounded rectangles and diamond halos go through fillPolygon, and glows stack drawCircle discs
 * from largest to smallest. Texture helpers build paths in the "jujutsuaurolith" namespace from
 * the node shape and blit them centred; tinted draws set the global shader colour and reset it to
 * white afterwards.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class SkillTreeRenderer {
    /**
     * Pixel height of a metric pill; the side border spans run from 3 px below the top to 3 px
     * above the bottom, so they cover 4 px at this height.
     */
    private static final int PILL_HEIGHT = 10;

    private SkillTreeRenderer() {
    }

    /**
     * Scales each RGB channel by brightness, caps it at 255 and drops the input alpha, so the
     * result is always opaque; e.g. 0x808080 at 1.5 gives channels of 192, which is 0xFFC0C0C0.
     */
    public static int tint(int rgb, float brightness) {
        int r = (int) Math.min(((rgb >> 16) & 0xFF) * brightness, 255);
        int g = (int) Math.min(((rgb >> 8) & 0xFF) * brightness, 255);
        int b = (int) Math.min((rgb & 0xFF) * brightness, 255);
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * An input alpha of 0 counts as 0xFF, so plain 0xRRGGBB values act as opaque. The multiplier
     * goes through m_14036_ with bounds 0 and 1, and the product through m_14045_ with bounds 0
     * and 255; e.g. 0x00336699 at 0.5 gives round(127.5) = 128, which is 0x80336699.
     */
    public static int withAlpha(int color, float alphaMultiplier) {
        int sourceAlpha = (color >>> 24) & 0xFF;
        if (sourceAlpha == 0) {
            sourceAlpha = 0xFF;
        }
        int alpha = Mth.m_14045_(Math.round(sourceAlpha * Mth.m_14036_(alphaMultiplier, 0.0F, 1.0F)), 0, 255);
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * Forces alpha to 0xFF whatever the input carries, so the colour is drawn solid.
     */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * Rounds to the nearest eighth, then passes the result through m_14036_ with bounds 0.375 and
     * 1.0; e.g. 0.7 becomes round(5.6)/8 = 0.75.
     */
    public static float snapScale(float scale) {
        float snapped = Math.round(scale * 8.0F) / 8.0F;
        return Mth.m_14036_(snapped, 0.375f, 1.0F);
    }

    /**
     * Fills the disc inside the size-by-size box at (x, y) one row at a time, taking each row's
     * half-width from the circle equation at the row's vertical centre. Each span is widened
     * outward to whole pixels with floor and ceil. Every row also gets one cell at half alpha just
     * past each end, so the shape reaches one pixel beyond the box at its widest rows.
     */
    public static void drawCircle(GuiGraphics guiGraphics, int x, int y, int size, int color) {
        // The radius is half the box less 0.5 px, but at least 1; a size-10 box gives radius 4.5
        // centred at x+5.
        double radius = Math.max(1.0, (size / 2.0) - 0.5);
        double centerX = x + (size / 2.0);
        double centerY = y + (size / 2.0);
        // Keeps the RGB and halves the alpha with integer division, so alpha 237 becomes 118.
        int fringe = (((color >>> 24) & 0xFF) / 2 << 24) | (color & 0xFFFFFF);
        for (int row = 0; row < size; row++) {
            double sampleY = y + row + 0.5;
            double dy = sampleY - centerY;
            // Rows whose centre lies outside the radius get half-width 0, not the root of a
            // negative number, and collapse to a span of at most one pixel plus the two fringe
            // cells.
            double halfWidth = Math.sqrt(Math.max(0.0, (radius * radius) - (dy * dy)));
            int startX = (int) Math.floor(centerX - halfWidth);
            int endX = (int) Math.ceil(centerX + halfWidth);
            guiGraphics.m_280509_(startX, y + row, endX, y + row + 1, color);
            guiGraphics.m_280509_(startX - 1, y + row, startX, y + row + 1, fringe);
            guiGraphics.m_280509_(endX, y + row, endX + 1, y + row + 1, fringe);
        }
    }

    public static void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color) {
        drawLine(guiGraphics, x1, y1, x2, y2, color, 1);
    }

    /**
     * Walks the longer axis, placing one thickness-sized square per step at the rounded point from
     * m_14179_ with progress i/steps. A line with |dx| = 10 and |dy| = 3 places 11 squares.
     * Coincident endpoints take the early branch, which places a single square and avoids dividing
     * by zero steps.
     */
    public static void drawLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int color, int thickness) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            int startX = x1 - (thickness / 2);
            int startY = y1 - (thickness / 2);
            guiGraphics.m_280509_(startX, startY, startX + thickness, startY + thickness, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float progress = (float) i / (float) steps;
            int x = Math.round(Mth.m_14179_(progress, x1, x2));
            int y = Math.round(Mth.m_14179_(progress, y1, y2));
            int startX = x - (thickness / 2);
            int startY = y - (thickness / 2);
            guiGraphics.m_280509_(startX, startY, startX + thickness, startY + thickness, color);
        }
    }

    /**
     * The 1 px accent is laid over the 2 px base on the same path, so the base only shows beside
     * it; swapping the calls would hide the accent.
     */
    public static void drawDualLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int baseColor, int accentColor) {
        drawLine(guiGraphics, x1, y1, x2, y2, baseColor, 2);
        drawLine(guiGraphics, x1, y1, x2, y2, accentColor, 1);
    }

    public static void drawConnector(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int baseColor, int accentColor) {
        drawDualLine(guiGraphics, x1, y1, x2, y2, baseColor, accentColor);
    }

    /**
     * Follows a cubic Bezier whose two control points sit at 25% and 75% along the chord, shifted
     * 4 px along the normal (-dy, dx)/len, so the curve bows to that side. The curve is sampled
     * roughly every 6 px, with at least 8 segments, and each sample is joined to the previous one
     * with drawDualLine; a 120 px span uses 20 segments.
     */
    public static void drawCurvedConnector(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int baseColor, int accentColor) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // len is held at 1 or more so that identical endpoints don't divide by zero when
        // normalising.
        double len = Math.max(1.0, Math.hypot(dx, dy));
        double c1x = x1 + dx * 0.25 - (dy / len) * 4.0;
        double c1y = y1 + dy * 0.25 + (dx / len) * 4.0;
        double c2x = x1 + dx * 0.75 - (dy / len) * 4.0;
        double c2y = y1 + dy * 0.75 + (dx / len) * 4.0;
        int segments = Math.max(8, (int) (len / 6.0));
        int prevX = x1;
        int prevY = y1;
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            double u = 1.0 - t;
            int x = (int) Math.round(u * u * u * x1 + 3.0 * u * u * t * c1x + 3.0 * u * t * t * c2x + t * t * t * x2);
            int y = (int) Math.round(u * u * u * y1 + 3.0 * u * u * t * c1y + 3.0 * u * t * t * c2y + t * t * t * y2);
            drawDualLine(guiGraphics, prevX, prevY, x, y, baseColor, accentColor);
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Paints a dark translucent disc of the given radius and outlines it with ringColor. It then
     * adds eight 1 px spokes at 45-degree steps, each running from radius-4 to radius+3 so it
     * crosses the ring.
     */
    public static void drawVoidRay(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int ringColor) {
        drawCircle(guiGraphics, centerX - radius, centerY - radius, radius * 2, 0xED10131C);
        drawCircleOutline(guiGraphics, centerX, centerY, radius, ringColor);
        for (int i = 0; i < 8; i++) {
            double angle = (i / 8.0) * Math.PI * 2.0;
            drawLine(guiGraphics,
                centerX + (int) Math.round(Math.cos(angle) * (radius - 4)),
                centerY + (int) Math.round(Math.sin(angle) * (radius - 4)),
                centerX + (int) Math.round(Math.cos(angle) * (radius + 3)),
                centerY + (int) Math.round(Math.sin(angle) * (radius + 3)),
                ringColor
            );
        }
    }

    public static void drawCircleOutline(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        drawArc(guiGraphics, centerX, centerY, radius, 0.0, Math.PI * 2.0, color);
    }

    /**
     * Splits the angular range into max(12, 2*radius) equal steps and joins consecutive rounded
     * points with drawLine; radius 10 gives 20 chords. The previous point is kept unrounded so
     * rounding error doesn't build up. Since screen y grows downward, increasing angles run
     * clockwise on screen.
     */
    public static void drawArc(GuiGraphics guiGraphics, int centerX, int centerY, int radius, double startAngle, double endAngle, int color) {
        int steps = Math.max(12, radius * 2);
        double prevX = centerX + Math.cos(startAngle) * radius;
        double prevY = centerY + Math.sin(startAngle) * radius;
        for (int i = 1; i <= steps; i++) {
            double angle = startAngle + (endAngle - startAngle) * i / steps;
            double x = centerX + Math.cos(angle) * radius;
            double y = centerY + Math.sin(angle) * radius;
            drawLine(guiGraphics, (int) Math.round(prevX), (int) Math.round(prevY), (int) Math.round(x), (int) Math.round(y), color);
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Steps the same way as drawLine, but each square's colour comes from lerpArgb at that step's
     * progress, so the first square is startColor and the last is endColor.
     */
    public static void drawGradientLine(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int startColor, int endColor, int thickness) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            int startX = x1 - (thickness / 2);
            int startY = y1 - (thickness / 2);
            guiGraphics.m_280509_(startX, startY, startX + thickness, startY + thickness, startColor);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float progress = (float) i / (float) steps;
            int color = lerpArgb(startColor, endColor, progress);
            int x = Math.round(x1 + (x2 - x1) * progress);
            int y = Math.round(y1 + (y2 - y1) * progress);
            int startX = x - (thickness / 2);
            int startY = y - (thickness / 2);
            guiGraphics.m_280509_(startX, startY, startX + thickness, startY + thickness, color);
        }
    }

    /**
     * Places eight opaque bars 2 px thick, two per corner: one reaching arm pixels outward
     * horizontally and one reaching arm pixels outward vertically. Both lie just outside the
     * rectangle's edges, so the interior is untouched.
     */
    public static void drawCornerAccents(GuiGraphics guiGraphics, int x, int y, int width, int height, int color, int arm) {
        int accent = opaque(color);
        int x2 = x + width;
        int y2 = y + height;
        guiGraphics.m_280509_(x - arm, y, x, y + 2, accent);
        guiGraphics.m_280509_(x, y - arm, x + 2, y, accent);
        guiGraphics.m_280509_(x2, y, x2 + arm, y + 2, accent);
        guiGraphics.m_280509_(x2 - 2, y - arm, x2, y, accent);
        guiGraphics.m_280509_(x - arm, y2 - 2, x, y2, accent);
        guiGraphics.m_280509_(x, y2, x + 2, y2 + arm, accent);
        guiGraphics.m_280509_(x2, y2 - 2, x2 + arm, y2, accent);
        guiGraphics.m_280509_(x2 - 2, y2, x2, y2 + arm, accent);
    }

    /**
     * Builds a stepped arch from three opaque bars that narrow upward: full width at y, inset by a
     * sixth of the width at y-1, and by a third at y-2. The text sits 4 px in and 4 px down, and a
     * rule at y+15 uses the colour dimmed to 70%.
     */
    public static void drawArchHeader(GuiGraphics guiGraphics, int x, int y, int width, String text, int color) {
        int accent = opaque(color);
        int third = width / 3;
        guiGraphics.m_280509_(x + third, y - 2, x + width - third, y - 1, accent);
        guiGraphics.m_280509_(x + third / 2, y - 1, x + width - third / 2, y, accent);
        guiGraphics.m_280509_(x, y, x + width, y + 1, accent);
        guiGraphics.m_280056_(font(), text, x + 4, y + 4, color, false);
        guiGraphics.m_280509_(x + 4, y + 15, x + width - 4, y + 16, tint(color, 0.7F));
    }

    /**
     * Scanline fill with the even-odd rule. For each row from the lowest to the highest vertex y,
     * it collects where each non-horizontal edge crosses the row, sorts the crossings and fills
     * between consecutive pairs. Arrays shorter than 3, or of unequal length, are ignored.
     */
    public static void fillPolygon(GuiGraphics guiGraphics, int[] xPoints, int[] yPoints, int color) {
        if (xPoints.length < 3 || yPoints.length < 3 || xPoints.length != yPoints.length) {
            return;
        }

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int yPoint : yPoints) {
            minY = Math.min(minY, yPoint);
            maxY = Math.max(maxY, yPoint);
        }

        for (int scanY = minY; scanY <= maxY; scanY++) {
            List<Integer> intersections = new ArrayList<>();
            for (int i = 0; i < xPoints.length; i++) {
                int next = (i + 1) % xPoints.length;
                int x1 = xPoints[i];
                int y1 = yPoints[i];
                int x2 = xPoints[next];
                int y2 = yPoints[next];
                // Horizontal edges are skipped; their rows are covered by the crossings of
                // neighbouring edges.
                if (y1 == y2) {
                    continue;
                }
                int minEdgeY = Math.min(y1, y2);
                int maxEdgeY = Math.max(y1, y2);
                // The half-open range [minEdgeY, maxEdgeY) counts a vertex once where one edge
                // ends and the next continues, keeping crossings paired. No edge matches the row
                // at maxY, so that row gets no span.
                if (scanY < minEdgeY || scanY >= maxEdgeY) {
                    continue;
                }
                double progress = (scanY - y1) / (double) (y2 - y1);
                intersections.add((int) Math.round(x1 + (x2 - x1) * progress));
            }
            intersections.sort(Integer::compareTo);
            for (int i = 0; i + 1 < intersections.size(); i += 2) {
                int startX = intersections.get(i);
                int endX = intersections.get(i + 1);
                // After sorting this test always holds; the +1 makes the right crossing part of
                // the span.
                if (endX >= startX) {
                    guiGraphics.m_280509_(startX, scanY, endX + 1, scanY + 1, color);
                }
            }
        }
    }

    /**
     * Draws a 1 px frame inside the width-by-height box; each corner pixel is covered by two of
     * the four bars.
     */
    public static void drawInnerBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.m_280509_(x, y, x + width, y + 1, color);
        guiGraphics.m_280509_(x, y + height - 1, x + width, y + height, color);
        guiGraphics.m_280509_(x, y, x + 1, y + height, color);
        guiGraphics.m_280509_(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Wraps to the given width (at least 1) with the font's m_92923_ and places the lines
     * lineHeight apart starting at y; lines beyond maxLines are dropped.
     */
    public static void drawWrappedCenteredText(GuiGraphics guiGraphics, Component text, int centerX, int y, int width, int color, int maxLines, int lineHeight) {
        List<FormattedCharSequence> wrapped = font().m_92923_(text, Math.max(1, width));
        for (int i = 0; i < Math.min(maxLines, wrapped.size()); i++) {
            guiGraphics.m_280364_(font(), wrapped.get(i), centerX, y + i * lineHeight, color);
        }
    }

    /**
     * At a snapped scale of 1, within 0.001, the text goes straight to m_280653_. Otherwise the
     * anchor is divided by the scale inside a pose scaled by m_85841_, so it maps back to the
     * requested point; at 0.75, centerX 120 becomes 160. m_85836_ and m_85849_ bracket that change
     * so it doesn't reach later draws.
     */
    public static void drawScaledCenteredText(GuiGraphics guiGraphics, Component text, int centerX, int y, int color, float scale) {
        float snappedScale = snapScale(scale);
        if (Math.abs(snappedScale - 1.0F) < 0.001F) {
            guiGraphics.m_280653_(font(), text, centerX, y, color);
            return;
        }
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(snappedScale, snappedScale, 1.0F);
        guiGraphics.m_280653_(font(), text, Math.round(centerX / snappedScale), Math.round(y / snappedScale), color);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * The shape part of the name comes from nodeShapeName; the path is resolved against the mod
     * namespace by callers such as drawNodeFrame.
     */
    public static String nodeFramePath(boolean diamond, boolean keystone) {
        return "textures/gui/skilltree/node_frame_" + nodeShapeName(diamond, keystone) + ".png";
    }

    /** The frame's glow texture, named like the frame with a {@code _glow} suffix. */
    public static String nodeFrameGlowPath(boolean diamond, boolean keystone) {
        // Same shape part as nodeFramePath, so each frame and its glow stay paired by name.
        return "textures/gui/skilltree/node_frame_" + nodeShapeName(diamond, keystone) + "_glow.png";
    }

    /**
     * A non-null keystoneKey picks a per-keystone gem and ignores diamond. Null falls back to the
     * plain shape gem, which is circle_22 or diamond_30.
     */
    public static String nodeGemPath(boolean diamond, String keystoneKey) {
        if (keystoneKey != null) {
            return "textures/gui/skilltree/node_gem_keystone_" + keystoneKey + ".png";
        }
        return "textures/gui/skilltree/node_gem_" + nodeShapeName(diamond, false) + ".png";
    }

    /**
     * The number in each name matches nodeTextureSize for the same flags.
     */
    public static String nodeShapeName(boolean diamond, boolean keystone) {
        if (diamond) {
            return keystone ? "diamond_40" : "diamond_30";
        }
        return keystone ? "circle_40" : "circle_22";
    }

    /**
     * Edge length in pixels of the source texture. blitCentered uses it as both the sampled region
     * and the full texture size, so the whole square is sampled.
     */
    public static int nodeTextureSize(boolean diamond, boolean keystone) {
        if (diamond) {
            return keystone ? 40 : 30;
        }
        return keystone ? 40 : 22;
    }

    /**
     * Unpacks the ARGB colour into 0..1 floats for RenderSystem.setShaderColor, draws the gem,
     * then resets the shader colour to white so later draws aren't tinted. A colour with no alpha
     * byte gives an alpha of 0.
     */
    public static void drawNodeGem(GuiGraphics guiGraphics, int centerX, int centerY, int size, boolean diamond, String keystoneKey, int color) {
        float alpha = ((color >>> 24) & 0xFF) / 255.0F;
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        ResourceLocation texture = new ResourceLocation("jujutsuaurolith", nodeGemPath(diamond, keystoneKey));
        RenderSystem.setShaderColor(red, green, blue, alpha);
        // Treats a non-null keystoneKey as keystone when choosing the size, the same test
        // nodeGemPath uses for the path.
        blitCentered(guiGraphics, texture, centerX, centerY, size, nodeTextureSize(diamond, keystoneKey != null));
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * No shader colour is set here, so the frame is drawn with whatever colour is current.
     */
    public static void drawNodeFrame(GuiGraphics guiGraphics, int centerX, int centerY, int size, boolean diamond, boolean keystone) {
        ResourceLocation texture = new ResourceLocation("jujutsuaurolith", nodeFramePath(diamond, keystone));
        blitCentered(guiGraphics, texture, centerX, centerY, size, nodeTextureSize(diamond, keystone));
    }

    /**
     * Draws one frame of a horizontal sprite strip of frameCount square frames, each frameSize px,
     * centred and scaled to size. Frame i starts at u = i * frameSize.
     */
    public static void blitStripFrame(GuiGraphics guiGraphics, ResourceLocation sheet, int centerX, int centerY, int size, int frameSize, int frameCount, int frame) {
        guiGraphics.m_280411_(sheet, centerX - size / 2, centerY - size / 2, size, size,
                (float) (frame * frameSize), 0.0F, frameSize, frameSize, frameSize * frameCount, frameSize);
    }

    /**
     * Draws a glow texture centred and tinted with color. As in drawNodeGem, the alpha is taken
     * from the colour as given, and the shader colour is reset to white afterwards.
     */
    public static void drawSilhouetteGlow(GuiGraphics guiGraphics, ResourceLocation texture, int centerX, int centerY, int size, int texSize, int color) {
        float alpha = ((color >>> 24) & 0xFF) / 255.0F;
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // Blend is enabled for this draw and disabled afterwards, so it is left off for later
        // calls even if it was on before.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(red, green, blue, alpha);
        blitCentered(guiGraphics, texture, centerX, centerY, size, texSize);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * The top-left corner is the centre minus half the size with integer division, so an odd size
     * puts the extra pixel right of and below the centre. The full texSize square is stretched to
     * size.
     */
    private static void blitCentered(GuiGraphics guiGraphics, ResourceLocation texture, int centerX, int centerY, int size, int texSize) {
        guiGraphics.m_280411_(texture, centerX - size / 2, centerY - size / 2, size, size,
                0.0F, 0.0F, texSize, texSize, texSize, texSize);
    }

    /**
     * Shows between 1 and 5 pips whatever maxLevel is, and level goes through m_14045_ with bounds
     * 0 and pipCount to give the filled count. Filled pips are solid accent squares; the rest are
     * grey 1 px outlines. Three 4 px pips with spacing 2 span 16 px, starting at centerX-8, with
     * their bottoms on bottomY.
     */
    public static void drawLevelPips(GuiGraphics guiGraphics, int centerX, int bottomY, int level, int maxLevel, int accentColor, int pipSpacing, int pipSize) {
        int pipCount = Math.max(1, Math.min(5, maxLevel));
        int filled = Mth.m_14045_(level, 0, pipCount);
        int totalWidth = pipCount * pipSize + (pipCount - 1) * pipSpacing;
        int startX = centerX - totalWidth / 2;
        for (int i = 0; i < pipCount; i++) {
            int px = startX + i * (pipSize + pipSpacing);
            int py = bottomY - pipSize;
            if (i < filled) {
                guiGraphics.m_280509_(px, py, px + pipSize, py + pipSize, opaque(accentColor));
            } else {
                drawInnerBorder(guiGraphics, px, py, pipSize, pipSize, opaque(0x555D68));
            }
        }
    }

    public static void drawMetricPill(GuiGraphics guiGraphics, int centerX, int y, String text, int accentColor, boolean active) {
        drawMetricPill(guiGraphics, centerX, y, text, accentColor, active, 1.0F);
    }

    /**
     * Width is the scaled text width plus 10, but at least 18. The body is three overlapping fills
     * (inset 3 horizontally, inset 3 vertically, inset 1 all round) that clip the corners, and
     * with translucent fills the overlaps are blended more than once. The border only follows the
     * straight edges. Text sits 1 px below the top.
     */
    public static void drawMetricPill(GuiGraphics guiGraphics, int centerX, int y, String text, int accentColor, boolean active, float textScale) {
        int width = Math.max(18, Math.round(font().m_92895_(text) * textScale) + 10);
        int x = centerX - width / 2;
        int fillColor = active ? 0xD9151B26 : 0xC610151D;
        int borderColor = active ? tint(accentColor, 0.82F) : 0x48546474;
        guiGraphics.m_280509_(x + 3, y, x + width - 3, y + PILL_HEIGHT, fillColor);
        guiGraphics.m_280509_(x, y + 3, x + width, y + PILL_HEIGHT - 3, fillColor);
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 1, y + PILL_HEIGHT - 1, fillColor);
        guiGraphics.m_280509_(x + 3, y, x + width - 3, y + 1, borderColor);
        guiGraphics.m_280509_(x + 3, y + PILL_HEIGHT - 1, x + width - 3, y + PILL_HEIGHT, borderColor);
        guiGraphics.m_280509_(x, y + 3, x + 1, y + PILL_HEIGHT - 3, borderColor);
        guiGraphics.m_280509_(x + width - 1, y + 3, x + width, y + PILL_HEIGHT - 3, borderColor);
        drawScaledCenteredText(guiGraphics, Component.m_237113_(text), centerX, y + 1, active ? 0xF2E7D5 : 0xC7BDAB, textScale);
    }

    /**
     * The background always covers the whole bar, and a non-positive numerator or denominator
     * stops there. Otherwise the fill is width*num/den rounded and capped to [0, width]; width 50
     * at 3/8 gives round(18.75) = 19 px.
     */
    public static void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, int fractionNumerator, int fractionDenominator, int fillColor, int bgColor) {
        guiGraphics.m_280509_(x, y, x + width, y + height, bgColor);
        if (fractionDenominator <= 0 || fractionNumerator <= 0) {
            return;
        }
        int fillWidth = Math.round((float) width * (float) fractionNumerator / (float) fractionDenominator);
        fillWidth = Math.max(0, Math.min(width, fillWidth));
        guiGraphics.m_280509_(x, y, x + fillWidth, y + height, fillColor);
    }

    /**
     * Notches the top corners by 6 px by pairing a narrow full-height fill with a full-width fill
     * starting 6 px down, and outlines each part with drawInnerBorder, so the outlines also cross
     * inside the tab. A rule 4 px below the top is inset 8 px on each side.
     */
    public static void drawTopTab(GuiGraphics guiGraphics, int x, int y, int width, int height, int accentColor, boolean active) {
        int fillColor = active ? 0xE4171B24 : 0xD1141820;
        int borderColor = active ? tint(accentColor, 0.72F) : 0x4F586678;
        int cut = 6;
        guiGraphics.m_280509_(x + cut, y, x + width - cut, y + height, fillColor);
        guiGraphics.m_280509_(x, y + cut, x + width, y + height - 1, fillColor);
        drawInnerBorder(guiGraphics, x + cut, y, width - cut * 2, height, borderColor);
        drawInnerBorder(guiGraphics, x, y + cut, width, height - cut, borderColor);
        guiGraphics.m_280509_(x + 8, y + 4, x + width - 8, y + 5, borderColor);
    }

    public static void drawSectionHeader(GuiGraphics guiGraphics, int x, int y, String text, int color) {
        // The short form always underlines.
        drawSectionHeader(guiGraphics, x, y, text, color, true);
    }

    /**
     * The underline is at y+9, as wide as the text's pixel width, and opaque even when color is
     * translucent.
     */
    public static void drawSectionHeader(GuiGraphics guiGraphics, int x, int y, String text, int color, boolean underline) {
        guiGraphics.m_280488_(font(), text, x, y, color);
        if (underline) {
            guiGraphics.m_280509_(x, y + 9, x + font().m_92895_(text), y + 10, opaque(color));
        }
    }

    /**
     * The radius is capped at half the shorter side; 0 gives a plain fill. Otherwise it builds a
     * 20-point polygon, five points per quarter-circle corner, starting at the top-left and
     * running clockwise on screen, and passes it to fillPolygon. The right-side centres use
     * width-1 because fillPolygon includes the right crossing, so the shape still ends at x+width.
     * The bottom needs no such offset, since fillPolygon leaves the lowest row empty.
     */
    public static void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int width, int height, int radius, int color) {
        int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        if (r <= 0) {
            guiGraphics.m_280509_(x, y, x + width, y + height, color);
            return;
        }
        int[] cornerX = {x + r, x + width - 1 - r, x + width - 1 - r, x + r};
        int[] cornerY = {y + r, y + r, y + height - r, y + height - r};
        double[] cornerStart = {Math.PI, Math.PI * 3.0 / 2.0, 0.0, Math.PI / 2.0};
        List<Integer> xPoints = new ArrayList<>();
        List<Integer> yPoints = new ArrayList<>();
        int stepsPerCorner = 4;
        for (int c = 0; c < 4; c++) {
            for (int i = 0; i <= stepsPerCorner; i++) {
                double angle = cornerStart[c] + (Math.PI / 2.0) * i / stepsPerCorner;
                xPoints.add(cornerX[c] + (int) Math.round(Math.cos(angle) * r));
                yPoints.add(cornerY[c] + (int) Math.round(Math.sin(angle) * r));
            }
        }
        fillPolygon(guiGraphics, xPoints.stream().mapToInt(Integer::intValue).toArray(),
                yPoints.stream().mapToInt(Integer::intValue).toArray(), color);
    }

    /**
     * Splits the height into at most 32 integer bands and colours band i with lerpArgb at
     * i/(steps-1), so the first band is topColor and the last is bottomColor; height 64 gives 32
     * bands of 2 px. The y1 > y0 test drops the single band when height is 0 or negative.
     */
    public static void fillVerticalGradient(GuiGraphics guiGraphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        int steps = Math.max(1, Math.min(height, 32));
        for (int i = 0; i < steps; i++) {
            float t = steps <= 1 ? 0.0F : i / (float) (steps - 1);
            int color = lerpArgb(topColor, bottomColor, t);
            int y0 = y + (int) ((float) (height * i) / steps);
            int y1 = y + (int) ((float) (height * (i + 1)) / steps);
            if (y1 > y0) {
                guiGraphics.m_280509_(x, y0, x + width, y1, color);
            }
        }
    }

    /**
     * Stacks three discs from largest to smallest: radius+8 at a quarter of the colour's alpha,
     * radius+4 at half, and radius at full. The translucent layers pile up toward the centre.
     */
    public static void drawSoftGlow(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        int rgb = color & 0xFFFFFF;
        int baseAlpha = (color >> 24) & 0xFF;
        int[] spreads = {8, 4, 0};
        float[] alphas = {0.25F, 0.50F, 1.00F};
        for (int i = 0; i < spreads.length; i++) {
            int alpha = Math.round(baseAlpha * alphas[i]);
            int outer = radius + spreads[i];
            drawCircle(guiGraphics, centerX - outer, centerY - outer, outer * 2, (alpha << 24) | rgb);
        }
    }

    /**
     * The small-node form of drawSoftGlow: three layers spaced by SkillTreeShared.GLOW_HALO_SPREAD
     * with the same 25%, 50% and 100% alphas, as discs or, for diamond nodes, as diamonds.
     */
    public static void drawSoftHalo(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color, boolean diamond) {
        int rgb = color & 0xFFFFFF;
        int baseAlpha = (color >> 24) & 0xFF;
        int spread = SkillTreeShared.GLOW_HALO_SPREAD;
        int[] spreads = {spread * 2, spread, 0};
        float[] alphas = {0.25F, 0.50F, 1.00F};
        for (int i = 0; i < spreads.length; i++) {
            int layerColor = (Math.round(baseAlpha * alphas[i]) << 24) | rgb;
            int outer = radius + spreads[i];
            // A diamond layer is a four-point polygon whose vertices sit outer pixels above, right
            // of, below and left of the centre.
            if (diamond) {
                fillPolygon(guiGraphics,
                        new int[]{centerX, centerX + outer, centerX, centerX - outer},
                        new int[]{centerY - outer, centerY, centerY + outer, centerY},
                        layerColor);
            } else {
                drawCircle(guiGraphics, centerX - outer, centerY - outer, outer * 2, layerColor);
            }
        }
    }

    /**
     * Interpolates alpha, red, green and blue separately and rounds each one; halfway from
     * 0xFF000000 to 0x00FFFFFF gives 0x80808080.
     */
    private static int lerpArgb(int from, int to, float t) {
        int a = Math.round(lerpChannel((from >> 24) & 0xFF, (to >> 24) & 0xFF, t));
        int r = Math.round(lerpChannel((from >> 16) & 0xFF, (to >> 16) & 0xFF, t));
        int g = Math.round(lerpChannel((from >> 8) & 0xFF, (to >> 8) & 0xFF, t));
        int b = Math.round(lerpChannel(from & 0xFF, to & 0xFF, t));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static float lerpChannel(int from, int to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Read from the running client on each call rather than cached.
     */
    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }
}
