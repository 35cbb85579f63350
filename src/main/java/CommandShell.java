import javax.microedition.lcdui.Graphics;

/**
 * UI shell providing a console-window that supports cursor,
 * line reading, screen scrolling, etc..
 */
public final class CommandShell extends Task
{
    /** List with commands understood by the h4x0r console. */
    private static final String[] COMMANDS =
    {
        // List of commands.
        "exit", "help", "cls", "hack", "code", "gmaw", "gmai", "htft",
        "tmttnl", "mmi", "mayhem", "gmak", "gibson", "conrad", "radar",
        "machinel", "skynet", "rompecabras", "stranded", "uriel"
    };

    /**
     * The input buffer holds the committed characters in buffer[0..inputLength) and the pending
     * multi-tap character, or (char)0, in buffer[inputLength]. inputLength is kept at or below
     * buffer.length - 2, which is 38 for the 40-character buffer that readLine allocates.
     */
    private ConsoleWriter console;
    private String        prompt;
    private char          buffer[];
    private int           inputLength;
    private boolean       updateInput;
    private boolean       inputEntered;
    private boolean       pullLock;
    private int           inputCol;
    private int           inputRow;
    private boolean       acceptInput;
    private int           lastInput;
    private boolean       inputPressed;
    private boolean       doRepaint;
    private FrameTimer    inputTimer;
    private boolean       closeRequested;

    // Variables to be passed to commands and variables to be passed back from commands.
    private int params[];
    private boolean flags[];

    /** Constructor. */
    public CommandShell(int tparams[])
    {
        // params is kept by reference, not copied. params[0] appears in the boot message and must
        // be above 0 for "code". params[1] is the value "code" compares against. params[1] to
        // params[4] go to TrailGame, and params[3] above 10 refuses "hack". params[5] is a string
        // key, or -1 for string 137.
        params = tparams;
        flags = new boolean[10];
    }

    /** Get the flags. */
    public final boolean[] getFlags()
    {
      // Returns the live array, not a copy. Flags are only ever set to true here, never cleared.
      return flags;
    }

    /** Runs the command shell. */
    protected final void doWork() throws Exception
    {
        // Initialize.
        startConsole();

        // Run.
        runShell();

        // Clean up.
        stopConsole();
    }

    /** Creates the console object and sets parameters. */
    private void startConsole() throws Exception
    {
        // Initialize the command shell window.
        Text.loadFont("subtitles");
        // Loaded before ConsoleWriter is created, because its constructor selects this font.
        Text.useFont("subtitles");
        Text.setPalette(new int[] {0, 0xffffff00, 0xff000000, 0});

        // Create console and run the text scroller in an own thread.
        console = new ConsoleWriter(this);
        // The thread calls endFrame while running is set, so frames keep coming while runShell
        // blocks in readLine.
        new Thread(console).start();

        // Create timer object.
        inputTimer = new FrameTimer();
        // Forces a full clear and redraw on the first render.
        doRepaint = true;
    }

    /** Stops the console object and restores UI. */
    private void stopConsole() throws Exception
    {
        // Finish console.
        console.stop();
        // After stop() the console's draw returns at once, and its thread leaves its loop within
        // about 25 ms.
        console = null;
        inputTimer = null;

        // Remove console font.
        Text.unloadFont("subtitles");
    }

    /** Called after screen change. */
    public final void onStart()
    {
        // Configure screen update.
        doRepaint = true;
    }

    /** Repaints a screen frame. */
    public final void render(Graphics g, boolean tfullrepaint) throws Exception
    {
        // Draw text scroller.
        console.draw(GameCanvas2.hasBuffer() ? GameCanvas2.getBufferGraphics() : g, tfullrepaint || doRepaint);

        // Done.
        doRepaint = false;
    }

