/*
 * Builds hover cards for skill-tree nodes, the center node and attribute vertices, then lays out
 * and draws them as a floating panel. The build methods put together a title and a flat list of
 * body lines. Section headers go into that list as plain text lines that start with a marker
 * character, not as a separate type. At draw time, the body is wrapped and flattened into render
 * entries, and any line starting with the marker becomes a divider. The panel is then sized,
 * placed beside the anchor, clamped into the content rect, and painted with an eased scale and
 * alpha.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNodeCurrency;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSnapshot;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Builds and draws the shared floating tooltip-style panel used by skill-tree
 * hovers.
 *
 * <p>This is the client-side "card renderer" for the tree. Callers decide what
 * information is relevant, then this class turns that intent into a styled
 * overlay with animation and section formatting.</p>
 */
public final class SkillTreeHoverPanel {
	/**
	 * The panel never gets narrower than this, even when every text line is short.
	 */
	public static final int MIN_WIDTH = 112;
	/**
	 * Titles, body lines and divider labels are wrapped to this pixel width, so text alone never
	 * makes the panel wider than this plus the padding.
	 */
	public static final int MAX_TEXT_WIDTH = 168;
	public static final int PADDING_X = 10;
	public static final int PADDING_Y = 8;
	public static final int OFFSET = 12;
	public static final int LINE_HEIGHT = 10;
	public static final int SECTION_GAP = 6;
	public static final float ANIMATION_SPEED = 0.22F;
	/**
	 * A body line whose text starts with this prefix is drawn as a section divider. Any text after
	 * the prefix becomes the divider's label.
	 */
	public static final String DIVIDER_MARKER = "\u001E";

	private SkillTreeHoverPanel() {
	}

	/**
	 * Builds the hover card for a specific skill-tree node.
	 *
	 * <p>Gathers dynamic stat breakdowns, next-rank previews, requirements, and
	 * state text from the current snapshot.</p>
	 */
	public static HoverCard createCard(SkillTreeSnapshot snapshot, SkillTreeNode node, boolean concealed, StateLineProvider stateLine) {
		int accent = node.tree().color();
		int level = snapshot.nodeLevel(node);
		// A node counts as owned once its level is above zero. It counts as maxed once its level
		// reaches or passes its max level.
		boolean owned = level > 0;
		boolean maxed = level >= node.maxLevel();
		Component titleLine = concealed
			? obfuscated(Component.m_237115_(node.translationKey()))
			: stylizeTreeTitle(Component.m_237115_(node.translationKey()), accent);
		List<Component> bodyLines = new ArrayList<>();

		// Concealed nodes show only their hidden description and the requirements. They get no
		// state line, level counter or current/next sections.
		if (concealed) {
			bodyLines.add(obfuscated(Component.m_237115_(node.descriptionTranslationKey())));
			addRequirements(bodyLines, snapshot, node);
			return new HoverCard(titleLine, bodyLines, accent);
		}

		bodyLines.add(Component.m_237115_(node.descriptionTranslationKey()));
		// The caller supplies the state line, so each screen can word owned and maxed states its
		// own way.
		bodyLines.add(stateLine.stateLine(node, owned, maxed));
		bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_current"));
		addNodeDetails(bodyLines, snapshot, node);
		// The counter only appears for nodes with more than one rank, for example "2/3".
		// Single-rank nodes skip it.
		if (node.maxLevel() > 1) {
			bodyLines.add(Component.m_237113_(snapshot.nodeLevel(node) + "/" + node.maxLevel()));
		}

		bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_next"));
		// A maxed node shows only the maxed note under "next". Otherwise the preview is computed
		// for the level one above the current one, followed by what that rank costs and needs.
		if (maxed) {
			bodyLines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.next_rank_maxed")
				.m_130938_(style -> style.m_178520_(0xD3C7B5)));
		} else {
			addNextRankDetails(bodyLines, snapshot, node, level + 1);
			addRequirements(bodyLines, snapshot, node);
		}

