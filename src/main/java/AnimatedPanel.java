/*
 * Shows a modal text panel as a Task that runs its own frame loop. doWork calls layout, then each
 * frame calls animateStep, ends the frame and waits on the ticker until phase reaches 6. The phase
 * field is shared by animateStep, render and update and runs 1 (slide in from the right), 2 (grow
 * from a one-pixel line to full height), 5 (show scrollable text), 3 (shrink), 4 (slide out to the
 * left) and 6 (done). Key presses set scroll flags or force phase 3, and render draws whatever the
 * current phase calls for.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedPanel
        extends Task {
    private int[] palette;
    /**
     * Animation state read by animateStep and render: 1 slide in, 2 expand, 5 interactive, 3
     * collapse, 4 slide out, 6 ends the doWork loop.
     */
    private int phase;
    private int slideX;
    private int slideY;
    private int slideWidth;
    private int slideHeight;
    private int panelX;
    private int panelY;
    private int panelWidth;
    /**
     * Starts as the panelHeight argument; layout overwrites it with the full box height (text area
     * + title + 20), which sets the collapse midpoint.
     */
    private int contentBottom;
    /**
     * Both scroll flags are cleared at the start of every animateStep and set only in phase 5;
     * render reads them to pick each arrow's colour.
     */
    private boolean canScrollDown = false;
    private boolean canScrollUp = false;
    /**
     * Top y of the body clip area, 10 pixels below the title row.
     */
    private int textTop;
    private int textAreaHeight;
    /**
     * Y at which the body text is drawn: equal to textTop when unscrolled, lower values move the
     * text up.
     */
    private int scrollOffset;
    /**
     * Height of one text line, measured on a sample string; each frame a scroll key is held moves
     * two of these.
     */
    private int scrollStep;
    private int bodyHeight;
    private int titleHeight;
    private boolean scrollUpHeld;
    private boolean scrollDownHeld;
    private Sprite backdrop;
    private FrameTimer ticker;
    private String fontName;
    private String bodyText;
    private String titleText;
    private int textAnchor;

    /**
     * The panel is horizontally centred: its width is the screen width minus x on both sides, e.g.
     * a 176-wide screen with x 5 gives 166.
     */
    public AnimatedPanel(int x, int y, int width, int panelHeight, String fontName, String text, int[] palette, int style, int anchor, String panelTitle, Sprite bg) throws Exception {
        this.backdrop = bg;
        this.panelX = x;
        this.panelY = y;
        this.panelWidth = GameCanvas2.width - this.panelX * 2;
        this.contentBottom = panelHeight;
        this.fontName = fontName;
        // The body font must be selected before wrap and textHeight so the text is measured in the
        // font it is drawn with.
        Text.useFont(this.fontName);
        this.bodyText = text;
        this.textAnchor = anchor;
        // Wrapping to width - 4 leaves the 2-pixel margins on each side that render's body clip
        // (panelX + 2, panelWidth - 4) uses.
        this.bodyText = Text.wrap(this.bodyText, this.panelWidth - 4);
        this.bodyHeight = Text.textHeight(this.bodyText);
        this.scrollStep = Text.textHeight("TJ");

        this.titleText = panelTitle;
        this.palette = palette;
        // The title is measured in the big font; with no title, titleHeight stays 0 so no title
        // row is reserved.
        if (this.titleText != null) {
            Text.useFont("fontBig");
            this.titleText = Text.wrap(this.titleText, this.panelWidth);
            this.titleHeight = Text.fontHeight() + 2;
        }
    }

    public final void releaseTicker() {
        this.ticker = null;
    }

    /**
     * Has to run before the first animateStep. It sizes the text area to fit the screen and puts
     * the slide box at its starting point, off-screen to the right.
     */
    public final void layout() throws Exception {
        Text.useFont(this.fontName);
        Text.setPalette(this.palette);
        this.textTop = this.panelY + this.titleHeight + 10;
        // Room below textTop with 20 kept free, e.g. panelY 100, no title, 208-high screen:
        // textTop 110, maxHeight 78; longer text is clipped to 78 and scrolled.
        int maxHeight = GameCanvas2.height - this.textTop - 20;
        String wrappedText = Text.wrap(this.bodyText, this.panelWidth);
        int totalTextHeight = Text.textHeight(wrappedText);
        totalTextHeight += 20;
        if (maxHeight > this.bodyHeight) {
            this.textAreaHeight = totalTextHeight;
        } else {
            this.textAreaHeight = maxHeight;
        }

        this.contentBottom = this.textAreaHeight + this.titleHeight + 20;

        this.scrollOffset = this.textTop;
        this.slideX = GameCanvas2.width;
        // Operators apply as (panelY + contentBottom/2) & -2, which clears the low bit so the
        // middle y is even, e.g. 100 + 49 = 149 becomes 148.
        this.slideY = this.panelY + this.contentBottom / 2 & -2;
        this.slideWidth = this.panelWidth;
        this.slideHeight = 1;
        this.phase = 1;
    }

    /**
     * Blocks until the panel has closed. running is true only while the frame loop runs.
     */
    public final void doWork() throws Exception {
        this.running = false;
        this.ticker = new FrameTimer();
        this.layout();
        try {
            this.phase = 1;

            this.running = true;
            do {
                // The ticker is reset at the start of each frame and waited on with 70 after
                // drawing, pacing the loop.
                this.ticker.reset();
                this.animateStep();

                this.endFrame();
                this.ticker.waitFor(70L);
            } while (this.phase != 6);
            // The body font is unloaded and loaded again before returning.
            Text.unloadFont(this.fontName);
            Text.loadFont(this.fontName);
            this.running = false;
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    public final void animateStep() {
        this.canScrollDown = false;
        this.canScrollUp = false;

        switch (this.phase) {
            case 1: {
                // Halves the distance to panelX each frame; integer division lands exactly on it,
                // e.g. 176 to 5 goes 90, 47, 26, 15, 10, 7, 6, 5.
                if (this.slideX > this.panelX) {
                    this.slideX = (this.slideX + this.panelX) / 2;
                    return;
                }
                this.phase = 2;
                return;
            }
            case 2: {
                if (this.slideY > this.panelY) {
                    // Half the gap to panelY: the top rises by shift and the height grows by twice
                    // that, so the box grows evenly around its middle, e.g. 148 to 100 gives shift
                    // 24, top 124, height 49.
                    int shift = this.slideY - (this.slideY + this.panelY) / 2;
                    this.slideY -= shift;
                    this.slideY &= -2;
                    this.slideHeight += shift * 2;
                    return;
                }
                // Switching to phase 5 also asks GameCanvas2 to draw this screen.
                this.phase = 5;
                GameCanvas2.drawScreen(this);
                return;
            }
            case 3: {
                int midY = this.panelY + this.contentBottom / 2;
                // Moves the top back toward the middle in even steps while halving the height.
                // Within 3 pixels it snaps to the even middle line with height 1.
                if (this.slideY < midY - 3) {
                    int step = (midY - this.slideY) / 2 & -2;
                    this.slideY += step;
                    this.slideHeight /= 2;
                    return;
                }
                this.phase = 4;
                this.slideY = this.panelY + this.contentBottom / 2 & -2;
                this.slideHeight = 1;
                GameCanvas2.drawScreen(this);
                return;
            }
            case 4: {
                // The target is fully off the left edge at -slideWidth - panelX, and the gap
                // roughly halves each frame. With width 166 and panelX 5, starting at 5: -86,
                // -131, -154, -165, -171, then phase 6.
                if (this.slideX > -this.slideWidth - this.panelX) {
                    this.slideX = -this.slideWidth - this.panelX + (this.slideX + this.slideWidth) / 2;
                    return;
                }
                this.phase = 6;
                return;
            }
            case 5: {
                // More text lies below the visible bottom (text area minus its 20-pixel pad). The
                // flag that key 16384 sets moves the text up by two lines.
                if (this.scrollOffset + this.bodyHeight > this.textTop + this.textAreaHeight - 20) {
                    this.canScrollDown = true;
                    if (this.scrollUpHeld) {
                        this.scrollOffset -= this.scrollStep * 2;
                    }
                }
                // The text has been moved up from its start. The flag that key 12288 sets moves it
                // back down by two lines.
                if (this.scrollOffset < this.textTop) {
                    this.canScrollUp = true;
                    if (this.scrollDownHeld) {
                        this.scrollOffset += this.scrollStep * 2;
                    }
                }
                return;
            }
        }
    }

    /**
     * Phases 1–4 draw only the backdrop and the moving box, phase 5 draws the full panel, and
     * phase 6 draws nothing.
     */
    public final void render(Graphics g, boolean firstFrame) throws Exception {
        switch (this.phase) {
            case 1:
            case 2:
            case 3:
            case 4: {
                this.paintBackdrop(g);
                this.paintSlideBox(g, this.slideX, this.slideY, this.slideWidth, this.slideHeight);
                return;
            }
            case 5: {
                this.paintBackdrop(g);
                // This box height equals contentBottom as layout computed it.
                this.paintSlideBox(g, this.panelX, this.panelY, this.panelWidth, this.textAreaHeight + 20 + this.titleHeight);
                if (this.titleText != null) {
                    Text.useFont("fontBig");
                    Text.setPalette(this.palette);
                    Text.setClip(this.panelX, this.panelY, this.panelWidth, this.titleHeight);
                    Text.drawString(g, this.panelX + this.panelWidth / 2, this.panelY, Graphics.TOP | Graphics.HCENTER, this.titleText);
                    // Two lines in different colours under the title, one and two pixels wider
                    // than the panel.
                    g.setColor(9829770);
                    g.drawLine(this.panelX - 1, this.panelY + this.titleHeight - 3, this.panelX + this.panelWidth, this.panelY + this.titleHeight - 3);
                    g.setColor(1295872);
                    g.drawLine(this.panelX - 2, this.panelY + this.titleHeight - 2, this.panelX + this.panelWidth + 2, this.panelY + this.titleHeight - 2);
                }
                Text.useFont(this.fontName);

                Text.setClip(this.panelX + 2, this.textTop, this.panelWidth - 4, this.textAreaHeight);

                // Centred text is anchored at the panel middle plus the 2-pixel margin; otherwise
                // at the left margin.
                if ((this.textAnchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    Text.drawString(g, this.panelX + 2 + this.panelWidth / 2, this.scrollOffset, this.textAnchor, this.bodyText);
                } else {
                    Text.drawString(g, this.panelX + 2, this.scrollOffset, this.textAnchor, this.bodyText);
                }
                // Solid 10-pixel bars just above and below the text area hold the scroll arrows.
                g.setColor(34816);
                g.fillRect(this.panelX, this.textTop - 10 - 1, this.panelWidth, 10);
                g.setColor(34816);
                g.fillRect(this.panelX, this.textTop + this.textAreaHeight + 1, this.panelWidth, 10);
                if (this.canScrollUp) {
                    g.setColor(65280);
                } else {
                    g.setColor(21760);
                }
                // Ten rows widening downward from the top bar's top edge form an up-pointing
                // triangle. It uses one colour when canScrollUp is set and another when it is not.
                for (int i = 0; i < 10; i++) {
                    g.drawLine(this.panelX + this.panelWidth / 2 - i, this.textTop - 10 - 1 + i, this.panelX + this.panelWidth / 2 + i, this.textTop - 10 - 1 + i);
                }
                if (this.canScrollDown) {
                    g.setColor(65280);
                } else {
                    g.setColor(21760);
                }
                // Ten rows widening upward from the bottom bar's lower edge form a down-pointing
                // triangle, coloured by canScrollDown.
                for (int i = 0; i < 10; i++) {
                    g.drawLine(this.panelX + this.panelWidth / 2 - i, this.textTop + this.textAreaHeight + 10 - i, this.panelX + this.panelWidth / 2 + i, this.textTop + this.textAreaHeight + 10 - i);
                }
                break;
            }
        }
    }

    /**
     * With no backdrop sprite, nothing is drawn, not even the black clear. Otherwise every frame
     * is stacked top-down at multiples of frame 0's height, centred horizontally.
     */
    protected final void paintBackdrop(Graphics g) {
        if (this.backdrop != null) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
            int i = this.backdrop.getFrameCount();
            while (--i >= 0) {
                this.backdrop.draw(g, i, GameCanvas2.centerX, i * this.backdrop.getHeight(0), Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }

    private void paintSlideBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(1204253);
        g.setClip(x, y, width + 1, height + 1);
        for (int i = x - height; i < x + width; i += 2) {
            g.drawLine(i, y + height, i + height, y);
        }
        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        g.setColor(9829770);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(1295872);
        g.drawRect(x - 2, y - 2, width + 4, height + 4);
    }

    /**
     * Key 16384 or 12288 sets a held flag that onKey clears. Key 53 or 5 forces phase 3 in any
     * phase, so a press while sliding in jumps straight to collapsing.
     */
    public final void update(int key) {
        if (key == 16384) {
            this.scrollUpHeld = true;
        }
        if (key == 12288) {
            this.scrollDownHeld = true;
        }
        if (key == 53 || key == 5) {
            this.phase = 3;
        }
    }

    public final void onKey(int key) {
        if (key == 16384) {
            this.scrollUpHeld = false;
        }
        if (key == 12288) {
            this.scrollDownHeld = false;
        }
    }
}