    /** Handles a key press. */
    public final void update(int keyCode)
    {
        // If we're not receiving input, don't bother updating.
        if (!acceptInput)
        {
            // Keys pressed outside readLine are dropped.
            return;
        }

        // Lock update.
        do
        {
            // Busy-waits while readLine's polling block holds pullLock, so a key is not applied
            // while the input line is being committed or drawn.
            System.currentTimeMillis();
        }
        while (pullLock);
        pullLock = true;

        // React on keypress.
        switch (keyCode)
        {
            // Deletes a committed character only when no multi-tap character is pending. At the
            // cap, a character left in the slot after its timeout also counts. Otherwise only the
            // pending slot is cleared.
            case 4096:
            case 42:
                // Backspace.
                if (inputLength > 0 && (!inputPressed && inputLength < buffer.length - 2 || !inputPressed && inputLength == buffer.length - 2 && buffer[inputLength] != (char)0))
                {
                    buffer[inputLength] = (char)0;
                    buffer[--inputLength] = (char)0;
                }
                else
                {
                    buffer[inputLength] = (char)0;
                }
                updateInput = true;
                inputPressed = false;
                console.hideCursor();
                console.setCursor(inputCol, inputRow);
                // Rewrites from the input start; the trailing space paints over the character just
                // removed.
                console.putText(prompt + (inputLength > 0?new String(buffer, 0, inputLength):"") + ' ');
                console.showCursor();
                break;

            // Commits a pending character unless the line is at the cap, then ends readLine's
            // loop.
            case 5:
            case 7:
                // Sort-of 'enter' command.
                if (inputPressed && inputLength < buffer.length - 2)
                {
                    inputLength++;
                }
                inputEntered = true;
                inputPressed = false;
                break;

            // Replaces whatever was typed with "exit", so runShell runs the exit command and the
            // shell closes.
            case 6:
                // Finish input.
                while (inputLength > 0)
                {
                    buffer[inputLength] = (char)0;
                    inputLength--;
                }
                buffer[inputLength++] = 'e';
                buffer[inputLength++] = 'x';
                buffer[inputLength++] = 'i';
                buffer[inputLength++] = 't';
                inputEntered = true;
                inputPressed = false;
                break;

            default:
                // Handle allowed number keys (multi-tap text entry).
                if (keyCode==48 || keyCode==49 || keyCode==50 || keyCode==51 || keyCode==52 || keyCode==53 || keyCode==54 || keyCode==55 || keyCode==56 || keyCode==57 || keyCode==8192 || keyCode==35)
                {
                    // Only a repeat of the same key continues from the character in the pending
                    // slot. Any other key starts from (char)0, so its default branch supplies its
                    // first character. Example: 2, 2, 2 gives 'a', 'b', 'c'; a fourth press gives
                    // '2' and a fifth gives 'a' again. After a timeout commit the slot is empty,
                    // so the same key starts a new character.
                    char newChar = keyCode==lastInput ? buffer[inputLength] : (char)0;

                    switch(keyCode)
                    {
                      // Toggles between a space and '1'.
                      case 49:
                        if (newChar==' ')
                        {
                          newChar = '1';
                        }
                        else
                        {
                          newChar = ' ';
                        }
                        break;

                      // Always a space, so a second press within the timeout changes nothing and
                      // is skipped by the change check below. The next space appears only after
                      // the pending one is committed.
                      case 35:
                      case 8192:
                        newChar = ' ';
                        break;


                      case 50:
                        switch(newChar)
                        {
                          case '2': // cycle
                            newChar = 'a';
                            break;

                          case 'a': // cycle
                            newChar = 'b';
                            break;

                          case 'b': // cycle
                            newChar = 'c';
                            break;

                          case 'c': // cycle
                            newChar = '2';
                            break;

                          default: // new
                            newChar = 'a';
                            break;
                        }
                        break;

                        case 51:
                          switch(newChar)
                          {
                            case '3': // cycle
                              newChar = 'd';
                              break;

                            case 'd': // cycle
                              newChar = 'e';
                              break;

                            case 'e': // cycle
                              newChar = 'f';
                              break;

                            case 'f': // cycle
                              newChar = '3';
                              break;

                            default: // new
                              newChar = 'd';
                              break;
                          }
                          break;

                        case 52:
                          switch(newChar)
                          {
                            case '4': // cycle
                              newChar = 'g';
                              break;

                            case 'g': // cycle
                              newChar = 'h';
                              break;

                            case 'h': // cycle
                              newChar = 'i';
                              break;

                            case 'i': // cycle
                              newChar = '4';
                              break;

                            default: // new
                              newChar = 'g';
                              break;
                          }
                          break;

                        case 53:
                          switch(newChar)
                          {
                            case '5': // cycle
                              newChar = 'j';
                              break;

                            case 'j': // cycle
                              newChar = 'k';
                              break;

                            case 'k': // cycle
                              newChar = 'l';
                              break;

                            case 'l': // cycle
                              newChar = '5';
                              break;

                            default: // new
                              newChar = 'j';
                              break;
                          }
                          break;

                        case 54:
                          switch(newChar)
                          {
                            case '6': // cycle
                              newChar = 'm';
                              break;

                            case 'm': // cycle
                              newChar = 'n';
                              break;

                            case 'n': // cycle
                              newChar = 'o';
                              break;

                            case 'o': // cycle
                              newChar = '6';
                              break;

                            default: // new
                              newChar = 'm';
                              break;
                          }
                          break;

                        case 55:
                          switch(newChar)
                          {
                            case '7': // cycle
                              newChar = 'p';
                              break;

                            case 'p': // cycle
                              newChar = 'q';
                              break;

                            case 'q': // cycle
                              newChar = 'r';
                              break;

                            case 'r': // cycle
                              newChar = 's';
                              break;

                            case 's': // cycle
                              newChar = '7';
                              break;

                            default: // new
                              newChar = 'p';
                              break;
                          }
                          break;

                        case 56:
                          switch(newChar)
                          {
                            case '8': // cycle
                              newChar = 't';
                              break;

                            case 't': // cycle
                              newChar = 'u';
                              break;

                            case 'u': // cycle
                              newChar = 'v';
                              break;

                            case 'v': // cycle
                              newChar = '8';
                              break;

                            default: // new
                              newChar = 't';
                              break;
                          }
                          break;

                        case 57:
                          switch(newChar)
                          {
                            case '9': // cycle
                              newChar = 'w';
                              break;

                            case 'w': // cycle
                              newChar = 'x';
                              break;

                            case 'x': // cycle
                              newChar = 'y';
                              break;

                            case 'y': // cycle
                              newChar = 'z';
                              break;

                              case 'z': // cycle
                              newChar = '9';
                              break;

                            default: // new
                              newChar = 'w';
                              break;
                          }
                          break;

                        // After '?' the default branch starts the cycle again at '0'.
                        case 48:
                          switch(newChar)
                          {
                            case '0': // cycle
                              newChar = ' ';
                              break;

                            case ' ': // cycle
                              newChar = '.';
                              break;

                            case '.': // cycle
                              newChar = ':';
                              break;

                            case ':': // cycle
                              newChar = '/';
                              break;

                            case '/': // cycle
                              newChar = '@';
                              break;

                            case '@': // cycle
                              newChar = '-';
                              break;

                            case '-': // cycle
                              newChar = '?';
                              break;

                            default: // new
                              newChar = '0';
                              break;
                          }
                          break;
                    }

                    // If the character has changed, redraw the input line.
                    if (newChar!=buffer[inputLength] || keyCode!=lastInput)
                    {
                      // Add next char?
                      if (!inputPressed)
                      {
                        // Input not yet pressed -- hence, add char.
                        inputPressed = true;
                      }
                      else
                      {
                        // Input is pressed -- same key again?
                        if (keyCode==lastInput)
                        {
                          // Yes -- replace latest character.
                        }
                        else
                        {
                          // No -- add another character.
                          if (inputLength<buffer.length-2)
                          {
                            // Increment index insofar as there's space.
                            inputLength++;
                          }
                        }
                      }

                      // Put the character the user keyed.
                      buffer[inputLength] = newChar;
                      // readLine redraws on its next 25 ms poll. The cursor stays hidden until the
                      // pending character is committed. At the cap a different key does not
                      // advance, so its character replaces the pending one.
                      updateInput = true;

                      // Remember last key.
                      lastInput = keyCode;

                      // Reset timer.
                      inputTimer.reset();

                      // Remove cursor.
                      console.hideCursor();
                    }
                }
                break;
        }

        // Unlock update.
        pullLock = false;
    }

