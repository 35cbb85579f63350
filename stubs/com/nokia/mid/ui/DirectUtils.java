package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, written for this game: hands
 * out a DirectGraphics that really draws on the given MIDP 2.0 Graphics.
 */
public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int w = img.getWidth();
                int h = img.getHeight();
                int[] rgb = new int[w * h];
                img.getRGB(rgb, 0, w, 0, 0, w, h);
                boolean turned = (manipulation & 511) / 90 % 2 != 0;
                int dw = turned ? h : w;
                int dh = turned ? w : h;
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= dw;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    x -= dw / 2;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= dh;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y -= dh / 2;
                }
                draw(g, rgb, w, h, x, y, manipulation, true);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format)
            {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        /* each 4-bit channel c becomes the 8-bit c * 17 */
                        rgb[row * width + col] = ((p >> 12) & 15) * 0x11000000
                                               | ((p >> 8) & 15) * 0x110000
                                               | ((p >> 4) & 15) * 0x1100
                                               | (p & 15) * 0x11;
                    }
                }
                draw(g, rgb, width, height, x, y, manipulation, transparency);
            }
        };
    }

    /* Flips first (horizontal, then vertical), then turns the block
     * counter-clockwise by 90, 180 or 270 degrees, and draws it at (x, y). */
    static void draw(Graphics g, int[] rgb, int w, int h, int x, int y, int manipulation,
                     boolean transparency)
    {
        int turns = (manipulation & 511) / 90 % 4;
        int dw = turns % 2 == 0 ? w : h;
        int dh = turns % 2 == 0 ? h : w;
        int[] out = new int[rgb.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int sx = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? w - 1 - col : col;
                int sy = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0 ? h - 1 - row : row;
                int dx = col;
                int dy = row;
                for (int t = 0; t < turns; t++) {
                    /* one turn counter-clockwise in a block of (t even) w x h */
                    int size = t % 2 == 0 ? w : h;
                    int nx = dy;
                    dy = size - 1 - dx;
                    dx = nx;
                }
                out[dy * dw + dx] = rgb[sy * w + sx];
            }
        }
        if (!transparency) {
            for (int i = out.length; --i >= 0; ) {
                out[i] |= 0xFF000000;
            }
        }
        /* only the part inside the clip is drawn, and of it the runs of
         * pixels that are not fully transparent */
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + dw, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + dh, g.getClipY() + g.getClipHeight());
        for (int row = top; row < bottom; row++) {
            int start = (row - y) * dw - x;
            for (int col = left; col < right; ) {
                int end = col;
                while (end < right && (out[start + end] >>> 24) != 0) {
                    end++;
                }
                if (end > col) {
                    g.drawRGB(out, start + col, dw, col, row, end - col, 1, true);
                }
                col = end + 1;
            }
        }
    }
}
