package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written for this game:
 * the members the game calls, drawn with MIDP 2.0's Graphics by
 * {@link DirectUtils#getDirectGraphics}.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Pixels of 16 bits: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws an image flipped and/or turned counter-clockwise. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws a block of pixels at (x, y), flipped and/or turned counter-clockwise. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
