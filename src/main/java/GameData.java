import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage being played: the hero walks its flip-screen map, hacks its
 * terminal with the console and leaves through the exit that the access code
 * opens. Its slot's record holds the progress (the stage to play, 13 when the
 * game is finished) and the score.
 * <p>
 * A stage's data ("stage1.dat" .. "stage12.dat") is the map in TileMap's
 * format, then the hero's start, the terminal's place, the terminal's six
 * console parameters (ints: terminal number, access code, letters shown,
 * enemies, seconds, memory text id or -1), the exit's place (each place a
 * column and a row byte), the mission phrase and the music name (UTF).
 */
public final class GameData extends Task implements Scene
{

    /**
     * Indexes match itemStats and itemsAvailable. The first four are weapons, and item i and item
     * i + 4 are unlocked together.
     */
    public static final String[] itemNames =
    {
        "Taser", "Stun gun", "EMP gun", "Railgun", "Lockpick", "Scanner", "Jammer", "Cyberdeck"
    };

    /** Per item: least and most damage, accuracy %, weight, range, charges. */
    public static final int[][] itemStats =
    {
        { 1, 4, 80, 1, 2, 20 }, { 2, 7, 70, 2, 3, 12 }, { 3, 13, 60, 3, 6, 8 }, { 6, 25, 50, 6, 12, 4 },
        { 0, 1, 95, 1, 1, 99 }, { 0, 2, 90, 1, 8, 30 }, { 1, 3, 75, 2, 5, 15 }, { 2, 9, 85, 4, 9, 50 }
    };

    /* tile frames of "tiles.lmb" (0 is the wall); -1 is the floor */
    private static final int FLOOR = -1, TERMINAL = 1, EXIT_SHUT = 2, EXIT_OPEN = 3;

    /* a page of the map, in tiles */
    private static final int PAGE_COLS = 10, PAGE_ROWS = 12;

    // 1 quit, 2 stage cleared
    public int result;

    /**
     * Only codeScore is set during play (50 once the exit opens). The rest are worked out when the
     * stage is cleared.
     */
    public int savedScore, stageScore, codeScore, stepsScore, healthScore, bonus;

    /**
     * Six attributes are 3 + (stage + i) / 3, and the seventh is 30 + stage. At stage 1 that gives
     * 3, 3, 4, 4, 4, 5 and 31.
     */
    public byte[] attributes = new byte[7];
    public byte[] effects = new byte[7];
    public Hero hero = new Hero();
    public boolean[] itemsAvailable = new boolean[itemNames.length];
    public byte selectedItem;
    public String phrase;
    public String currentMusic;

    // the radar: the HUD shows the way to the terminal, then to the exit
    public boolean radarEnabled;

    // set by the status screen when the player quits
    public int nextScreen, nextScreenMode, nextScreenParam;

    private final byte slot;
    private final boolean newGame, musicEnabled;
    private int stage;
    private TileMap map;
    private Sprite heroSprite;
    private int terminalCol, terminalRow, exitCol, exitRow;
    private final int[] params = new int[6];
    /**
     * moveDir is a key code: 8192 right, 4096 left, 16384 down, 12288 up, 0 still. action 5 asks
     * for the console and 6 for the status screen.
     */
    private int moveDir, action, moves;
    private boolean moveHeld, moved, cheated;


    public GameData(byte slot, boolean isNewGame, boolean musicEnabled)
    {
        this.slot = slot;
        this.newGame = isNewGame;
        this.musicEnabled = musicEnabled;
    }


    protected final void doWork() throws Exception
    {
        RecordStorage record = new RecordStorage("reg" + slot + ".dat");
        record.loadRecord();
        DataInputStream in = record.openInput();
        stage = in.readByte();
        savedScore = in.readInt();
        in.close();
        record.saveRecord();
        // A new game writes stage 1 and score 0 at once. A quit saves nothing later, so this reset
        // is what the slot keeps.
        if (newGame) {
            stage = 1;
            savedScore = 0;
            save(stage, savedScore);
        }
        load();
        if (musicEnabled) {
            SystemUtil.playMidi(currentMusic, true);
        }
        Text.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        running = true;
        do {
            SystemUtil.resetTimer();
            // The console opens only while the hero stands on the terminal. The action is cleared
            // every frame, so a press anywhere else is dropped.
            if (action == 5 && hero.col == terminalCol && hero.row == terminalRow) {
                runConsole();
            } else if (action == 6) {
                runStatus();
            }
            action = 0;
            update();
            endFrame();
            SystemUtil.waitUntil(100);
        } while (result == 0);
        running = false;
        SystemUtil.stopMidi();
        // Example: clearing stage 3 in 120 moves with 16 health, the code found and no cheat, adds
        // 300 + 50 + 180 + 16 + 100 = 646. Progress is stage + 1, so clearing stage 12 stores 13,
        // the finished mark.
        if (result == 2) {
            stageScore = 100 * stage;
            stepsScore = Math.max(0, 300 - moves);
            healthScore = hero.stats.health;
            bonus = cheated ? 0 : 100;
            save(stage + 1, savedScore + stageScore + codeScore + stepsScore + healthScore + bonus);
        }
    }


