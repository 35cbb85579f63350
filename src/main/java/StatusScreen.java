/*
 * Runs a modal status screen around a board sprite, showing score, attributes, stats, effects and
 * item details. The player moves between a main menu, an options list, an effects list, an item
 * browser, a phrase view and a two-row confirmation. doWork lays out the panels once and then
 * loops: update turns a key code into one pending action, handleInput applies it to the byte state
 * and the cursors, and render repaints either every panel or only those the current state
 * animates. The loop ends in state 1 or 2, and state 1 also writes the next-screen fields of the
 * shared GameData. layoutPanels must run before render, and buildActionLabels before the options
 * list is painted.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusScreen extends Task {
   /**
    * Screen mode read by both input and painting: 0 while laying out, 3 main menu, 4 item browser,
    * 5 effects list, 6 phrase view, 7 options list, 8 two-row confirmation; 1 and 2 end the doWork
    * loop.
    */
   private byte state;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   private int labelX;
   private int labelY;
   private int labelWidth;
   private int rowHeight;
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private int attributesX;
   private int attributesY;
   private int attributesWidth;
   private int attributesHeight;
   private int statsX;
   private int statsY;
   private int statsWidth;
   private int statsHeight;
   private int effectsX;
   private int effectsY;
   private int effectsWidth;
   private int effectsHeight;
   private int actionX;
   private int actionY;
   private int actionWidth;
   private int actionHeight;
   private int detailX;
   private int detailY;
   private int detailWidth;
   private int detailHeight;
   private int lineHeight;
   private int highlightR;
   private int highlightG;
   private int highlightB;
   private int borderR;
   private int borderG;
   private int borderB;
   /**
    * Brightness offset recomputed on every call of fillCursorRow and drawCursorFrame, so no value
    * carries over between calls.
    */
   private int flash;
   /**
    * Animation counter advanced once per doWork pass and wrapped from 101 back to 0, so it stays
    * within 0..100; both cursor pulses are derived from it.
    */
   private int frame;
   /**
    * Makes render blank the whole screen once after layoutPanels, even when no repaint is
    * requested.
    */
   private boolean firstPaint;
   /**
    * Flipped by the '*' and '#' key codes; switches the item card's damage row between a min-max
    * range and dice notation.
    */
   private boolean showDice = false;
   /**
    * Set by layout and by most actions; render clears it after painting, so a request lasts
    * exactly one frame.
    */
   private boolean needsRepaint;
   /**
    * Parallel to actionIds: actionLabels[i] is painted on row i of the options list, and
    * actionIds[i] decides what selecting that row does in handleInput.
    */
   private String[] actionLabels;
   private int[] actionIds;
   /**
    * Optional sprite whose frames paintEntries stacks down the screen after every render; when
    * null, nothing is drawn.
    */
   public Sprite overlay;
   private Sprite board;
   /**
    * Action queued by update and consumed by the next handleInput: 0 none, 1 select, 2 left, 3
    * right, 4 up, 5 down. Only the last key before a frame counts.
    */
   private int pendingAction;
   /**
    * Main-menu row from 0 to 5, wrapping at both ends; it returns to 0 whenever a main-menu entry
    * is chosen.
    */
   private int mainCursor;
   /**
    * Row in the effects list; it is not reset when leaving the list, so the list reopens on the
    * same row.
    */
   private int effectCursor;
   private int actionCursor;
   /**
    * 0 or 1; selecting while it is 1 ends the screen through state 1, and selecting while it is 0
    * goes back to the main menu.
    */
   private int confirmCursor;
   private GameData game;

   /**
    * Only stores references; fonts and geometry are set up later, when doWork calls layoutPanels.
    */
   public StatusScreen(Sprite board, GameData game) {
      this.board = board;
      this.game = game;
   }

   /**
    * Loads the small font and derives every panel rectangle from its line height and the board
    * sprite's first frame. The left column stacks box, score row, stats and actions; the right
    * column stacks attributes, effects and detail.
    */
   public final void layoutPanels() throws Exception {
      // Forces render to blank the screen on its first call after layout, and needsRepaint below
      // forces every panel to be drawn that frame.
      this.firstPaint = true;
      this.highlightR = 219;
      this.highlightG = 92;
      this.highlightB = 255;
      this.borderR = 250;
      this.borderG = 243;
      this.borderB = 59;
      this.frame = 0;
      this.needsRepaint = true;
      Text.loadFont("fontSmall");
      Text.useFont("fontSmall");
      Text.setPalette(new int[]{0, -16773888, 0, 0});
      // One pixel of spacing is added between text lines; every row height below is a multiple of
      // this value.
      this.lineHeight = Text.fontHeight() + 1;
      // Heights are n lines minus one because drawRect covers height + 1 pixels, so the outline
      // spans exactly n rows; for example, with a font height of 9, four lines give 4 * 10 - 1 =
      // 39.
      this.statsHeight = this.lineHeight * 4 - 1;
      // Eight lines: a header row plus the seven effect rows that paintPanels draws.
      this.effectsHeight = this.lineHeight * 8 - 1;
      this.detailHeight = this.lineHeight * 7 - 1;
      // Box is 4 pixels wider and 4 pixels shorter than frame 0 of the board sprite; paintPanels
      // draws the sprite 1 pixel in from the left and clips it to this box.
      this.boxWidth = this.board.getWidth(0) + 4;
      this.attributesHeight = this.lineHeight * 3 - 1;
      this.boxHeight = this.board.getHeight(0) - 4;
      this.rowHeight = this.lineHeight;
      this.labelWidth = this.boxWidth - 1;
      this.statsWidth = this.boxWidth - 1;
      // Right-column panels are as wide as fifteen 'A' glyphs, and effects and detail share this
      // width.
      this.attributesWidth = Text.charWidth('A') * 15;
      this.effectsWidth = this.attributesWidth;
      this.detailWidth = this.attributesWidth;
      this.actionWidth = this.boxWidth - 1;
      this.actionHeight = this.lineHeight * 7 - 1;
      this.panelWidth = this.boxWidth + this.attributesWidth + 1;
      // Panel height is the taller of the two columns plus their gaps, plus 4; with a line height
      // of 10 the right column alone needs 29 + 79 + 69 + 3 = 180.
      this.panelHeight = Math.max(this.attributesHeight + this.effectsHeight + this.detailHeight + 3, this.boxHeight + this.rowHeight + this.statsHeight + this.actionHeight + 2) + 4;
      // The panel is centred on the canvas, shifted 10 pixels down and 1 pixel left.
      this.panelY = GameCanvas2.centerY - this.panelHeight / 2 + 10;
      this.panelX = GameCanvas2.centerX - this.panelWidth / 2 - 1;
      this.boxX = this.panelX;
      this.boxY = this.panelY;
      this.labelX = this.boxX;
      // The score row sits 1 pixel below the box, and stats start 2 pixels below the score row.
      this.labelY = this.boxY + this.boxHeight + 1;
      this.attributesX = this.boxX + this.boxWidth + 2;
      this.attributesY = this.boxY;
      this.statsX = this.boxX;
      this.statsY = this.labelY + this.rowHeight + 2;
      this.effectsX = this.boxX + this.boxWidth + 2;
      this.effectsY = this.attributesY + this.attributesHeight + 2;
      this.detailX = this.boxX + this.boxWidth + 2;
      // Detail begins below whichever column ends lower, so the detail and action panels start on
      // the same y; with a line height of 10, effects end at boxY + 31 + 79 + 2 = boxY + 112 on
      // the right side.
      this.detailY = Math.max(this.effectsY + this.effectsHeight + 2, this.statsY + this.statsHeight + 2);
      this.actionX = this.boxX;
      // The action panel shares detailY so the two bottom panels line up across the columns.
      this.actionY = this.detailY;
   }

   /**
    * Blocks until the player leaves the screen. Each pass applies at most one queued action, ends
    * the frame, waits on a timer reset at the top of the pass, and advances the animation counter.
    */
   public final void doWork() throws Exception {
      // State 0 covers layout. The loop starts in state 3, the main menu, with the running flag
      // set.
      this.state = 0;
      this.layoutPanels();
      this.state = 3;
      this.running = true;

      do {
         SystemUtil.resetTimer();
         this.handleInput();
         this.endFrame();
         // Paired with resetTimer at the top of the pass, so each pass is waited on with 75
         // however long input handling took.
         SystemUtil.waitUntil(75);
         ++this.frame;
         if (this.frame > 100) {
            this.frame = 0;
         }
      } while(this.state != 1 && this.state != 2);

      // State 1 comes only from confirming row 1 of the confirmation, and only that exit writes
      // the next-screen fields. State 2, from main-menu entry 0, leaves them as they were.
      if (this.state == 1) {
         this.game.nextScreen = 6;
         this.game.nextScreenMode = 1;
         this.game.nextScreenParam = 48;
      }

      // The small font is reselected on exit so it is current for whatever code runs next.
      Text.loadFont("fontSmall");
      Text.useFont("fontSmall");
   }

   /**
    * Consumes pendingAction against the current state. Select moves between states, and up and
    * down move the cursor of the active list, wrapping around in menus and stopping at the ends in
    * the item browser.
    */
   protected final void handleInput() {
      switch(this.pendingAction) {
         case 1:
            this.needsRepaint = true;
            if (this.state == 3) {
               // Each main-menu row maps to one state: 0 leaves the screen, 1 item browser, 2
               // effects, 3 phrase, 4 options, 5 confirmation.
               switch(this.mainCursor) {
                  case 0:
                     this.state = 2;
                     break;
                  case 1:
                     this.state = 4;
                     break;
                  case 2:
                     this.state = 5;
                     break;
                  case 3:
                     this.state = 6;
                     break;
                  case 4:
                     this.state = 7;
                     // Labels are rebuilt on entry so the options list shows the current music and
                     // radar settings.
                     this.buildActionLabels();
                     break;
                  case 5:
                     // The confirmation always opens on row 0, so a single select goes back to the
                     // menu rather than ending the screen.
                     this.confirmCursor = 0;
                     this.state = 8;
               }

               this.mainCursor = 0;
            } else if (this.state == 7) {
               // Dispatch uses the id stored for the highlighted row, not the row number;
               // buildActionLabels puts id 1 on row 0, 2 on row 1 and 3 on row 2.
               switch(this.actionIds[this.actionCursor]) {
                  case 0:
                     SystemUtil.setVibraEnabled(!SystemUtil.isVibraEnabled());
                     this.buildActionLabels();
                     break;
                  case 1:
                     SystemUtil.setMusicEnabled(!SystemUtil.isMusicEnabled());
                     // Music is restarted only when the toggle has just turned it on.
                     if (SystemUtil.isMusicEnabled()) {
                        SystemUtil.playMidi(this.game.currentMusic, true);
                     }

                     // Labels are rebuilt after each toggle so the on/off text painted next frame
                     // matches the new setting.
                     this.buildActionLabels();
                     break;
                  case 2:
                     this.game.radarEnabled = !this.game.radarEnabled;
                     this.buildActionLabels();
                     break;
                  case 3:
                     // Id 3 returns to the main menu; actionCursor keeps its row for the next
                     // visit.
                     this.state = 3;
               }
            } else if (this.state == 8) {
               if (this.confirmCursor == 1) {
                  this.state = 1;
               } else {
                  this.state = 3;
                  this.confirmCursor = 0;
               }
            } else {
               // Selecting in states 4, 5 or 6 returns to the main menu.
               this.state = 3;
            }
            break;
         case 2:
            // Left in the item browser moves to the previous available item; at index 0 nothing
            // happens and no repaint is requested.
            if (this.state == 4 && this.game.selectedItem > 0) {
               this.needsRepaint = true;
               this.game.selectedItem = this.previousEnabledIndex();
            }
            break;
         case 3:
            // Right steps to the next available item; nextEnabledIndex keeps the current index
            // when no later item is available.
            if (this.state == 4 && this.game.selectedItem < this.game.itemsAvailable.length) {
               this.needsRepaint = true;
               this.game.selectedItem = this.nextEnabledIndex();
            }
            break;
         case 4:
            this.needsRepaint = true;
            if (this.state == 3) {
               if (this.mainCursor > 0) {
                  --this.mainCursor;
               } else {
                  // Up from row 0 wraps to row 5, the last main-menu entry.
                  this.mainCursor = 5;
               }
            } else if (this.state == 5) {
               if (this.effectCursor > 0) {
                  --this.effectCursor;
               } else {
                  // Wraps to the last effect index, based on the length of game.effects.
                  this.effectCursor = this.game.effects.length - 1;
               }
            } else if (this.state == 4) {
               // In the item browser, up and down behave like left and right.
               if (this.game.selectedItem < this.game.itemsAvailable.length) {
                  this.game.selectedItem = this.previousEnabledIndex();
               }
            } else if (this.state == 7) {
               if (this.actionCursor > 0) {
                  --this.actionCursor;
               } else {
                  this.actionCursor = this.actionLabels.length - 1;
               }
            } else if (this.state == 8) {
               // Up in the confirmation always selects row 0 and down always selects row 1, with
               // no wrap.
               this.confirmCursor = 0;
            }
            break;
         case 5:
            this.needsRepaint = true;
            if (this.state == 3) {
               if (this.mainCursor < 5) {
                  ++this.mainCursor;
               } else {
                  this.mainCursor = 0;
               }
            } else if (this.state == 5) {
               if (this.effectCursor < this.game.effects.length - 1) {
                  ++this.effectCursor;
               } else {
                  this.effectCursor = 0;
               }
            } else if (this.state == 4) {
               if (this.game.selectedItem < this.game.itemsAvailable.length) {
                  this.game.selectedItem = this.nextEnabledIndex();
               }
            } else if (this.state == 7) {
               if (this.actionCursor < this.actionLabels.length - 1) {
                  ++this.actionCursor;
               } else {
                  this.actionCursor = 0;
               }
            } else if (this.state == 8) {
               this.confirmCursor = 1;
            }
      }

      // Cleared after every call, so a key acts only once even if frames follow without new input.
      this.pendingAction = 0;
   }

   /**
    * Rebuilds both option arrays from the current radar and music settings. Each name is cut to 6
    * characters and then followed by a space and an on or off text (id 97 when enabled, 98 when
    * not); an 8-character name keeps its first 6.
    */
   public final void buildActionLabels() {
      this.actionIds = new int[3];
      this.actionIds[1] = 2;
      this.actionIds[2] = 3;
      this.actionLabels = new String[3];
      // Row 1 is the radar toggle (id 2) and row 2 the return row (id 3); row 0 is filled last,
      // below.
      this.actionLabels[1] = Text.getString(117).length() > 6 ? Text.getString(117).substring(0, 6) : Text.getString(117);
      this.actionLabels[2] = Text.getString(95).length() > 6 ? Text.getString(95).substring(0, 6) : Text.getString(95);
      String label = this.actionLabels[1] + " ";
      int stateTextId;
      // The radar flag picks text 97 when true and 98 when false; music below uses the same pair.
      if (this.game.radarEnabled) {
         stateTextId = 97;
      } else {
         stateTextId = 98;
      }

      this.actionLabels[1] = label + Text.getString(stateTextId);
      // Row 0 gets id 1, the music toggle.
      this.actionIds[0] = 1;
      this.actionLabels[0] = Text.getString(94).length() > 6 ? Text.getString(94).substring(0, 6) : Text.getString(94);
      label = this.actionLabels[0] + " ";
      if (SystemUtil.isMusicEnabled()) {
         stateTextId = 97;
      } else {
         stateTextId = 98;
      }

      this.actionLabels[0] = label + Text.getString(stateTextId);
   }

   /**
    * Paints one frame. When repaint is passed or needsRepaint is set, the screen is blanked and
    * every panel redrawn; otherwise paintPanels redraws only the board and the panels the current
    * state animates.
    */
   public final void render(Graphics g, boolean repaint) {
      g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
      // The one-time blank after layout happens even when this frame is not a full repaint.
      if (this.firstPaint) {
         this.firstPaint = false;
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
      }

      if (repaint || this.needsRepaint) {
         g.setColor(0);
         g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
         // The backing rectangle reaches 2 pixels past the panel on the left and top, 4 pixels on
         // the right and 2 on the bottom, framing the whole layout.
         g.setColor(2983168);
         g.fillRect(this.panelX - 2, this.panelY - 2, this.panelWidth + 6, this.panelHeight + 4);
      }

      try {
         // Any exception from painting is printed and swallowed, so the frame still finishes and
         // needsRepaint is still cleared.
         this.paintPanels(g, repaint || this.needsRepaint);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      this.needsRepaint = false;
      // The overlay is drawn last so it sits on top of the panels.
      this.paintEntries(g, 0);
   }

   /**
    * Draws each overlay frame at the horizontal centre, one below another: frame i is drawn at y =
    * i times the height of frame 0, minus 1.
    */
   public final void paintEntries(Graphics g, int unused) {
      if (this.overlay != null) {
         for(int i = 0; i < this.overlay.getFrameCount(); ++i) {
            this.overlay.draw(g, i, GameCanvas2.centerX + 1, i * this.overlay.getHeight(0) - 1, Graphics.TOP | Graphics.HCENTER, 0);
         }
      }

   }

   /**
    * Fills a row with the highlight colour darkened by 0..25 in a 10-frame cycle; at frame 3, |3 -
    * 5| * 5 = 10 gives (209, 82, 245). The smallest result stays positive, so no clamping is done.
    */
   private void fillCursorRow(Graphics g, int x, int y, int w, int h) {
      this.flash = Math.abs(this.frame % 10 - 5) * 5;
      g.setColor(this.highlightR - this.flash, this.highlightG - this.flash, this.highlightB - this.flash);
      g.fillRect(x, y, w, h);
   }

   /**
    * Outlines a rect in the border colour darkened by 0..100 over a 20-frame cycle; at frame 0 the
    * offset is 100, giving (150, 143, 0) after clamping blue, and at frame 10 it is 0.
    */
   private void drawCursorFrame(Graphics g, int x, int y, int w, int h) {
      this.flash = Math.abs(this.frame % 20 - 10) * 10;
      int red = this.borderR - this.flash;
      int green = this.borderG - this.flash;
      int blue = this.borderB - this.flash;
      // Clamping is needed because the offset can exceed a channel; blue at 59 - 100 would be
      // negative.
      if (red < 0) {
         red = 0;
      }

      if (green < 0) {
         green = 0;
      }

      if (blue < 0) {
         blue = 0;
      }

      g.setColor(red, green, blue);
      g.drawRect(x, y, w, h);
   }

   /**
    * Draws the panels in a fixed order: board, score, attributes, stats, actions, effects and
    * detail. The static panels are drawn only when repaint is true, while the others are also
    * drawn in the states that animate a cursor in them.
    */
   private void paintPanels(Graphics g, boolean repaint) throws Exception {
      Text.useFont("fontSmall");
      g.setColor(0);
      // The board is drawn every frame and its box is cleared first, since the sprite may not
      // cover the box.
      g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
      // Clipping to one pixel less than the box keeps the sprite off the box's right and bottom
      // edges. The full-screen clip is restored right after, so later panels are not cut off.
      g.setClip(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
      this.board.draw(g, 0, this.boxX + 1, this.boxY, Graphics.TOP | Graphics.LEFT, 0);
      g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
      if (repaint) {
         g.setColor(16777215);
         g.fillRect(this.labelX, this.labelY, this.labelWidth, this.rowHeight);
         Text.drawString(g, this.labelX + 3, this.labelY + 1, Graphics.TOP | Graphics.LEFT, Text.getString(56) + ":");
         // The score shown is the sum of six GameData score fields, right-aligned against the end
         // of the row.
         Text.drawString(g, this.labelX + this.labelWidth, this.labelY + 1, Graphics.TOP | Graphics.RIGHT, "" + (this.game.bonus + this.game.stepsScore + this.game.codeScore + this.game.savedScore + this.game.healthScore + this.game.stageScore));
         g.setColor(0);
         g.drawRect(this.labelX, this.labelY, this.labelWidth, this.rowHeight);
      }

      if (repaint) {
         // Attributes 0..2 go in the left half and 3..5 in the right half, split by a vertical
         // line at halfWidth.
         int halfWidth = this.attributesWidth / 2;
         g.setColor(16777215);
         g.fillRect(this.attributesX, this.attributesY, this.attributesWidth, this.attributesHeight);
         this.paintRows(g, 3, this.attributesX, this.attributesY, this.attributesWidth);
         Text.drawString(g, this.attributesX + 3, this.attributesY + 1, Graphics.TOP | Graphics.LEFT, Text.getString(50) + " " + this.game.attributes[0]);
         Text.drawString(g, this.attributesX + 3, this.attributesY + this.lineHeight, Graphics.TOP | Graphics.LEFT, Text.getString(51) + " " + this.game.attributes[1]);
         Text.drawString(g, this.attributesX + 3, this.attributesY + this.lineHeight * 2, Graphics.TOP | Graphics.LEFT, Text.getString(52) + " " + this.game.attributes[2]);
         Text.drawString(g, this.attributesX + 3 + halfWidth, this.attributesY + 1, Graphics.TOP | Graphics.LEFT, Text.getString(53) + " " + this.game.attributes[3]);
         Text.drawString(g, this.attributesX + 3 + halfWidth, this.attributesY + this.lineHeight, Graphics.TOP | Graphics.LEFT, Text.getString(54) + " " + this.game.attributes[4]);
         Text.drawString(g, this.attributesX + 3 + halfWidth, this.attributesY + this.lineHeight * 2, Graphics.TOP | Graphics.LEFT, Text.getString(55) + " " + this.game.attributes[5]);
         g.setColor(0);
         g.drawLine(this.attributesX + halfWidth, this.attributesY, this.attributesX + halfWidth, this.attributesY + this.attributesHeight);
         g.drawRect(this.attributesX, this.attributesY, this.attributesWidth, this.attributesHeight);
      }

      if (repaint) {
         this.paintRows(g, 4, this.statsX, this.statsY, this.statsWidth);
         Text.drawString(g, this.statsX + 3, this.statsY + 1, Graphics.TOP | Graphics.LEFT, Text.getString(57) + ":");
         Text.drawString(g, this.statsX + 3, this.statsY + this.lineHeight, Graphics.TOP | Graphics.LEFT, Text.getString(58) + ":");
         Text.drawString(g, this.statsX + 3, this.statsY + this.lineHeight * 2, Graphics.TOP | Graphics.LEFT, Text.getString(59) + ":");
         Text.drawString(g, this.statsX + 3, this.statsY + this.lineHeight * 3, Graphics.TOP | Graphics.LEFT, Text.getString(60) + ":");
         // Counts effects with a level above zero; each one lowers the first stat shown by 7.
         int activeEffects = 0;

         for(int i = 0; i < this.game.effects.length; ++i) {
            if (this.game.effects[i] > 0) {
               ++activeEffects;
            }
         }

         // For example, attributes[6] = 40 with two active effects shows 40 - 2 * 7 = 26.
         Text.drawString(g, this.statsX - 3 + this.statsWidth, this.statsY + 1, Graphics.TOP | Graphics.RIGHT, "" + (this.game.attributes[6] - activeEffects * 7));
         Text.drawString(g, this.statsX - 3 + this.statsWidth, this.statsY + this.lineHeight, Graphics.TOP | Graphics.RIGHT, "" + this.game.hero.level);
         Text.drawString(g, this.statsX - 3 + this.statsWidth, this.statsY + this.lineHeight * 2, Graphics.TOP | Graphics.RIGHT, "" + this.game.hero.experience);
         Text.drawString(g, this.statsX - 3 + this.statsWidth, this.statsY + this.lineHeight * 3, Graphics.TOP | Graphics.RIGHT, "" + this.game.hero.stats.health + "/" + this.game.hero.maxHealth);
         g.setColor(0);
         g.drawRect(this.statsX, this.statsY, this.statsWidth, this.statsHeight);
      }

      // Effects are also redrawn every frame in state 5 so the cursor row and frame can pulse.
      if (repaint || this.state == 5) {
         g.setColor(8708692);
         g.fillRect(this.effectsX, this.effectsY, this.effectsWidth, this.lineHeight);
         this.paintRows(g, 7, this.effectsX, this.effectsY + this.lineHeight, this.effectsWidth);
         if (this.state == 5) {
            // Row effectCursor + 1 is highlighted, skipping the header row.
            this.fillCursorRow(g, this.effectsX, this.effectsY + this.lineHeight * (this.effectCursor + 1), this.effectsWidth, this.lineHeight);
         }

         Text.drawString(g, this.effectsX + this.effectsWidth / 2, this.effectsY + 1, Graphics.TOP | Graphics.HCENTER, 61);

         // Rows show effect indices 0..6; an active effect shows text 62 + i and its level (effect
         // 2 at level 3 shows text 64 followed by 3), and an inactive one shows "--".
         for(int i = 0; i < 7; ++i) {
            byte level = this.game.effects[i];
            Text.drawString(g, this.effectsX + this.effectsWidth / 2, this.effectsY + this.lineHeight * (i + 1), Graphics.TOP | Graphics.HCENTER, level > 0 ? Text.getString(62 + i) + " " + level : "--");
         }

         g.setColor(0);
         g.drawLine(this.effectsX, this.effectsY + this.lineHeight, this.effectsX + this.effectsWidth, this.effectsY + this.lineHeight);
         if (this.state == 5) {
            this.drawCursorFrame(g, this.effectsX, this.effectsY, this.effectsWidth, this.effectsHeight);
         } else {
            g.drawRect(this.effectsX, this.effectsY, this.effectsWidth, this.effectsHeight);
         }
      }

      // The action panel is redrawn every frame in states 3, 7 and 8 because each of them animates
      // a cursor inside it.
      if (repaint || this.state == 7 || this.state == 8 || this.state == 3) {
         g.setColor(0);
         g.drawRect(this.actionX, this.actionY, this.actionWidth, this.actionHeight);
         g.setColor(3907578);
         g.fillRect(this.actionX, this.actionY, this.actionWidth, this.lineHeight);
         g.setColor(11983869);
         g.fillRect(this.actionX, this.actionY + this.lineHeight, this.actionWidth, this.actionHeight - this.lineHeight);
         // Options list: one row per label, highlighted at actionCursor + 1.
         if (this.state == 7) {
            this.fillCursorRow(g, this.actionX, this.actionY + this.lineHeight * (this.actionCursor + 1), this.actionWidth, this.lineHeight);
            Text.drawString(g, this.actionX + this.actionWidth / 2, this.actionY + 1, Graphics.TOP | Graphics.HCENTER, 84);

            for(int i = 0; i < this.actionLabels.length; ++i) {
               Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * (i + 1), Graphics.TOP | Graphics.LEFT, this.actionLabels[i]);
            }

            g.setColor(0);
            g.drawLine(this.actionX, this.actionY + this.lineHeight, this.actionX + this.actionWidth, this.actionY + this.lineHeight);
            this.drawCursorFrame(g, this.actionX, this.actionY, this.actionWidth, this.actionHeight);
         } else if (this.state == 8) {
            // Confirmation: row 0 shows text 98 and row 1 shows text 97, and confirmCursor picks
            // the highlighted row.
            this.fillCursorRow(g, this.actionX, this.actionY + this.lineHeight * (this.confirmCursor + 1), this.actionWidth, this.lineHeight);
            Text.drawString(g, this.actionX + this.actionWidth / 2, this.actionY + 1, Graphics.TOP | Graphics.HCENTER, 96);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight, Graphics.TOP | Graphics.LEFT, 98);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 2, Graphics.TOP | Graphics.LEFT, 97);
            g.setColor(0);
            g.drawLine(this.actionX, this.actionY + this.lineHeight, this.actionX + this.actionWidth, this.actionY + this.lineHeight);
            this.drawCursorFrame(g, this.actionX, this.actionY, this.actionWidth, this.actionHeight);
         } else {
            // The main menu's six entries (texts 80..85) match mainCursor 0..5; in other states
            // they are drawn without a highlight.
            if (this.state == 3) {
               this.fillCursorRow(g, this.actionX, this.actionY + this.lineHeight * (this.mainCursor + 1), this.actionWidth, this.lineHeight);
            }

            Text.drawString(g, this.actionX + this.actionWidth / 2, this.actionY + 1, Graphics.TOP | Graphics.HCENTER, 79);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight + 1, Graphics.TOP | Graphics.LEFT, 80);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 2 + 1, Graphics.TOP | Graphics.LEFT, 81);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 3 + 1, Graphics.TOP | Graphics.LEFT, 82);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 4 + 1, Graphics.TOP | Graphics.LEFT, 83);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 5 + 1, Graphics.TOP | Graphics.LEFT, 84);
            Text.drawString(g, this.actionX + 3, this.actionY + this.lineHeight * 6 + 1, Graphics.TOP | Graphics.LEFT, 85);
            g.setColor(0);
            g.drawLine(this.actionX, this.actionY + this.lineHeight, this.actionX + this.actionWidth, this.actionY + this.lineHeight);
            if (this.state == 3) {
               this.drawCursorFrame(g, this.actionX, this.actionY, this.actionWidth, this.actionHeight);
            } else {
               g.drawRect(this.actionX, this.actionY, this.actionWidth, this.actionHeight);
            }
         }
      }

      // The detail panel shows an effect description in state 5, the phrase in state 6, and the
      // item card in every other case.
      if (repaint || this.state == 6 || this.state == 5 || this.state == 4) {
         if (this.state == 6 || this.state == 5) {
            g.setColor(13823939);
            g.fillRect(this.detailX, this.detailY, this.detailWidth, this.detailHeight);
            if (this.state == 5) {
               byte level = this.game.effects[this.effectCursor];
               int textId = 0;
               // Each effect cursor row maps to its own description text; rows 3 and 6 use a
               // different text at level 1 than at other levels.
               switch(this.effectCursor) {
                  case 0:
                     textId = 70;
                     break;
                  case 1:
                     textId = 71;
                     break;
                  case 2:
                     textId = 72;
                     break;
                  case 3:
                     if (level == 1) {
                        textId = 73;
                     } else {
                        textId = 74;
                     }
                     break;
                  case 4:
                     textId = 75;
                     break;
                  case 5:
                     textId = 76;
                     break;
                  case 6:
                     if (level == 1) {
                        textId = 77;
                     } else {
                        textId = 78;
                     }
               }

               // An active effect's wrapped description is anchored to the bottom of the panel; an
               // inactive one shows text 92 at the top instead.
               if (level > 0) {
                  Text.drawString(g, this.detailX + this.detailWidth / 2, this.detailY + this.detailHeight, Graphics.BOTTOM | Graphics.HCENTER, Text.wrap(Text.getString(textId), this.detailWidth - 2));
               } else {
                  Text.drawString(g, this.detailX + this.detailWidth / 2, this.detailY + 1, Graphics.TOP | Graphics.HCENTER, Text.getString(92));
               }

               g.setColor(0);
               g.drawRect(this.detailX, this.detailY, this.detailWidth, this.detailHeight);
            } else if (this.state == 6) {
               System.out.println("frase: " + this.game.phrase);
               // The phrase is wrapped to the panel width less 2 and centred both ways.
               Text.drawString(g, this.detailX + this.detailWidth / 2, this.detailY + this.detailHeight / 2, Graphics.HCENTER | Graphics.VCENTER, Text.wrap(this.game.phrase, this.detailWidth - 2));
               this.drawCursorFrame(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight);
            }
         } else {
            g.setColor(8708692);
            g.fillRect(this.detailX, this.detailY, this.detailWidth, this.lineHeight);
            this.paintRows(g, 6, this.detailX, this.detailY + this.lineHeight, this.detailWidth);
            // Labels sit to the left of valueColumn and values are centred in the part to the
            // right; for a width of 90, valueColumn = 54 - 4 = 50 and valueWidth = 90 - 54 - 4 =
            // 32, so values centre at offset 66.
            int valueColumn = this.detailWidth * 3 / 5 - 4;
            int valueWidth = this.detailWidth - this.detailWidth * 3 / 5 - 4;
            g.setColor(14376191);
            if (this.state == 4) {
               this.fillCursorRow(g, this.detailX, this.detailY + this.lineHeight, this.detailWidth, this.lineHeight);
            }

            Text.drawString(g, this.detailX + this.detailWidth / 2, this.detailY + 1, Graphics.TOP | Graphics.HCENTER, 86);
            Text.drawString(g, this.detailX + this.detailWidth / 2, this.detailY + this.lineHeight + 1, Graphics.TOP | Graphics.HCENTER, GameData.itemNames[this.game.selectedItem]);
            Text.drawString(g, this.detailX + 3, this.detailY + this.lineHeight * 2 + 1, Graphics.TOP | Graphics.LEFT, 87);
            String text;
            int value;
            // Dice notation splits stat [1] into whole six-sided dice plus a remainder: 15 gives 2
            // dice and shows "2D6+3", while 12 shows "2D6" with no suffix.
            if (this.showDice) {
               value = GameData.itemStats[this.game.selectedItem][1];
               int dice = value / 6;
               text = "" + dice + "D6" + (dice * 6 < value ? "+" + (value - dice * 6) : "");
               Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 2 + 1, Graphics.TOP | Graphics.HCENTER, text);
            } else {
               // Without dice, the row shows stat [0], a dash, and stat [1], such as "4-9".
               text = "" + GameData.itemStats[this.game.selectedItem][0] + "-" + GameData.itemStats[this.game.selectedItem][1];
               Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 2 + 1, Graphics.TOP | Graphics.HCENTER, text);
            }

            Text.drawString(g, this.detailX + 3, this.detailY + this.lineHeight * 3, Graphics.TOP | Graphics.LEFT, 88);
            // The rows below show stats [2] with a percent sign, then [4], [3] and [5], in that
            // order.
            Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 3, Graphics.TOP | Graphics.HCENTER, "" + GameData.itemStats[this.game.selectedItem][2] + "%");
            Text.drawString(g, this.detailX + 3, this.detailY + this.lineHeight * 4, Graphics.TOP | Graphics.LEFT, 89);
            value = GameData.itemStats[this.game.selectedItem][4];
            text = "" + value;
            Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 4, Graphics.TOP | Graphics.HCENTER, text);
            Text.drawString(g, this.detailX + 3, this.detailY + this.lineHeight * 5, Graphics.TOP | Graphics.LEFT, 90);
            Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 5, Graphics.TOP | Graphics.HCENTER, "" + GameData.itemStats[this.game.selectedItem][3]);
            Text.drawString(g, this.detailX + 3, this.detailY + this.lineHeight * 6, Graphics.TOP | Graphics.LEFT, 91);
            Text.drawString(g, this.detailX + valueColumn + valueWidth / 2, this.detailY + this.lineHeight * 6, Graphics.TOP | Graphics.HCENTER, "" + GameData.itemStats[this.game.selectedItem][5]);
            g.setColor(0);
            g.drawLine(this.detailX, this.detailY + this.lineHeight, this.detailX + this.detailWidth, this.detailY + this.lineHeight);
            g.drawLine(this.detailX, this.detailY + this.lineHeight * 2, this.detailX + this.detailWidth, this.detailY + this.lineHeight * 2);
            g.drawLine(this.detailX + valueColumn, this.detailY + this.lineHeight * 2, this.detailX + valueColumn, this.detailY + this.lineHeight * 7 - 1);
            if (this.state == 4) {
               // strip of markers above the panel, one per item
               int markerWidth = this.detailWidth / this.game.itemsAvailable.length - 1;
               int stripWidth = markerWidth * this.game.itemsAvailable.length + this.game.itemsAvailable.length + 1;
               // The strip is centred over the panel and drawn in the 10 pixels above detailY,
               // outside the panel itself.
               int stripX = this.detailX + this.detailWidth / 2 - stripWidth / 2;
               g.setColor(0);
               g.fillRect(stripX - 1, this.detailY - 10, stripWidth, 10);

               // Markers are drawn from the last index down to 0: the selected item in one colour,
               // available items in a second, unavailable ones in a third.
               int index = this.game.itemsAvailable.length;
               while (--index >= 0) {
                  if (this.game.selectedItem == index) {
                     g.setColor(14376191);
                  } else if (this.game.itemsAvailable[index]) {
                     g.setColor(7681159);
                  } else {
                     g.setColor(8028306);
                  }

                  // Marker i starts at stripX + i * (markerWidth + 1), is 8 pixels tall and sits 1
                  // pixel below the strip's top.
                  g.fillRect(stripX + index * (markerWidth + 1), this.detailY - 9, markerWidth, 8);
                  this.drawCursorFrame(g, this.detailX, this.detailY, this.detailWidth, this.detailHeight);
               }
            } else {
               g.setColor(0);
               g.drawRect(this.detailX, this.detailY, this.detailWidth, this.detailHeight);
            }
         }
      }

   }

   /**
    * Fills exactly minCount rows of one line each, starting at y: even rows get 13823939, odd rows
    * white.
    */
   protected final void paintRows(Graphics g, int minCount, int x, int y, int width) {
      for(int row = 0; row < minCount; ++row) {
         g.setColor(row % 2 == 1 ? 16777215 : 13823939);
         g.fillRect(x, y + this.lineHeight * row, width, this.lineHeight);
      }

   }

   /**
    * Scans forward from selectedItem for the next available index; if none exists, it returns
    * selectedItem unchanged. With availability [T, F, T, F, T], 2 gives 4, and 4 stays 4.
    */
   public final byte nextEnabledIndex() {
      int index = this.game.selectedItem;

      do {
         ++index;
         if (index >= this.game.itemsAvailable.length) {
            return this.game.selectedItem;
         }
      } while(!this.game.itemsAvailable[index]);

      return (byte)index;
   }

   /**
    * Mirror of nextEnabledIndex scanning backward; with the same availability, 2 gives 0, and 0
    * stays 0.
    */
   public final byte previousEnabledIndex() {
      int index = this.game.selectedItem;

      do {
         --index;
         if (index < 0) {
            return this.game.selectedItem;
         }
      } while(!this.game.itemsAvailable[index]);

      return (byte)index;
   }

   /**
    * Maps a key code to one queued action, or flips the dice view at once; key codes outside these
    * cases are ignored. The numeric cases include the MIDP keypad codes '0', '2', '4', '5', '6',
    * '8', '*' and '#'.
    */
   public final void update(int key) {
      switch(key) {
         case 5:
         case 6:
         case 7:
         case 48:
         case 53:
            this.pendingAction = 1;
            break;
         // The '#' and '*' keys act right away rather than through pendingAction, and request a
         // full repaint so the item card shows the new format.
         case 35:
         case 42:
            this.needsRepaint = true;
            this.showDice = !this.showDice;
            break;
         case 50:
         case 12288:
            this.pendingAction = 4;
            break;
         case 52:
         case 4096:
            this.pendingAction = 2;
            break;
         case 54:
         case 8192:
            this.pendingAction = 3;
            break;
         case 56:
         case 16384:
            this.pendingAction = 5;
      }

   }

   public final void onKey(int key) {
   }
}
