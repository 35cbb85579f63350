/*
 * Runs the game's front end as a Task. boot loads fonts, palettes and strings, asks about sound,
 * shows the logo sequence and reads (creating it on first run) the config record. doWork then
 * loops the press-a-key title, the main menu, slot selection, options and about screens until
 * exit. playLevel plays intro scenes, a GameData level and the result screen. The state field
 * tells render what to paint (10 logos, 5 blinking title, 2 framed title, 7 results, 4 black), and
 * update turns input into the inputReceived and keyPending flags that the loops poll.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Task {
    /**
     * Two text palettes, each from Text.createPalette with entries 1 and 2 replaced. Menus and
     * panels get them.
     */
    public static int[][] palettes;
    private int state;
    /**
     * Set to 1 by update (keys 5/53 in state 6, any key in state 7). The result-screen loop waits
     * for it.
     */
    private int keyPending;
    private int logoIndex = 0;
    private boolean inputReceived;
    /**
     * Counts 0–99, advanced once per doWork iteration; render uses it to blink the title prompt.
     */
    public int tick;
    private Sprite titleLmb;
    private Sprite logoLmb;
    private byte difficulty;
    public boolean musicEnabled = true;
    public boolean tutorialDone = false;
    public String statusText;
    public String resultSummary;
    public String resultScore;
    public String bonusText;
    /**
     * doWork's loop ends once this is 4; it is reset to 0 at the start of each iteration.
     */
    private int exitRequested;
    /**
     * Must run first: doWork calls it before anything else, and it loads the fonts, strings and
     * palettes that every later screen uses.
     */
    public final void boot() throws Exception {
        if (!GameCanvas2.hasBuffer()) {
            GameCanvas2.createBuffer();
        }
        this.keyPending = 0;
        SystemUtil.setLights(true);
        SystemUtil.resetTimer();
        Text.loadFont("fontSmall");
        Text.loadFont("console");
        Text.loadFont("fontBig");
        logoLmb = new Sprite("logos.lmb");
        palettes = new int[2][];
        Text.loadStrings(Text.readResource("txts.str"));
        running = true;
        palettes[0] = Text.createPalette();
        palettes[0][1] = -3998849;
        palettes[0][2] = -13798051;
        palettes[1] = Text.createPalette();
        palettes[1][1] = -7752108;
        palettes[1][2] = -14922179;
        // State 9 matches no branch in render, so the first frame only resets the clip.
        this.state = 9;
        endFrame();
        String[] soundOptions = new String[2];
        soundOptions[0] = Text.getString(10);
        soundOptions[1] = Text.getString(11);
        MenuScreen soundMenu = new MenuScreen(5, 100, "fontBig", "fontSmall", palettes[0], palettes[1], soundOptions, true, Text.getString(6), titleLmb);
        soundMenu.execute();
        soundMenu.release();
        int soundChoice = soundMenu.getSelected();

        // Any choice but the first turns music off; the first leaves the SystemUtil setting as it
        // was.
        if (soundChoice != 0) {
            SystemUtil.setMusicEnabled(false);
        }
        // Logo sequence: each screen resets the timer, sets logoIndex, draws a frame and waits
        // with waitUntil(3000). Index 4 has two waits.
        this.state = 10;
        SystemUtil.resetTimer();
        logoIndex = 0;

        endFrame();
        SystemUtil.waitUntil(3000);

        SystemUtil.resetTimer();
        logoIndex = 1;
        endFrame();
        Text.useFont("fontSmall");
        SystemUtil.waitUntil(3000);

        SystemUtil.resetTimer();
        logoIndex = 2;
        endFrame();
        SystemUtil.setVibraEnabled(false);
        SystemUtil.waitUntil(3000);

        SystemUtil.resetTimer();
        logoIndex = 3;
        endFrame();
        SystemUtil.waitUntil(3000);

        SystemUtil.resetTimer();
        logoIndex = 4;
        endFrame();
        SystemUtil.waitUntil(3000);
        SystemUtil.waitUntil(3000);
        this.state = 3;

        // On first run the storage is installed and config.dat gets four bytes 0, 0, 0, 1. In
        // saveConfig's layout that is vibration, music, difficulty and tutorial flag.
        if (!RecordStorage.hasValidHeader()) {
            System.out.println("MONTANDO RMS");
            RecordStorage.install("rmsFileSystem.bin", 1);
            RecordStorage.loadHeader();
            RecordStorage config = new RecordStorage("config.dat");
            config.loadRecord();
            DataOutputStream out = config.openOutput();
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(1);
            RecordStorage.close();
        }
        RecordStorage.loadHeader();
        RecordStorage config = new RecordStorage("config.dat");
        config.loadRecord();
        DataInputStream in = config.openInput();
        // The first two bytes, vibration and music, are skipped; only difficulty and the tutorial
        // flag are kept here.
        in.readByte();
        in.readByte();
        this.difficulty = in.readByte();
        if (in.readByte() == 1) {
            this.tutorialDone = true;
        } else {
            this.tutorialDone = false;
        }
        config.saveRecord();
        // The logo sprite is needed only during boot and is released before returning.
        logoLmb.release();
        logoLmb = null;
    }
    /**
     * Loading happens only when no title sprite is held, so repeated calls are harmless;
     * unloadTitle likewise checks before releasing.
     */
    public final void loadTitle() throws Exception {
        if (titleLmb == null) {
            titleLmb = new Sprite("title.lmb");
        }
    }
    public final void unloadTitle() {
        if (titleLmb != null) {
            titleLmb.release();
        }
        titleLmb = null;

    }
    public final void onStop() {
    }
    public final void onStart() {
    }
    /**
     * Each iteration resets the timer, draws a frame and waits with waitUntil(100). In state 5 any
     * input moves to state 6, and state 6 runs the main menu modally before returning to state 6.
     */
    public final void doWork() throws Exception {
        int mainChoice;
        int slotChoice;
        MenuScreen mainMenu;
        this.boot();
        this.inputReceived = false;
        this.state = 5;

        do {
            Text.loadFont("fontSmall");
            SystemUtil.resetTimer();
            this.tick++;
            if (this.tick >= 100) {
                this.tick = 0;
            }
            // Sub-screens such as playLevel may unload the title sprite. It is reloaded here and
            // drawn into the back buffer right away.
            if (titleLmb == null) {
                loadTitle();
                if (GameCanvas2.getBufferGraphics() != null) {
                    GameCanvas2.getBufferGraphics().setColor(0);
                    GameCanvas2.getBufferGraphics().fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    this.paintTitle(GameCanvas2.getBufferGraphics(), 0);
                }
            }
            this.running = true;
            endFrame();
            SystemUtil.waitUntil(100);
            this.exitRequested = 0;
            if (this.state == 5) {
                if (this.inputReceived) {
                    this.state = 6;
                }
            } else if (this.state == 6) {
                this.running = false;
                String[] mainOptions = new String[5];
                mainOptions[0] = Text.getString(111);
                mainOptions[1] = Text.getString(112);
                mainOptions[2] = Text.getString(113);
                mainOptions[3] = Text.getString(115);
                mainOptions[4] = Text.getString(116);
                mainMenu = new MenuScreen(5, 100, "fontBig", "fontBig", palettes[0], palettes[1], mainOptions, true, Text.getString(100), titleLmb);
                // The switch below handles the values listed here (0, 1, 2, 4, 5), not plain
                // positions 0–4.
                mainMenu.setOrder(new int[]{0, 1, 2, 4, 5});
                mainMenu.execute();
                this.running = true;
                Text.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
                mainChoice = mainMenu.getSelected();
                boolean proceed;
                switch (mainChoice) {
                    case 0:
                    case 1:
                        // Five slot descriptions plus a back entry at index 5; slot n is stored as
                        // reg(n).dat with n = index + 1.
                        String[] slotNames = new String[6];
                        for (int i = 0; i < 5; i++) {
                            slotNames[i] = this.describeSlot(i + 1);
                        }
                        slotNames[5] = Text.getString(80);
                        MenuScreen slotMenu = new MenuScreen(5, 100, "fontBig", "fontSmall", palettes[0], palettes[1], slotNames, true, Text.getString(102), titleLmb);
                        slotMenu.execute();
                        slotMenu.release();
                        slotChoice = slotMenu.getSelected();
                        if (slotChoice != 5) {
                            proceed = true;
                            if (mainChoice == 1) {
                                // Confirmation is asked only for choice 1 on a slot whose
                                // description is not string 108, the text describeSlot gives when
                                // the slot's first byte is 0. Proceeding needs the first option.
                                if (!this.describeSlot(slotChoice + 1).equals(Text.getString(108))) {
                                    String confirmMsg = Text.getString(106) + "~" + this.describeSlot(slotChoice + 1) + "~" + Text.getString(107);
                                    MenuScreen confirmMenu = new MenuScreen(5, 100, "fontSmall", "fontBig", palettes[0], palettes[1], 97, 2, true, confirmMsg, titleLmb);
                                    confirmMenu.execute();
                                    confirmMenu.release();
                                    proceed = confirmMenu.getSelected() == 0;
                                }
                                if (proceed) {
                                    MenuScreen musicMenu = new MenuScreen(5, 100, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.getString(8), titleLmb);
                                    musicMenu.execute();
                                    this.musicEnabled = musicMenu.getSelected() == 0;
                                    musicMenu.release();
                                }
                            } else {
                                proceed = true;
                            }
                            if (proceed) {
                                // Choice 0 on a slot with no progress shows a help panel and
                                // returns to the menu instead of playing.
                                if (mainChoice == 0 && this.describeSlot(slotChoice + 1).equals(Text.getString(108))) {
                                    AnimatedPanel helpPanel = new AnimatedPanel(5, 100, 130, GameCanvas2.height - 55, "fontSmall", Text.getString(109), palettes[0], 0, Graphics.TOP | Graphics.LEFT, Text.getString(110), titleLmb);
                                    helpPanel.execute();
                                    helpPanel.releaseTicker();
                                } else {
                                    // The framed title is shown for 400 ms. The main menu is
                                    // released before the level starts to free memory.
                                    this.state = 2;
                                    GameCanvas2.drawScreen(this);
                                    endFrame();
                                    SystemUtil.sleep(400L);
                                    this.running = false;
                                    mainMenu.release();
                                    System.gc();
                                    this.playLevel(slotChoice + 1, mainChoice == 1);
                                }
                            }
                        }
                        break;
                    case 2:
                        boolean optionsDone = false;
                        // The options menu reopens until choice 4. After every choice, including
                        // leaving, the config is saved.
                        do {
                            String[] optionsOpts = new String[2];
                            optionsOpts[0] = Text.getString(8);
                            optionsOpts[0] = optionsOpts[0] + " " + (this.musicEnabled ? Text.getString(10) : Text.getString(11));
                            optionsOpts[1] = Text.getString(80);
                            int[] listMap = new int[2];
                            listMap[0] = 2;
                            listMap[1] = 4;
                            MenuScreen optionsMenu;
                            optionsMenu = new MenuScreen(6, 100, "fontBig", "fontBig", palettes[0], palettes[1], optionsOpts, true, Text.getString(113), titleLmb);
                            optionsMenu.setOrder(listMap);
                            // Two more items are inserted into the two-item list. The switch
                            // handles values 0 to 4: sound, vibration, music, help and done.
                            optionsMenu.insertItem(Text.getString(6) + " " + (SystemUtil.isMusicEnabled() ? Text.getString(10) : Text.getString(11)), 0, 0);
                            optionsMenu.insertItem(Text.getString(114), 0, 3);
                            optionsMenu.execute();
                            optionsMenu.release();
                            switch (optionsMenu.getSelected()) {
                                case 0:
                                    MenuScreen soundMenu = new MenuScreen(5, 100, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.getString(6), titleLmb);
                                    soundMenu.execute();
                                    SystemUtil.setMusicEnabled(soundMenu.getSelected() == 0);
                                    soundMenu.release();
                                    break;
                                case 1:
                                    MenuScreen vibraOptions = new MenuScreen(5, 100, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.getString(7), titleLmb);
                                    vibraOptions.execute();
                                    SystemUtil.setVibraEnabled(vibraOptions.getSelected() == 0);
                                    vibraOptions.release();
                                    break;
                                case 2:
                                    MenuScreen musicOptions = new MenuScreen(5, 100, "fontBig", "fontBig", palettes[0], palettes[1], true, Text.getString(8), titleLmb);
                                    musicOptions.execute();
                                    this.musicEnabled = musicOptions.getSelected() == 0;
                                    musicOptions.release();
                                    break;
                                case 3:
                                    AnimatedPanel panelHelp = new AnimatedPanel(5, 100, GameCanvas2.width - 10, GameCanvas2.height - 100 - 10, "fontSmall", Text.getString(33), palettes[0], 0, Graphics.TOP | Graphics.LEFT, Text.getString(114), titleLmb);
                                    panelHelp.execute();
                                    panelHelp.releaseTicker();
                                    break;
                                case 4:
                                    optionsDone = true;
                                    break;
                            }
                            this.saveConfig();
                            optionsMenu.release();
                        } while (!optionsDone);
                        break;
                    case 4:
                        // About text joins several strings with the application's MIDlet-Version
                        // property.
                        String aboutText = Text.getString(171)+ "~" + Text.getString(172)+ " " + AppLink.instance.getAppProperty("MIDlet-Version") + "~" + Text.getString(173)+ "~~" + Text.getString(14);
                        AnimatedPanel aboutPanel = new AnimatedPanel(5, 100, GameCanvas2.width - 10, GameCanvas2.height - 100 - 10, "fontSmall", aboutText, palettes[0], 0, Graphics.TOP | Graphics.HCENTER, Text.getString(115), titleLmb);
                        aboutPanel.execute();
                        aboutPanel.releaseTicker();
                        break;
                    case 5:
                        // Setting 4 ends the outer loop after this iteration; the loop then
                        // releases the buffer and closes the storage.
                        this.exitRequested = 4;
                        Text.unloadFont("fontSmall");
                        break;
                }
                // Back to state 6 so the main menu reopens on the next iteration.
                this.state = 6;
            }
            this.inputReceived = false;
        } while (this.exitRequested != 4);

        GameCanvas2.releaseBuffer();
        RecordStorage.close();

    }
    /**
     * Writes four bytes in the order boot reads them: vibration flag, music flag, difficulty,
     * tutorial flag (1 when done).
     */
    public final void saveConfig() throws Exception {
        RecordStorage config = new RecordStorage("config.dat");
        config.loadRecord();
        DataOutputStream out = config.openOutput();

        out.writeByte(SystemUtil.isVibraEnabled() ? 1 : 0);
        out.writeByte(SystemUtil.isMusicEnabled() ? 1 : 0);
        out.writeByte(this.difficulty);
        out.writeByte(!this.tutorialDone ? 0 : 1);
        out.close();
        config.saveRecord();
    }
    /**
     * Returns the first byte of reg(slot).dat, the saved progress that playLevel uses to pick
     * intro scenes.
     */
    public final int readSlot(int slot) throws Exception {
        String storeName = "reg" + slot + ".dat";
        RecordStorage rs = new RecordStorage(storeName);
        rs.loadRecord();
        DataInputStream in = rs.openInput();
        byte result = in.readByte();
        in.close();
        rs.saveRecord();
        return result;
    }
    /**
     * A first byte of 0 gives string 108. Otherwise the label shows the byte, padded with a space
     * when 9 or below, and then an int read next. For example, byte 7 and int 1500 give "<103>:  7
     * <56>: 1500".
     */
    public final String describeSlot(int slot) throws Exception {
        String storeName = "reg" + slot + ".dat";
        RecordStorage rs;
        rs = new RecordStorage(storeName);
        rs.loadRecord();
        DataInputStream in = rs.openInput();
        byte level = in.readByte();
        String description = level != 0 ? (Text.getString(103) + ": " + ((level <= 9) ? " " : "") + level + "   " + Text.getString(56) + ": " + in.readInt()) : Text.getString(108);
        in.close();
        rs.saveRecord();
        return description;
    }
    /**
     * Loops until the level's outcome is 1, 3 or 4. level is the slot number from doWork. After
     * the first round isNewGame is false, so each later round reads the slot's progress again.
     */
    public final void playLevel(int level, boolean isNewGame) throws Exception {
        int outcome = 2;
        GameData levelData;
        int slotSaved;
        do {
            System.gc();
            this.running = false;
            slotSaved = isNewGame ? 0 : this.readSlot(level);
            // Intro scene shown for the saved progress, if any
            int synopsisIndex = -1;
            // Only progress values 0, 6, 7, 9 and 13 have an intro scene (indexes 0–4); any other
            // value skips it. A new game always counts as 0.
            switch (slotSaved) {
                case 0:
                    synopsisIndex = 0;
                    break;
                case 6:
                    synopsisIndex = 1;
                    break;
                case 7:
                    synopsisIndex = 2;
                    break;
                case 9:
                    synopsisIndex = 3;
                    break;
                case 0xD:
                    synopsisIndex = 4;
                    break;
                default:
                    break;
            }
            IntroScene introScene;
            if (synopsisIndex != -1) {
                // The title sprite is unloaded while the intro runs and reloaded right after.
                this.unloadTitle();
                SystemUtil.playMidi("menu", true);
                System.gc();
                introScene = new IntroScene(synopsisIndex);
                introScene.execute();
                AudioManager.stopAll();
                System.gc();
            }
            this.loadTitle();
            this.state = 2;
            SystemUtil.stopMidi();
            // A level is played only for progress below 13. The title, screen buffer and sprite
            // are dropped before GameData is built and restored once it finishes.
            if (slotSaved < 0xD) {
                this.running = true;
                endFrame();
                this.running = false;
                this.unloadTitle();
                System.gc();
                GameCanvas2.releaseBuffer();
                System.gc();
                levelData = new GameData((byte) level, isNewGame, this.musicEnabled);
                this.state = 4;

                levelData.execute();

                outcome = levelData.result;
                // Scores are saved as text for the result screen. The total is the sum of the five
                // parts, and a bonus of 0 or less shows as 0.
                this.resultSummary = "" + levelData.savedScore + "~" + levelData.stageScore + "~" + levelData.codeScore + "~" + levelData.stepsScore + "~" + levelData.healthScore;
                this.resultScore = "" + (levelData.savedScore + levelData.stageScore + levelData.codeScore + levelData.stepsScore + levelData.healthScore);
                this.bonusText = "" + ((levelData.bonus > 0) ? levelData.bonus : 0);
                levelData.release();

                System.gc();
                SystemUtil.sleep(100L);
                this.state = 2;
                GameCanvas2.createBuffer();
                this.loadTitle();
                Text.loadFont("fontSmall");
                this.running = true;
                endFrame();
                this.running = false;
                System.gc();
                // Outcomes other than 1, 3 and 4 show the result screen (state 7) until update
                // sets keyPending, and then the loop plays again.
                if (outcome != 1 && outcome != 4 && outcome != 3) {
                    Text.useFont("fontSmall");
                    this.statusText = Text.getString(151);
                    this.state = 7;
                    this.running = true;
                    do {
                        SystemUtil.resetTimer();
                        endFrame();
                        SystemUtil.waitUntil(100);
                    } while (this.keyPending != 1);
                }
                this.state = 3;
                this.loadTitle();
                this.running = true;
                endFrame();
                this.running = false;
                this.keyPending = 0;
                isNewGame = false;
                this.state = 0;
            }
            // Progress of 13 or more sets outcome 4, which ends the loop after an untitled closing
            // panel. Progress 13 also plays intro 4 first.
            if (slotSaved > 0xC) {
                outcome = 4;
                AnimatedPanel panelSynopsis = new AnimatedPanel(5, 100, 130, GameCanvas2.height - 55, "fontSmall", Text.getString(121), palettes[0], 0, Graphics.TOP | Graphics.LEFT, null, titleLmb);
                panelSynopsis.execute();
                panelSynopsis.releaseTicker();
            }

        } while (outcome != 1 && outcome != 4 && outcome != 3);
        this.state = 3;
        this.loadTitle();
        this.running = true;
        endFrame();
    }
    /**
     * Paints by state: 10 draws the logo screen for logoIndex, 2 and 7 draw the framed title into
     * both the screen and the back buffer, 4 clears to black, 5 draws the title with a blinking
     * prompt.
     */
    public final void render(Graphics g, boolean firstFrame) throws Exception {
        String s;
        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        if (this.state == 10) {
            switch (logoIndex) {
                case 0:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    Text.setPalette(new int[]{0, 0xFF000000, 0, 0});
                    Text.drawString(g, GameCanvas2.centerX, GameCanvas2.centerY + logoLmb.getHeight(0) / 2 + 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.getString(0), GameCanvas2.width));
                    break;
                case 1:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    Text.setPalette(new int[]{0, 0xFF000000, 0, 0});
                    Text.drawString(g, GameCanvas2.centerX, GameCanvas2.centerY - logoLmb.getHeight(1) / 2 - 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.getString(1), GameCanvas2.width));
                    break;
                case 2:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    Text.setPalette(new int[]{0, 0xFF000000, 0, 0});
                    Text.drawString(g, GameCanvas2.centerX, GameCanvas2.centerY - logoLmb.getHeight(2) / 2 - 20, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.getString(2), GameCanvas2.width * 2 / 3));
                    break;
                case 3:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    break;
                case 4:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    s = Text.wrap(Text.getString(177), GameCanvas2.width);
                    Text.setPalette(new int[]{0, 0xFF000000, 0, 0});
                    Text.drawString(g, GameCanvas2.centerX, GameCanvas2.centerY, Graphics.HCENTER | Graphics.VCENTER, s);
                    break;
            }
            // Only indexes 0–3 have a logo frame drawn. The captions above are placed above or
            // below that frame using its height.
            if (logoLmb != null && logoIndex < 4) {
                logoLmb.draw(g, logoIndex, GameCanvas2.centerX, GameCanvas2.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        } else if (this.state == 2) {
            this.paintFrame(g);
            // Painting the back buffer too keeps it matching what is on screen.
            this.paintFrame(GameCanvas2.getBufferGraphics());
        } else if (this.state == 7) {
            this.paintFrame(g);
            this.paintFrame(GameCanvas2.getBufferGraphics());
            Text.useFont("fontSmall");
            g.setColor(0);
            // Clears most of the lower half so the status text (bottom left) and scores (bottom
            // right) are drawn over black.
            g.fillRect(1, GameCanvas2.centerY + 2, GameCanvas2.width - 2, GameCanvas2.centerY - 4);

            Text.drawString(g, 3, GameCanvas2.height - 3, Graphics.BOTTOM | Graphics.LEFT, this.statusText);
            Text.drawString(g, GameCanvas2.width - 3, GameCanvas2.height - 3, Graphics.BOTTOM | Graphics.RIGHT, this.resultSummary + "~" + this.resultScore + "~" + this.bonusText);
        } else if (this.state == 4) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        }
        if (this.state == 5) {
            if (titleLmb != null) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                this.paintTitle(g, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
            }
            // The prompt is visible while tick % 10 is below 5. At one tick per doWork iteration
            // that is five iterations on and five off.
            if (this.tick % 10 < 5) {
                Text.useFont("fontBig");
                Text.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
                Text.setPalette(palettes[0]);
                Text.drawString(g, GameCanvas2.centerX, GameCanvas2.centerY, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(Text.getString(101), GameCanvas2.width - 2));
            }
        }
    }

    /**
     * Clears to black, draws the title clipped to the top half, draws one character in the big
     * font just below the middle, then adds a one-pixel border and a divider at the centre line.
     */
    public final void paintFrame(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.centerY);
        this.paintTitle(g, 0);
        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        Text.useFont("fontBig");
        Text.setPalette(palettes[0]);
        int bottomY = GameCanvas2.centerY + 40;
        Text.drawChar(g, GameCanvas2.width / 2 - 1, bottomY, Graphics.BOTTOM | Graphics.HCENTER, ' ');
        g.setColor(0xAA00);
        g.drawRect(0, 0, GameCanvas2.width - 1, GameCanvas2.height - 1);
        g.drawLine(0, GameCanvas2.centerY, GameCanvas2.width, GameCanvas2.centerY);
    }
    /**
     * Stacks every title frame top-down from titleY at multiples of frame 0's height; draws
     * nothing when the sprite is not loaded.
     */
    public final void paintTitle(Graphics g, int titleY) {
        if (titleLmb != null) {
            for (int i = 0; i < titleLmb.getFrameCount(); i++) {
                titleLmb.draw(g, i, GameCanvas2.centerX, titleY + i * titleLmb.getHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }
    /**
     * State 2 gets the framed title; every other state gets a black screen.
     */
    protected final void onOverlay(Graphics g) throws Exception {
        switch (this.state) {
            case 2:
                this.paintFrame(g);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                break;
        }
    }
    /**
     * Any input sets inputReceived, which doWork uses to leave the title. keyPending is set only
     * by keys 5 or 53 in state 6, or by any key in state 7.
     */
    public final void update(int key) {
        this.inputReceived = true;
        if ((key == 5 || key == 53) && this.state == 6) {
            this.keyPending = 1;
        }
        if (this.state == 7) {
            this.keyPending = 1;
        }
    }
}