    /** Run core command shell functionality. */
    private void runShell() throws Exception
    {
        // Set thread variable.
        running = true;
        closeRequested = false;

        // Write boot message.
        console.putText(Text.getString(133) + params[0] + Text.getString(134));

        // Each pass reads one line and runs at most one command. exit sets closeRequested, so the
        // loop ends after that command returns.
        do
        {
            // Read user input.
            String input = readLine(Text.getString(123));

            // Tokenize and execute command.
            executeCommand(tokenize(input));
        }
        while (!closeRequested);

        // Unset thread variable.
        running = false;
    }

    /** Reads a line from the console. */
    private String readLine(String prompt)
    {
        // Set cursor.
        console.showCursor();

        // Start a new line if the cursor is not at the line start.
        if (console.getCursorCol()!=0)
        {
          // Input always begins at column 0 of its own row, which inputCol and inputRow record for
          // every redraw.
          console.putText("\n");
        }

        // Reset variables.
        this.prompt = prompt;
        inputCol = console.getCursorCol();
        inputRow = console.getCursorRow();
        // A fresh buffer for each line, so the pending slot and everything past inputLength start
        // as (char)0.
        buffer = new char[40];
        inputEntered = false;
        inputPressed = false;
        updateInput = true;
        inputLength = 0;
        acceptInput = true;

        do
        {
            // Lock keyboard polling.
            if (!pullLock)
            {
                // If update holds the lock, this poll is skipped and retried 25 ms later.
                pullLock = true;

                // Multi-tap entry: pressing the same key repeatedly flips through all the
                // characters linked to that key until the timeout passes or another key is pressed.
                if (inputPressed)
                {
                    // Timeout?
                    if (inputTimer.elapsedMillis() > 1000)
                    {
                        // Commit the pending character and show the cursor again.
                        if(inputLength<buffer.length-2)
                        {
                          // The timer restarts on every changed key, so a character is committed
                          // about one second after its last press. At the cap the character stays
                          // in the slot and inputLength does not advance.
                          inputLength++;
                        }
                        console.showCursor();
                        inputPressed = false;
                    }
                }

                // Draw input line.
                if (updateInput)
                {
                    // Cursor.
                    console.setCursor(inputCol, inputRow);

                    // Write.
                    inputRow -= console.putText(prompt + new String(buffer, 0, inputLength + 1));

                    // The line above draws inputLength + 1 characters, so the pending slot is
                    // shown too; a (char)0 there prints nothing because putChar skips it. putText
                    // returns how many times the screen scrolled, so inputRow moves up by that
                    // much and the next redraw starts on the same text.
                    updateInput = false;
                }

                // Unlock keyboard polling.
                pullLock = false;
            }

            // Wait.
            SystemUtil.sleep(25);
        }
        while (!inputEntered);

        // Keys arriving after enter are ignored until the next readLine.
        acceptInput = false;
        console.putText("\n");

        // Only committed characters are returned, lowercased to match the COMMANDS entries.
        return new String(buffer, 0, inputLength).toLowerCase();
    }

