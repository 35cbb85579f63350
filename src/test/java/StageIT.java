/*
 * Plays one running game through an ordered chain of tests that share the canvas and the current
 * GameData in static fields. Each test starts where the previous one stopped, so the
 * name-ascending method order is required. The chain starts a new game in slot 0, clears stage 1
 * with a console code and checks the result screen and saved records. It then quits and continues
 * through the status screen and menus, applies console cheats and declines to overwrite a used
 * slot. Last, it seeds slot 2 at stage 12 and clears it to reach the ending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save slots and the stage, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageIT
{
    /**
     * Compared against Phone.top() with state 7 to recognise the result screen.
     */
    static GameCanvas canvas;
    /**
     * The stage being played; reassigned whenever a test awaits a fresh GameData, and the next
     * tests read it.
     */
    static GameData game;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        canvas = Phone.boot(false);
        Phone.mainMenu();
    }

    @Test
    public void test1NewGameSavesStageOneAndPlaysTheIntroFirst() throws Exception
    {
        Phone.choose("New game");
        Phone.choose(0);
        // Choosing the slot leads to a menu titled with string 8, and choosing string 97 there
        // starts the game.
        assertEquals(Text.getString(8), Phone.title(Phone.await(MenuScreen.class)));
        Phone.choose(Text.getString(97));
        Phone.waitUntil("the intro", () -> Phone.top() instanceof IntroScene);
        // A new game plays scene 0; clearing stage 12 plays scene 4 instead.
        assertEquals(0, Phone.get(Phone.top(), "scene"));
        Phone.skipIntro();
        game = Phone.await(GameData.class);
        // Starting the game saves at once: record 3 holds 1 in its first byte and zero in the
        // other four.
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, Phone.record(3));
        assertEquals(1, game.hero.col);
        assertEquals(1, game.hero.row);
    }

    /** The map's page drawn at (3, 2) of a white image: 0 from its cache, 1 tile by tile, 2 by paintCached on a clean map. */
    private static int[] page(TileMap map, int how) throws Exception
    {
        // Ten by twelve tiles are read back; the image is larger by the (3, 2) offset so the whole
        // page fits past it.
        int width = 10 * map.tileWidth, height = 12 * map.tileHeight;
        Image image = Image.createImage(width + 3, height + 2);
        if (how == 2) {
            map.dirty = false;
            map.paintCached(image.getGraphics(), 3, 2, width, height);
        } else {
            // useCache is changed only for this call and set back to true, so the game's map keeps
            // caching afterwards.
            map.useCache = how == 0;
            map.paintMap(image.getGraphics(), 3, 2);
            map.useCache = true;
        }
        int[] rgb = new int[width * height];
        // The read starts at (3, 2), so the margins left around the page are not compared.
        image.getRGB(rgb, 0, width, 3, 2, width, height);
        return rgb;
    }

    @Test
    public void test2WallsStopThePageTurnsAndTheExitOpensWithTheCode() throws Exception
    {
        TileMap map = (TileMap) Phone.get(game, "map");
        // Four steps from column 1 would reach column 5, but the hero stops at 4.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, game.hero.col);                          // the wall at column 5
        Phone.walkTo(game, 12, 6);                                // below the exit, on the second page
        // Column 12 lies on the second page, so the view has scrolled by exactly 10 tile widths.
        assertEquals(10 * map.tileWidth, map.getViewX());
        // All three ways of drawing the page must give the same pixels.
        int[] cached = page(map, 0);
        assertArrayEquals(cached, page(map, 1));
        assertArrayEquals(cached, page(map, 2));
        Phone.press(Phone.UP);
        assertEquals(6, game.hero.row);                           // the exit is shut
        CommandShell shell = Phone.openConsole(game);
        // Opening the console shows the map from its first page again.
        assertEquals(0, map.getViewX());
        // The exit stays shut until this code is entered; SOFT1 then closes the console and
        // returns to the stage.
        Phone.enter(shell, "code 983");
        Phone.press(Phone.SOFT1);
        Phone.await(GameData.class);
        Phone.walkTo(game, 12, 6);
        Phone.press(Phone.UP);
        // Result 2 ends stage 1 as cleared, which the next test relies on.
        assertEquals(2, game.result);
    }

    @Test
    public void test3ClearedStageShowsTheScoresSavesAndGoesOn() throws Exception
    {
        // State 7 of the canvas is the result screen.
        Phone.waitUntil("the result screen", () -> Phone.top() == canvas && (Integer) Phone.get(canvas, "state") == 7);
        String shown = Phone.drawn(canvas);
        assertTrue(shown, shown.contains(Text.getString(151).replace('~', '\n')));
        int score = game.savedScore + game.stageScore + game.codeScore + game.stepsScore + game.healthScore;
        // The lines read 0 saved, 100 stage, 50 code, the steps score, 12 health, then the total
        // and 100; the slot's score is the total plus that 100.
        assertTrue(shown, shown.contains("0\n100\n50\n" + game.stepsScore + "\n12\n" + score + "\n100\n"));
        // Clearing stage 1 saves 2, the next stage, in the first byte.
        assertEquals(2, Phone.record(3)[0]);
        assertEquals(score + 100, Phone.score(1));
        Phone.press(Phone.SELECT);
        game = Phone.await(GameData.class);
        assertEquals(2, Phone.get(game, "stage"));
    }

    @Test
    public void test4QuitFromTheStatusScreenKeepsTheProgress() throws Exception
    {
        Phone.press(Phone.SOFT2);
        StatusScreen status = Phone.await(StatusScreen.class);
        // UP wraps the actions' cursor from Back to Quit, SELECT asks, DOWN moves to the second
        // answer and SELECT quits.
        Phone.press(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(1, game.result);
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
        assertEquals(2, Phone.record(3)[0]);
        Phone.choose("Continue");
        // The Continue entry shows the slot's stage and the score returned by Phone.score(1).
        assertEquals("Level:  2   Score: " + Phone.score(1),
                     ((String[]) Phone.get(Phone.await(MenuScreen.class), "menuItems"))[0]);
        Phone.choose("Back");
    }

    @Test
    public void test5ContinueAnEmptySlotHelpsAndASavedOnePlaysItsStage() throws Exception
    {
        Phone.choose("Continue");
        // Slot 2 holds no game yet, so a help panel made of strings 110 and 109 appears instead of
        // a stage.
        Phone.choose(2);
        AnimatedPanel help = Phone.await(AnimatedPanel.class);
        assertEquals(Text.getString(110), Phone.get(help, "titleText"));
        assertEquals(Phone.flat(Text.getString(109)), Phone.flat(Phone.get(help, "bodyText")));
        Phone.press(Phone.SELECT);
        game = Phone.play("Continue", 1, false);
        assertEquals(2, Phone.get(game, "stage"));
    }

    @Test
    public void test6CheatsTakeEffectOnTheStage() throws Exception
    {
        CommandShell shell = Phone.openConsole(game);
        // The cheats are entered one after another in one console session; the assertions below
        // check only their combined effect.
        for (String cheat : new String[] { "gmaw", "mmi", "gmak", "gibson", "conrad", "radar" }) {
            Phone.enter(shell, cheat);
        }
        Phone.press(Phone.SOFT1);
        Phone.await(GameData.class);
        assertArrayEquals(new boolean[] { true, true, true, true, true, false, false, false }, game.itemsAvailable);
        assertEquals(999, game.hero.maxHealth);
        assertEquals(999, game.hero.stats.health);
        assertArrayEquals(new byte[] { 9, 9, 9, 9, 9, 9, 32 }, game.attributes);
        assertEquals(3, game.hero.level);
        // The cheats add 1000 experience on top of savedScore.
        assertEquals(game.savedScore + 1000, game.hero.experience);
        assertTrue(game.radarEnabled);
        assertTrue(Phone.shows(game, Text.getString(117) + ":"));

        // A second session adds two more cheats: all eight items become available, every effect is
        // set to 3 and the exit tile turns into tile 2.
        shell = Phone.openConsole(game);
        Phone.enter(shell, "gmai");
        Phone.enter(shell, "mayhem");
        Phone.press(Phone.SOFT1);
        Phone.await(GameData.class);
        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true }, game.itemsAvailable);
        assertArrayEquals(new byte[] { 3, 3, 3, 3, 3, 3, 3 }, game.effects);
        TileMap map = (TileMap) Phone.get(game, "map");
        assertEquals(2, map.getTileIndex((Integer) Phone.get(game, "exitCol"), (Integer) Phone.get(game, "exitRow")));
        // Changing the exit tile does not end the stage: result stays 0.
        assertEquals(0, game.result);
    }

    @Test
    public void test7NewGameOnAUsedSlotAsksAndNoKeepsIt() throws Exception
    {
        Phone.press(Phone.SOFT1);
        Phone.await(StatusScreen.class);
        // The same quit sequence as in the fourth test returns to the main menu.
        Phone.press(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        // Snapshots the slot so the test can show that declining leaves it unchanged.
        byte[] saved = Phone.record(3);
        int score = Phone.score(1);
        Phone.choose("New game");
        Phone.choose(0);
        MenuScreen confirm = Phone.await(MenuScreen.class);
        // The question joins string 106, the slot's summary and string 107 with '~' between them.
        assertEquals(Phone.flat(Text.getString(106) + "~Level:  2   Score: " + score + "~" + Text.getString(107)),
                     Phone.flat(Phone.title(confirm)));
        // Choosing string 98 returns to the main menu without starting a game or touching record
        // 3.
        Phone.choose(Text.getString(98));
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
        assertArrayEquals(saved, Phone.record(3));
    }

    @Test
    public void test8ClearingStageTwelveFinishesTheGame() throws Exception
    {
        // Slot 2 is seeded with 12 and 500, so Continue on it plays stage 12.
        Phone.setSlot(2, 12, 500);
        game = Phone.play("Continue", 2, false);
        assertEquals(12, Phone.get(game, "stage"));
        CommandShell shell = Phone.openConsole(game);
        // This command clears the stage at once, which brings up the result screen.
        Phone.enter(shell, "tmttnl");
        Phone.press(Phone.SOFT1);
        Phone.waitUntil("the result screen", () -> Phone.top() == canvas && (Integer) Phone.get(canvas, "state") == 7);
        // Clearing the last stage saves 13, one past it, in record 4.
        assertEquals(13, Phone.record(4)[0]);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the ending", () -> Phone.top() instanceof IntroScene);
        assertEquals(4, Phone.get(Phone.top(), "scene"));
        Phone.skipIntro();
        AnimatedPanel end = Phone.await(AnimatedPanel.class);
        assertEquals(Phone.flat(Text.getString(121)), Phone.flat(Phone.get(end, "bodyText")));
        assertEquals(0, GameCanvas2.getBufferGraphics().getTranslateY());     // the ending undid its translate
        Phone.press(Phone.SELECT);
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
    }
}
