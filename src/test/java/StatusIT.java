import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status screen, opened from stage 1 with a soft key, panel by panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusIT
{
    static GameData game;
    /**
     * Replaced when the second test reopens the screen; every later test works on it.
     */
    static StatusScreen status;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.boot(false);
        Phone.mainMenu();
        game = Phone.play("New game", 1, false);
        Phone.press(Phone.SOFT1);
        status = Phone.await(StatusScreen.class);
    }

    private static int state() throws Exception
    {
        // The state field is a byte, unlike the integer cursors.
        return (Byte) Phone.get(status, "state");
    }

    /** Moves the actions' cursor to an action and chooses it. */
    private static void act(int action) throws Exception
    {
        // At most six presses, one per action, so a cursor that never reaches the action fails the
        // assertion instead of looping.
        for (int i = 0; i < 6 && (Integer) Phone.get(status, "mainCursor") != action; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(action, Phone.get(status, "mainCursor"));
        Phone.press(Phone.SELECT);
    }

    private static String shown() throws Exception
    {
        return Phone.drawn(status);
    }

    @Test
    public void test1TheScreenShowsTheHeroAndFlashesTheSelection() throws Exception
    {
        String shown = shown();
        // Each group must appear in drawn order, one text per line.
        for (String s : new String[] { "Score:\n0\n", "Hack 3\n", "Wits 5\n", "Focus:\nLevel:\nExp.:\nHealth:\n31\n1\n0\n12/12\n",
                                       "Effects\n--\n", "Actions\nBack\nItems\nEffects\nMission\nOptions\nQuit\n" }) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // Samples a pixel one lineHeight below the actions' origin, on the highlighted first
        // action.
        int x = (Integer) Phone.get(status, "actionX") + 1;
        int y = (Integer) Phone.get(status, "actionY") + (Integer) Phone.get(status, "lineHeight") + 1;
        Set<Integer> colours = new HashSet<Integer>();
        // Twelve samples 80 ms apart span about a second; more than two colours shows the
        // highlight changes over time.
        for (int i = 0; i < 12; i++) {
            colours.add(Phone.pixel(x, y));
            Thread.sleep(80);
        }
        assertTrue(colours.toString(), colours.size() > 2);
    }

    @Test
    public void test2ActionsMoveWithArrowsAndDigitsAndBackReturns() throws Exception
    {
        // '8' moves down and '2' moves up: 0 to 1, DOWN to 2, '2' back to 1.
        Phone.press('8', Phone.DOWN, '2');
        assertEquals(1, Phone.get(status, "mainCursor"));
        // The cursor wraps: 1 to 0, then 0 to 5.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(5, Phone.get(status, "mainCursor"));
        // From 5, '8' wraps to 0, Back, and '0' chooses it, returning to the stage.
        Phone.press('8', '0');
        Phone.waitUntil("the stage", () -> Phone.top() == game);
        Phone.press(Phone.SOFT2);
        status = Phone.await(StatusScreen.class);
    }

    @Test
    public void test3ItemsStepOverTheUnavailableAndShowDice() throws Exception
    {
        act(1);
        assertEquals(4, state());
        assertTrue(shown().contains("Item\nTaser\nDamage\n1-4\n"));
        // RIGHT from item 0 skips the unavailable items 1 to 3 and lands on 4.
        Phone.press(Phone.RIGHT);
        assertEquals(4, game.selectedItem);                   // items 1-3 are not available
        // '6' finds no available item past 4 and leaves the selection there.
        Phone.press('6');
        assertEquals(4, game.selectedItem);
        Phone.press(Phone.LEFT, '4');
        assertEquals(0, game.selectedItem);
        // STAR switches the damage from a range to dice, shown as 0D6+4.
        Phone.press(Phone.STAR);
        assertTrue(shown().contains("\n0D6+4\n"));
        // Making item 2 available lets RIGHT from 0 stop there.
        game.itemsAvailable[2] = true;
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.selectedItem);
        assertTrue(shown().contains("EMP gun\nDamage\n2D6+1\n"));
        // POUND switches back to the range: 2D6+1 gives 2+1 = 3 up to 12+1 = 13.
        Phone.press(Phone.POUND);
        assertTrue(shown().contains("\n3-13\n"));
        Phone.press(Phone.SELECT);
        assertEquals(3, state());
    }

    @Test
    public void test4EffectsWrapAroundAndTellTheirLevel() throws Exception
    {
        act(2);
        assertEquals(5, state());
        // UP from effect 0 wraps to the last, 6, and DOWN wraps back.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.get(status, "effectCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(status, "effectCursor"));
        assertTrue(shown().contains(Text.getString(92)));
        // Level 1 of effect 3 shows string 73 once three '8' presses move the cursor to it.
        game.effects[3] = 1;
        Phone.press('8', '8', '8');
        assertTrue(Phone.shows(status, Phone.flat(Text.getString(73))));
        // At level 2 the text changes to string 74 and the level is written after string 65.
        game.effects[3] = 2;
        String shown = shown();
        assertTrue(Phone.shows(status, Phone.flat(Text.getString(74))));
        assertTrue(shown.contains("\n" + Text.getString(65) + " 2\n"));
        assertTrue(shown.contains("\n" + (game.attributes[6] - 7) + "\n"));      // focus, less 7 an effect
        // Effect 3 is reset so later tests see the hero without it.
        game.effects[3] = 0;
        Phone.press(Phone.SELECT);
        assertEquals(3, state());
    }

    @Test
    public void test5MissionShowsTheStagePhrase() throws Exception
    {
        act(3);
        assertEquals(6, state());
        assertTrue(Phone.shows(status, game.phrase));
        Phone.press(Phone.SELECT);
    }

    @Test
    public void test6OptionsTurnMusicAndTheRadar() throws Exception
    {
        act(4);
        assertEquals(7, state());
        // Before anything is changed, both the music and the radar lines show string 98.
        assertTrue(shown().contains(Text.getString(94) + " " + Text.getString(98) + "\n" + Text.getString(117) + " " + Text.getString(98) + "\n"));
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the music to start", () -> (Integer) Phone.get(status, "pendingAction") == 0);    // keys pressed meanwhile are dropped
        assertTrue(SystemUtil.isMusicEnabled());
        // DOWN moves to the radar line and '5' turns it on; both lines then show string 97.
        Phone.press(Phone.DOWN, '5');
        assertTrue(game.radarEnabled);
        assertTrue(shown().contains(Text.getString(94) + " " + Text.getString(97) + "\n" + Text.getString(117) + " " + Text.getString(97) + "\n"));
        // The third line leaves the options.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(3, state());
    }

    @Test
    public void test7QuitAsksNoStaysYesEndsTheStage() throws Exception
    {
        act(5);
        assertEquals(8, state());
        // The question lists string 98 first and string 97 second.
        assertTrue(shown().contains(Text.getString(96) + "\n" + Text.getString(98) + "\n" + Text.getString(97) + "\n"));
        // SELECT on the first answer keeps the stage and returns to the actions.
        Phone.press(Phone.SELECT);
        assertEquals(3, state());
        act(5);
        // DOWN then SOFT2 takes the second answer, quitting to the menu with result 1.
        Phone.press(Phone.DOWN, Phone.SOFT2);
        assertEquals(Text.getString(100), Phone.title(Phone.await(MenuScreen.class)));
        assertEquals(1, game.result);
        // Stage 1 was not cleared, so the slot still holds stage 1.
        assertEquals(1, Phone.record(3)[0]);
        assertFalse(Phone.top() instanceof StatusScreen);
    }
}
