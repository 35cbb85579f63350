/*
 * Boots the game, goes through the main menu into a new game and opens the console at stage 1's
 * terminal, then checks what the console prints and which flags it sets as keys are pressed. Tests
 * run in name order, so test10 and test11 sort before test1; those two and test6 to test9 build
 * their own CommandShell or TrailGame and reach private members by name through Phone. Tests 1 to
 * 5 share the one static console, each starting from the rows, flags and screen the previous one
 * left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hacking console and its maze mini-game, at stage 1's terminal, then their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleIT
{
    /**
     * The stage that owns the console, and the console itself; test3 replaces the shell after
     * exiting, so later tests use the reopened one.
     */
    static GameData game;
    static CommandShell shell;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.boot(false);
        Phone.mainMenu();
        game = Phone.play("New game", 1, false);
        shell = Phone.openConsole(game);
    }

    /**
     * The -1 limit keeps trailing empty rows, so an index just past the last printed line yields
     * "" instead of throwing.
     */
    private static String row(int index) throws Exception
    {
        return Phone.console(shell).split("\n", -1)[index];
    }

    /** Does the console hold the text? Its rows break texts anywhere, so white space is left out. */
    private static boolean holds(String console, String text)
    {
        // '~' is the line break of the string tables, so it is dropped with the white space; a
        // text wrapped as "code fo" and "und" still matches "codefound".
        return console.replaceAll("\\s", "").contains(text.replaceAll("[\\s~]", ""));
    }

    private static boolean shows(int id) throws Exception
    {
        return holds(Phone.console(shell), Text.getString(id));
    }

    @Test
    public void test1ConsoleShowsTheBootLinePromptKeyHintsAndCursor() throws Exception
    {
        // Expects string 133, the terminal number 107, string 134 without its final '~', then the
        // trimmed prompt string 123; console rows are joined with '~' and the trailing empty rows
        // cut off to compare.
        assertEquals(Text.getString(133) + 107 + Text.getString(134).replaceAll("~$", "") + "~" + Text.getString(123).trim(),
                     Phone.console(shell).replace('\n', '~').replaceAll("~+$", ""));
        String hints = Phone.drawn(shell);
        // The two key hints are drawn on consecutive lines.
        assertTrue(hints, hints.contains(Text.getString(131) + "\n" + Text.getString(132)));
        boolean lit = false, dark = false;
        // Samples up to 60 times, 25 ms apart, until the cursor pixel at x 13, y 30 has been seen
        // both green and not, which shows it blinks.
        for (int i = 0; i < 60 && !(lit && dark); i++) {
            boolean on = Phone.pixel(2 + 2 * 5 + 1, 2 + 2 * 13 + 2) == 0x00FF00;   // the cursor's cell, column 2 of row 2
            lit |= on;
            dark |= !on;
            Thread.sleep(25);
        }
        assertTrue(lit && dark);
    }

    @Test
    public void test2TypingCyclesLettersCommitsDeletesAndEnters() throws Exception
    {
        // Two presses of '2' cycle to "b"; '3' commits it and starts "d"; each STAR deletes one
        // letter.
        Phone.press('2', '2');
        assertEquals("> b", row(2));
        Phone.press('3');
        assertEquals("> bd", row(2));
        Phone.press(Phone.STAR);
        assertEquals("> b", row(2));
        Phone.press(Phone.STAR, Phone.STAR);
        assertEquals(">", row(2));                       // nothing left to delete: the prompt stays
        Phone.press('4', '4', '4');
        Thread.sleep(1200);                              // the pause commits the letter
        Phone.press('4');
        assertEquals("> ig", row(2));
        // "ig" is no command, so row 3 holds the unknown-command text, string 124.
        Phone.press(Phone.SOFT2);
        Thread.sleep(400);
        assertEquals(Text.getString(124), row(3));
        Phone.press(Phone.SELECT);                        // an empty line does nothing
        Thread.sleep(400);
        assertEquals(">", row(4));
        assertEquals(">", row(5));
    }

    @Test
    public void test3HelpClsUnknownAndExit() throws Exception
    {
        // cls leaves only the prompt; trailing newlines are collapsed so the blank rows below do
        // not matter.
        Phone.enter(shell, "help");
        assertTrue(shows(125));
        Phone.enter(shell, "cls");
        assertEquals(">\n", Phone.console(shell).replaceAll("\n+$", "\n"));
        Phone.enter(shell, "xyz");
        assertTrue(shows(124));
        // SOFT1 prints string 126, then string 127, and the stage comes back on top; the console
        // is reopened for the tests that follow.
        Phone.press(Phone.SOFT1);
        Thread.sleep(500);
        assertTrue(shows(126));
        Phone.waitUntil("the power off warning", () -> shows(127));
        Phone.waitUntil("the stage", () -> Phone.top() == game);
        shell = Phone.openConsole(game);
    }

    @Test
    public void test4CodeWithoutWrongAndRight() throws Exception
    {
        // Without an argument the command prints 141, a wrong code prints 142 and leaves flag 0
        // unset, and the access code 983 prints 137 and sets it.
        Phone.enter(shell, "code");
        assertTrue(shows(141));
        Phone.enter(shell, "code 12");
        assertTrue(shows(142));
        assertFalse(shell.getFlags()[0]);
        Phone.enter(shell, "code 983");
        assertTrue(shows(137));
        assertTrue(shell.getFlags()[0]);
    }

    @Test
    public void test5HackRunsTheMazeAndEachOutcomeReturns() throws Exception
    {
        // Clearing first keeps earlier output from matching the texts checked below.
        Phone.enter(shell, "cls");
        Phone.type("hack");
        Phone.press(Phone.SELECT);
        TrailGame maze = Phone.await(TrailGame.class);
        String shown = Phone.drawn(maze);
        assertTrue(shown, shown.contains(Text.getString(148)) && shown.contains("1:3"));
        int x = (Integer) Phone.get(maze, "playerX");
        // Moves toward the middle, right when playerX is under 40, so the 400 ms hold changes
        // playerX instead of pressing against an edge.
        Phone.hold((Integer) Phone.get(maze, "playerX") < 40 ? Phone.RIGHT : Phone.LEFT, 400);
        assertTrue(x != (Integer) Phone.get(maze, "playerX"));
        assertTrue((Boolean) Phone.get(maze, "drawing"));
        boolean traced = false;
        // Polls for up to one second for string 145 to appear while the trail is drawn.
        for (int i = 0; i < 20 && !traced; i++) {
            traced = Phone.drawn(maze).contains(Text.getString(145));
            Thread.sleep(50);
        }
        assertTrue(traced);
        Phone.press(Phone.SELECT);
        assertFalse((Boolean) Phone.get(maze, "drawing"));
        Phone.press(Phone.SOFT2);
        Phone.waitUntil("the console", () -> Phone.top() == shell && (Boolean) Phone.get(shell, "acceptInput"));
        assertTrue(shows(130));

        // Forcing timeLeft to 1 makes time run out, and the console prints string 129.
        Phone.type("hack");
        Phone.press(Phone.SELECT);
        maze = Phone.await(TrailGame.class);
        Phone.set(maze, "timeLeft", 1);
        Phone.waitUntil("the console", () -> Phone.top() == shell && (Boolean) Phone.get(shell, "acceptInput"));
        assertTrue(shows(129));

        // Flag 0 is still set from test4, so it is cleared to show this win sets it again.
        shell.getFlags()[0] = false;
        Phone.type("hack");
        Phone.press(Phone.SELECT);
        maze = Phone.await(TrailGame.class);
        boolean[][] filled = (boolean[][]) Phone.get(maze, "filled");
        int[] cols = (int[]) Phone.get(maze, "letterCol"), rows = (int[]) Phone.get(maze, "letterRow");
        for (int i = 0; i < cols.length; i++) {
            filled[cols[i]][rows[i]] = true;                 // as if each digit's cell were enclosed
        }
        Phone.waitUntil("the console", () -> Phone.top() == shell && (Boolean) Phone.get(shell, "acceptInput"));
        assertTrue(shows(137));
        assertTrue(shell.getFlags()[0]);
    }

    /* ===== Rules, on consoles and mazes of the test's own ===== */

    private static CommandShell console(int... params) throws Exception
    {
        // Builds a console from the six parameters and starts it by name, without the stage.
        CommandShell shell = new CommandShell(params);
        Phone.call(shell, "startConsole");
        return shell;
    }

    /** Runs a command on a cleared console and returns what it printed, white space left out. */
    private static String run(CommandShell shell, String... args) throws Exception
    {
        // Clearing first leaves only this command's output; the args array is wrapped in an
        // Object[] so it reaches executeCommand as one argument.
        Phone.call(Phone.get(shell, "console"), "clear");
        Phone.call(shell, "executeCommand", new Object[] { args });
        return Phone.console(shell).replaceAll("\\s", "");
    }

    private static String text(int id)
    {
        return Text.getString(id).replaceAll("[\\s~]", "");
    }

    @Test
    public void test6TokensAreSplitAtSpacesAndCommandsMatchWholeWords() throws Exception
    {
        // Terminal 107, access code 983, 3 letters, no enemies, 95 seconds and no memory text.
        CommandShell local = console(107, 983, 3, 0, 95, -1);
        assertArrayEquals(new String[] { "code", "983" }, (String[]) Phone.call(local, "tokenize", "  code   983 "));
        assertNull(Phone.call(local, "tokenize", "   "));
        // "helpme" is not taken for help, and "0983" is refused though its value is 983; an extra
        // token after the right code is ignored.
        assertEquals(text(124), run(local, "helpme"));
        assertEquals(text(142), run(local, "code", "0983"));
        assertFalse(local.getFlags()[0]);
        assertEquals(text(137), run(local, "code", "983", "x"));
        assertTrue(local.getFlags()[0]);

        // With terminal number 0, code and hack both refuse and set no flag, while "htft" prints
        // memory text 152 and sets flag 0.
        CommandShell noCode = console(0, 983, 3, 11, 95, 152);
        assertEquals("hackingunsuccessful!", run(noCode, "code", "983"));
        assertEquals(text(168), run(noCode, "hack"));
        assertArrayEquals(new boolean[10], noCode.getFlags());
        assertEquals(text(152), run(noCode, "htft"));
        assertTrue(noCode.getFlags()[0]);
    }

    @Test
    public void test7EachCheatPrintsItsTextAndSetsItsFlags() throws Exception
    {
        // Each row is a command, the text it prints and the flags it sets; mayhem sets three, the
        // last five set none. A fresh console per row keeps flags from adding up.
        Object[][] cheats = {
            { "gmaw", 135, new int[] { 1 } }, { "gmai", 136, new int[] { 2 } }, { "tmttnl", 138, new int[] { 3 } },
            { "mmi", 139, new int[] { 4 } }, { "mayhem", 140, new int[] { 1, 2, 5 } }, { "gmak", 143, new int[] { 6 } },
            { "gibson", 161, new int[] { 7 } }, { "conrad", 174, new int[] { 8 } }, { "radar", 176, new int[] { 9 } },
            { "machinel", 170, new int[0] }, { "skynet", 165, new int[0] }, { "rompecabras", 166, new int[0] },
            { "stranded", 169, new int[0] }, { "uriel", 167, new int[0] } };
        for (Object[] cheat : cheats) {
            CommandShell local = console(107, 983, 3, 0, 95, -1);
            assertEquals((String) cheat[0], text((Integer) cheat[1]), run(local, (String) cheat[0]));
            boolean[] flags = new boolean[10];
            for (int flag : (int[]) cheat[2]) {
                flags[flag] = true;
            }
            assertArrayEquals((String) cheat[0], flags, local.getFlags());
        }
    }

    @Test
    public void test8MultiTapCyclesAKeyAndAnotherKeyCommits() throws Exception
    {
        // Input is switched on by hand, with a 40-letter buffer and the "> " prompt.
        CommandShell local = console(107, 983, 3, 0, 95, -1);
        Phone.set(local, "acceptInput", true);
        Phone.set(local, "prompt", "> ");
        Phone.set(local, "buffer", new char[40]);
        char[] buffer = (char[]) Phone.get(local, "buffer");
        String seen = "";
        for (int i = 0; i < 5; i++) {
            local.update('2');
            seen += buffer[0];
        }
        // Five presses of '2' cycle a, b, c, 2 and back to a.
        assertEquals("abc2a", seen);
        local.update('3');
        assertEquals("ad", new String(buffer, 0, 2));
        local.update('0');
        local.update('0');
        local.update('4');
        assertEquals("ad g", new String(buffer, 0, 4));
        // Four characters show but inputLength is 3: the g is still cycling and not yet committed.
        assertEquals(3, Phone.get(local, "inputLength"));
    }

    @Test
    public void test9TheConsoleScrollsUpWhenFull() throws Exception
    {
        CommandShell local = console(107, 983, 3, 0, 95, -1);
        Object writer = Phone.get(local, "console");
        int rows = (Integer) Phone.get(writer, "rows");
        for (int i = 0; i < rows + 2; i++) {
            Phone.call(writer, "putText", "line " + i + "~");
        }
        String[] shown = Phone.console(local).split("\n");
        assertEquals("line 3", shown[0]);
        assertEquals("line " + (rows + 1), shown[rows - 2]);
    }

    private static TrailGame maze(int enemies) throws Exception
    {
        // An 8 by 8 maze whose digits are "42", as test11 checks; initLevel is called by name to
        // lay out the level.
        TrailGame maze = new TrailGame(8, 8, 42, 1, enemies, 30);
        Phone.call(maze, "initLevel");
        return maze;
    }

    private static int filled(TrailGame maze) throws Exception
    {
        int count = 0;
        for (boolean[] column : (boolean[][]) Phone.get(maze, "filled")) {
            for (boolean cell : column) {
                count += cell ? 1 : 0;
            }
        }
        return count;
    }

    private static void trail(TrailGame maze, int... points) throws Exception
    {
        // Starts a fresh trail and adds each point pair multiplied by 10 into the maze's
        // coordinates.
        Phone.set(maze, "drawing", true);
        Phone.set(maze, "trailLength", 0);
        for (int i = 0; i < points.length; i += 2) {
            Phone.call(maze, "addTrailPoint", points[i] * 10, points[i + 1] * 10);
        }
    }

    @Test
    public void test10AClosedTrailFillsExactlyTheCellsInside() throws Exception
    {
        TrailGame maze = maze(0);
        trail(maze, 0, 0, 1, 0, 1, 1, 0, 1);              // three sides, the fourth is the board's edge
        assertEquals(0, filled(maze));
        assertTrue((Boolean) Phone.get(maze, "drawing"));
        // The loop encloses cells (2,2) and (3,2) only, and closing it ends the drawing.
        trail(maze, 2, 2, 3, 2, 4, 2, 4, 3, 3, 3, 2, 3, 2, 2);   // a closed 2 x 1 loop
        boolean[][] cells = (boolean[][]) Phone.get(maze, "filled");
        assertEquals(2, filled(maze));
        assertTrue(cells[2][2] && cells[3][2]);
        assertFalse((Boolean) Phone.get(maze, "drawing"));
    }

    @Test
    public void test11EnemiesStunTimeRunsOutAndDigitsWin() throws Exception
    {
        TrailGame maze = maze(1);
        // An enemy one unit right of the player, while a trail is drawn, cuts the trail and stuns
        // the player for at least 10.
        Phone.set(maze, "drawing", true);
        ((int[]) Phone.get(maze, "enemyState"))[0] = 1;         // spawned
        ((int[]) Phone.get(maze, "enemyX"))[0] = (Integer) Phone.get(maze, "playerX") + 1;
        ((int[]) Phone.get(maze, "enemyY"))[0] = (Integer) Phone.get(maze, "playerY");
        Phone.call(maze, "checkEnemyHit");
        assertFalse((Boolean) Phone.get(maze, "drawing"));
        assertTrue((Integer) Phone.get(maze, "stunTimer") >= 10);

        // One pulse with a single time unit left ends the maze with outcome 2.
        Phone.set(maze, "timeLeft", 1);
        Phone.call(maze, "updatePulse");
        assertEquals(2, maze.getOutcome());

        maze = maze(0);
        Phone.call(maze, "updateLetters");
        assertEquals(0, maze.getOutcome());
        boolean[][] cells = (boolean[][]) Phone.get(maze, "filled");
        int[] cols = (int[]) Phone.get(maze, "letterCol"), rows = (int[]) Phone.get(maze, "letterRow");
        // Enclosing both digit cells wins with outcome 1, and the letters read "42".
        cells[cols[0]][rows[0]] = cells[cols[1]][rows[1]] = true;
        Phone.call(maze, "updateLetters");
        assertEquals(1, maze.getOutcome());
        assertEquals("42", new String((char[]) Phone.get(maze, "letters")));

        // On a 2 by 1 board the two digits always land in different columns, checked over 16 new
        // mazes.
        for (int i = 0; i < 16; i++) {                          // two digits on two cells: each gets one
            maze = new TrailGame(2, 1, 12, 1, 0, 30);
            assertTrue(((int[]) Phone.get(maze, "letterCol"))[0] != ((int[]) Phone.get(maze, "letterCol"))[1]);
        }

        maze = maze(0);
        // In state 3, key 7 ends the maze with outcome 3.
        Phone.set(maze, "state", 3);
        maze.update(7);
        assertEquals(3, maze.getOutcome());
    }
}
