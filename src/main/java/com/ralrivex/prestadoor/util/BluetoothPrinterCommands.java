package com.ralrivex.prestadoor.util;

/**
 * ESC/POS command bytes that BluetoothPrinter sends between the receipt's text.
 */
public class BluetoothPrinterCommands {

	// LF: print the buffer and feed one line
	public static final byte[] FEED_LINE = {10};

	// ESC a n: justification, 0 left, 1 centre, 2 right
	public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};
	public static final byte[] ESC_ALIGN_CENTER = {0x1B, 0x61, 0x01};
	public static final byte[] ESC_ALIGN_RIGHT = {0x1B, 0x61, 0x02};

	// ESC r 0: print colour back to the default (black)
	public static final byte[] ESC_FONT_COLOR_DEFAULT = {0x1B, 0x72, 0x00};

	// FS ! 0 and ESC ! 0: character print modes (font, size, emphasis) back to the default
	public static final byte[] FS_FONT_ALIGN = {0x1C, 0x21, 0x00, 0x1B, 0x21, 0x00};

	// ESC E 0: emphasized (bold) off
	public static final byte[] ESC_CANCEL_BOLD = {0x1B, 0x45, 0x00};

}
