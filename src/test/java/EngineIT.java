/*
 * Checks engine pieces directly on a booted game that sits idle at the main menu. It covers a
 * named record slot written and read through data streams, wrapping and anchored drawing of
 * '~'-separated text captured by Phone.Recorder, MenuScreen selection driven by raw key values,
 * and decoding of the four sprite formats into pixels. Sprite checks draw onto an 8x8 image filled
 * with 0x123456, so any pixel still holding that colour was left transparent. The game's text font
 * and palette are static and shared, so the text tests set the font before measuring anything.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.DataOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: records, text layout, menu selection, sprite decoding. */
public class EngineIT
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Answers the sound question Off and waits for the title before the main menu is opened.
        Phone.boot(false);
        Phone.mainMenu();       // the game waits for input and draws nothing meanwhile
    }

    @Test
    public void recordsAreFoundByNameAndSavedTruncatedToTheirLength() throws Exception
    {
        // The slot is found by its name; the assertion below finds its bytes in record 5 of the
        // store.
        RecordStorage slot = new RecordStorage("reg3.dat");
        slot.loadRecord();
        DataOutputStream out = slot.openOutput();
        // Nine bytes are written in all, more than the record holds.
        out.writeByte(7);
        out.writeInt(1234);
        out.writeInt(-1);
        out.close();
        slot.saveRecord();
        // Only the first five bytes are stored: 7, then 1234 as a big-endian int (1234 = 4 * 256 +
        // 210); the trailing -1 is cut off.
        assertArrayEquals(new byte[] { 7, 0, 0, 4, (byte) 210 }, Phone.record(5));
        // Loading again must refill the buffer from the store before the input stream can read it.
        slot.loadRecord();
        DataInputStream in = slot.openInput();
        assertEquals(7, in.readByte());
        assertEquals(1234, in.readInt());
        slot.saveRecord();
    }

    @Test
    public void wrapBreaksAtSpacesKeepsLineBreaksAndLongWords() throws Exception
    {
        Text.useFont("fontSmall");
        // The limit fits "one two" but not the third word, so the break goes at the second space;
        // '~' is the line break.
        assertEquals("one two~three", Text.wrap("one two three", Text.stringWidth("one two")));
        // An existing '~' is kept and starts a new line, so "two three" fits on the second line.
        assertEquals("one~two three", Text.wrap("one~two three", Text.stringWidth("two three")));
        // A word wider than the limit is not split; it takes a line of its own.
        assertEquals("abcdefgh~ij", Text.wrap("abcdefgh ij", Text.stringWidth("abc")));
        // Three lines measure three font heights.
        assertEquals(3 * Text.fontHeight(), Text.textHeight("a~b~c"));
    }

    @Test
    public void anchorsPlaceEachLineAndTheBlock() throws Exception
    {
        Text.useFont("fontSmall");
        // With palette entry 2 zero no outline is drawn, so each line is recorded once.
        Text.setPalette(new int[] { 0, 0xFFFFFFFF, 0, 0 });
        int h = Text.fontHeight();
        int ab = Text.stringWidth("ab"), c = Text.stringWidth("c");
        Phone.Recorder g = new Phone.Recorder();
        // BOTTOM places the whole block so its last line ends at y: "ab" starts at 50 - 2h and "c"
        // at 50 - h. RIGHT gives each line its own x of 100 minus its width.
        Text.drawString(g, 100, 50, Graphics.BOTTOM | Graphics.RIGHT, "ab~c");
        // VCENTER centres the 2h-high block on 50, so the first line starts at 50 - h; HCENTER
        // subtracts half of each line's own width.
        Text.drawString(g, 100, 50, Graphics.VCENTER | Graphics.HCENTER, "ab~c");
        // TOP|LEFT starts at the point itself, with the lines h apart.
        Text.drawString(g, 100, 50, Graphics.TOP | Graphics.LEFT, "ab~c");
        assertEquals("ab@" + (100 - ab) + "," + (50 - 2 * h) + "\nc@" + (100 - c) + "," + (50 - h) + "\n"
                     + "ab@" + (100 - ab / 2) + "," + (50 - h) + "\nc@" + (100 - c / 2) + "," + 50 + "\n"
                     + "ab@100,50\nc@100," + (50 + h) + "\n", g.at.toString());

        // A nonzero entry 2 turns the outline on for the next drawing.
        Text.setPalette(new int[] { 0, 0xFFFFFFFF, 0xFF000000, 0 });
        g = new Phone.Recorder();
        // Anchor 0 lands the text exactly at (10, 20), as TOP|LEFT does.
        Text.drawString(g, 10, 20, 0, "x");
        assertEquals("x@9,20\nx@11,20\nx@10,19\nx@10,21\nx@10,20\n", g.at.toString());   // outline, then the text
    }

    @Test
    public void menuSelectionWrapsAndMapsThroughTheOrder() throws Exception
    {
        int[] colors = Text.createPalette();
        // Built with two items whose order values 7 and 9, set next, are what getSelected returns
        // in place of their positions.
        MenuScreen menu = new MenuScreen(5, 100, "fontBig", "fontSmall", colors, colors, new String[] { "A", "B" }, true, "T", null);
        menu.setOrder(new int[] { 7, 9 });
        // X goes in at position 1 with order value 3, so the order becomes 7, 3, 9.
        menu.insertItem("X", 1, 3);
        menu.prepare();
        // Forces phase 5, the phase Phone.await treats as waiting for input, so update reacts to
        // keys at once.
        Phone.set(menu, "phase", 5);
        assertArrayEquals(new String[] { "A", "X", "B" }, (String[]) Phone.get(menu, "menuItems"));
        assertEquals(7, menu.getSelected());
        // This key value moves the selection from A to X, whose order value is 3.
        menu.update(16384);
        assertEquals(3, menu.getSelected());
        menu.update(50);
        // After these two key values the selection rests on B, value 9.
        menu.update(12288);
        assertEquals(9, menu.getSelected());
        // This one ends back on A, value 7.
        menu.update(56);
        assertEquals(7, menu.getSelected());
        menu.update(53);
        assertEquals(3, Phone.get(menu, "phase"));       // chosen: the menu closes

        // Without an item array the menu gets two items, strings 97 and 98 of the game's text
        // table.
        MenuScreen yesNo = new MenuScreen(5, 100, "fontBig", "fontBig", colors, colors, true, "?", null);
        assertArrayEquals(new String[] { Text.getString(97), Text.getString(98) }, (String[]) Phone.get(yesNo, "menuItems"));
    }

    /** Draws frame 'frame' of a sprite decoded from the bytes and returns its first pixels. */
    private static int[] pixels(Sprite sprite, int frame, int count)
    {
        // The marker background shows through wherever the frame draws nothing.
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 8, 8);
        sprite.draw(g, frame, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        int[] rgb = new int[count];
        // Reads the first count pixels of the top row.
        image.getRGB(rgb, 0, count, 0, 0, count, 1);
        for (int i = 0; i < count; i++) {
            // Alpha is dropped so results compare as plain RGB.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    private static Sprite sprite(byte[] data, boolean[] mask) throws Exception
    {
        // The mask, as these tests use it, drops frames whose entry is false.
        return new Sprite(new DataInputStream(new ByteArrayInputStream(data)), 0, mask);
    }

    /* colour table indices: red, green, blue, transparent */
    private static final byte R = (byte) 224, G = 28, B = 3, T = (byte) 192;

    @Test
    public void eachLmbFormatDecodes() throws Exception
    {
        // 1: a colour table index a pixel
        Sprite direct = sprite(new byte[] { 1, 0, 2, 0, 3, 0, 1, 0, 1, 0, 1, R, G, T, B }, null);
        // Two frames: three pixels R, G, T, then a single pixel B.
        assertEquals(2, direct.getFrameCount());
        assertEquals(3, direct.getWidth(0));
        // T draws nothing, so the third pixel keeps the background.
        assertArrayEquals(new int[] { 0xFF0000, 0x00FF00, 0x123456 }, pixels(direct, 0, 3));
        assertArrayEquals(new int[] { 0x0000FF }, pixels(direct, 1, 1));

        // 2: 16 colours, two pixels a byte (high nibble first)
        byte[] sixteen = new byte[3 + 16 + 4 + 2];
        sixteen[0] = 2;
        sixteen[2] = 1;
        sixteen[3] = R;
        sixteen[4] = G;
        sixteen[5] = B;
        sixteen[6] = T;
        sixteen[3 + 16 + 1] = 4;
        sixteen[3 + 16 + 3] = 1;
        // The nibbles 1, 2, 3, 0 pick G, B, T, R: green, blue, background, red.
        sixteen[23] = 0x12;
        sixteen[24] = 0x30;
        assertArrayEquals(new int[] { 0x00FF00, 0x0000FF, 0x123456, 0xFF0000 }, pixels(sprite(sixteen, null), 0, 4));

        // 3: 4 colours, four pixels a byte, with a frame left out by the mask
        byte[] four = { 3, 0, 2, R, G, B, T, 0, 2, 0, 1, 0, 4, 0, 1, 0x1B, (byte) 0xE4 };
        // Frame 0 is left out by the mask, yet frame 1 is still addressed as frame 1.
        Sprite masked = sprite(four, new boolean[] { false, true });
        assertEquals(4, masked.getWidth(1));
        // 0xE4 splits into 2-bit indices 3, 2, 1, 0, which pick T, B, G, R.
        assertArrayEquals(new int[] { 0x123456, 0x0000FF, 0x00FF00, 0xFF0000 }, pixels(masked, 1, 4));
        masked.expandPixels();                                   // to pixels, with the frame left out
        // The same pixels after expanding show that the frame numbering survives the mask.
        assertArrayEquals(new int[] { 0x123456, 0x0000FF, 0x00FF00, 0xFF0000 }, pixels(masked, 1, 4));

        // 4: PNG frames, each after its size
        BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 0xFF00FF);
        png.setRGB(1, 0, 0x00FFFF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeByte(4);
        // The frame count is followed by each frame's byte length and then its PNG bytes.
        out.writeShort(1);
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        assertArrayEquals(new int[] { 0xFF00FF, 0x00FFFF }, pixels(sprite(data.toByteArray(), null), 0, 2));
    }

    @Test
    public void aSpriteThatFailsToLoadIsTriedAgain() throws Exception
    {
        // Loading twice requires the second attempt to fail again instead of returning something
        // kept from the first.
        for (int i = 0; i < 2; i++) {
            try {
                SpriteCache.load("missing.lmb");
                fail("loaded a missing sprite");
            } catch (Exception expected) {
            }
        }
    }
}
