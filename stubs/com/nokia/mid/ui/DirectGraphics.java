/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members
 * the game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	/** 16-bit pixels, 4-bit red, green and blue in the low 12 bits */
	int TYPE_USHORT_444_RGB = 444;

	/** Draws img with the given anchor, mirrored as manipulation's FLIP bits say. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** Draws 16-bit pixels in format TYPE_USHORT_444_RGB. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
