import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the packaged game's MIDlet under headless MicroEmulator (RMS in memory,
 * the JAR's manifest as its properties) and uses it as a player would: keys
 * pressed on the canvas, the screen's pixels, the record store.
 */
final class Phone
{
    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    static final int STAR = 42, POUND = 35;

    /* record ids in the store, as rmsFileSystem.bin installs them */
    static final int CONFIG = 2;

    static void start() throws Exception
    {
        // halt rather than exit, so that hooks or hung threads cannot keep the JVM alive.
        Thread watchdog = new Thread(() -> {           // a test class that hangs ends its JVM, so CI ends in time
            try {
                Thread.sleep(600000);
            } catch (InterruptedException e) {
            }
            System.err.println("tests still running after 10 minutes: stopped");
            Runtime.getRuntime().halt(1);
        });
        // A daemon thread, so a run that finishes in time is not held up by the watchdog.
        watchdog.setDaemon(true);
        watchdog.start();
        // The manifest is written as a JAD so the MIDlet sees its MIDlet-* attributes as
        // application properties.
        File jad = File.createTempFile("h4x0r", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        new JarFile(System.getProperty("game.jar")).getManifest().write(out);
        out.close();
        // With the system class loader, the game's classes are the same ones the tests load, so
        // their static fields read by reflection belong to the running game.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "AppLink" });
    }

    /** Starts the MIDlet again in the same emulator, with the same record store. */
    static void restart() throws Exception
    {
        ((Common) get(Common.class, null, "instance")).initMIDlet(true);
    }

    static void press(int... keys) throws Exception
    {
        for (int key : keys) {
            // The display is looked up afresh for every key, so the presses reach whichever MIDlet
            // is current.
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            // Held for 40 ms, then 160 ms after release so the game can handle each press before
            // the next one.
            Thread.sleep(40);
            display.keyReleased(key);
            Thread.sleep(160);
        }
    }

    /** Types a text on the console's keypad as multi-tap entry wants it. */
    static void type(String text) throws Exception
    {
        // Index k holds the characters of digit key k. For example, 'c' sits at position 2 of
        // "abc2", so key '2' is pressed 3 times; a space is one POUND press.
        String[] keys = { "0 .:/@-?", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        int last = 0;
        for (char c : text.toCharArray()) {
            int key = c == ' ' ? POUND : 0;
            int presses = 1;
            for (int k = 0; key == 0 && k < 10; k++) {
                if (keys[k].indexOf(c) >= 0) {
                    key = '0' + k;
                    presses = keys[k].indexOf(c) + 1;
                }
            }
            // A repeated key would cycle the same letter instead of starting a new one; the same
            // wait is kept after a space.
            if (key == last || last == POUND) {
                Thread.sleep(1200);     // let the pending letter commit
            }
            for (int i = 0; i < presses; i++) {
                press(key);
            }
            last = key;
        }
        Thread.sleep(1200);
    }

    static Object get(Object target, String field) throws Exception
    {
        return get(target.getClass(), target, field);
    }

    static Object get(Class<?> type, Object target, String field) throws Exception
    {
        // getDeclaredField finds only fields declared in that class itself, not inherited ones;
        // the target is null for static fields.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String field, Object value) throws Exception
    {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String method, Object... args) throws Exception
    {
        // The method is matched only on its name and argument count, among those the class itself
        // declares.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The screen on top of the canvas's stack. */
    static Task top() throws Exception
    {
        Task[] screens = (Task[]) get(GameCanvas2.class, null, "m_screens");
        int count = (Integer) get(GameCanvas2.class, null, "m_screenCount");
        return count == 0 ? null : screens[count - 1];
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception
    {
        // Gives up after 30 s and polls every 50 ms; the error names the screen on top at that
        // moment.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on top: " + top());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a screen of the given class is on top and, for menus and panels, waits for input. */
    static <T extends Task> T await(final Class<T> type) throws Exception
    {
        waitUntil(type.getName(), new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                Task t = top();
                // Menus and panels accept input only at phase 5; other screens just need to be
                // running.
                return type.isInstance(t) && t.isRunning()
                       && (!(t instanceof MenuScreen || t instanceof AnimatedPanel) || (Integer) get(t, "phase") == 5);
            }
        });
        return type.cast(top());
    }

    /** Waits for a menu and chooses the item with the given text. */
    static MenuScreen choose(String item) throws Exception
    {
        MenuScreen menu = await(MenuScreen.class);
        String[] items = (String[]) get(menu, "menuItems");
        int index = 0;
        // An item text that is not in the menu runs past the end of the array and throws.
        while (!items[index].equals(item)) {
            index++;
        }
        // Only DOWN is pressed, from the current selection to the item; if the selection is
        // already at or past the item, SELECT is pressed straight away.
        for (int i = (Byte) get(menu, "selected"); i < index; i++) {
            press(DOWN);
        }
        press(SELECT);
        return menu;
    }

    /** Waits for a menu and chooses its item at the given index. */
    static MenuScreen choose(int index) throws Exception
    {
        return choose(((String[]) get(await(MenuScreen.class), "menuItems"))[index]);
    }

    /**
     * From the main menu, opens a slot with Continue or New game (answering
     * Yes to overwrite it and the music question), skips the intro that comes
     * and waits for the stage.
     */
    static GameData play(String entry, int slot, boolean music) throws Exception
    {
        choose(entry);
        choose(slot - 1);
        MenuScreen next = entry.equals("New game") ? await(MenuScreen.class) : null;
        // A question other than the music one (text 8) is the overwrite question, and it is
        // answered first.
        if (next != null && !title(next).equals(Text.getString(8))) {
            choose(Text.getString(97));
        }
        if (next != null) {
            choose(Text.getString(music ? 97 : 98));
        }
        skipIntro();
        return await(GameData.class);
    }

    /** Skips an intro, if one comes, from its prompts and once it no longer fades. */
    static void skipIntro() throws Exception
    {
        waitUntil("an intro or a stage", () -> top() instanceof IntroScene || top() instanceof GameData);
        while (top() instanceof IntroScene) {
            Task intro = top();
            // POUND is pressed on a prompt, or once the scene is neither fading in nor fading out,
            // because presses during a fade are ignored.
            if ((Integer) get(intro, "state") == 1
                || !(Boolean) get(intro, "fadingIn") && !(Boolean) get(intro, "fadingOut")) {
                press(POUND);
            }
            Thread.sleep(200);
        }
    }

    /** Walks the hero to a tile along a shortest way over the floor, the terminal and the open exit. */
    static void walkTo(GameData game, int col, int row) throws Exception
    {
        TileMap map = (TileMap) get(game, "map");
        int[][] from = new int[map.cols][map.rows];
        java.util.ArrayDeque<int[]> todo = new java.util.ArrayDeque<int[]>();
        // A breadth-first search from the target outward. Each reached tile stores the key that
        // moves one step back toward the tile it was reached from. The target holds 5, which is
        // non-zero only so that it is never visited again.
        todo.add(new int[] { col, row });
        from[col][row] = 5;
        int[][] steps = { { 1, 0, LEFT }, { -1, 0, RIGHT }, { 0, 1, UP }, { 0, -1, DOWN } };
        while (!todo.isEmpty()) {
            int[] at = todo.poll();
            for (int[] step : steps) {
                int c = at[0] + step[0], r = at[1] + step[1];
                int tile = map.getTileIndex(c, r);
                if ((tile == -1 || tile == 1 || tile == 3) && from[c][r] == 0) {
                    from[c][r] = step[2];
                    todo.add(new int[] { c, r });
                }
            }
        }
        for (int presses = 0; game.hero.col != col || game.hero.row != row; presses++) {
            int key = from[game.hero.col][game.hero.row];
            // A stored 0 means the hero's tile was never reached. The limit of 500 presses ends a
            // walk that does not arrive.
            if (key == 0 || presses > 500) {
                throw new AssertionError("no way to " + col + "," + row);
            }
            press(key);
        }
    }

    /** Walks to the stage's terminal and opens its console. */
    static CommandShell openConsole(GameData game) throws Exception
    {
        walkTo(game, (Integer) get(game, "terminalCol"), (Integer) get(game, "terminalRow"));
        press(SELECT);
        waitUntil("the console prompt", () -> top() instanceof CommandShell && (Boolean) get(top(), "acceptInput"));
        return (CommandShell) top();
    }

    /** Types a console line, enters it and waits for the next prompt. */
    static void enter(CommandShell shell, String line) throws Exception
    {
        type(line);
        press(SELECT);
        // Waits so that the old prompt's acceptInput, still true, is not mistaken for the next
        // one.
        Thread.sleep(300);
        waitUntil("the next prompt", () -> (Boolean) get(shell, "acceptInput") || top() != shell);
    }

    /** The console's text, its rows joined by newlines, without trailing spaces. */
    static String console(CommandShell shell) throws Exception
    {
        Object writer = get(shell, "console");
        short[] cells = (short[]) get(writer, "cells");
        int columns = (Integer) get(writer, "columns");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < cells.length; i += columns) {
            StringBuffer row = new StringBuffer();
            for (int j = 0; j < columns; j++) {
                // A cell may be stored negative; its absolute value is the character.
                row.append((char) Math.abs(cells[i + j]));
            }
            text.append(row.toString().replaceAll(" +$", "")).append('\n');
        }
        return text.toString();
    }

    static String title(MenuScreen menu) throws Exception
    {
        return (String) get(menu, "title");
    }

    /** Starts the game and answers the sound question; waits for the title. */
    static GameCanvas boot(boolean sound) throws Exception
    {
        start();
        choose(sound ? "On" : "Off");
        await(GameCanvas.class);
        final GameCanvas game = (GameCanvas) top();
        waitUntil("the title", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                return (Integer) get(game, "state") == 5;
            }
        });
        return game;
    }

    /** From the title, opens the main menu. */
    static MenuScreen mainMenu() throws Exception
    {
        press(SELECT);
        MenuScreen menu = await(MenuScreen.class);
        if (!title(menu).equals("Main menu")) {
            throw new AssertionError("not the main menu: " + title(menu));
        }
        return menu;
    }

    /* the store is left open: closing it here would close the game's */
    static byte[] record(int id) throws Exception
    {
        // The record ids are the ones the game's store uses: CONFIG is 2, and slot n is 2 + n.
        return RecordStore.openRecordStore("store", false).getRecord(id);
    }

    static void setRecord(int id, byte[] data) throws Exception
    {
        RecordStore.openRecordStore("store", false).setRecord(id, data, 0, data.length);
    }

    /** The slot's record: progress, then the score. */
    static void setSlot(int slot, int progress, int score) throws Exception
    {
        // One progress byte, then the score big-endian. Slot 2 with progress 3 and score 77 gives
        // record 4 = {3, 0, 0, 0, 77}.
        setRecord(2 + slot, new byte[] { (byte) progress, (byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score });
    }

    /** The score saved in a slot. */
    static int score(int slot) throws Exception
    {
        // Skips the progress byte and reads the four score bytes.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record(2 + slot), 1, 4)).readInt();
    }

    static int pixel(int x, int y)
    {
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The texts a screen draws, a line each. */
    static String drawn(Task screen) throws Exception
    {
        Recorder g = new Recorder();
        screen.render(g, true);
        return g.text.toString();
    }

    static void hold(int key, int millis) throws Exception
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(160);
    }

    /** A text with its line breaks as spaces: wrapping only turns spaces into breaks. */
    static String flat(Object text)
    {
        // '~' marks a line break in the game's texts.
        return ((String) text).replace('~', ' ');
    }

    /** Does the screen draw the text (on one line or wrapped)? */
    static boolean shows(Task screen, String text) throws Exception
    {
        return drawn(screen).replace('\n', ' ').contains(text);
    }

    /** Graphics that draws nothing and keeps the strings drawn, a line each, and where. */
    static final class Recorder extends Graphics
    {
        final StringBuffer text = new StringBuffer();
        final StringBuffer at = new StringBuffer();

        private String last;

        /* an outlined line is drawn five times: it is kept once in the text */
        public void drawString(String s, int x, int y, int anchor)
        {
            // Only repeats that follow each other directly are dropped; the same text drawn again
            // later is kept.
            if (!s.equals(last)) {
                text.append(s).append('\n');
            }
            last = s;
            // Every call is kept here with its position, repeats included.
            at.append(s).append('@').append(x).append(',').append(y).append('\n');
        }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        /**
         * A large fixed clip, so screens that test the clip still draw all their text.
         */
        public int getClipWidth() { return 1000; }
        public int getClipHeight() { return 1000; }
        public void clipRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public void setColor(int rgb) { }
        public void setColor(int r, int g, int b) { }
        public void setFont(Font font) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawImage(Image img, int x, int y, int anchor) { }
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) { }
        public void translate(int x, int y) { }
    }
}