    /** Print out a message from the app file. Takes care of word wrapping and breaking. */
    private void printKey(int ikey)
    {
        console.putText(Text.getString(ikey));
    }

    /** Print out a message from the app file. Takes care of word wrapping and breaking. */
    private void printText(String text)
    {
        console.putText(text);
    }

    /** Splits user input into an array of tokens, separated by a space character. */
    private String[] tokenize(String input)
    {
        // Is there something to parse?
        if (input == null || input.length() <= 0) return null;

        // Create string array.
        String args[] = new String[10];
        // At most 10 tokens are kept; words past the tenth are dropped. Empty or all-space input
        // returns null, which executeCommand treats as no command. Example: "  code  1234 " gives
        // {"code", "1234"}.
        int i = 0;

        // Split text into single words (i.e. tokens, separated by a space character).
        int len = input.length();

        for (int k = 0; k < len; )
        {
            // Extra spaces.
            while (k < len && input.charAt(k) == ' ') k++;

            // Anything left?
            if (k < len)
            {
                // Add to array.
                args[i] = "";
                char c;

                // Extract token.
                do
                {
                    // The space ending a token is consumed here, so the outer loop resumes after
                    // it.
                    c = input.charAt(k++);

                    // Stop at space.
                    if (c == ' ') break;

                    args[i] += c;
                }
                while (k < len);

                // Did we get anything?
                if (args[i].length() > 0)
                {
                    // Step.
                    i++;

                    if (i >= args.length)
                    {
                        break;
                    }
                }
            }

            // Repeat if there is more.
            if (k >= len) break;
        }

        // Make an array of just the required size.
        if (i > 0)
        {
            // Trims the result to the number of tokens found.
            String arg[] = new String[i];

            for (int cnt = 0; cnt < i; cnt++)
            {
                arg[cnt] = args[cnt];
            }

            return arg;
        }
        else
        {
            return null;
        }
    }

