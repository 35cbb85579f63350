/*
 * Plays the game from its first launch through its menus as a player would, in name order on one
 * MIDlet started once. It covers the sound question and logos, the blinking title, the main menu's
 * keys, options with help, sound and music, and the about text. It then covers the save-slot
 * lists, exit, and a restart on the same record store. The static game field keeps the canvas
 * found in the first test for the later ones. config carries the settings record from the exit
 * test into the restart test, which expects it unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up, title and main menus, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT
{
    static GameCanvas game;
    static byte[] config;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Starts the MIDlet without answering anything, so the first test sees the sound question.
        Phone.start();
    }

    @Test
    public void test1StartUpAsksForSoundThenShowsTheLogosAndInstallsTheStore() throws Exception
    {
        MenuScreen question = Phone.await(MenuScreen.class);
        assertEquals(Text.getString(6), Phone.title(question));
        assertArrayEquals(new String[] { Text.getString(10), Text.getString(11) }, (String[]) Phone.get(question, "menuItems"));
        // Choosing string 11 leaves music off, as checked after the logos.
        Phone.choose(Text.getString(11));
        game = Phone.await(GameCanvas.class);
        // The text shown with each of the five logos; -1 marks a logo checked without any text.
        int[] texts = { 0, 1, 2, -1, 177 };
        for (int i = 0; i < texts.length; i++) {
            final int logo = i;
            Phone.waitUntil("logo " + i, new Callable<Boolean>() {
                public Boolean call() throws Exception
                {
                    // Logo i is up once logoIndex matches i and state is 10.
                    return (Integer) Phone.get(game, "logoIndex") == logo && (Integer) Phone.get(game, "state") == 10;
                }
            });
            // The pause lets the logo be drawn before sampling; each logo leaves a white pixel at
            // (1, 1).
            Thread.sleep(300);
            assertEquals(0xFFFFFF, Phone.pixel(1, 1));
            if (texts[i] >= 0) {
                assertTrue(Phone.shows(game, Text.getString(texts[i])));
            }
        }
        assertFalse(SystemUtil.isMusicEnabled());
        // State 5 is the title.
        Phone.waitUntil("the title", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                return (Integer) Phone.get(game, "state") == 5;
            }
        });
        // By the title the store is installed: record 1 begins with MFS00, the settings record
        // holds 1, 1, 0, 0, and record 3 is five zero bytes.
        assertEquals("MFS00", new String(Phone.record(1), 0, 5));
        assertArrayEquals(new byte[] { 1, 1, 0, 0 }, Phone.record(Phone.CONFIG));
        assertArrayEquals(new byte[5], Phone.record(3));
    }

    @Test
    public void test2TitleBlinksItsTextAndAnyKeyOpensTheMainMenu() throws Exception
    {
        boolean shown = false, hidden = false;
        // Samples up to 40 times, 60 ms apart, and stops once the text has been seen both drawn
        // and not drawn.
        for (int i = 0; i < 40 && !(shown && hidden); i++) {
            boolean now = Phone.shows(game, Text.getString(101));
            shown |= now;
            hidden |= !now;
            Thread.sleep(60);
        }
        assertTrue(shown + " " + hidden + " " + Phone.drawn(game) + Phone.get(game, "tick"), shown && hidden);
        assertTrue(Phone.pixel(1, 1) != 0);          // the title art
        // Any key opens the main menu; here it is the digit 7.
        Phone.press('7');
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
    }

    @Test
    public void test3MainMenuMovesWithArrowsAndDigitsAndChooses() throws Exception
    {
        MenuScreen menu = Phone.await(MenuScreen.class);
        assertArrayEquals(new String[] { "Continue", "New game", "Options", "About", "Exit" }, (String[]) Phone.get(menu, "menuItems"));
        Phone.press(Phone.UP);
        // UP from the first item wraps to the last; getSelected counts from 1 here, so Exit is 5.
        assertEquals(5, menu.getSelected());                    // wraps to Exit
        // Digit keys move the selection too; these three end on About.
        Phone.press('2', '8', '2');
        assertEquals(4, menu.getSelected());                    // About
        // UP moves to Options, then 5 chooses it, and string 113 titles the options menu.
        Phone.press(Phone.UP, '5');
        assertEquals(Text.getString(113), Phone.title(Phone.await(MenuScreen.class)));
    }

    @Test
    public void test4OptionsHelpSoundAndMusicAreSaved() throws Exception
    {
        MenuScreen options = Phone.await(MenuScreen.class);
        assertArrayEquals(new String[] { "Help", "Sound Off", "Music On", "Back" }, (String[]) Phone.get(options, "menuItems"));
        Phone.choose("Help");
        AnimatedPanel help = Phone.await(AnimatedPanel.class);
        assertEquals(Text.getString(114), ((String) Phone.get(help, "titleText")));
        assertEquals(Phone.flat(Text.getString(33)), Phone.flat(Phone.get(help, "bodyText")));
        int top = (Integer) Phone.get(help, "scrollOffset");
        // Holding DOWN scrolls the text, lowering scrollOffset; holding UP for longer brings it
        // back and stops at the top.
        Phone.hold(Phone.DOWN, 400);
        assertTrue((Integer) Phone.get(help, "scrollOffset") < top);
        Phone.hold(Phone.UP, 1500);
        assertEquals(top, Phone.get(help, "scrollOffset"));
        Phone.press(Phone.SELECT);

        // Sound Off opens the sound question again; answering 97 turns it on and relabels the
        // item.
        Phone.choose("Sound Off");
        assertEquals(Text.getString(6), Phone.title(Phone.await(MenuScreen.class)));
        Phone.choose(Text.getString(97));
        // choose returns the options menu it acted in, which now reads Sound On; Music On then
        // opens a menu that is answered below.
        assertEquals("Sound On", ((String[]) Phone.get(Phone.choose("Music On"), "menuItems"))[1]);
        assertTrue(SystemUtil.isMusicEnabled());
        // The sound answer is already written to byte 1 of the settings record.
        assertEquals(1, Phone.record(Phone.CONFIG)[1]);
        // Answering 98 leaves music off, and the options item then reads Music Off.
        Phone.choose(Text.getString(98));
        assertEquals("Music Off", ((String[]) Phone.get(Phone.choose("Back"), "menuItems"))[2]);
        assertFalse(game.musicEnabled);
    }

    @Test
    public void test5AboutShowsTheVersionOfTheJar() throws Exception
    {
        Phone.choose("About");
        AnimatedPanel about = Phone.await(AnimatedPanel.class);
        // The version is read from the same JAR manifest that Phone hands the emulator as its
        // properties.
        String version = new JarFile(System.getProperty("game.jar")).getManifest().getMainAttributes().getValue("MIDlet-Version");
        String text = Phone.flat(Phone.get(about, "bodyText"));
        assertTrue(text, text.contains(Text.getString(171) + " " + Text.getString(172) + " " + version));
        assertTrue(text, text.contains(Text.getString(14)));
        Phone.press(Phone.SELECT);
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
    }

    @Test
    public void test6SlotMenusDescribeEachSlotAndGoBack() throws Exception
    {
        // Slot 2 gets progress 3 and score 77, while the other slots stay empty.
        Phone.setSlot(2, 3, 77);
        for (String entry : new String[] { "Continue", "New game" }) {
            Phone.choose(entry);
            MenuScreen slots = Phone.await(MenuScreen.class);
            assertEquals(Text.getString(102), Phone.title(slots));
            assertArrayEquals(new String[] { "Empty", "Level:  3   Score: 77", "Empty", "Empty", "Empty", "Back" },
                              (String[]) Phone.get(slots, "menuItems"));
            Phone.choose("Back");
            assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
        }
    }

    @Test
    public void test7ExitDestroysTheMidlet() throws Exception
    {
        // Kept before exit so it can be compared with the record after the restart.
        config = Phone.record(Phone.CONFIG);
        Phone.choose("Exit");
        Phone.waitUntil("the MIDlet's end", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // The MIDlet has ended once the bridge no longer reports an AppLink.
                return !(MIDletBridge.getCurrentMIDlet() instanceof AppLink);
            }
        });
        assertEquals(null, Phone.top());
    }

    @Test
    public void test8LaterStartKeepsTheSavedData() throws Exception
    {
        // Same emulator and record store: the sound question is asked again, but saved records
        // remain.
        Phone.restart();
        Phone.choose(Text.getString(10));
        Phone.waitUntil("the title", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                return Phone.top() instanceof GameCanvas && (Integer) Phone.get(Phone.top(), "state") == 5;
            }
        });
        assertArrayEquals(config, Phone.record(Phone.CONFIG));
        // Slot 2 is record 4: progress 3, then 77 as a big-endian int, as setSlot wrote it in the
        // slot-menu test.
        assertArrayEquals(new byte[] { 3, 0, 0, 0, 77 }, Phone.record(4));
    }
}
