import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Eficient sprite loading and drawing: bitmap frames, or one shape of a
 * vector scene (see {@link SpriteSheet}).
 */
public final class Sprite
{

    /* 12-bit ARGB color table, 256 colors. */
    private static final short[] colorTable = new short[256];


    /* Scratch buffer for decoding. */
    private static short[] scratch;


    private int       format;       // Image type.
    private int       frameCount;   // Number of frames.
    private Image[]   images        = null;
    private short[][] pixels        = null;
    private byte[][]  packedPixels  = null;
    private short[]   widths        = null;
    private short[]   heights       = null;
    private short[]   activePalette = null;
    private short[]   basePalette   = null;

    /* Vector shape: named anchors (points) and parts (polygons). */
    private String    name;
    private Marker[]  anchors;
    private Marker[]  parts;

    /* own scale of the shape, 16.16 fixed point from design units to pixels */
    private int       scaleX, scaleY;

    //POSITION VARIABLES
    //coordinates on the screen
    public int posX, posY;


    static {
        // Index bits are rrrgggbb, i = r*32 + g*4 + b, and each channel is scaled to 4 bits; e.g.
        // r=7, g=3, b=2 gives 0xFF6A. Only r=6, g=0, b=0 (index 192) maps to 0, fully transparent.
        for (int r = 0, i = 0; r < 8; r++)
            for (int g = 0; g < 8; g++)
                for (int b = 0; b < 4; b++)
                    colorTable[i++] = (r == 6 && g == 0 && b == 0)
                                      ? 0
                                      : (short) (0xF000 | (r * 15 / 7) << 8
                                                        | (g * 15 / 7) << 4
                                                        | (b * 15 / 3));
    }


    /**
     * Ensures the scratch buffer can hold at least {@code size} pixels.
     */
    private static void ensureScratch(int size)
    {
        // The buffer only grows and is shared by all sprites, so it must fit the largest unpacked
        // palettized frame of any loaded sprite; draw uses it without a size check.
        if (scratch == null || size > scratch.length) {
            scratch = new short[size];
        }
    }


    /* ===== Constructors ===== */

    /**
     * Loads sprite from an image file (converted to internal format) or
     * PNG file.
     */
    public Sprite(String path) throws Exception
    {
        this(path, 0);
    }


    /**
     * Loads sprite from an image file (converted to internal format) or
     * PNG file, with frame mask.
     */
    public Sprite(String path, boolean[] frameMask) throws Exception
    {
        this(path, 0, frameMask);
    }


    /**
     * Loads sprite from an image file (converted to internal format) or
     * PNG file.
     */
    public Sprite(String path, int spriteType) throws Exception
    {
        this(path, spriteType, null);
    }


    /**
     * Loads sprite from an image file (converted to internal format) or
     * PNG file, with frame mask. <br>
     * In mask, {@code true} = load frame, {@code false} = skip frame.
     */
    public Sprite(String path, int spriteType, boolean[] frameMask)
           throws Exception
    {
        if (path.endsWith(".lmb")) {
            DataInputStream dis = SystemUtil.openResource(path);
            readFrames(dis, frameMask);
            dis.close();
        } else {
            format     = 4;
            frameCount = 1;     // PNG only 1 frame supported.

            images        = new Image[1];
            // The path is taken from the root of the resources.
            images[0]     = Image.createImage( "/" + path);

            widths        = new short[1];
            widths[0]     = (short) images[0].getWidth();

            heights       = new short[1];
            heights[0]    = (short) images[0].getHeight();
        }
    }


    /**
     * Loads sprite all frames from conversor output.
     */
    public Sprite(DataInputStream dis) throws Exception
    {
        this(dis, 0);
    }


    /**
     * Loads sprite all frames from conversor output.
     */
    public Sprite(DataInputStream dis,
                  int      spriteType) throws Exception
    {
        this(dis, spriteType, null);
    }


