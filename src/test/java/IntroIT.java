/*
 * Plays the intro scenes through the running game, then checks vector shapes drawn from a sprite
 * sheet built by hand. The methods run in name order on one booted game that starts at the main
 * menu. Each cutscene test enters a stage from a save slot and watches IntroScene through its
 * fields and the screen's pixels. quitStage then returns to the main menu for the next test. The
 * shape tests draw onto a black 100x100 image and read its pixels back; a sheet scale of 2 turns
 * the 10x10 square into 20x20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The intro cutscenes as GameCanvas plays them, then the vector drawing they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroIT
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Sound is answered On here, so the intro's music player can be checked.
        Phone.boot(true);
        Phone.mainMenu();
    }

    /** The colours of the screen's pixels in a band of rows. */
    private static Set<Integer> colours(int top, int bottom)
    {
        // Collects each distinct colour in rows top through bottom - 1, across the full screen
        // width.
        Set<Integer> seen = new HashSet<Integer>();
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < GameCanvas2.width; x++) {
                seen.add(Phone.pixel(x, y));
            }
        }
        return seen;
    }

    private static Object music() throws Exception
    {
        // A static field of SystemUtil: the intro holds a player here, and the stage leaves it
        // null.
        return Phone.get(SystemUtil.class, null, "player");
    }

    private static void quitStage() throws Exception
    {
        Phone.await(GameData.class);
        // The left soft key opens the status screen; the keys that follow leave the stage and end
        // on a menu.
        Phone.press(Phone.SOFT1);
        Phone.await(StatusScreen.class);
        Phone.press(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.await(MenuScreen.class);
    }

    @Test
    public void test1NewGameIntroPromptsThenPlaysItsSceneWithMusic() throws Exception
    {
        // Slot 1, then No to the music question; the intro still plays its own music.
        Phone.choose("New game");
        Phone.choose(0);
        Phone.choose(Text.getString(98));                     // no music on the stage
        Phone.waitUntil("the intro", () -> Phone.top() instanceof IntroScene);
        final Task intro = Phone.top();
        assertNotNull(music());
        int middle = GameCanvas2.centerY;
        // 0x90FF00 in the bottom 14 rows marks the prompt, and 0xFFE000 in the 30 rows around the
        // middle marks the subtitle.
        Phone.waitUntil("the first prompt", () -> colours(GameCanvas2.height - 14, GameCanvas2.height).contains(0x90FF00));
        assertTrue(colours(middle - 15, middle + 15).contains(0xFFE000));
        Set<Integer> first = colours(middle - 15, middle + 15);
        // POUND moves to the next subtitle, seen as a change in the middle band's colours.
        Phone.press(Phone.POUND);
        Phone.waitUntil("the second subtitle", () -> !colours(middle - 15, middle + 15).equals(first));
        // The right soft key leaves the prompts; state 2 is the scene itself.
        Phone.press(Phone.SOFT2);
        Phone.waitUntil("the scene", () -> (Integer) Phone.get(intro, "state") == 2);
        Phone.press(Phone.POUND);                              // fading in: not skipped
        assertFalse((Boolean) Phone.get(intro, "finished"));
        // Once the fade has ended the bars are open, and the scene colour 0x32194B shows on the
        // middle row.
        Phone.waitUntil("the open bars", () -> !(Boolean) Phone.get(intro, "fadingIn"));
        assertTrue(colours(middle, middle + 1).contains(0x32194B));
        assertTrue(Phone.shows(intro, Phone.flat(((String[]) Phone.get(intro, "strings"))[0])));
        // Past frame 280 the entry at index 5 of strings is on screen.
        Phone.waitUntil("the fifth subtitle", () -> (Integer) Phone.get(intro, "frame") > 280);
        assertTrue(Phone.shows(intro, Phone.flat(((String[]) Phone.get(intro, "strings"))[5])));
        // With the fade over, POUND skips the rest; the stage then starts with the music player
        // released.
        Phone.press(Phone.POUND);
        GameData game = Phone.await(GameData.class);
        assertNull(music());
        assertTrue(Phone.shows(game, "Level 1   Score 0"));      // the game's own texts
        quitStage();
    }

    @Test
    public void test2TheOtherScenesPaintTheirBackgroundsAndEndByThemselves() throws Exception
    {
        // Each row holds the saved progress, the intro scene it triggers and a background colour
        // that scene must show.
        int[][] scenes = { { 6, 1, 0x474797 }, { 7, 2, 0x271747 }, { 9, 3, 0x302050 } };
        for (int[] scene : scenes) {
            // Slot 2 gets that progress with score 0; index 1 in the slot menu below is slot 2.
            Phone.setSlot(2, scene[0], 0);
            Phone.choose("Continue");
            Phone.choose(1);
            Phone.waitUntil("intro " + scene[1], () -> Phone.top() instanceof IntroScene);
            Task intro = Phone.top();
            assertEquals(scene[1], Phone.get(intro, "scene"));
            Set<Integer> seen = new HashSet<Integer>();
            // No key is pressed: the loop samples one pixel every 40 ms until the scene ends by
            // itself.
            while (Phone.top() instanceof IntroScene) {
                seen.add(Phone.pixel(3, GameCanvas2.centerY));
                Thread.sleep(40);
            }
            assertTrue(scene[1] + ": " + seen, seen.contains(scene[2]));
            if (scene[1] == 3) {                                 // the road chase's grey band spans its two markers
                Sprite background = ((SpriteSheet) Phone.get(intro, "sprites")).getSprite("s1background");
                assertEquals(background.anchor("b1").getY() - background.anchor("b0").getY(), Phone.get(intro, "bandHeight"));
            }
            // The stage entered matches the saved progress.
            assertEquals(scene[0], Phone.get(Phone.await(GameData.class), "stage"));
            quitStage();
        }

        // Progress 13 leads to the ending, which finishes in a panel rather than a stage.
        Phone.setSlot(2, 13, 0);
        Phone.choose("Continue");
        Phone.choose(1);
        Phone.waitUntil("the ending", () -> Phone.top() instanceof IntroScene);
        Task ending = Phone.top();
        Phone.waitUntil("the open bars", () -> (Integer) Phone.get(ending, "state") == 2 && !(Boolean) Phone.get(ending, "fadingIn"));
        String[] subtitles = (String[]) Phone.get(ending, "strings");
        // Setting frame jumps the timeline; the 200 ms pause lets the scene draw before its
        // subtitle is checked.
        Phone.set(ending, "frame", 60);
        Thread.sleep(200);
        assertTrue(Phone.shows(ending, Phone.flat(subtitles[10])));
        Phone.set(ending, "frame", 800);
        Thread.sleep(200);
        assertTrue(Phone.shows(ending, Phone.flat(subtitles[19])));
        // Frame 905 ends the scene, which hands over to an AnimatedPanel showing string 121.
        Phone.set(ending, "frame", 905);
        AnimatedPanel end = Phone.await(AnimatedPanel.class);
        assertEquals(Phone.flat(Text.getString(121)), Phone.flat(Phone.get(end, "bodyText")));
        // SELECT closes the panel and returns to a menu.
        Phone.press(Phone.SELECT);
        Phone.await(MenuScreen.class);
    }

    /* ===== Vector drawing, on a scene of the test's own ===== */

    /** One shape "box": anchor "a" at (10, 10), part "p", a red square from (10, 10) to (20, 20). */
    private static Sprite box() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The sheet opens with a short 50 and a shape count of 1. Each shape then gives its name,
        // its anchors (each a name plus x, y shorts) and its parts (each a name, an RGB colour, a
        // point count and the point shorts).
        out.writeShort(50);
        out.writeShort(1);
        out.writeUTF("box");
        out.writeByte(1);
        out.writeUTF("a");
        out.writeShort(10);
        out.writeShort(10);
        out.writeByte(1);
        out.writeUTF("p");
        out.writeInt(0xFF0000);
        out.writeByte(4);
        for (int xy : new int[] { 10, 10, 20, 10, 20, 20, 10, 20 }) {
            out.writeShort(xy);
        }
        SpriteSheet scene = new SpriteSheet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(52, scene.size());
        // Scale is 16.16 fixed point: 2 << 16 is 2.0, so every coordinate doubles.
        scene.setScale(2 << 16);
        return scene.getSprite("box");
    }

    private static int[] draw(Sprite shape, int x, int y, Marker at)
    {
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // A black background makes unpainted pixels read 0.
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        // Without a marker the shape is drawn at its own coordinates offset by x, y; with one,
        // drawFrame lines that marker up with x, y.
        if (at == null) {
            shape.draw(g, x, y);
        } else {
            shape.drawFrame(g, x, y, at);
        }
        int[] rgb = new int[100 * 100];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void test3PartsAreFilledScaledInTheirColourUnlessHidden() throws Exception
    {
        Sprite box = box();
        int[] drawn = draw(box, 0, 0, null);
        // The square from 10 to 20 doubles to 20 to 40, so pixels 20 through 39 are red while 19
        // and 40 stay black.
        assertEquals(0xFF0000, drawn[20 * 100 + 20]);
        assertEquals(0xFF0000, drawn[39 * 100 + 39]);
        assertEquals(0, drawn[19 * 100 + 19]);
        assertEquals(0, drawn[40 * 100 + 40]);

        // Changing a part's colour field takes effect on the next draw.
        box.marker(0).color = 0x00FF00;
        assertEquals(0x00FF00, draw(box, 0, 0, null)[30 * 100 + 30]);
        // Mode 2 draws outlines only. The mode is put back to 1 before asserting, so a failed
        // check cannot leave it set for later tests.
        AudioManager.mode = 2;
        drawn = draw(box, 0, 0, null);
        AudioManager.mode = 1;
        assertEquals(0x00FF00, drawn[20 * 100 + 30]);         // the outline only
        assertEquals(0, drawn[30 * 100 + 30]);
        // A part hidden by name draws nothing.
        box.marker("p").visible = false;
        assertEquals(0, draw(box, 0, 0, null)[30 * 100 + 30]);
    }

    @Test
    public void test4DrawFramePlacesTheAnchorOnThePoint() throws Exception
    {
        Sprite box = box();
        // Anchor x 10, doubled by the sheet's scale, reads 20.
        assertEquals(20, box.anchor("a").getX());
        // The anchor at (20, 20) moves to (60, 70), so the 20-pixel square covers x 60 to 79 and y
        // 70 to 89.
        int[] drawn = draw(box, 60, 70, box.anchor(0));
        assertEquals(0xFF0000, drawn[70 * 100 + 60]);
        assertEquals(0xFF0000, drawn[89 * 100 + 79]);
        assertEquals(0, drawn[69 * 100 + 60]);
        assertEquals(0, drawn[70 * 100 + 59]);

        box.setScale(4 << 16, box.anchor(0));                   // twice the size, the anchor kept
        assertEquals(20, box.anchor(0).getX());
        drawn = draw(box, 0, 0, null);
        // Scale 4 grows the square to 40 pixels from the kept anchor at 20, so it covers 20 to 59.
        assertEquals(0xFF0000, drawn[59 * 100 + 59]);
        assertEquals(0, drawn[60 * 100 + 60]);
    }
}