    private void load() throws Exception
    {
        // Fields are read in the header's order; reading one out of place shifts every later
        // field.
        DataInputStream in = SystemUtil.openResource("stage" + stage + ".dat");
        map = new TileMap(this, in, "tiles.lmb", "overlay.lmb", PAGE_COLS, PAGE_ROWS, 0, 0, 5);
        hero.col = in.readByte();
        hero.row = in.readByte();
        terminalCol = in.readByte();
        terminalRow = in.readByte();
        for (int i = 0; i < params.length; i++) {
            params[i] = in.readInt();
        }
        exitCol = in.readByte();
        exitRow = in.readByte();
        phrase = in.readUTF();
        currentMusic = in.readUTF();
        in.close();
        heroSprite = SpriteCache.load("hero.lmb");

        hero.level = stage;
        hero.experience = savedScore;
        // 12 health at stage 1, 34 at stage 12.
        hero.maxHealth = hero.stats.health = 10 + 2 * stage;
        for (int i = 0; i < 6; i++) {
            attributes[i] = (byte) (3 + (stage + i) / 3);
        }
        attributes[6] = (byte) (30 + stage);
        // weapons and gadgets come in pairs, every third stage
        for (int i = 0; i < itemsAvailable.length; i++) {
            // Items 0 and 4 come at stage 1, 1 and 5 at stage 4, 2 and 6 at stage 7, 3 and 7 at
            // stage 10.
            itemsAvailable[i] = (i % 4) * 3 < stage;
        }
    }


    /**
     * A progress byte then a score int, the layout doWork reads back.
     */
    private void save(int progress, int score) throws Exception
    {
        RecordStorage record = new RecordStorage("reg" + slot + ".dat");
        record.loadRecord();
        DataOutputStream out = record.openOutput();
        out.writeByte(progress);
        out.writeInt(score);
        out.close();
        record.saveRecord();
    }


    /** Runs the terminal's console and applies the flags it leaves. */
    private void runConsole() throws Exception
    {
        CommandShell shell = new CommandShell(params);
        running = false;
        shell.execute();
        running = true;
        // The console drew over the page, so it is repainted in full.
        map.dirty = true;
        boolean[] flags = shell.getFlags();
        // The exit opens only while it is still shut, so the code's 50 points and experience are
        // given once a stage however often the code is entered.
        if (flags[0] && map.getTileIndex(exitCol, exitRow) == EXIT_SHUT) {
            // the code is found: the exit opens
            map.setTile(exitCol, exitRow, (short) EXIT_OPEN);
            codeScore = 50;
            hero.experience += 50;
        }
        for (int i = 0; i < itemsAvailable.length; i++) {
            // Flags only add items and never take one away.
            itemsAvailable[i] |= flags[2] || (flags[1] && i < 4);  // all items, all weapons
        }
        if (flags[3]) {
            result = 2;                                          // next stage
        }
        if (flags[4]) {
            hero.maxHealth = hero.stats.health = 999;            // invincible
        }
        for (int i = 0; flags[5] && i < effects.length; i++) {
            effects[i] = 3;                                      // mayhem: every effect at once
        }
        for (int i = 0; flags[6] && i < 6; i++) {
            attributes[i] = 9;                                   // all knowledge
        }
        if (flags[7]) {
            hero.level++;                                        // the Gibson's level up
        }
        if (flags[8]) {
            hero.experience += 1000;
        }
        radarEnabled |= flags[9];
        // Any flag but 0 costs the bonus, the next-stage flag included. Finding the access code
        // does not.
        for (int i = 1; i < flags.length; i++) {
            cheated |= flags[i];
        }
    }