    /**
     * Loads a sprite image and splits it into frames, directly from
     * conversor output and with a mask. <br>
     * In mask, {@code true} = load frame, {@code false} = skip frame.
     */
    public Sprite(DataInputStream dis,
                  int      spriteType,
                  boolean[] frameMask) throws Exception
    {
        readFrames(dis, frameMask);
    }


    /**
     * Releases the images and the packed pixel data.
     */
    public final void release()
    {
        images       = null;
        packedPixels = null;
    }


    /* ===== Internal ===== */

    /* reads sprite image data according to type and for each frame whose
     * 'mask' entry is true (or with no mask) creates the internal image.
     * This method doesn't close the file. */
    private void readFrames(DataInputStream dis, boolean[] mask) throws Exception
    {
        // The frame count must not exceed a given mask's length; frames the mask skips keep null
        // data.
        format     = dis.readByte();
        frameCount = dis.readShort();
        widths     = new short[frameCount];
        heights    = new short[frameCount];
        switch (format) {
            case 1:   // 12-bit ARGB pixels

                /* read frame dimensions. */
                for (int i = 0; i < frameCount; i++) {
                    widths[i]  = dis.readShort();
                    heights[i] = dis.readShort();
                }
                pixels = new short[frameCount][];


                /* Read each frame and create an internal frame. */
                for (int i = 0; i < frameCount; i++) {
                    int numPixels = widths[i] * heights[i];
                    if (mask == null || mask[i]) {
                        pixels[i] = new short[numPixels];
                        for (int j = 0; j < numPixels; j++)
                            pixels[i][j] = colorTable[dis.readByte() & 0xFF];
                    } else {
                        skipBytes(dis, numPixels);
                    }
                }
            break;

            case 2:   // indexed 16 colors
            case 3:   // indexed 4 colors

                /* reads palette; the active palette starts as a copy of
                 * the base one. */
                basePalette   = new short[
                                      (format == 2) ? 16 : 4];
                activePalette = new short[basePalette.length];
                for (int i = 0; i < basePalette.length; i++)
                    basePalette[i] = activePalette[i]
                                   = colorTable[dis.readByte() & 0xFF];

                /* read frame dimensions. */
                for (int i = 0; i < frameCount; i++) {
                    widths[i]  = dis.readShort();
                    heights[i] = dis.readShort();
                }
                packedPixels = new byte[frameCount][];
                // Only loaded frames count toward the scratch size, because skipped frames are
                // never unpacked.
                int biggestFrameSize = 0;  // for scratch

                /* reads packed data (still compressed). */
                int pixelsPerByte = (format == 2 ? 2 : 4);
                for (int i = 0; i < frameCount; i++) {
                    int numPixels       = widths[i] * heights[i];
                    // Rounds up to whole bytes, e.g. 5x3 = 15 pixels at 4 per byte need 4 bytes,
                    // which unpack to 16 pixels including padding.
                    int numBytes        = numPixels / pixelsPerByte
                                          + ((numPixels % pixelsPerByte == 0)
                                             ? 0
                                             : 1);
                    int unpackedLength  = pixelsPerByte * numBytes;
                    if (mask == null || mask[i]) {
                        if (unpackedLength > biggestFrameSize)
                            biggestFrameSize = unpackedLength;

                        packedPixels[i] = new byte[numBytes];
                        for (int j = 0; j < numBytes; j++)
                            packedPixels[i][j] = dis.readByte();
                    } else {
                        skipBytes(dis, numBytes);
                    }
                }

                /* space is reserved for image decoding. */
                ensureScratch(biggestFrameSize);
            break;

            case 4:   // PNG frames
                int[] frameSizes = new int[frameCount];
                for (int i = 0; i < frameCount; i++)    // frame size
                    frameSizes[i] = dis.readShort();
                // All frame sizes come first, then the PNG bytes; a skipped frame keeps width and
                // height 0.
                images = new Image[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    int readLength = frameSizes[i];
                    if (mask == null || mask[i]) {
                        byte[] data = new byte[readLength];
                        for(int j=0; j<readLength; j++)
                            data[j] = dis.readByte();
                        images[i]  = Image.createImage(data, 0, readLength);
                        widths[i]  = (short)images[i].getWidth();
                        heights[i] = (short)images[i].getHeight();
                    } else {
                        skipBytes(dis, readLength);   // skip frame
                    }
                }
            break;
        }
    }