		return new HoverCard(titleLine, bodyLines, accent);
	}

	/**
	 * Builds the special hover card shown for the center skill tree node, which
	 * summarizes the current player grade and derived center-point effects.
	 */
	public static HoverCard createCenterCard(SkillTreeSnapshot snapshot, String grade) {
		List<Component> body = new ArrayList<>();
		body.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.center_grade", grade)
			.m_130938_(style -> style.m_178520_(0xD9DEE6)));
		List<Component> readout = SkillTreePassiveService.describeCenterOverviewStats(snapshot);
		// The "current" header is added only when there is something under it, so a snapshot with
		// no center stats gives a card with just the grade line.
		if (!readout.isEmpty()) {
			body.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_current"));
			body.addAll(readout);
		}
		return new HoverCard(
			Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.center_body_and_soul"),
			body,
			0xB78B49
		);
	}

	/**
	 * Builds the hover card for a top-level attribute vertex, showing its current
	 * passive benefits, or a locked placeholder while the root is concealed.
	 */
	public static HoverCard createVertexCard(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		int accent = stat.color();
		// While the root is concealed, the vertex card shows a hidden title and a single red
		// locked line, with no stat readout.
		if (SkillTreeRules.isRootConcealed(snapshot, stat)) {
			return new HoverCard(
				obfuscated(Component.m_237113_("???")),
				List.of(
					Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.state_locked")
						.m_130938_(style -> style.m_178520_(0xD35A5A))
				),
				accent
			);
		}

		List<Component> body = new ArrayList<>();
		List<Component> readout = SkillTreePassiveService.describePassiveBenefits(snapshot, stat);
		if (!readout.isEmpty()) {
			body.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_current"));
			body.addAll(readout);
		}
		return new HoverCard(stylizeTreeTitle(Component.m_237115_(stat.translationKey()), accent), body, accent);
	}

	/**
	 * Lays out and renders a previously-built hover card beside its anchor point.
	 *
	 * <p>The panel is clamped to the visible content rect and animated with a
	 * small eased scale/alpha curve.</p>
	 */
	public static void draw(GuiGraphics guiGraphics, Font font, SkillTreeShared.Rect content, HoverCard card,
							int anchorCx, int anchorCy, float animationProgress) {
		// Pass one measures everything. textWidth ends up as the widest wrapped title line,
		// divider label or body line.
		List<FormattedCharSequence> titleLines = font.m_92923_(card.title(), MAX_TEXT_WIDTH);
		List<HoverBodyEntry> bodyEntries = new ArrayList<>();
		int textWidth = 0;
		for (FormattedCharSequence line : titleLines) {
			textWidth = Math.max(textWidth, font.m_92724_(line));
		}

		for (Component body : card.body()) {
			if (isDividerMarker(body)) {
				FormattedCharSequence dividerLabel = null;
				String dividerLabelText = getDividerLabel(body);
				if (!dividerLabelText.isBlank()) {
					// Only the first wrapped line of a divider label is kept. Any label text past
					// MAX_TEXT_WIDTH is dropped.
					dividerLabel = font.m_92923_(Component.m_237113_(dividerLabelText), MAX_TEXT_WIDTH).get(0);
					textWidth = Math.max(textWidth, font.m_92724_(dividerLabel));
				}
				bodyEntries.add(HoverBodyEntry.separator(dividerLabel));
				continue;
			}
			// Each body line is colored by its top-level style color, or by the default cream
			// color when that is unset. Every wrapped piece of the line gets that one color.
			int lineColor = body.m_7383_().m_131135_() != null ? body.m_7383_().m_131135_().m_131265_() : 0xD3C7B5;
			List<FormattedCharSequence> wrapped = font.m_92923_(body, MAX_TEXT_WIDTH);
			for (FormattedCharSequence line : wrapped) {
				bodyEntries.add(HoverBodyEntry.text(line, lineColor));
				textWidth = Math.max(textWidth, font.m_92724_(line));
			}
		}

		// Example: a widest line of 150 px gives 150 + 20 = 170, while any width up to 92 px gives
		// MIN_WIDTH 112.
		int panelWidth = Math.max(MIN_WIDTH, textWidth + PADDING_X * 2);
		int titleHeight = titleLines.size() * LINE_HEIGHT;
		int bodyHeight = 0;
		for (HoverBodyEntry entry : bodyEntries) {
			if (entry.isDivider()) {
				// A labeled divider takes a full text line of height. An unlabeled one takes only
				// SECTION_GAP. These heights must match how far the drawing loop advances drawY.
				bodyHeight += entry.line() != null ? LINE_HEIGHT : SECTION_GAP;
			} else {
				bodyHeight += LINE_HEIGHT;
			}
		}
		// The 8 px gap below the title is reserved only when a body exists. Example: 1 title line,
		// 3 text lines and 1 labeled divider give 16 + 10 + 8 + 40 = 74.
		int dividerGap = bodyEntries.isEmpty() ? 0 : 8;
		int panelHeight = PADDING_Y * 2 + titleHeight + dividerGap + bodyHeight;

		// The panel moves to the anchor's left when placing it on the right would pass within 6 px
		// of the content's right edge. Example: anchor 300, width 120, content spanning 0 to 360:
		// 300 + 60 + 12 = 372 > 354, so the panel flips and its center becomes 228.
		boolean flipLeft = anchorCx + panelWidth / 2.0D + OFFSET > content.x() + content.width() - 6;
		int panelCenterX = flipLeft
			? (int) Math.round(anchorCx - panelWidth / 2.0D - OFFSET)
			: (int) Math.round(anchorCx + panelWidth / 2.0D + OFFSET);
		int panelCenterY = anchorCy;
		// The top-left corner is clamped so the panel keeps a 6 px margin inside the content rect.
		// The panel stays vertically centered on the anchor where it fits.
		int x = Mth.m_14045_(panelCenterX - panelWidth / 2, content.x() + 6,
			content.x() + content.width() - panelWidth - 6);
		int y = Mth.m_14045_(panelCenterY - panelHeight / 2, content.y() + 6,
			content.y() + content.height() - panelHeight - 6);

		// This is the smoothstep curve 3t² − 2t³. A progress of 0 gives 0, 1 gives 1, and 0.5
		// gives 0.5, with the slope flattening at both ends. The result drives the scale from 0.92
		// to 1 and the alpha from 0.30 to 1.
		float eased = animationProgress * animationProgress * (3.0F - animationProgress * 2.0F);
		float scale = Mth.m_14179_(eased, 0.92F, 1.0F);
		float alpha = Mth.m_14179_(eased, 0.30F, 1.0F);
		int accent = card.accentColor();

		// The transform state saved here is restored at the end of the method, so the depth lift
		// and the scale don't carry into later drawing.
		guiGraphics.m_280168_().m_85836_();
		guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
		// Moving to the panel center, scaling, then moving back makes the panel grow around its
		// own center instead of its top-left corner.
		guiGraphics.m_280168_().m_252880_(x + panelWidth / 2.0F, y + panelHeight / 2.0F, 0.0F);
		guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
		guiGraphics.m_280168_().m_252880_(-(x + panelWidth / 2.0F), -(y + panelHeight / 2.0F), 0.0F);
		// Three stacked fills make the panel: a shadow 2 px outside it, the body, and an inner
		// face inset by 1 px. Every color is multiplied by the animation alpha.
		guiGraphics.m_280509_(x - 2, y - 2, x + panelWidth + 2, y + panelHeight + 2, SkillTreeRenderer.withAlpha(0xB2050910, alpha));
		guiGraphics.m_280509_(x, y, x + panelWidth, y + panelHeight, SkillTreeRenderer.withAlpha(0xFC10151D, alpha));
		guiGraphics.m_280509_(x + 1, y + 1, x + panelWidth - 1, y + panelHeight - 1, SkillTreeRenderer.withAlpha(0xF0171E29, alpha));
		SkillTreeRenderer.drawInnerBorder(guiGraphics, x, y, panelWidth, panelHeight,
			SkillTreeRenderer.withAlpha(SkillTreeRenderer.tint(accent, 0.68F), alpha));
		SkillTreeRenderer.drawInnerBorder(guiGraphics, x + 3, y + 3, panelWidth - 6, panelHeight - 6,
			SkillTreeRenderer.withAlpha(0x2736475E, alpha));

		// The accent rule sits 2 px below the last title line. It is drawn only when a body
		// follows, which matches the gap reserved during sizing.
		int dividerY = y + PADDING_Y + titleHeight + 2;
		if (!bodyEntries.isEmpty()) {
			guiGraphics.m_280509_(x + PADDING_X, dividerY, x + panelWidth - PADDING_X, dividerY + 1,
				SkillTreeRenderer.withAlpha(SkillTreeRenderer.tint(accent, 0.82F), alpha));
		}

		int drawY = y + PADDING_Y;
		for (int titleIndex = 0; titleIndex < titleLines.size(); titleIndex++) {
			FormattedCharSequence line = titleLines.get(titleIndex);
			guiGraphics.m_280649_(font, line, x + PADDING_X, drawY, SkillTreeRenderer.withAlpha(0xF1E5D2, alpha), false);
			drawY += LINE_HEIGHT;
		}

		if (!bodyEntries.isEmpty()) {
			// The body starts 4 px below the title, inside the 8 px gap reserved above.
			drawY += 4;
		}

		for (HoverBodyEntry entry : bodyEntries) {
			if (entry.isDivider()) {
				// An unlabeled divider is a 1 px accent line, drawn one pixel below the current
				// row and inset 2 px past the padding.
				if (entry.line() == null) {
					int sectionDividerY = drawY + 1;
					guiGraphics.m_280509_(x + PADDING_X + 2, sectionDividerY, x + panelWidth - PADDING_X - 2, sectionDividerY + 1,
						SkillTreeRenderer.withAlpha(SkillTreeRenderer.tint(accent, 0.68F), alpha));
					drawY += SECTION_GAP;
				} else {
					int labelWidth = font.m_92724_(entry.line());
					// The label is centered across the whole panel. The side lines stop 6 px from
					// it and are drawn only when their span is positive, so a label wide enough to
					// touch the padding gets no side lines.
					int labelX = x + (panelWidth - labelWidth) / 2;
					int lineY = drawY + 4;
					int leftLineStart = x + PADDING_X + 2;
					int leftLineEnd = labelX - 6;
					int rightLineStart = labelX + labelWidth + 6;
					int rightLineEnd = x + panelWidth - PADDING_X - 2;
					if (leftLineEnd > leftLineStart) {
						guiGraphics.m_280509_(leftLineStart, lineY, leftLineEnd, lineY + 1,
							SkillTreeRenderer.withAlpha(SkillTreeRenderer.tint(accent, 0.68F), alpha));
					}
					if (rightLineEnd > rightLineStart) {
						guiGraphics.m_280509_(rightLineStart, lineY, rightLineEnd, lineY + 1,
							SkillTreeRenderer.withAlpha(SkillTreeRenderer.tint(accent, 0.68F), alpha));
					}
					guiGraphics.m_280649_(font, entry.line(), labelX, drawY, SkillTreeRenderer.withAlpha(0xD8CCBA, alpha), false);
					drawY += LINE_HEIGHT;
				}
				continue;
			}
			guiGraphics.m_280649_(font, entry.line(), x + PADDING_X, drawY, SkillTreeRenderer.withAlpha(entry.color(), alpha), false);
			drawY += LINE_HEIGHT;
		}
		guiGraphics.m_280168_().m_85849_();
	}

	/**
	 * Adds a one-line preview of the bonus at nextLevel for the five nodes listed in the switch.
	 * Any other node adds nothing here. For OUTPUT, the value is the next level times 10, so a
	 * next level of 3 shows 30.
	 */
	private static void addNextRankDetails(List<Component> bodyLines, SkillTreeSnapshot snapshot, SkillTreeNode node, int nextLevel) {
		int statColor = node.tree().color();
		switch (node) {
			case FASTER_CE_REGEN -> bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.passive_ce_regen_increase", SkillTreePassiveService.getFasterCeRegenIncreasePercent(nextLevel))
				.m_130938_(style -> style.m_178520_(SkillTreeRenderer.tint(statColor, 0.92F))));
			case REDUCED_COST -> bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.passive_reduced_cost", SkillTreePassiveService.getReducedCostPercent(nextLevel))
				.m_130938_(style -> style.m_178520_(SkillTreeRenderer.tint(statColor, 0.92F))));
			case HEALING_EFFICIENCY -> {
				double fatigueReduction = SkillTreePassiveService.getFullRctFatigueReduction(
					snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE),
					nextLevel);
				// The fatigue reduction is rounded to a whole percent; for example 12.5 becomes
				// 13.
				int pct = (int) Math.round(fatigueReduction);
				bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.node_healing_fatigue_reduction", pct)
					.m_130938_(style -> style.m_178520_(0x8FC6E8)));
			}
			case OUTPUT ->
				bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.passive_output", nextLevel * 10)
					.m_130938_(style -> style.m_178520_(SkillTreeRenderer.tint(statColor, 0.92F))));
			case CONTROL -> bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.passive_control", SkillTreePassiveService.getCurseEnergyMaxPerPoint(nextLevel))
				.m_130938_(style -> style.m_178520_(SkillTreeRenderer.tint(statColor, 0.92F))));
		}
	}

	/**
	 * Collects a line for the parent unlock, up to two stat thresholds, and the currency cost of
	 * the next level. Each line is colored by whether it is met. The header is added only when at
	 * least one requirement exists.
	 */
	private static void addRequirements(List<Component> bodyLines, SkillTreeSnapshot snapshot, SkillTreeNode node) {
		List<Component> requirements = new ArrayList<>();
		SkillTreeNode unlockParent = node.unlockParent();
		if (unlockParent != null) {
			requirements.add(styleRequirement(
				Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.requirement_parent", Component.m_237115_(unlockParent.translationKey())),
				snapshot.nodeLevel(unlockParent) > 0));
		}
		// Stat thresholds are shown only while the node can still rank up, and they are checked
		// for the next level. At level 0 the first-rank wording is used; for example, level 0
		// checks the points required for level 1. Any higher level uses the next-rank wording.
		if (node.requiredStat() != null && snapshot.nodeLevel(node) < node.maxLevel()) {
			int requirementLevel = snapshot.nodeLevel(node) + 1;
			String requirementKey = snapshot.nodeLevel(node) <= 0
				? "screen.jujutsucraft_aurelionite.skilltree.requirement"
				: "screen.jujutsucraft_aurelionite.skilltree.requirement_next";
			requirements.add(styleRequirement(
				Component.m_237110_(requirementKey, node.requiredStatPointsForLevel(requirementLevel), Component.m_237115_(node.requiredStat().translationKey())),
				snapshot.statValue(node.requiredStat()) >= node.requiredStatPointsForLevel(requirementLevel)));
		}
		if (node.secondRequiredStat() != null && snapshot.nodeLevel(node) < node.maxLevel()) {
			int requirementLevel = snapshot.nodeLevel(node) + 1;
			String requirementKey = snapshot.nodeLevel(node) <= 0
				? "screen.jujutsucraft_aurelionite.skilltree.requirement"
				: "screen.jujutsucraft_aurelionite.skilltree.requirement_next";
			requirements.add(styleRequirement(
				Component.m_237110_(requirementKey, node.secondRequiredStatPointsForLevel(requirementLevel), Component.m_237115_(node.secondRequiredStat().translationKey())),
				snapshot.statValue(node.secondRequiredStat()) >= node.secondRequiredStatPointsForLevel(requirementLevel)));
		}

		int targetLevel = snapshot.nodeLevel(node) + 1;
		// One line is added for each cost entry the node reports for the next level, and each is
		// checked against the snapshot's balances.
		for (SkillTreeNode.CurrencyCost cost : node.nodeCost(targetLevel)) {
			requirements.add(styleRequirement(
				Component.m_237110_(currencyKey(cost), cost.amount()),
				hasNodeCost(snapshot, cost)));
		}

		if (!requirements.isEmpty()) {
			bodyLines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.requirements_header")
				.m_130938_(style -> style.m_131162_(true).m_178520_(0xE5D8C2)));
			bodyLines.addAll(requirements);
		}
	}

	/**
	 * The healing node shows its current fatigue reduction and returns. OUTPUT and CONTROL show
	 * the base curse-energy benefits and their own changes, each under its own divider when it has
	 * lines. Other nodes add nothing.
	 */
	private static void addNodeDetails(List<Component> bodyLines, SkillTreeSnapshot snapshot, SkillTreeNode node) {
		if (node == SkillTreeNode.HEALING_EFFICIENCY) {
			int rctPoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
			int healingEffLevel = snapshot.nodeLevel(SkillTreeNode.HEALING_EFFICIENCY);
			double fatigueReduction = SkillTreePassiveService.getFullRctFatigueReduction(rctPoints, healingEffLevel);
			int pct = (int) Math.round(fatigueReduction);
			bodyLines.add(Component.m_237110_("screen.jujutsucraft_aurelionite.skilltree.node_healing_fatigue_reduction", pct)
				.m_130938_(style -> style.m_178520_(0x8FC6E8)));
			return;
		}

		if (node == SkillTreeNode.OUTPUT) {
			List<Component> baseStats = SkillTreePassiveService.describeBasePassiveBenefits(snapshot, SkillTreeStat.CURSE_ENERGY);
			if (!baseStats.isEmpty()) {
				bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_base"));
				bodyLines.addAll(baseStats);
			}
			List<Component> outputStats = SkillTreePassiveService.describeOutputPassiveBenefits(snapshot);
			if (!outputStats.isEmpty()) {
				bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_changes"));
				bodyLines.addAll(outputStats);
			}
			return;
		}

		if (node == SkillTreeNode.CONTROL) {
			List<Component> baseStats = SkillTreePassiveService.describeBasePassiveBenefits(snapshot, SkillTreeStat.CURSE_ENERGY);
			if (!baseStats.isEmpty()) {
				bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_base"));
				bodyLines.addAll(baseStats);
			}
			List<Component> controlStats = SkillTreePassiveService.describeControlPassiveBenefits(snapshot);
			if (!controlStats.isEmpty()) {
				bodyLines.add(dividerMarker("screen.jujutsucraft_aurelionite.skilltree.section_changes"));
				bodyLines.addAll(controlStats);
			}
		}
	}

	private static Component styleRequirement(Component component, boolean met) {
		// Met requirements keep the normal cream color, and unmet ones turn red.
		return component.m_6881_().m_130938_(style -> style.m_178520_(met ? 0xD3C7B5 : 0xD35A5A));
	}

	private static String currencyKey(SkillTreeNode.CurrencyCost cost) {
		// Any currency other than SKILL_POINT, including NONE, uses the insight wording.
		return cost.currency() == SkillTreeNodeCurrency.SKILL_POINT
			? "screen.jujutsucraft_aurelionite.skilltree.requirement_skill_point"
			: "screen.jujutsucraft_aurelionite.skilltree.requirement_insight";
	}

	private static boolean hasNodeCost(SkillTreeSnapshot snapshot, SkillTreeNode.CurrencyCost cost) {
		return switch (cost.currency()) {
			// A NONE cost always counts as met, whatever the amount.
			case NONE -> true;
			case INSIGHT -> snapshot.insight() >= cost.amount();
			case SKILL_POINT -> snapshot.skillPoints() >= cost.amount();
		};
	}

	private static Component stylizeTreeTitle(Component title, int accent) {
		return title.m_6881_().m_130938_(style -> style.m_178520_(accent).m_131136_(true).m_131155_(true));
	}

	private static Component obfuscated(Component component) {
		return component.m_6881_().m_130944_(ChatFormatting.OBFUSCATED, ChatFormatting.GRAY);
	}

	private static MutableComponent dividerMarker(String translationKey) {
		// The label text is resolved to a plain string when the card is built, and any style is
		// lost, because draw() only reads the text after the marker.
		return Component.m_237113_(DIVIDER_MARKER + Component.m_237115_(translationKey).getString());
	}

	private static boolean isDividerMarker(Component component) {
		// Any body line whose resolved text starts with the marker is treated as a divider, even
		// if it was not made by dividerMarker.
		return component.getString().startsWith(DIVIDER_MARKER);
	}

	private static String getDividerLabel(Component component) {
		String raw = component.getString();
		// Non-marker lines give an empty label. A marker with nothing after it also gives a blank
		// label, which draw() renders as an unlabeled rule.
		if (!raw.startsWith(DIVIDER_MARKER)) {
			return "";
		}
		return raw.substring(DIVIDER_MARKER.length());
	}

	/**
	 * Renderable content model for a hover card.
	 *
	 * <p>Callers supply semantic lines here; the shared renderer then wraps,
	 * lays out, animates, and colors them.</p>
	 */
	public record HoverCard(Component title, List<Component> body, int accentColor) {
	}

	/** Flattened render entry after wrapping card body lines to the maximum text width. */
	public record HoverBodyEntry(FormattedCharSequence line, int color, boolean isDivider) {
		/**
		 * A null label makes a plain rule. The color field is not read for dividers.
		 */
		public static HoverBodyEntry separator(FormattedCharSequence label) {
			return new HoverBodyEntry(label, 0, true);
		}

		public static HoverBodyEntry text(FormattedCharSequence line, int color) {
			return new HoverBodyEntry(line, color, false);
		}
	}

	/** Screen-specific state-line supplier used by normal node hover cards. */
	@FunctionalInterface
	public interface StateLineProvider {
		Component stateLine(SkillTreeNode node, boolean owned, boolean maxed);
	}

	/** Hover identity for a node, or none, with a string key. */
	public record HoverTarget(SkillTreeNode node) {
		public static HoverTarget none() {
			return new HoverTarget(null);
		}

		public boolean isNone() {
			return node == null;
		}

		public String key() {
			// Gives "none" when no node is set, otherwise "node:" plus the enum name, for example
			// "node:OUTPUT".
			return node == null ? "none" : "node:" + node.name();
		}
	}
}
