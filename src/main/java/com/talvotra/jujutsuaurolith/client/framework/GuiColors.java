/*
 * Holds the color constants for the client menus. Values with eight hex digits, such as BG
 * 0xF0121419, carry an alpha byte, while six-digit values such as SEPARATOR and the STAT_ entries
 * have an alpha byte of zero.
 */
package com.talvotra.jujutsuaurolith.client.framework;

/** Color palette shared by the client menus. */
public interface GuiColors {
	int BG                   = 0xF0121419;
	int BORDER               = 0xFF3A3F48;
	int ROW_HOVER            = 0x308090A0;
	int TEXT_PRIMARY         = 0xFFD0D4DC;
	int TEXT_SECONDARY       = 0xFF6A7280;
	int TEXT_DIM             = 0xFF484E58;
	int SEPARATOR            = 0x202428;
	int ACCENT               = 0xFF7090B0;
	/**
	 * Low alpha (0x30) over white, so drawing this only lightens whatever lies beneath it.
	 */
	int BTN_HOVER            = 0x30FFFFFF;
	int STAT_BARRIER         = 0x6E8FB7;
	int STAT_PHYSICAL        = 0xA55A5A;
	int STAT_CURSE_ENERGY    = 0x6B66B3;
	int STAT_INNATE_TECHNIQUE = 0xB08A4A;
	int STAT_REVERSE_CURSE_TECHNIQUE = 0x5E9E8B;
	int ACCENT_GOLD          = 0xB78B49;
	int NODE_LOCKED          = 0x555D68;
	int PANEL_FILL           = 0xF0141A24;
	int PANEL_BORDER         = 0x25486382;

	/**
	 * A second, flat palette; its members have zero alpha except FLAT_NODE_HIT (0x15), and
	 * FLAT_WARM has the same value as ACCENT_GOLD.
	 */
	int FLAT_BG              = 0x0E1116;
	int FLAT_PANEL           = 0x131820;
	int FLAT_PANEL_ALT       = 0x171D26;
	int FLAT_BORDER          = 0x2A313C;
	int FLAT_BORDER_SOFT     = 0x1E242D;
	int FLAT_TEXT            = 0xD9DEE6;
	int FLAT_TEXT_DIM        = 0x8A9198;
	int FLAT_WARM            = 0xB78B49;
	int FLAT_STATE_LOCKED    = 0x2A3038;
	int FLAT_STATE_AVAILABLE = 0x4A5562;
	int FLAT_NODE_HIT        = 0x15FFFFFF;
}
