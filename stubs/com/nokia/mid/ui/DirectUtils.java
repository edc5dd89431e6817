/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it wraps a MIDP 2.0
 * Graphics, and the drawing is done for real with drawRegion and drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				int transform = Sprite.TRANS_NONE;
				boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
				if(flipX && flipY)
				{
					transform = Sprite.TRANS_ROT180;
				}
				else if(flipX)
				{
					transform = Sprite.TRANS_MIRROR;
				}
				else if(flipY)
				{
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			// This stub ignores manipulation and format and reads every pixel as 444 RGB, whereas
			// the Nokia class applies the manipulation to the pixels.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for(int row = 0; row < height; row++)
				{
					for(int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col];
						rgb[row * width + col] = 0xFF000000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11;
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, false);
			}
		};
	}
}
