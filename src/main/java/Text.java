import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Font and string engine: the game's fonts, drawn with the phone's system
 * fonts in the colours of a 4-entry palette, and its string tables.
 * '~' breaks lines in all texts.
 */
public final class Text
{

    /* the game's fonts; "console" is monospaced and its letters are solid cells */
    private static final String[] FONT_NAMES = { "fontSmall", "fontBig", "console", "subtitles" };
    private static final int[]    FACES      = { Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL,
                                                 Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };
    private static final int[]    SIZES      = { Font.SIZE_SMALL, Font.SIZE_LARGE,
                                                 Font.SIZE_SMALL, Font.SIZE_SMALL };

    private static final Font[] fonts = new Font[FONT_NAMES.length];

    /* current font and palette: entry 1 is the text colour, entry 2 (when not 0)
     * its outline; entries 0 and 3 are transparent */
    private static Font  font;
    private static int[] palette = { 0, 0xFFFFFFFF, 0, 0 };

    private static int clipX, clipY, clipWidth = Short.MAX_VALUE, clipHeight = Short.MAX_VALUE;

    /* the game's string table */
    private static String[] strings;


    private Text() { }


    /* ===== Fonts ===== */

    private static int fontIndex(String name)
    {
        int i = FONT_NAMES.length;
        while (--i >= 0 && !FONT_NAMES[i].equals(name)) { }
        return i;
    }


    public static final void loadFont(String name)
    {
        int i = fontIndex(name);
        fonts[i] = Font.getFont(FACES[i], i == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, SIZES[i]);
    }


    public static final void unloadFont(String name)
    {
        fonts[fontIndex(name)] = null;
    }


    /** Makes a loaded font the current one. */
    public static final void useFont(String name)
    {
        font = fonts[fontIndex(name)];
    }


    /* ===== Colours ===== */

    /** A new palette of 4 transparent entries. */
    public static final int[] createPalette()
    {
        return new int[4];
    }


    public static final void setPalette(int[] colors)
    {
        palette = colors;
    }


    /* ===== Metrics ===== */

    /** Height of a line of the current font: up to its baseline and one more row. */
    public static final int fontHeight()
    {
        return font.getBaselinePosition() + 1;
    }


    public static final int charWidth(char c)
    {
        return font.charWidth(c);
    }


    public static final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }


    /** Height of a text of '~'-separated lines. */
    public static final int textHeight(String s)
    {
        int lines = 1;
        for (int i = s.indexOf('~'); i >= 0; i = s.indexOf('~', i + 1)) {
            lines++;
        }
        return lines * fontHeight();
    }


    /* ===== Layout and drawing ===== */

    /**
     * Breaks a text at its spaces into lines no wider than the given width;
     * a word wider than that stands on a line of its own.
     */
    public static final String wrap(String s, int width)
    {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '~';
            if (c == ' ' || c == '~') {
                if (lastSpace >= 0 && stringWidth(s.substring(lineStart, i)) > width) {
                    out.append(s.substring(lineStart, lastSpace)).append('~');
                    lineStart = lastSpace + 1;
                }
                lastSpace = i;
                if (c == '~') {
                    out.append(s.substring(lineStart, Math.min(i + 1, s.length())));
                    lineStart = i + 1;
                    lastSpace = -1;
                }
            }
        }
        return out.toString();
    }


    /** Limits the drawing of texts to a rectangle. */
    public static final void setClip(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }


    /**
     * Draws a text of '~'-separated lines; the anchor is MIDP's, and places the
     * whole block (VCENTER centres it) and each of its lines.
     */
    public static final void drawString(Graphics g, int x, int y, int anchor, String s)
    {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        g.setFont(font);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight(s);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight(s) / 2;
        }
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('~', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            int width = font.stringWidth(line);
            int lx = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lx -= width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lx -= width / 2;
            }
            if (palette[2] != 0) {
                g.setColor(palette[2]);
                if (font.getFace() == Font.FACE_MONOSPACE) {
                    g.fillRect(lx, y, width, font.getHeight());
                } else {
                    g.drawString(line, lx - 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(line, lx + 1, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(line, lx, y - 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(line, lx, y + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setColor(palette[1]);
            g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeight();
            start = end + 1;
        }
        g.setClip(cx, cy, cw, ch);
    }


    /** Draws the string of the game's table with the given id. */
    public static final void drawString(Graphics g, int x, int y, int anchor, int id)
    {
        drawString(g, x, y, anchor, getString(id));
    }


    public static final void drawChar(Graphics g, int x, int y, int anchor, char c)
    {
        drawString(g, x, y, anchor, String.valueOf(c));
    }


    /* ===== Strings ===== */

    /** Reads a string table: a UTF-8 text resource, one string a line. */
    public static final String[] readResource(String name) throws Exception
    {
        DataInputStream in = SystemUtil.openResource(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        String[] table = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            table[i] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
        }
        return table;
    }


    /** Makes a table the game's strings. */
    public static final void loadStrings(String[] table)
    {
        strings = table;
    }


    public static final String getString(int id)
    {
        return strings[id];
    }
}