    private void runStatus() throws Exception
    {
        StatusScreen status = new StatusScreen(SpriteCache.load("board.lmb"), this);
        running = false;
        status.execute();
        running = true;
        map.dirty = true;
        if (nextScreen != 0) {
            result = 1;
        }
    }


    /**
     * Moves the hero a tile a frame while a direction is held, and a tile for
     * a shorter press; walls and the shut exit stop it.
     */
    public final void update()
    {
        if (moveDir != 0) {
            // Any tile but floor, terminal or open exit stops the step, the wall and the shut exit
            // among them.
            int col = hero.col + (moveDir == 8192 ? 1 : moveDir == 4096 ? -1 : 0);
            int row = hero.row + (moveDir == 16384 ? 1 : moveDir == 12288 ? -1 : 0);
            int tile = map.getTileIndex(col, row);
            // Set even when a wall blocks the step, so releasing the key after a blocked try still
            // stops the movement.
            moved = true;
            if (tile == FLOOR || tile == TERMINAL || tile == EXIT_OPEN) {
                hero.col = col;
                hero.row = row;
                moves++;
                if (tile == EXIT_OPEN) {
                    result = 2;
                }
            }
            // On a short press the key is released before this frame. One step is taken and the
            // direction is dropped here.
            if (!moveHeld) {
                moveDir = 0;
            }
        }
    }


    public final void render(Graphics g, boolean full)
    {
        if (full) {
            map.dirty = true;
        }
        paint(g);
        paintHud(g);
    }


    /** Paints the page of the map that the hero stands on, and the hero. */
    public final void paint(Graphics g)
    {
        int size = map.tileWidth;
        // The page is centred across the screen. With 16-pixel tiles on a 176-wide screen, x =
        // (176 - 160) / 2 = 8.
        int x = (GameCanvas2.width - PAGE_COLS * size) / 2;
        try
        {
            if (map.moveView(hero.col * size, hero.row * size)) {
                map.paintCached(g, x, 0, PAGE_COLS * size, PAGE_ROWS * size);
            } else {
                map.paintMap(g, x, 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        heroSprite.draw(g, 0, x + hero.col * size - map.getViewX(), hero.row * size - map.getViewY(), Graphics.TOP | Graphics.LEFT, 0);
    }


    /** Paints the stage and the score, and the radar when it is on. */
    public final void paintHud(Graphics g)
    {
        int y = PAGE_ROWS * map.tileHeight;
        g.setColor(0);
        g.fillRect(0, y, GameCanvas2.width, GameCanvas2.height - y);
        Text.useFont("fontSmall");
        Text.setPalette(GameCanvas.palettes[0]);
        String hud = Text.getString(103) + " " + stage + "   " + Text.getString(56) + " " + (savedScore + codeScore);
        if (radarEnabled) {
            boolean open = map.getTileIndex(exitCol, exitRow) == EXIT_OPEN;
            // The offsets are target minus hero, so positive means right or down. Terminal (7, 3)
            // and hero (2, 5) show "5, -2". Once the exit is open they point to the exit.
            hud += "~" + Text.getString(117) + ": " + ((open ? exitCol : terminalCol) - hero.col)
                   + ", " + ((open ? exitRow : terminalRow) - hero.row);
        }
        Text.drawString(g, 2, y + 2, Graphics.TOP | Graphics.LEFT, hud);
    }


    public final void update(int key)
    {
        // The digit keys '2', '4', '6' and '8' move like up, left, right and down. '5' asks for
        // the console and codes 6 and 7 for the status screen.
        switch (key) {
            case 50:
            case 12288:
                key = 12288;
                break;
            case 52:
            case 4096:
                key = 4096;
                break;
            case 54:
            case 8192:
                key = 8192;
                break;
            case 56:
            case 16384:
                key = 16384;
                break;
            case 53:
            case 5:
                action = 5;
                return;
            case 6:
            case 7:
                action = 6;
                return;
            default:
                return;
        }
        moveDir = key;
        moveHeld = true;
        // Cleared on each press, so a release can tell whether a step was taken since.
        moved = false;
    }


    public final void onKey(int key)
    {
        // If a step was taken the movement stops now. If not, the direction is kept so the next
        // update still takes one step.
        moveHeld = false;
        if (moved) {
            moveDir = 0;
        }
    }


    public final void release()
    {
        // The map is null when load never ran.
        if (map != null) {
            map.dispose();
        }
        map = null;
        heroSprite = null;
        SpriteCache.releaseAll();
    }
}
