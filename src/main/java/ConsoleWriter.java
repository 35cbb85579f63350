import javax.microedition.lcdui.Graphics;

/** Implements a scrolling console text window. */
public final class ConsoleWriter implements Runnable
{
    /** Character map. */
    private short cells[];

    /** Size of console buffer (i.e. number of character cells). */
    private int columns, rows, cellCount;
    /**
     * cells holds one character code per cell, row by row. A negative value marks a cell still to
     * be drawn; a positive value marks one already drawn.
     */
    private int charWidth, lineHeight;

    /** Cursor position and cursor state. */
    private boolean cursorVisible;
    private int cursorCol;
    private int cursorRow;
    private int savedCol;
    private int savedRow;
    private int blinkTicks;

    private boolean clearPending;
    private boolean stopped;
    private final CommandShell owner;

    /** Constructor. */
    public ConsoleWriter(CommandShell owner)
    {
        // Find window size.
        this.owner = owner;
        Text.useFont("console");
        charWidth = Text.charWidth(' ');
        lineHeight = Text.fontHeight() + 2;
        Text.useFont("subtitles");
        // Columns leave a 2-pixel margin on each side and assume a fixed-width font measured on '
        // '. The subtitles font is active again, so its height is reserved at the bottom for the
        // direction strings. Example: height 208, subtitle height 12, lineHeight 14 gives (208 - 6
        // - 12) / 14 = 13 rows.
        columns = (GameCanvas2.width - 4) / charWidth;
        rows = (GameCanvas2.height - 6 - Text.fontHeight()) / lineHeight;
        cells = new short[cellCount = columns * rows];

        // Set up map etc..
        clear();

        // Show cursor.
        showCursor();
    }

    /** Thread routine. */
    public final void run()
    {
        stopped = false;

        while (!stopped)
        {
            // endFrame is called only while the shell's running is set.
            if (owner.running) {
                owner.endFrame();
            }

            SystemUtil.sleep(25);
        }
    }

    /** Stops the console thread. */
    public final synchronized void stop()
    {
        stopped = true;
    }

    /** Draws all characters. */
    public final synchronized void draw(Graphics g, boolean tfullrepaint) throws Exception
    {
        if (stopped)
        {
            return;
        }

        // Clear on request.
        if (clearPending || tfullrepaint)
        {
            clearPending = false;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        }

        // Draw console content.
        Text.useFont("console");

        int xpos = 2,
            ypos = 2,
            xend = columns * charWidth,
            count = cellCount;

        // Draws only cells still marked negative and flips them to positive. A full repaint
        // redraws every cell after the clear above.
        for (int i = 0; i < count; i++)
        {
            // Character not drawn yet?
            if (cells[i] < 0)
            {
                // Draw it and mark it as drawn.
                cells[i] = (short)-cells[i];
                Text.drawChar(g, xpos, ypos, 0, (char)cells[i]);
            }
            else
            {
                // Force dirty early?
                if (tfullrepaint) Text.drawChar(g, xpos, ypos, 0, (char)Math.abs(cells[i]));
            }

            // Step.
            xpos += charWidth;

            if (xpos >= xend)
            {
                xpos = 2;
                ypos += lineHeight;
            }
        }

        // Last character.
        Text.drawChar(g, savedCol * charWidth + 2, savedRow * lineHeight + 2, 0, (char)Math.abs(cells[savedRow * columns + savedCol]));

        // Draw cursor.
        if (cursorVisible)
        {
            // After a reset to 5, the block shows for 4 frames and stays off for 7 (counts 0 down
            // to -6), then repeats.
            if (--blinkTicks > 0)
            {
                // Draw.
                g.setColor(0xff00);
                g.fillRect(cursorCol * charWidth + 2, cursorRow * lineHeight + 2, charWidth - 1, lineHeight - 2);
                // Remembers where the block was painted; each frame this cell is redrawn before
                // the cursor, since it may already be marked drawn.
                savedCol = cursorCol;
                savedRow = cursorRow;
            }
            else if (blinkTicks < -5)
            {
                // Reset.
                blinkTicks = 5;
            }
        }

        // Draw directions.
        Text.useFont("subtitles");
        Text.drawString(g, 2, GameCanvas2.height - 2, Graphics.LEFT | Graphics.BOTTOM, Text.getString(131));
        Text.drawString(g, GameCanvas2.width - 2, GameCanvas2.height - 2, Graphics.RIGHT | Graphics.BOTTOM, Text.getString(132));
    }

    /** Shows the cursor. */
    public final synchronized void showCursor()
    {
        cursorVisible = true;
    }

    /** Hides the cursor. */
    public final synchronized void hideCursor()
    {
        cursorVisible = false;
    }

    /** Sets the cursor position. */
    public final synchronized void setCursor(int tcursorCol, int tcursorRow)
    {
        cursorCol = tcursorCol < columns ? tcursorCol < 0 ? 0 : tcursorCol : columns - 1;
        cursorRow = tcursorRow < rows ? tcursorRow < 0 ? 0 : tcursorRow : rows - 1;
    }

    /** Get current column. */
    public final synchronized int getCursorCol()
    {
        return cursorCol;
    }

    /** Get current row. */
    public final synchronized int getCursorRow()
    {
        return cursorRow;
    }

    /** Puts one character. */
    public final synchronized int putChar(char chr)
    {
        // Write new character to map -- negative number marks a
        // character that still has to be drawn.
        if ((chr >= ' ' && chr != '~') || chr == '\u00ac')
        {
            // Only printable characters other than '~' are stored. (char)0 and other control
            // characters neither print nor move the cursor.
            cells[cursorRow * columns + cursorCol++] = (short)-chr;
        }

        // New line?
        if ((cursorCol >= columns) || chr == '\n' || chr == '~')
        {
            // CR.
            cursorCol = 0;

            // Line feed. Scroll?
            if (cursorRow + 1 == rows)
            {
                // Scroll one row.
                scrollUp();

                // Returns 1 only when the screen scrolled; the cursor then stays on the last row.
                // A row filled exactly and followed by '\n' wraps twice, which leaves an empty
                // row.
                return 1;
            }
            else
            {
                // Next row.
                cursorRow++;
            }
        }
        return 0;
    }

    /** Puts a string. */
    public final synchronized int putText(String string)
    {
        int scrolled = 0;
        char[] carray = string.toCharArray();

        for (int n = 0; n < carray.length; n++)
        {
            scrolled += this.putChar(carray[n]);
        }

        return scrolled;
    }

    /** Clears the map. */
    public final synchronized void clear()
    {
        // Make all cells blank.
        clearPending = true;

        int i = cellCount;

        while (--i >= 0)
        {
            // Stored as positive spaces, already drawn; clearPending makes draw blank the whole
            // screen instead.
            cells[i] = ' ';
        }

        // Reset cursor.
        setCursor(0, 0);
    }

    /** Scrolls a row up. */
    public final synchronized void scrollUp()
    {
        // Move back all cells.
        int rowBytes = cellCount - columns;

        for (int i = 0; i < rowBytes; i++)
        {
            // Moved cells are marked pending so they are redrawn one row higher.
            int srcIndex = i + columns;

            // Mark every moved cell as not yet drawn (negative).
            cells[i] = (cells[srcIndex] < 0 ? cells[srcIndex] : (short)-cells[srcIndex]);
        }

        // Clear last row.
        for (int i = cellCount - columns; i < cellCount; i++)
        {
            // A space still to be drawn, so the old last row gets painted over.
            cells[i] = -32;
        }
    }
}