    private void skipBytes(DataInputStream dis, int n) throws Exception
    {
        // Reading byte by byte means a short stream throws instead of silently skipping less.
        while (--n >= 0)
            dis.readByte();
    }


    /* ===== Palette ===== */

    public final void applyPalette(int[] rgb)
    {
        if (format == 3 || format == 2) {
            for (int i = rgb.length, c; --i >= 0; ) {
                // A set sign bit, meaning alpha 0x80 or more, is opaque; anything else is
                // transparent. E.g. 0xFF8040C0 becomes 0xF73B. rgb must not be longer than the
                // palette.
                if ((c = rgb[i]) < 0) {  /* opaque: top alpha bit set */
                    /* 12-bit ARGB4444: [alpha:4][R:4][G:4][B:4] */
                    activePalette[i] = (short) (0xF000
                          | (((c >> 16) & 0xFF) * 15 / 255) << 8
                          | (((c >>  8) & 0xFF) * 15 / 255) << 4
                          | (( c        & 0xFF) * 15 / 255));
                } else {
                    activePalette[i] = 0;  /* transparent */
                }
            }
        }
    }


    /* Returns the current palette as ARGB colors. */
    public final int[] getPalette()
    {
        if (format == 3 || format == 2) {
            int[] rgb = new int[activePalette.length];
            for (int i = rgb.length, c; --i >= 0; ) {
                // A 0 entry reads back as transparent; every other entry is reported fully opaque,
                // with 4-bit channels scaled back, e.g. 7 becomes 119.
                if ((c = activePalette[i]) != 0) {
                    rgb[i] = 0xFF000000
                           | (((c >> 8) & 0x0F) * 255 / 15) << 16
                           | (((c >> 4) & 0x0F) * 255 / 15) << 8
                           | (( c       & 0x0F) * 255 / 15);
                } else {
                    rgb[i] = 0;  /* transparent */
                }
            }

            return rgb;
        } else {  /* unpalettized sprite */
            return null;
        }
    }


    /**
     * Loads original palettized sprite colors.
     */
    public final void resetPalette()
    {
        // Valid only while the sprite is palettized, since basePalette is cleared by expandPixels.
        for (int i = basePalette.length; --i >= 0; )
            activePalette[i] = basePalette[i];
    }


    /* ===== Frame loading ===== */