    /** Looks for a matching command and executes it, if one exists. */
    private void executeCommand(String args[]) throws Exception
    {
        // Did user enter anything?
        if (args == null) return;

        // Find what we wanna do.
        int i = 0;

        for (; i < COMMANDS.length; i++)
        {
            // Compare.
            if (args[0].equals(COMMANDS[i]))
            {
                break;
            }
        }

        // The case numbers are indexes into COMMANDS, so both must stay in the same order;
        // inserting or reordering a name changes which branch runs. An unknown word leaves i equal
        // to COMMANDS.length, here 20, and lands in default.
        switch (i)
        {
            // Pauses 3 s in total; closeRequested ends runShell's loop once this returns.
            case 0:
                // exit.
                printKey(126);

                // Wait.
                SystemUtil.sleep(2000);

                // Power off warning.
                printKey(127);

                // Wait.
                SystemUtil.sleep(1000);

                // Set variable and kill.
                closeRequested = true;

                break;

            case 1:
                // Help.
                printKey(125);

                break;

            case 2:
                // Clear.
                console.clear();

                break;

            // params[3] above 10 prints string 168 without starting TrailGame.
            case 3:
                // hack.

                // Do that challenge.
                if (params[3] > 10)
                {
                    printText(Text.getString(168));

                    break;
                }
                else
                {
                    TrailGame task = new TrailGame(8, 8, params[1], params[2], params[3], params[4]);

                    // running is cleared while TrailGame runs, so the console thread stops calling
                    // endFrame; the console is cleared afterwards.
                    running = false;
                    task.execute();
                    running = true;
                    console.clear();
                    console.putChar('\n');

                    // Outcome 1 prints the code and sets flags[0]; 2 and 3 print their messages;
                    // any other outcome prints nothing.
                    switch (task.getOutcome())
                    {
                        case 1:
                            // Add content memory.
                            printText((params[5] == -1 ? Text.getString(137) : Text.getString(params[5])) + "\n");

                            // Flag code.
                            flags[0] = true;

                            break;

                        case 2:

                            printKey(129);

                            break;

                        case 3:

                            printKey(130);

                            break;
                    }

                    task.release();

                    break;
                }

            // Accepted only when params[0] is above 0; otherwise a fixed message is printed and no
            // flag is set.
            case 4:
                // code.

                // Is a code accepted here?
                if (params[0] > 0)
                {
                    // Check for code.
                    int key = 141;

                    // Without an argument, string 141 is printed. The comparison is on text, so
                    // "0123" does not match a params[1] of 123.
                    if (args.length > 1)
                    {
                        // Is the code correct?
                        if (args[1].equals("" + params[1]))
                        {
                            flags[0] = true;

                            // Add content memory.
                            key = (params[5] == -1 ? 137 :params[5]);
                        }
                        else
                        {
                            // Wrong code.
                            key = 142;
                        }
                    }

                    printKey(key);
                }
                else
                {
                    printText("hacking unsuccessful!");
                }

                break;

            case 5:
                // gmaw.
                printKey(135);

                // Update flags.
                flags[1] = true;
                break;

            case 6:
                // gmai.

                printKey(136);

                // Update flags.
                flags[2] = true;
                break;

            // Prints the same code as a won challenge and sets flags[0] without any challenge.
            case 7:
                // htft.

                // Print out code.
                printText((params[5] == -1 ? Text.getString(137) : Text.getString(params[5])) + "\n");

                // Update flags.
                flags[0] = true;
                break;

            case 8:
                // tmttnl.

                // Print proof.
                printKey(138);

                // Update flags.
                flags[3] = true;
                break;

            case 9:
                // mmi.

                // Print message.
                printKey(139);

                // Update flags.
                flags[4] = true;
                break;

            // Sets flags 1 and 2, as gmaw and gmai do, plus flag 5.
            case 10:
                // mayhem.
                printKey(140);

                // Set flags.
                flags[1] = true;
                flags[2] = true;
                flags[5] = true;
                break;

            case 11:
                // gmak.
                printKey(143);

                // Set flag.
                flags[6] = true;
                break;

            case 12:
                // gibson.
                printKey(161);

                // Set flag.
                flags[7] = true;
                break;

            case 13:
                // conrad.
                printKey(174);

                // Set flag.
                flags[8] = true;
                break;

            case 14:
                // radar.
                printKey(176);

                // Set flag.
                flags[9] = true;

                break;

            // These entries only print a string and set no flag.
            case 15:
                printKey(170);
                break;

            case 16:
                printKey(165);
                break;

            case 17:
                printKey(166);
                break;

            case 18:
                printKey(169);
                break;

            case 19:
                printKey(167);
                break;

            default:
                // Error.
                printKey(124);

                break;
        }
    }
}
