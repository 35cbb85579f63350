/*
 * Runs a timed grid-capture game. The player walks the lines of a cols-by-rows cell grid and lays
 * a trail of up to 15 grid points, and every cell the trail walls off from the board edge becomes
 * filled. Each digit of the target number sits in its own random cell and is revealed once that
 * cell is filled; revealing all of them wins, while the countdown, a quit key or touching an enemy
 * ends or undoes progress. doWork runs a frame loop over movePlayer, moveEnemies, updateLetters,
 * updatePulse and checkEnemyHit, update and onKey set movement from key codes, and render paints
 * the shared state. Positions are kept in world units of 10 per grid step and converted to pixels
 * through the gridX/gridY tables.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class TrailGame extends Task {
    /**
     * Values used: 1 until the constructor finishes, 2 once built and again after finish, 3 while
     * a game is live (update accepts keys only then), 4 during the one-second pause after the loop
     * ends.
     */
    private int state = 1;

    /**
     * 0 while playing, 1 when every digit is revealed, 2 when the countdown hits zero, 3 after key
     * 7. updatePulse runs after updateLetters, so if both end conditions happen in one frame the
     * result is 2.
     */
    private int outcome;

    /**
     * Cell counts; the grid of line crossings has one more point in each direction.
     */
    private int cols, rows;
    /**
     * Counts each cell once, because addTrailPoint only increments it for cells not already
     * filled; paintBoard compares it with half the cell count.
     */
    private int filledCount;
    /**
     * Indexed [column][row] over cells, like every per-cell array here.
     */
    private boolean[][] filled;
    /**
     * The four open-side arrays are rebuilt by markEnclosed on every trail point: a side is false
     * only when a trail segment runs along it.
     */
    private boolean[][] openLeft;
    private boolean[][] openRight;
    private boolean[][] openTop;
    private boolean[][] openBottom;
    /**
     * Scratch marks for one canEscape search, cleared before each cell is tested.
     */
    private boolean[][] visited;
    /**
     * Output of markEnclosed: true for cells the current trail cuts off from the board edge.
     */
    private boolean[][] reached;

    /**
     * Point grid size; point indexes run 0..cols and 0..rows.
     */
    private int pointCols, pointRows;
    /**
     * Whether a line leaves each point in that direction; only points on the outer edge have false
     * entries, which is what keeps the player and enemies on the board.
     */
    private boolean[][] hasLeft;
    private boolean[][] hasRight;
    private boolean[][] hasUp;
    private boolean[][] hasDown;
    /**
     * Screen pixel position of each grid point; gridX depends only on the column and gridY only on
     * the row, so code reads row 0 or column 0 freely.
     */
    private int[][] gridX;
    private int[][] gridY;

    /**
     * Board rectangle in pixels, inset from the screen by 5/4 of border frame 2.
     */
    private int boardLeft;
    private int boardTop;
    private int boardRight;
    private int boardBottom;

    /**
     * World units: 10 per grid step, so a position that is a multiple of 10 on both axes is
     * exactly a grid point, and playerX/10 is its point column.
     */
    private int playerX;
    private int playerY;
    /**
     * Held direction code: 1 left, 2 right, 4 up, 8 down, 0 standing still.
     */
    private int moveDir;
    /**
     * Last horizontal (1 or 2) and last vertical (4 or 8) direction pressed; movePlayer uses them
     * when the held key points across the segment the player is partway along.
     */
    private int turnX;
    private int turnY;
    private Sprite playerSprite;
    private int playerAnim;

    /**
     * Set when the trail reaches 15 points; movePlayer then stops moving the player until the
     * trail closes, is cancelled with key 5 or is broken by an enemy.
     */
    private boolean trailFull;
    private boolean drawing;
    /**
     * Points used, 0..15; the arrays hold 16 entries but addTrailPoint never writes past index 14.
     */
    private int trailLength;
    private int trailColor;
    /**
     * World coordinates of trail points; every point is added at a grid point.
     */
    private int[] trailX; private int[] trailY;
    /**
     * Pixel coordinates cached when each point is added, so paintTrail does no conversion for the
     * stored segments.
     */
    private int[] trailScreenX; private int[] trailScreenY;

    /**
     * Text shown under the board: the real digit in the slot of each revealed cell, and a new
     * random digit every frame in the others.
     */
    private char[] letters;
    private boolean[] letterPlaced;
    /**
     * Characters of the target's decimal string, one per letter slot.
     */
    private char[] targetChars;
    /**
     * Set to its own index in the constructor, so a revealed digit is written back into its own
     * slot.
     */
    private int[] letterIndex;
    /**
     * Cell holding each digit; the constructor makes all of them distinct.
     */
    private int[] letterCol;
    private int[] letterRow;
    /**
     * Letters with an index below this get a red outline on their cell until it is filled.
     */
    private int revealCount;

    private int enemyCount;
    private Sprite enemySprite;
    /**
     * enemyState is 0 while waiting to appear and 1 once active; enemyDir uses moveDir's codes,
     * with 0 meaning paused.
     */
    private int[] enemyState; private int[] enemyDir;
    /**
     * In state 0 the frames left before spawning; in state 1 the frames left to stand still.
     */
    private int[] enemyAnim; private int[] enemyTimer;
    /**
     * World units, same scale as the player.
     */
    private int[] enemyX; private int[] enemyY;

    private Sprite borderSprite;

    private FrameTimer ticker;
    /**
     * Frame counter; its remainders drive every blinking effect in the paint methods.
     */
    private int tick;
    /**
     * Frames remaining; totalTime is seconds*13 because a 75 ms frame gives about 13 frames per
     * second.
     */
    private int timeLeft;
    private int totalTime;
    /**
     * Set to 10..20 by an enemy hit and decremented on every frame without a trail, so it keeps
     * going negative; a new trail can only start once it is below zero.
     */
    private int stunTimer;
    /**
     * Ends the doWork loop on the next check.
     */
    private boolean finished;

    private int pulse;
    /**
     * Always +1 or -1; updatePulse flips it at the ends of the range.
     */
    private int pulseStep;
    private int pulseColor;

    /**
     * Allocates every grid and table from the cell counts, computes the pixel geometry and places
     * the digits. cols and rows must be at least 1 (the grid formulas divide by pointCols - 1),
     * and the placement loop can only end if the target has no more characters than there are
     * cells.
     */
    public TrailGame(int cols, int rows, int target, int revealCount, int enemyCount, int seconds) throws Exception {
        // Collects garbage and pauses before the large allocations below.
        System.gc();
        SystemUtil.sleep(200);

        this.cols = cols;
        this.rows = rows;
        this.filled = new boolean[this.cols][this.rows];
        this.openLeft = new boolean[this.cols][this.rows];
        this.openRight = new boolean[this.cols][this.rows];
        this.openTop = new boolean[this.cols][this.rows];
        this.openBottom = new boolean[this.cols][this.rows];
        this.visited = new boolean[this.cols][this.rows];
        this.reached = new boolean[this.cols][this.rows];
        this.pointCols = this.cols + 1;
        this.pointRows = this.rows + 1;
        this.hasLeft = new boolean[this.pointCols][this.pointRows];
        this.hasRight = new boolean[this.pointCols][this.pointRows];
        this.hasUp = new boolean[this.pointCols][this.pointRows];
        this.hasDown = new boolean[this.pointCols][this.pointRows];
        this.gridX = new int[this.pointCols][this.pointRows];
        this.gridY = new int[this.pointCols][this.pointRows];
        this.trailX = new int[16];
        this.trailY = new int[16];
        this.trailScreenX = new int[16];
        this.trailScreenY = new int[16];
        // Converts seconds into frames at roughly 13 frames per second.
        this.totalTime = seconds*13;
        this.borderSprite = new Sprite("lgborder.lmb");

        Text.useFont("console");
        // Margins are 5/4 of the corner frame's size; the bottom edge also keeps one and a half
        // console-font lines free for the letter and status text drawn below the board.
        this.boardLeft = (this.borderSprite.getWidth(2) * 5) / 4;
        this.boardTop = (this.borderSprite.getHeight(2) * 5) / 4;
        this.boardRight = GameCanvas2.width - (this.borderSprite.getWidth(2) * 5) / 4;
        this.boardBottom = GameCanvas2.height - (this.borderSprite.getHeight(2) * 5) / 4
                - (Text.fontHeight() * 3) / 2;
        for (int y = 0; y < this.pointRows; ++y) {
            for (int x = 0; x < this.pointCols; ++x) {
                // Spreads the points evenly across the board. With boardLeft 10, boardRight 170
                // and 9 point columns, x = 4 gives 10 + 4*159/8 = 89 and x = 8 gives 169, one
                // pixel inside boardRight.
                this.gridX[x][y] = this.boardLeft
                        + (x * (this.boardRight - this.boardLeft - 1)) / (this.pointCols - 1);
                this.gridY[x][y] = this.boardTop
                        + (y * (this.boardBottom - this.boardTop - 1)) / (this.pointRows - 1);

                // Only edge points lack a direction, so all inner points connect four ways.
                if (x > 0) {
                    this.hasLeft[x][y] = true;
                }
                if (y > 0) {
                    this.hasUp[x][y] = true;
                }
                if (x < this.pointCols - 1) {
                    this.hasRight[x][y] = true;
                }
                if (y < this.pointRows - 1) {
                    this.hasDown[x][y] = true;
                }
            }
        }

        // Digits of the target's decimal form; a negative target would also contribute its minus
        // sign.
        char[] digits = ("" + target).toCharArray();
        this.letters = new char[digits.length];
        this.letterPlaced = new boolean[digits.length];
        this.targetChars = new char[digits.length];
        this.letterIndex = new int[digits.length];
        this.letterCol = new int[digits.length];
        this.letterRow = new int[digits.length];
        // Places digits from last to first. Each new cell is compared with the already placed
        // higher-index cells and rerolled until it differs from all of them.
        for (int k = digits.length; --k >= 0;) {
            this.targetChars[k] = digits[k];
            this.letterIndex[k] = k;

            boolean unique;
            do {
                unique = true;
                this.letterCol[k] = SystemUtil.randomRange(0, this.cols - 1);
                this.letterRow[k] = SystemUtil.randomRange(0, this.rows - 1);
                for (int j = k + 1; j < digits.length; ++j) {
                    if (this.letterCol[j] == this.letterCol[k]
                            && this.letterRow[j] == this.letterRow[k]) {
                        unique = false;
                    }
                }
            } while (!unique);
        }

        this.revealCount = revealCount;
        this.playerSprite = new Sprite("lgplayer.lmb");
        this.enemySprite = new Sprite("lgenemy.lmb");
        this.enemyCount = enemyCount;
        this.enemyState = new int[this.enemyCount];
        this.enemyDir = new int[this.enemyCount];
        this.enemyAnim = new int[this.enemyCount];
        this.enemyTimer = new int[this.enemyCount];
        this.enemyX = new int[this.enemyCount];
        this.enemyY = new int[this.enemyCount];

        this.state = 2;
    }

    /**
     * Drops every array and sprite. Afterwards render and the frame methods would dereference
     * null, so this is only for a finished game.
     */
    public final void release() {
        this.filled = null;
        this.openLeft = null;
        this.openRight = null;
        this.openTop = null;
        this.openBottom = null;
        this.visited = null;
        this.reached = null;
        this.hasLeft = null;
        this.hasRight = null;
        this.hasUp = null;
        this.hasDown = null;
        this.gridX = null;
        this.gridY = null;
        this.trailX = null;
        this.trailY = null;
        this.trailScreenX = null;
        this.trailScreenY = null;
        this.letters = null;
        this.letterPlaced = null;
        this.targetChars = null;
        this.letterIndex = null;
        this.letterCol = null;
        this.letterRow = null;
        this.enemyState = null;
        this.enemyDir = null;
        this.enemyAnim = null;
        this.enemyTimer = null;
        this.enemyX = null;
        this.enemyY = null;
        this.playerSprite = null;
        this.enemySprite = null;
        this.borderSprite = null;
        System.gc();
    }

    public final int getOutcome() {
        return this.outcome;
    }

    /**
     * Frame order matters. updateLetters runs after movePlayer so cells filled this frame are
     * revealed at once. checkEnemyHit runs after both have moved so it tests their new positions.
     */
    protected final void doWork() throws Exception {
        this.initLevel();
        this.running = true;
        do {
            this.ticker.reset();
            this.movePlayer();
            this.moveEnemies();
            this.updateLetters();
            this.updatePulse();
            this.checkEnemyHit();
            endFrame();
            this.ticker.waitFor(75L);
        } while (!this.finished);
        // After the loop ends, state 4 holds for one second before finish returns the state to 2.
        this.state = 4;
        SystemUtil.sleep(1000);
        this.finish();
    }

    /**
     * Starts the player on a random grid point and gives each enemy a random 0..20 frame delay, so
     * they appear at different times.
     */
    private void initLevel() throws Exception {
        this.playerX = 10 * SystemUtil.randomRange(0, this.pointCols - 1);
        this.playerY = 10 * SystemUtil.randomRange(0, this.pointRows - 1);
        this.turnX = 0;
        this.turnY = 0;
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemyState[i] = 0;
            this.enemyTimer[i] = SystemUtil.randomRange(0, 20);
        }
        this.filledCount = 0;
        this.ticker = new FrameTimer();
        this.tick = 0;
        this.timeLeft = this.totalTime;
        this.pulse = 0;
        this.pulseStep = 1;
        this.pulseColor = 8388608;
        this.stunTimer = 0;
        this.outcome = 0;
        this.state = 3;
    }

    private void finish() throws Exception {
        this.ticker = null;
        this.state = 2;
    }

    /**
     * Each frame moves the player at most one world unit, or snaps it onto a line. When the held
     * direction runs along the current line, the player steps freely between points and is checked
     * against hasLeft/hasRight/hasUp/hasDown at points. When the direction crosses the line, the
     * player first slides to a horizontal or vertical line. Once a trail is full the whole
     * movement block is skipped, though the animation still advances.
     */
    private void movePlayer() throws Exception {
        if (!this.trailFull) {
            switch (this.moveDir) {
                case 1:
                    // Moving left needs the player on a horizontal line (playerY a multiple of
                    // 10); only at a grid point can an edge block the step.
                    if (this.playerY % 10 == 0) {
                        if (this.playerX % 10 == 0) {
                            if (this.hasLeft[this.playerX / 10][this.playerY / 10]) {
                                --this.playerX;
                            }
                        } else {
                            --this.playerX;
                        }
                    } else {
                        // Partway along a vertical segment: a remainder of 1 snaps back to the
                        // line above, 7..9 jumps to the line below, and 2..6 keeps sliding in the
                        // last vertical direction. For example, playerY 23 with turnY 8 becomes
                        // 24, and 27 becomes 30 on the next frame.
                        int r;
                        if ((r = this.playerY % 10) < 2) {
                            this.playerY -= r;
                        } else if (r > 6) {
                            this.playerY += 10 - r;
                        } else if (this.turnY == 4) {
                            --this.playerY;
                        } else if (this.turnY == 8) {
                            ++this.playerY;
                        }
                    }
                    break;

                case 2:
                    if (this.playerY % 10 == 0) {
                        if (this.playerX % 10 == 0) {
                            if (this.hasRight[this.playerX / 10][this.playerY / 10]) {
                                ++this.playerX;
                            }
                        } else {
                            ++this.playerX;
                        }
                    } else {
                        int r;
                        if ((r = this.playerY % 10) < 2) {
                            this.playerY -= r;
                        } else if (r > 6) {
                            this.playerY += 10 - r;
                        } else if (this.turnY == 4) {
                            --this.playerY;
                        } else if (this.turnY == 8) {
                            ++this.playerY;
                        }
                    }
                    break;

                case 4:
                    if (this.playerX % 10 == 0) {
                        if (this.playerY % 10 == 0) {
                            if (this.hasUp[this.playerX / 10][this.playerY / 10]) {
                                --this.playerY;
                            }
                        } else {
                            --this.playerY;
                        }
                    } else {
                        int r;
                        if ((r = this.playerX % 10) < 2) {
                            this.playerX -= r;
                        } else if (r > 6) {
                            this.playerX += 10 - r;
                        } else if (this.turnX == 1) {
                            --this.playerX;
                        } else if (this.turnX == 2) {
                            ++this.playerX;
                        }
                    }
                    break;

                case 8:
                    if (this.playerX % 10 == 0) {
                        if (this.playerY % 10 == 0) {
                            if (this.hasDown[this.playerX / 10][this.playerY / 10]) {
                                ++this.playerY;
                            }
                        } else {
                            ++this.playerY;
                        }
                    } else {
                        int r;
                        if ((r = this.playerX % 10) < 2) {
                            this.playerX -= r;
                        } else if (r > 6) {
                            this.playerX += 10 - r;
                        } else if (this.turnX == 1) {
                            --this.playerX;
                        } else if (this.turnX == 2) {
                            ++this.playerX;
                        }
                    }
                    break;
            }

            // While drawing, each arrival at a grid point appends a trail point; addTrailPoint
            // ignores a repeat of the last point, so standing still adds nothing.
            if (this.drawing) {
                if (this.playerX % 10 == 0 && this.playerY % 10 == 0) {
                    this.addTrailPoint(this.playerX, this.playerY);
                } else if (this.trailLength > 1 && this.playerX == this.trailX[0]
                        && this.playerY == this.trailY[0]) {
                    this.addTrailPoint(this.trailX[1], this.trailY[1]);
                }
            } else if (--this.stunTimer < 0 && this.playerX % 10 == 0 && this.playerY % 10 == 0) {
                int col = this.playerX / 10;
                int row = this.playerY / 10;
                boolean canStart = false;
                if (col > 0 && row > 0 && !this.filled[col - 1][row - 1]) {
                    canStart = true;
                }
                if (!canStart && col > 0 && row < this.rows && !this.filled[col - 1][row]) {
                    canStart = true;
                }
                if (!canStart && col < this.cols && row > 0 && !this.filled[col][row - 1]) {
                    canStart = true;
                }
                if (!canStart && col < this.cols && row < this.rows && !this.filled[col][row]) {
                    canStart = true;
                }
                if (canStart) {
                    this.drawing = true;
                    this.trailLength = 0;
                    // A new trail is drawn in white (0xFFFFFF).
                    this.trailColor = 16777215;
                    this.addTrailPoint(this.playerX, this.playerY);
                }
            }
        }
        ++this.playerAnim;
        if (this.playerAnim >= this.playerSprite.getFrameCount()) {
            this.playerAnim = 0;
        }
    }

    /**
     * Spawns waiting enemies at random grid points and walks active ones one unit per frame along
     * lines, choosing a new direction each time they land on a grid point.
     */
    private void moveEnemies() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemyState[i] == 0) {
                if (--this.enemyTimer[i] <= 0) {
                    // A spawned enemy holds still for 10 frames before its first step.
                    this.enemyState[i] = 1;
                    this.enemyDir[i] = 0;
                    this.enemyAnim[i] = 0;
                    this.enemyTimer[i] = 10;
                    this.enemyX[i] = 10 * SystemUtil.randomRange(0, this.pointCols - 1);
                    this.enemyY[i] = 10 * SystemUtil.randomRange(0, this.pointRows - 1);
                }
            } else if (this.enemyState[i] == 1) {
                if (this.enemyTimer[i] > 0) {
                    --this.enemyTimer[i];
                } else {
                    switch (this.enemyDir[i]) {
                        case 1:
                            --this.enemyX[i];
                            break;

                        case 2:
                            ++this.enemyX[i];
                            break;

                        case 4:
                            --this.enemyY[i];
                            break;

                        case 8:
                            ++this.enemyY[i];
                            break;
                    }

                    // At a grid point there is a one-in-three chance to steer toward the player
                    // and otherwise a random direction or a pause of 5..15 frames.
                    if (this.enemyX[i] % 10 == 0 && this.enemyY[i] % 10 == 0) {
                        if (SystemUtil.randomRange(0, 2) == 0) {
                            // Steering closes the smaller gap first: with dx = -20 and dy = 30,
                            // |dx| < |dy|, so the enemy heads left (1). When both are 0 the final
                            // branch picks right (2).
                            int dx = this.playerX - this.enemyX[i];
                            int dy = this.playerY - this.enemyY[i];
                            if (Math.abs(dx) < Math.abs(dy)) {
                                if (dx < 0) {
                                    this.enemyDir[i] = 1;
                                } else if (dx > 0) {
                                    this.enemyDir[i] = 2;
                                } else if (dy < 0) {
                                    this.enemyDir[i] = 4;
                                } else {
                                    this.enemyDir[i] = 8;
                                }
                            } else if (dy < 0) {
                                this.enemyDir[i] = 4;
                            } else if (dy > 0) {
                                this.enemyDir[i] = 8;
                            } else if (dx < 0) {
                                this.enemyDir[i] = 1;
                            } else {
                                this.enemyDir[i] = 2;
                            }
                        } else {
                            switch (SystemUtil.randomRange(0, 4)) {
                                case 0:
                                    this.enemyDir[i] = 1;
                                    break;

                                case 1:
                                    this.enemyDir[i] = 2;
                                    break;

                                case 2:
                                    this.enemyDir[i] = 4;
                                    break;

                                case 3:
                                    this.enemyDir[i] = 8;
                                    break;

                                case 4:
                                    this.enemyDir[i] = 0;
                                    this.enemyTimer[i] = SystemUtil.randomRange(5, 15);
                                    break;
                            }
                        }

                        // Replaces a direction that would leave the board: first the opposite
                        // direction, then the two others in a fixed order. A paused direction of 0
                        // matches no case and stays 0.
                        int gx = this.enemyX[i] / 10;
                        int gy = this.enemyY[i] / 10;
                        boolean canL = this.hasLeft[gx][gy];
                        boolean canR = this.hasRight[gx][gy];
                        boolean canU = this.hasUp[gx][gy];
                        boolean canD = this.hasDown[gx][gy];
                        switch (this.enemyDir[i]) {
                            case 1:
                                this.enemyDir[i] = canL ? 1 : (canR ? 2 : (canU ? 4 : (canD ? 8
                                        : 0)));
                                break;

                            case 2:
                                this.enemyDir[i] = canR ? 2 : (canL ? 1 : (canU ? 4 : (canD ? 8
                                        : 0)));
                                break;

                            case 4:
                                this.enemyDir[i] = canU ? 4 : (canD ? 8 : (canL ? 1 : (canR ? 2
                                        : 0)));
                                break;

                            case 8:
                                this.enemyDir[i] = canD ? 8 : (canU ? 4 : (canR ? 2 : (canL ? 1
                                        : 0)));
                                break;
                        }
                    }
                }
                // Only active enemies animate; waiting ones keep their frame.
                ++this.enemyAnim[i];
                if (this.enemyAnim[i] >= this.enemySprite.getFrameCount()) {
                    this.enemyAnim[i] = 0;
                }
            }
        }
    }

    /**
     * Reveals a digit once its cell is filled and rerolls the shown digit of every other slot, so
     * unrevealed slots flicker. The game is won on the first frame with no unrevealed slot.
     */
    private void updateLetters() {
        int remaining = 0;
        for (int i = 0; i < this.letters.length; ++i) {
            if (!this.letterPlaced[i]) {
                int col = this.letterCol[i];
                int row = this.letterRow[i];
                if (this.filled[col][row]) {
                    this.letterPlaced[i] = true;
                    this.letters[this.letterIndex[i]] = this.targetChars[i];
                } else {
                    ++remaining;
                    // randomRange is used with inclusive bounds elsewhere in this class, so this
                    // picks a character from '0' to '9'.
                    this.letters[i] = (char) SystemUtil.randomRange(48, 57);
                }
            }
        }
        if (remaining == 0) {
            this.finished = true;
            this.outcome = 1;
        }
    }

    private void updatePulse() {
        // pulse bounces between 0 and 24 and drives the red shade of the board
        this.pulse += this.pulseStep;
        if (this.pulse < 0) {
            this.pulse = 0;
            this.pulseStep = 1;
        } else if (this.pulse >= 25) {
            this.pulse = 24;
            this.pulseStep = -1;
        }
        // Addition binds tighter than the shift, so this is (128 + 127*pulse/25) << 16: a pure red
        // channel from 128 at pulse 0 to 249 at pulse 24 (127*24/25 = 121).
        this.pulseColor = 128 + (127 * this.pulse / 25) << 16;
        // The countdown lives here, so time runs out through this method.
        ++this.tick;
        --this.timeLeft;
        if (this.timeLeft <= 0) {
            this.finished = true;
            this.outcome = 2;
        }
    }

    /**
     * Contact means the player is within one world unit of an active enemy on both axes. A hit
     * drops the trail, unfreezes a full trail and stuns the player for 10..20 frames. Only the
     * first touching enemy is handled.
     */
    private void checkEnemyHit() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemyState[i] != 0 && Math.abs(this.playerX - this.enemyX[i]) < 2
                    && Math.abs(this.playerY - this.enemyY[i]) < 2) {
                this.drawing = false;
                this.trailFull = false;
                this.stunTimer = SystemUtil.randomRange(10, 20);
                return;
            }
        }
    }

    /**
     * Stores a trail point unless the trail already has 15 points or the point repeats the last
     * one, then runs the enclosure test. When any cell is enclosed, every enclosed cell becomes
     * filled and the trail ends, so points added later start a new trail.
     */
    private void addTrailPoint(int x, int y) {
        if (this.trailLength < 15) {
            if (this.trailLength > 0 && x == this.trailX[this.trailLength - 1]
                    && y == this.trailY[this.trailLength - 1]) {
                return;
            }
            // World and pixel coordinates are written at the same index, keeping both pairs of
            // arrays in step.
            this.trailScreenX[this.trailLength] = this.toScreenX(this.trailX[this.trailLength] = x);
            this.trailScreenY[this.trailLength] = this.toScreenY(this.trailY[this.trailLength] = y);
            ++this.trailLength;
            if (this.trailLength == 15) {
                this.trailFull = true;
            }

            // markEnclosed also counts enclosed cells that are already filled, so closing a loop
            // around filled cells only ends the trail.
            if (this.markEnclosed() > 0) {
                for (int r = 0; r < this.rows; ++r) {
                    for (int c = 0; c < this.cols; ++c) {
                        if (this.reached[c][r] && !this.filled[c][r]) {
                            this.filled[c][r] = true;
                            ++this.filledCount;
                        }
                    }
                }
                this.drawing = false;
                this.trailFull = false;
            }
        }
    }

    /**
     * Rebuilds the open sides of every cell from the trail, then tests each cell with canEscape
     * and records the result in reached. It returns how many cells are enclosed, including already
     * filled ones. Each cell gets its own full search, so one call does up to cols*rows searches.
     */
    private int markEnclosed() {
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                this.openLeft[c][r] = true;
                this.openRight[c][r] = true;
                this.openTop[c][r] = true;
                this.openBottom[c][r] = true;
                this.reached[c][r] = false;
            }
        }

        // Each consecutive pair of trail points forms a segment of one grid step, and both cells
        // on either side of it lose their shared side. For example, a step right from point (2,3)
        // to (3,3) closes the bottom of cell (2,2) and the top of cell (2,3).
        for (int i = 0; i < this.trailLength - 1; ++i) {
            int x1 = this.trailX[i];
            int y1 = this.trailY[i];
            int x2 = this.trailX[i + 1];
            int y2 = this.trailY[i + 1];
            // Only segments between two grid points count; all stored points are grid points.
            if (x1 % 10 == 0 && y1 % 10 == 0 && x2 % 10 == 0 && y2 % 10 == 0) {
                int col1 = x1 / 10;
                int row1 = y1 / 10;
                int col2 = x2 / 10;
                int row2 = y2 / 10;
                if (col1 < col2) {
                    if (row1 > 0) {
                        this.openBottom[col1][row1 - 1] = false;
                    }
                    if (row1 < this.rows) {
                        this.openTop[col1][row1] = false;
                    }
                } else if (col1 > col2) {
                    if (row1 > 0) {
                        this.openBottom[col1 - 1][row1 - 1] = false;
                    }
                    if (row1 < this.rows) {
                        this.openTop[col1 - 1][row1] = false;
                    }
                } else if (row1 < row2) {
                    if (col1 > 0) {
                        this.openRight[col1 - 1][row1] = false;
                    }
                    if (col1 < this.cols) {
                        this.openLeft[col1][row1] = false;
                    }
                } else if (row1 > row2) {
                    if (col1 > 0) {
                        this.openRight[col1 - 1][row1 - 1] = false;
                    }
                    if (col1 < this.cols) {
                        this.openLeft[col1][row1 - 1] = false;
                    }
                }
            }
        }

        int count = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                this.clearVisited();
                // visited must be cleared before every search, because canEscape treats visited
                // cells as already settled.
                if (this.reached[c][r] = this.canEscape(c, r)) {
                    ++count;
                    // Green (0x00FF00) marks a trail that has enclosed something.
                    this.trailColor = 65280;
                }
            }
        }
        return count;
    }

    private void clearVisited() {
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                this.visited[c][r] = false;
            }
        }
    }

    // true when the cell is closed off by the trail, false if an open side leads to the board edge
    private boolean canEscape(int x, int y) {
        // Depth-first search: any open side on the board border, or any open neighbour whose own
        // search fails, returns false at once. Neighbours already visited are skipped, so cells in
        // a cycle do not loop forever. Recursion can reach cols*rows levels deep.
        this.visited[x][y] = true;
        if (this.openLeft[x][y]) {
            if (x <= 0) {
                return false;
            }
            if (!this.visited[x - 1][y] && !this.canEscape(x - 1, y)) {
                return false;
            }
        }
        if (this.openRight[x][y]) {
            if (x >= this.cols - 1) {
                return false;
            }
            if (!this.visited[x + 1][y] && !this.canEscape(x + 1, y)) {
                return false;
            }
        }
        if (this.openTop[x][y]) {
            if (y <= 0) {
                return false;
            }
            if (!this.visited[x][y - 1] && !this.canEscape(x, y - 1)) {
                return false;
            }
        }
        if (this.openBottom[x][y]) {
            if (y >= this.rows - 1) {
                return false;
            }
            if (!this.visited[x][y + 1] && !this.canEscape(x, y + 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Interpolates between the pixel positions of the two point columns around worldX. For
     * example, worldX 37 lies seven tenths of the way from gridX[3] to gridX[4]. On the last
     * column the same point is used twice, which is right because the remainder there is 0.
     */
    private int toScreenX(int worldX) {
        int col = worldX / 10;
        int sub = worldX % 10;
        int left = this.gridX[col][0];
        int right = this.gridX[col + (col < this.cols ? 1 : 0)][0];
        return left + ((right - left) * sub) / 10;
    }

    private int toScreenY(int worldY) {
        int row = worldY / 10;
        int sub = worldY % 10;
        int top = this.gridY[0][row];
        int bottom = this.gridY[0][row + (row < this.rows ? 1 : 0)];
        return top + ((bottom - top) * sub) / 10;
    }

    /**
     * Clears the held direction so the player stands still.
     */
    public final void onStop() {
        this.moveDir = 0;
    }

    /**
     * Paints back to front: background, frame, cells and lines, trail, sprites, then the text on
     * top.
     */
    public final void render(Graphics g, boolean firstFrame) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        this.paintBorder(g);
        this.paintBoard(g);
        this.paintTrail(g);
        this.paintSprites(g);
        this.paintLetters(g);
        this.paintStatus(g);
    }

    /**
     * Tiles frame 0 along the top and bottom and frame 1 down the sides, puts frame 2 in the
     * corners with flips, and frame 3 at the edge midpoints with rotations.
     */
    private void paintBorder(Graphics g) {
        for (int i = 0; i < GameCanvas2.width; i += this.borderSprite.getWidth(0)) {
            this.borderSprite.draw(g, 0, i, 0, Graphics.TOP | Graphics.LEFT, 0);
            this.borderSprite.draw(g, 0, i, GameCanvas2.height, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        for (int i = 0; i < GameCanvas2.height; i += this.borderSprite.getHeight(1)) {
            this.borderSprite.draw(g, 1, 0, i, Graphics.TOP | Graphics.LEFT, 0);
            this.borderSprite.draw(g, 1, GameCanvas2.width, i, Graphics.TOP | Graphics.RIGHT, 0);
        }

        this.borderSprite.draw(g, 2, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        this.borderSprite.draw(g, 2, GameCanvas2.width, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        this.borderSprite.draw(g, 2, 0, GameCanvas2.height, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        this.borderSprite.draw(g, 2, GameCanvas2.width, GameCanvas2.height, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.ROTATE_180);
        this.borderSprite.draw(g, 3, GameCanvas2.centerX, 0, Graphics.TOP | Graphics.HCENTER, 0);
        this.borderSprite.draw(g, 3, GameCanvas2.centerX, GameCanvas2.height, Graphics.BOTTOM | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
        this.borderSprite.draw(g, 3, 0, GameCanvas2.centerY, Graphics.VCENTER | Graphics.LEFT, DirectGraphics.ROTATE_90);
        this.borderSprite.draw(g, 3, GameCanvas2.width, GameCanvas2.centerY, Graphics.VCENTER | Graphics.RIGHT, DirectGraphics.ROTATE_270);

        // If drawing with the subtitles font throws, the label is drawn with the plain Graphics
        // font instead.
        try {
            Text.useFont("subtitles");
            Text.drawString(g, GameCanvas2.width - 2, GameCanvas2.height - 2, Graphics.BOTTOM | Graphics.RIGHT, Text.getString(148));
            return;
        } catch (Exception e) {
        }

        g.setColor(16777215);
        g.drawString(Text.getString(148) + " " + 40, 10, 10, 0);
    }

    /**
     * Filled cells always end up in the background colour and unfilled ones in the pulsing red.
     * The two branches differ only in which set is painted as rectangles: below half full the
     * unfilled cells are drawn over black, above half full the filled cells are drawn in black
     * over red.
     */
    private void paintBoard(Graphics g) {
        int bgColor = 0;
        int cellColor = this.pulseColor;
        boolean target = false;
        if (this.filledCount > this.cols * this.rows / 2) {
            bgColor = this.pulseColor;
            cellColor = 0;
            target = true;
        }

        g.setColor(bgColor);
        g.fillRect(this.boardLeft, this.boardTop, this.boardRight - this.boardLeft,
                this.boardBottom - this.boardTop);
        g.setColor(cellColor);
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.filled[c][r] == target) {
                    int px = this.gridX[c][r];
                    int py = this.gridY[c][r];
                    g.fillRect(px, py, this.gridX[c + 1][r + 1] - px, this.gridY[c + 1][r + 1] - py);
                }
            }
        }

        // Grid lines in dark red (0x400000), drawn after the cells so they stay visible.
        g.setColor(4194304);
        for (int r = 0; r < this.pointRows; ++r) {
            g.drawLine(this.gridX[0][r], this.gridY[0][r], this.gridX[this.pointCols - 1][r],
                    this.gridY[this.pointCols - 1][r]);
        }

        for (int c = 0; c < this.pointCols; ++c) {
            g.drawLine(this.gridX[c][0], this.gridY[c][0], this.gridX[c][this.pointRows - 1],
                    this.gridY[c][this.pointRows - 1]);
        }
    }

    private void paintTrail(Graphics g) {
        // A full trail blinks, visible two frames out of four. The last line runs from the newest
        // point to the player's current position.
        if (this.drawing && (!this.trailFull || this.tick % 4 < 2)) {
            g.setColor(this.trailColor);
            for (int i = 0; i < this.trailLength - 1; ++i) {
                g.drawLine(this.trailScreenX[i], this.trailScreenY[i], this.trailScreenX[i + 1],
                        this.trailScreenY[i + 1]);
            }
            g.drawLine(this.trailScreenX[this.trailLength - 1],
                    this.trailScreenY[this.trailLength - 1], this.toScreenX(this.playerX),
                    this.toScreenY(this.playerY));
        }
    }

    /**
     * Sprites are centred on their converted world positions.
     */
    private void paintSprites(Graphics g) {
        this.playerSprite.draw(g, this.playerAnim, this.toScreenX(this.playerX),
                this.toScreenY(this.playerY), Graphics.HCENTER | Graphics.VCENTER, 0);
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemySprite.draw(g, this.enemyAnim[i], this.toScreenX(this.enemyX[i]),
                    this.toScreenY(this.enemyY[i]), Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }

    /**
     * Revealed digits are drawn at their cell centres, found through the world point col*10+5.
     * Hinted cells get an outline inset by one pixel. The letter string is drawn under the board
     * at the left.
     */
    private void paintLetters(Graphics g) throws Exception {
        Text.useFont("console");
        for (int i = 0; i < this.letters.length; ++i) {
            int col = this.letterCol[i];
            int row = this.letterRow[i];
            if (this.filled[col][row]) {
                Text.drawChar(g, this.toScreenX(col * 10 + 5), this.toScreenY(row * 10 + 5), Graphics.HCENTER | Graphics.VCENTER,
                        this.targetChars[i]);
            } else if (i < this.revealCount) {
                int left = this.gridX[col][row];
                int top = this.gridY[col][row];
                int right = this.gridX[col + 1][row + 1];
                int bottom = this.gridY[col + 1][row + 1];
                g.setColor(16711680);
                g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
            }
        }
        Text.drawString(g, this.boardLeft, GameCanvas2.height - this.borderSprite.getHeight(2), Graphics.BOTTOM | Graphics.LEFT,
                new String(this.letters));
    }

    private void paintStatus(Graphics g) throws Exception {
        Text.useFont("console");
        // Messages show three frames out of six: text 149 while stunned, otherwise text 145 while
        // drawing, or 146 and 147 alternating every six frames while the trail is full.
        if (this.tick % 6 < 3) {
            if (this.stunTimer > 0) {
                Text.drawString(g, GameCanvas2.centerX, GameCanvas2.height -
                        this.borderSprite.getHeight(2), Graphics.BOTTOM | Graphics.HCENTER, Text.getString(149));
            } else if (this.drawing) {
                Text.drawString(g, GameCanvas2.centerX, GameCanvas2.height -
                        this.borderSprite.getHeight(2), Graphics.BOTTOM | Graphics.HCENTER, Text.getString(this.trailFull
                        ? (this.tick % 12 < 6 ? 146 : 147) : 145));
            }
        }
        // Converts frames to milliseconds at 13 frames per second. For example, timeLeft 1300
        // gives 100000 ms, shown as 1:40. At 20 seconds or less the clock blinks.
        int displayTime = this.timeLeft * 1000 / 13;  int displaySeconds = displayTime / 1000;
        if (displaySeconds > 20 || this.tick % 4 < 2) {
            int min = displayTime / 1000 / 60;
            int sec = (displayTime / 1000) % 60;
            Text.drawString(g, GameCanvas2.width - this.borderSprite.getWidth(2), GameCanvas2.height -
                    this.borderSprite.getHeight(2), Graphics.BOTTOM | Graphics.RIGHT, "" + min +
                    ((sec < 10) ? ":0" : ":") + sec);
        }
    }

    /**
     * Acts only in state 3. Direction codes set moveDir and also remember the horizontal or
     * vertical choice for movePlayer. Key 5 drops the current trail, and key 7 ends the game with
     * outcome 3.
     */
    public final void update(int key) {
        if (this.state == 3) {
            switch (key) {
                case 4096:
                    this.moveDir = 1;
                    this.turnX = 1;
                    break;

                case 8192:
                    this.moveDir = 2;
                    this.turnX = 2;
                    break;

                case 12288:
                    this.moveDir = 4;
                    this.turnY = 4;
                    break;

                case 16384:
                    this.moveDir = 8;
                    this.turnY = 8;
                    break;

                case 5:
                    if (this.drawing) {
                        this.drawing = false;
                        this.trailFull = false;
                    }
                    break;
            }

            if (key == 7) {
                this.finished = true;
                this.outcome = 3;
            }
        }
    }

    /**
     * Stops the player only when the code matches the current direction, so an earlier direction's
     * code cannot cancel one pressed after it.
     */
    public final void onKey(int key) {
        switch (key) {
            case 4096:
                if (this.moveDir == 1) {
                    this.moveDir = 0;
                }
                break;

            case 8192:
                if (this.moveDir == 2) {
                    this.moveDir = 0;
                }
                break;

            case 12288:
                if (this.moveDir == 4) {
                    this.moveDir = 0;
                }
                break;

            case 16384:
                if (this.moveDir == 8) {
                    this.moveDir = 0;
                }
                break;
        }
    }

}