    /**
     * Allocates a short array and expands indexed color frames into pixels.
     */
    public final void expandPixels() throws Exception
    {
        /* Images that are unpalettized or PNG do not need to be modified. */
        if (format == 3 || format == 2) {
            pixels = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                /* frames skipped by the mask have no data. */
                if (packedPixels[i] == null)
                    continue;
                byte[] packed = packedPixels[i];
                /* unpack frame. */
                short[] destPixels = new short[packedPixels[i].length
                                    * (format == 2 ? 2 : 4)];
                /* loads each pixel */
                if (format == 2) {
                    // Filled back to front; the high nibble of each byte is the earlier pixel, and
                    // in 4-colour data the top two bits are.
                    for (int j = packed.length, k= j * 2, b; --j >= 0; ) {
                        b = packed[j];
                        destPixels[--k] = activePalette[b & 0x0F];
                        destPixels[--k] = activePalette[(b >> 4) & 0x0F];
                    }
                } else {
                    for (int j = packed.length, k= j * 4, b; --j >= 0; ) {
                        b = packed[j];
                        destPixels[--k] = activePalette[b & 0x03];
                        destPixels[--k] = activePalette[(b >> 2) & 0x03];
                        destPixels[--k] = activePalette[(b >> 4) & 0x03];
                        destPixels[--k] = activePalette[(b >> 6) & 0x03];
                    }
                }
                pixels[i]       = destPixels;
                packedPixels[i] = null;
            }
            // After expansion the sprite is plain 12-bit ARGB, so applyPalette, getPalette and
            // resetPalette no longer act on it.
            packedPixels  = null;
            /* leaves only 12-bit ARGB pixel frames. */
            basePalette   = null;
            activePalette = null;
            format        = 1;
        }
    }


    /**
     * Retrieves number of frames loaded for the image.
     */
    public final int getFrameCount()
    {
        return frameCount;
    }


    /**
     * Gets width of the given frame in pixels.
     */
    public final int getWidth(int frame)
    {
        return widths[frame];
    }


    /**
     * Gets height of the given frame in pixels.
     */
    public final int getHeight(int frame)
    {
        return heights[frame];
    }


    /* ===== Drawing ===== */

    /**
     * Draws the specified frame to the graphics at given coordinates.
     */
    public final void draw(Graphics g,
                           int    frame,
                           int    X,
                           int    Y,
                           int    anchor,
                           int    transform)
    {
        if (format == 4) {
            if (transform == 0) {
                g.drawImage(images[frame], X, Y, anchor);
            } else {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(images[frame], X, Y, anchor, transform);
            }
            return;
        }
        short w = widths[frame];
        short h = heights[frame];

        short[] renderPixels;
        if (format == 1) {
            renderPixels = pixels[frame];
        } else {    // palettized
            byte[] packed = packedPixels[frame];
            /* unpacks indices to frame. */
            short[] buf = scratch;
            if (format == 2) {
                for (int j = packed.length, k= j * 2, b; --j >= 0; ) {
                    b = packed[j];
                    buf[--k] = activePalette[b & 0x0F];
                    buf[--k] = activePalette[(b >> 4) & 0x0F];
                }
            } else {
                for (int j = packed.length, k= j * 4, b; --j >= 0; ) {
                    b = packed[j];
                    buf[--k] = activePalette[b & 0x03];
                    buf[--k] = activePalette[(b >> 2) & 0x03];
                    buf[--k] = activePalette[(b >> 4) & 0x03];
                    buf[--k] = activePalette[(b >> 6) & 0x03];
                }
            }
            renderPixels = buf;
        }

        /* drawPixels takes no anchor, so the position is adjusted here. */
        if (anchor != 0) {
            /* Left border of the anchor. */
            if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                X -= w;
            } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                X -= w / 2;
            }
            /* Top border of the anchor. */
            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                Y -= h;
            } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                Y -= h / 2;
            }
        }
        // The scan length is the frame width, so padding pixels at the end of a packed frame are
        // ignored.
        DirectUtils.getDirectGraphics(g).drawPixels(renderPixels, true,
                0, w, X, Y, w, h, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }


    /* ===== Vector shape ===== */

    /**
     * Reads a vector shape: its anchors (name, x, y) and its parts (name,
     * colour, points), each list after its count.
     */
    Sprite(String name, DataInputStream dis) throws Exception
    {
        this.name = name;
        // The counts are read as signed bytes, each list in order: anchors first, then parts.
        anchors = new Marker[dis.readByte()];
        for (int i = 0; i < anchors.length; i++)
            anchors[i] = new Marker(this, dis, false);
        parts = new Marker[dis.readByte()];
        for (int i = 0; i < parts.length; i++)
            parts[i] = new Marker(this, dis, true);
    }


    final String getName()
    {
        return name;
    }


    final int screenX(int x)
    {
        // Scale is 16.16 fixed point: 0x10000 is one pixel per unit and 0x8000 halves, so x = 40
        // gives posX + 20. With no scale set, every point lands on posX.
        return posX + (x * scaleX >> 16);
    }


    final int screenY(int y)
    {
        return posY + (y * scaleY >> 16);
    }


    /**
     * Returns the first marker with that name, or null when there is none.
     */
    private static Marker find(Marker[] list, String name)
    {
        for (int i = 0; i < list.length; i++)
            if (list[i].name.equals(name))
                return list[i];
        return null;
    }


    public final Marker anchor(String name)
    {
        return find(anchors, name);
    }


    public final Marker anchor(int index)
    {
        return anchors[index];
    }


    public final Marker marker(String name)
    {
        return find(parts, name);
    }


    public final Marker marker(int index)
    {
        return parts[index];
    }


    /** Sets the shape's own scale on each axis. */
    public final void setScale(int scaleX, int scaleY)
    {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }


    /** Sets the shape's own scale on both axes. */
    public final void setScale(int scale)
    {
        setScale(scale, scale);
    }


    /** Sets the shape's own scale on each axis, keeping the marker in place. */
    public final void setScale(int scaleX, int scaleY, Marker pivot)
    {
        // The marker's position is taken before and after rescaling, and the shape moves by the
        // difference so the marker stays on screen.
        int x = pivot.getX();
        int y = pivot.getY();
        setScale(scaleX, scaleY);
        posX += x - pivot.getX();
        posY += y - pivot.getY();
    }


    /** Sets the shape's own scale on both axes, keeping the marker in place. */
    public final void setScale(int scale, Marker pivot)
    {
        setScale(scale, scale, pivot);
    }


    /**
     * Draws the visible parts moved by (x, y): filled, or as outlines while
     * {@link AudioManager#mode} is 2.
     */
    public final void draw(Graphics g, int x, int y)
    {
        for (int i = 0; i < parts.length; i++) {
            Marker part = parts[i];
            int n = part.xs.length;
            if (!part.visible || n == 0)
                continue;
            int[] px = new int[n];
            int[] py = new int[n];
            for (int j = 0; j < n; j++) {
                px[j] = x + screenX(part.xs[j]);
                py[j] = y + screenY(part.ys[j]);
            }
            g.setColor(part.color);
            if (AudioManager.mode == 2) {
                // k starts at the last point, so the outline is closed back to the first.
                for (int j = 0, k = n - 1; j < n; k = j++)
                    g.drawLine(px[k], py[k], px[j], py[j]);
            } else {
                fillPolygon(g, px, py);
            }
        }
    }


    /** Draws the shape with the marker placed on (x, y). */
    public final void drawFrame(Graphics g, int x, int y, Marker at)
    {
        draw(g, x - at.getX(), y - at.getY());
    }


    /** Draws the shape with the marker {@code at} placed on the marker {@code on}. */
    public final void drawMarkers(Graphics g, Marker on, Marker at)
    {
        drawFrame(g, on.getX(), on.getY(), at);
    }


    /* fills a polygon row by row between the crossings of its edges */
    private static void fillPolygon(Graphics g, int[] px, int[] py)
    {
        int n = px.length;
        int top = py[0], bottom = py[0];
        for (int i = 1; i < n; i++) {
            top = Math.min(top, py[i]);
            bottom = Math.max(bottom, py[i]);
        }
        int[] cross = new int[n];
        // Rows run from top to bottom - 1; the lowest row is never filled.
        for (int y = top; y < bottom; y++) {
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                // An edge counts only where one end is at or above y and the other below, so
                // horizontal edges never divide by zero and a shared vertex is counted once.
                if ((py[i] <= y) != (py[j] <= y)) {
                    int c = px[i] + (y - py[i]) * (px[j] - px[i]) / (py[j] - py[i]);
                    int k = count++;
                    // Insertion sort keeps the crossings ascending, so each pair bounds one filled
                    // span.
                    for (; k > 0 && cross[k - 1] > c; k--)
                        cross[k] = cross[k - 1];
                    cross[k] = c;
                }
            }
            for (int k = 0; k + 1 < count; k += 2)
                g.fillRect(cross[k], y, cross[k + 1] - cross[k], 1);
        }
    }

}
