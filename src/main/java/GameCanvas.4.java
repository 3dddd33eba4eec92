import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /* ── Palette ───────────────────────────────────────────────────────── */
  public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567, 10132122, 8124919};
  public static final int[] highlightColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278, 16762370};
  public static final int[] CURSOR_COLORS = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440, 16721189, 16721189, 16721189, 16711902, 16721189};
  public static final int BG_COLOR = 12337664;
  public static final int TEXT_COLOR = 16763411;

  public static long frameTicks;
  public static Graphics screenGraphics;
  public static Image backBuffer2;
  public static Board board = new Board();
  public static Image backImage;
  public static int counter = 0;
  public int setupStep;
  public byte mode;
  public static TextFont[] fonts = new TextFont[11];
  public static Sprite[] sprites = new Sprite[11];
  public static InputStream resourceStream;
  public static int[] packOffsets;
  public static int[] colWidths;
  public String[] texts;
  public static final int[] bgColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125, 15462138, 14810804, 15070207, 16446969};
  public int chosenSlot;
  public int currentDirection;
  public static int keyCode;
  public static boolean needsRedraw;
  public static boolean dialogVisible;
  public static boolean busy;
  public int[] slotValues = {0, 0, 0, 0};

  /* ── Per-entry statistics ──────────────────────────────────────────── */
  public int[] counts = new int[9];
  public int[] clearCounts = new int[9];
  public int[] bestTimeSec = new int[9];
  public int[] colCounts = new int[9];
  public int[] cellWords = new int[9];
  public int[] bestMoves2 = new int[9];
  public int[] avgPercent = new int[9];
  public int[] bestMoves = new int[9];

  public static boolean autoPlay;
  public byte lastKey = -1;
  public static boolean fastForward;
  public int currentAction;
  public int currentCommand;
  public byte cursor;
  public byte itemCount;
  public byte bitFieldB;
  public int menuId;
  public int itemBase;
  public byte bitFieldC;
  public byte bitFieldD;
  public byte subState;
  public static String[] appPropertyKeys = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
  public int lineCount2;
  public int firstLine = 0;
  public int delayTicks;
  public boolean dirtyFlag;
  public static boolean hasSelection2;
  public int hiddenOption;
  public boolean actionDone;

  /* ── Global state ──────────────────────────────────────────────────── */
  public static int difficulty;
  public static boolean gameOver;
  public static boolean optionA = true;
  public static boolean demoMode;
  public static boolean optionB;
  public static int cursorX;
  public static int cursorY;
  public static int prevCursorX;
  public static int prevCursorY;
  public static int animStep;
  public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};

  public String infoText;
  public boolean autoCheck = true;
  public boolean highlightErrors = true;
  public static boolean boardChanged;
  public static int keyMask = 0;


//-------------------------------------------------------------------------------
//  draw statistics screen
//-------------------------------------------------------------------------------

  public final void drawStats(boolean large) {
    int unusedIndex = 0;
    // Sub-states 6 and 7 only paint the loading frame and advance; each call adds one, so the real
    // page is drawn from sub-state 8 on.
    if (subState != 6 && subState != 7) {
      try {
        // Page turns are applied before drawing so the page text drawn below is already the new
        // one.
        if ((keyMask & 0x101) != 0) {
          turnPage(false);
        } else if ((keyMask & 0x4002) != 0) {
          turnPage(true);
        }
        String popupTitle = new String();
        String popupContent = new String();
        String pageTitle = texts[59];
        if (dialogVisible || dirtyFlag) {
          if (large) {
            for (int row = 0; row < 3; ++row) {
              // Sizes step by two from 6: cursor 0 gives "6X6", cursor 1 gives "8X8". bestMoves
              // holds three rows per cursor, so with 9 entries the cursor must stay in 0–2.
              popupTitle = popupTitle + (cursor * 2 + 6) + "X" + (cursor * 2 + 6)
                  + "  " + texts[33 + row] + "^^";
              popupContent = popupContent + this.bestMoves[cursor * 3 + row] + "^^";
            }

            pageTitle = texts[175];
          } else {
            String separator = "^^";

            String line;
            for (int row = 0; row < 7; ++row) {
              line = popupTitle + texts[76 + row];
              popupTitle = line + separator;
            }

            // Raises the stored colCounts entry to at least cellWords before it is shown; this
            // writes back into the statistics, not just the display.
            if (this.colCounts[cursor] < this.cellWords[cursor]) {
              this.colCounts[cursor] = this.cellWords[cursor];
            }

            line = popupContent + formatTime((long) this.colCounts[cursor]) + separator;
            line = line + this.counts[cursor] + separator;
            line = line + this.clearCounts[cursor] + separator;
            // Integer average of cellWords over clears, e.g. 370 / 4 = 92; with no clears it shows
            // 0 instead of dividing by zero.
            line = line + formatTime(this.clearCounts[cursor] > 0 ? this.cellWords[cursor] / this.clearCounts[cursor] : 0L) + separator;
            line = line + this.bestMoves2[cursor] + separator;
            // A best time of 0 means no record yet, so a text is shown instead of 0:00.
            line = line + (this.bestTimeSec[cursor] == 0 ? texts[83] : formatTime((long) this.bestTimeSec[cursor])) + separator;
            popupContent = line + this.avgPercent[cursor] + "%^^";
          }
        }

        if (dialogVisible) {
          sprites[1].setFrame(5);
          sprites[1].setPosition(64, 23);
          sprites[1].visible = true;
          screenGraphics.setClip(0, 0, 128, 116);
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, 0, 128, 116);
          screenGraphics.setColor(TEXT_COLOR);
          screenGraphics.drawLine(0, 13, 128, 13);
          fonts[7].drawText(screenGraphics, pageTitle, 64, 7, 3);
          if (large) {
            fonts[7].drawString(screenGraphics, texts[169 + cursor], 64, 23, 17);
            if (!hasSelection2) {
              sprites[3].setFrame(cursor);
              sprites[3].setPosition(64, 40);
              sprites[3].visible = true;

              fonts[7].drawText(screenGraphics, new StringBuffer().append(texts[173]).append(": ").append(texts[166 + cursor]).toString(), 64, 64, 17);
            } else {
              fonts[7].drawText(screenGraphics, texts[177], 64, 36, 17);
            }
          } else {
            // cursor / 3 and cursor % 3 split cursor 0–8 into a group and a row; cursor 5 gives
            // texts[37] and texts[35].
            fonts[7].drawText(screenGraphics, texts[36 + cursor / 3], 64, 20, 3);
            fonts[7].drawText(screenGraphics, texts[33 + cursor % 3], 64, 30, 3);
          }

          this.setPagedText(popupTitle, 14);
        }

        if (dirtyFlag) {
          screenGraphics.setColor(BG_COLOR);
          // The large layout uses a 32-pixel area from y 78, the small one 75 pixels from y 40.
          screenGraphics.fillRect(0, large ? 78 : 40, 128, large ? 32 : 75);
          fonts[7].drawText(screenGraphics, this.getPageText(popupTitle), 5, large ? 78 : 40, 20);
          short[] pageStarts = new short[40];
          this.splitPages(popupContent, pageStarts);
          // Shows only the lines from firstLine up to firstLine + delayTicks, capped at
          // lineCount2, using the start offsets from splitPages; when all lines fit (lineCount2 <
          // delayTicks) the whole text is drawn. The end index reads pageStarts[lineCount2], so
          // lineCount2 must stay below the array's 40 entries.
          fonts[7].drawText(screenGraphics, (this.lineCount2 < this.delayTicks ? popupContent : popupContent.substring(pageStarts[this.firstLine], pageStarts[this.firstLine + this.delayTicks >= this.lineCount2 ? this.lineCount2 : this.firstLine + this.delayTicks])), 123, large ? 78 : 40, 24);
          this.drawScrollBar(125, 40, 72);
          this.dirtyFlag = false;
        }

        if (!hasSelection2 && large) {
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(50, 33, 34, 26);
          sprites[3].paint(0, 0, 0, true);
        }

        // Clears the two 7x7 areas beside the heading every frame before sprite 1 is repainted
        // over them.
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 23, 7, 7);
        screenGraphics.fillRect(111, 23, 7, 7);
        sprites[1].paint(0, 0, 0, true);
      } catch (Exception error) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawStats::" + error);
        error.printStackTrace();
      }
      // Runs outside the try so the soft key labels are drawn even when the page drawing throws.
      drawLabels(screenGraphics, null, texts[0], null, 0);
      return;
    }
    // loading frame shown while the screen is being prepared
    screenGraphics.setClip(0, 0, 128, 116);
    screenGraphics.setColor(BG_COLOR);
    fillBox(screenGraphics, 0, 0, 128, 116);
    fonts[7].drawString(screenGraphics, texts[64], 64, 96, 17);
    subState++;
    needsRedraw = true;
  }

  //-------------------------------------------------------------------------------
//  draw control choice screen
//-------------------------------------------------------------------------------
  public final void drawChooseControls(int titleIndex, int labelIndex, int textIndex) {
    try {
      if ((keyMask & 0x101) != 0) {
        turnPage(false);
      } else if ((keyMask & 0x4002) != 0) {
        turnPage(true);
      }

      if (dialogVisible) {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(0, 0, 128, 116);
        screenGraphics.setColor(TEXT_COLOR);
        screenGraphics.drawLine(0, 20, 128, 20);
        fonts[7].drawText(screenGraphics, texts[titleIndex], 64, 10, 3);
        // Label index 200 takes the heading from the cursor and keeps one body text. Other indexes
        // keep one heading with a letter suffix and take the body from the cursor.
        if (labelIndex == 200) {
          fonts[7].drawText(screenGraphics, texts[labelIndex + cursor], 64, 24, 17);
          setPagedText(texts[textIndex], 14);
        } else {
          // 65 + cursor gives 'A' for cursor 0, 'B' for 1, and so on.
          fonts[7].drawText(screenGraphics, new StringBuffer().append(texts[labelIndex]).append(" ").append((char) (65 + cursor)).toString(), 64, 24, 17);
          setPagedText(texts[textIndex + cursor], 14);
        }

        // From sub-state 9 the bottom strip is taken by the blinking confirmation text instead of
        // the soft key labels.
        if (subState < 9) {
          drawLabels(screenGraphics, null, texts[0], texts[1], 0);
        }
      }

      if (dirtyFlag) {
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(0, 32, 128, 73);
        if (labelIndex == 200) {
          fonts[7].drawText(screenGraphics, getPageText(texts[textIndex]), 64, 35, 17);
        } else {
          fonts[7].drawText(screenGraphics, getPageText(texts[textIndex + cursor]), 5, 35, 20);
        }

        drawScrollBar(123, 35, 67);
        this.dirtyFlag = false;
      }

      if (subState >= 9) {
        screenGraphics.setColor(BG_COLOR);
        fillBox(screenGraphics, 0, 101, 128, 15);
        // Blinks the confirmation text: it is visible for 5 of every 10 sub-state steps.
        if (subState % 10 >= 5) {
          fonts[7].drawString(screenGraphics, stripTag(), 64, 107, 3);
        }
      } else {
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 24, 7, 7);
        screenGraphics.fillRect(111, 24, 7, 7);
        // (frameTicks % 6) / 2 cycles glyphs 37, 38, 39, each held for two ticks.
        fonts[1].drawGlyph(screenGraphics, 37 + (int) (frameTicks % 6L) / 2, 64, 24);
      }
    } catch (Exception error) {
      System.out.println("\n!!!ERROR!!! cGame_Menu::drawChooseControls::" + error);
      error.printStackTrace();
    }

  }

  //-------------------------------------------------------------------------------
//  pick one half of a '#'-separated text
//-------------------------------------------------------------------------------
  public final String stripTag() {
    String result = texts[104];
    int tagIndex;
    // 35 is '#'; text without '#' is returned whole.
    if ((tagIndex = result.indexOf(35)) >= 0) {
      // && binds tighter than ||, so this reads (lastKey 5 and one of the first two commands) or
      // either of the next two commands alone or (lastKey 2 and one of the last five commands).
      if (lastKey == 5 && (currentCommand == 674365440 || currentCommand == 677380096) || currentCommand == 758775808
          || currentCommand == 727973888 || lastKey == 2
          && (currentCommand == 708182016 || currentCommand == 711131136 || currentCommand == -902627328 || currentCommand == -899612672 || currentCommand == -718012416)) {
        result = result.substring(tagIndex + 1);
      } else {
        result = result.substring(0, tagIndex);
      }
    }
    return result;
  }

  //-------------------------------------------------------------------------------
//  draw select options (in-game)
//-------------------------------------------------------------------------------
  public final void drawChoose() {
    try {
      if (dialogVisible) {
        screenGraphics.setClip(0, 0, 128, 116);
        int titleIndex = 0;
        String result = null;
        if (subState == 6 || subState == 8) {
          screenGraphics.setColor(BG_COLOR);
          // Sub-state 6 clears the whole screen; 8 clears only the bottom strip from y 98.
          fillBox(screenGraphics, 0, subState == 6 ? 0 : 98, 128, subState == 6 ? 116 : 19);
          fonts[7].drawString(screenGraphics, texts[64], 64, 107, 3);
          if (subState == 6 || currentCommand == 758775808) {
            if (!busy) {
              // Drops the current background and asks for collection before the next state or
              // image is loaded, so both are not held in memory at once.
              backBuffer2 = null;
              System.gc();
              if (currentCommand != 758775808) {
                pickNextState();
              }
            }
          }

          // Sub-state 6 or 8 draws the loading frame and moves to 7. The next call loads the
          // background in the else branch, and the check below then drops to 0. The loading text
          // is therefore on screen before the slow load starts.
          subState = 7;
          needsRedraw = true;
        } else {
          // Loads only while backBuffer2 is still null, so the background is read once per
          // sub-state 7 pass.
          if (subState == 7 && currentAction != 1500836872 && backBuffer2 == null && currentCommand != 758775808 && !busy) {
            backBuffer2 = loadBackground(currentDirection);
          }

          switch (currentCommand) {
            case 691339264:
            case 694288384:
              titleIndex = 96;
              result = new StringBuffer().append(texts[99]).append(" ").append((char) (65 + cursor)).toString();
              if (subState == 7) {
                // Packs the slot into the upper bits: (1 + cursor) is masked to 4 bits and shifted
                // by 4, then ORed with 5, so cursor 2 gives 3 << 4 | 5 = 53.
                this.loadSlotPacked(5 | (1 + cursor & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                break;
              }

              this.drawPreview(this.autoCheck, this.highlightErrors);
              break;
            case 708182016:
            case 711131136:
              titleIndex = 97;
              result = new StringBuffer().append(texts[100]).append(" ").append((char) (65 + cursor)).toString();
              if (subState != 7) {
                // Maps cursor 0–3 to two flags: 0 gives (true, true), 1 gives (true, false), 2
                // gives (false, true), 3 gives (false, false). The same mapping is applied at
                // confirmation.
                this.drawPreview(cursor / 2 == 0, cursor % 2 == 0);
              }
              break;
            case 727973888:
            case 758775808:
              titleIndex = 95;
              // Cursor ranges 0–3, 4–10 and 11+ each use their own label, and the letter restarts
              // at 'A' in every range; cursor 5 gives texts[106] followed by " B".
              if (cursor < 4) {
                result = new StringBuffer().append(texts[105]).append(" ").append((char) (65 + (cursor - 0))).toString();
              } else if (cursor < 11) {
                result = new StringBuffer().append(texts[106]).append(" ").append((char) (65 + (cursor - 4))).toString();
              } else {
                result = new StringBuffer().append(texts[107]).append(" ").append((char) (65 + (cursor - 11))).toString();
              }

              if (!hasSelection2) {
                if (subState == 7) {
                  backBuffer2 = loadBackground(cursor);
                  break;
                }
                this.drawPreview(this.autoCheck, this.highlightErrors);
                break;
              }
              screenGraphics.setColor(BG_COLOR);
              screenGraphics.fillRect(0, 16, 128, 81);
              fonts[1].drawGlyph(screenGraphics, 50, 60, 41);
              break;
            default:
              break;
          }

          if (subState == 7) {
            subState = 0;
            needsRedraw = true;
            return;
          }
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, 0, 128, 15);
          screenGraphics.fillRect(0, 97, 128, 19);
          screenGraphics.setColor(TEXT_COLOR);
          screenGraphics.drawLine(0, 15, 128, 15);
          screenGraphics.drawLine(0, 97, 128, 97);
          fonts[7].drawText(screenGraphics, texts[titleIndex], 64, 7, 3);
          fonts[7].drawText(screenGraphics, result, 64, 107, 3);
          if (subState < 9) {
            drawLabels(screenGraphics, null, texts[0], hasSelection2 ? null : texts[1], 0);
          }
        }
      }

      if (subState >= 9) {
        screenGraphics.setColor(BG_COLOR);
        fillBox(screenGraphics, 0, 101, 128, 15);
        if (subState % 10 >= 5) {
          fonts[7].drawString(screenGraphics, stripTag(), 64, 107, 3);
        }
      } else if (subState == 0) {
        if (hasSelection2) {
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, 61, 128, 34);
          // Blinks the hint: shown for 8 of every 16 ticks.
          if ((frameTicks & 15L) < 8L) {
            // Cursor 7 picks texts[191]; the index assumes cursor is at least 7 here.
            fonts[7].drawText(screenGraphics, texts[191 + cursor - 7], 64, 65, 17);
          }
        }

        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 105, 7, 7);
        screenGraphics.fillRect(111, 105, 7, 7);
        fonts[1].drawGlyph(screenGraphics, 37 + (int) (frameTicks % 6L) / 2, 64, 105);
      }
    } catch (Exception error) {
      System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + error);
      error.printStackTrace();
    }

  }

  //-------------------------------------------------------------------------------
//  in-game menu
//-------------------------------------------------------------------------------
  public final void updateMenu() {
    processInput();
    if (bitFieldC == 2) {
      // itemBase + cursor identifies the chosen entry across all menus, independent of its row on
      // screen.
      switch (itemBase + cursor) {
        case 80:
        case 89:
          if (difficulty == 3) {
            showMessage(texts[hiddenOption >> 24 & 255], 4);
          }

          setState(28);
          break;
        case 81:
          setFlag(5, false);
          setMode(32);
          dialogVisible = true;
          setState(21);
          break;
        case 95:
          fastForward = !fastForward;
          if (fastForward) {
            playSound(5);
          } else {
            stopSound();
          }

          // Keeps the cursor on the same entry when, in sub-state 4, entries from 91 on are drawn
          // one row up (see the offset in drawInGameMenu).
          if (subState == 4 && itemBase + cursor >= 91) {
            --cursor;
          }

          dialogVisible = true;
          saveGame(0);
          break;
        case 103:
          saveGame(2);
          saveGame(1);
          setState(10);
          break;
        case 107:
          saveGame(2);
          saveGame(1);
          setState(-1);
          break;
        case 111:
          // reset every cell that is not already in state 2
          for (int col = 0; col < Board.width; ++col) {
            for (int row = 0; row < Board.height; ++row) {
              // Cells are stored row by row: index = row * width + col.
              if (Board.cells[row * Board.width + col] != 2) {
                setCell(col, row, 0, 2);
              }
            }
          }

          animStep = 0;
          prevCursorX = cursorX;
          prevCursorY = cursorY;
          resetCursor();
          // Board state is reset only in a real game that already has moves.
          if (!demoMode && Board.moves > 0) {
            Board.reset();
          }

          boardChanged = true;
          gameOver = false;
          unlockFlags[6] = false;
          setMode(1);
          setFlag(7, false);
          setFlag(8, false);
          setState(28);
          break;
        case 115:
          setFlag(6, false);
          saveGame(1);
          if (difficulty == 4 || difficulty == 5) {
            setupStep = 8;
          }

          setState(14);
          break;
        default:
          break;
      }
    }

    if (bitFieldB == 0) {
      this.drawInGameMenu();
    } else if (bitFieldB == 3) {
      this.checkAutoAdvance();
      drawInGameConfirm();
    } else if (bitFieldB == 5) {
      if (currentCommand == 677380096) {
        this.drawChooseControls(98, 101, 102);
      } else if (currentCommand == -899612672) {
        this.drawChooseControls(202, 200, 203);
      } else {
        drawChoose();
      }

      if (subState >= 9) {
        if (subState == 9) {
          // apply the chosen option
          switch (currentAction) {
            case 2457936:
              optionA = cursor == 0;
              gameOver = false;
              break;
            case 2458192:
              optionB = cursor == 0;
              break;
            case 4555856:
              this.autoCheck = cursor / 2 == 0;
              this.highlightErrors = cursor % 2 == 0;
              break;
            case 6652752:
              this.mode = cursor;
              break;
            case 13993296:
              this.chosenSlot = cursor + 1;
              this.pickNextState();
              break;
            default:
              break;
          }

          saveGame(0);
        }

        // After a choice, subState counts from 9 to 39 as a short confirmation phase; the choice
        // itself is applied only once, at 9.
        ++subState;
        if (subState > 39) {
          subState = 0;
          boardChanged = true;
          this.render(true);
          // On leaving, the cursor comes back from bits 8–11 of currentAction and the screen from
          // bits 12–19; for a currentAction of 0x5310 that is cursor 3 and screen 83.
          cursor = (byte) (currentAction >> 8 & 15);
          setScreen(currentAction >> 12 & 255);
          needsRedraw = true;
        }
      }
    }
  }

  public final void drawInGameMenu() {
    try {
      if (dialogVisible) {
        if (currentAction != 1349521160 && currentAction != 1500836872) {
          if (currentAction == 1042288392) {
            updateLoading();
          }
        } else if (difficulty == 3) {
          drawBackground();
        } else {
          this.drawBoardTiles();
        }
      }

      if (dialogVisible) {
        screenGraphics.setColor(16677665);
        screenGraphics.fillRect(9, 1, 109, 14);
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(9, 15, 109, 91);
        screenGraphics.setColor(TEXT_COLOR);

        // Two nested rectangles give a 2-pixel border.
        for (int border = 0; border < 2; ++border) {
          screenGraphics.drawRect(9 + border, 1 + border, 109 - 2 * border, 105 - 2 * border);
        }

        screenGraphics.drawLine(9, 15, 118, 15);
        // Rows are 12 pixels tall starting at y 19; labels are centred 6 pixels into their row.
        screenGraphics.fillRect(9, 19 + cursor * 12, 109, 12);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(11, 19 + cursor * 12 - 1, 105, 13);
        // The low 4 bits of currentAction being non-zero means the menu has a title.
        if ((byte) (currentAction & 15) > 0) {
          fonts[7].drawString(screenGraphics, texts[packedTable[menuId - 1]], 64, 9, 3);
        }

        // offset skips menu entries hidden in the current sub-state
        int offset = 0;
        for (int item = 0; item < itemCount; ++item) {
          if (menuId == 79) {
            offset = 0;
            if (subState == 2 && itemBase + item >= 83) {
              offset = 1;
            } else if (subState == 1 && itemBase + item >= 81) {
              offset = 2;
            } else if (subState == 5 && itemBase + item >= 81) {
              offset = 1;
            } else if (subState == 3 && itemBase + item >= 81) {
              offset = 3;
            }
          } else if (menuId == 88 && subState == 4 && itemBase + item >= 91) {
            offset = 1;
          }

          // The top 8 bits of a packedTable entry hold the text index.
          int textId = packedTable[itemBase + item + offset] >> 24 & 255;
          String label = texts[textId];
          // Text 46 gets an on/off suffix from fastForward; with lastKey 2 a space goes before the
          // colon.
          if (textId == 46) {
            String prefix;
            if (lastKey == 2) {
              prefix = new StringBuffer().append(label).append(" : ").toString();
            } else {
              prefix = new StringBuffer().append(label).append(": ").toString();
            }

            label = new StringBuffer().append(prefix).append(texts[fastForward ? 200 : 201]).toString();
          }

          fonts[7].drawString(screenGraphics, label, 64, 19 + item * 12 + 6, 3);
        }
      }

      if (dialogVisible) {
        screenGraphics.setClip(0, 0, 128, 116);
        drawLabels(screenGraphics, null, texts[0], texts[1], 0);
      }
    } catch (Exception error) {
      System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameMenu::" + error);
      error.printStackTrace();
    }

  }

  //-------------------------------------------------------------------------------
//  in-game confirmation box
//-------------------------------------------------------------------------------

  public final void drawInGameConfirm() {
    try {
      if (dialogVisible) {
        drawBackground();
        this.infoText = null;
        if ((byte) (currentAction & 15) > 0) {
          this.showMessage(texts[packedTable[menuId - 1]], 6);
        }
      }

      drawTextBox(5, 2, 118, 38, 4);
      drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 0);
    } catch (Exception error) {
      System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + error);
      error.printStackTrace();
    }

  }

  //-------------------------------------------------------------------------------
//  menu selection with external link
//-------------------------------------------------------------------------------
  public final void handleSelect() {
    processInput();
    if (this.bitFieldC == 2) {
      switch (this.itemBase + this.cursor) {
        case 62:
          this.setState(34);
          break;
        case 63:
          // Releases the background, font 0 and sprite 0 before requesting collection, so the next
          // screen loads with that memory free.
          backBuffer2 = null;
          if (fonts[0] != null) {
            fonts[0].dispose();
            fonts[0] = null;
          }

          if (sprites[0] != null) {
            sprites[0].frames = null;
            sprites[0] = null;
          }

          System.gc();
          this.cursor = 7;
          setScreen(1);
          keyCode = 18;
          this.setState(12);
          needsRedraw = true;
          break;
        case 66:
          // The state is changed before the platform request; any exception from the request is
          // only logged.
          setState(-1);

          try {
            ((MIDlet) GloftPKKR.instance).platformRequest(appPropertyKeys[this.bitFieldD]);
            break;
          } catch (Exception error) {
            System.out.println("\n!!!ERROR!!! cGame_Menu::Visit IGP URL::" + error);
            error.printStackTrace();
            break;
          }
        default:
          break;
      }
    }

    if (this.bitFieldB == 2) {
      this.updateLoading();
    } else if (this.bitFieldB == 0) {
      this.drawInGameMenu();
    } else if (this.bitFieldB == 3 && dialogVisible) {
      this.updateLoading();
      this.drawConfirmDialog(false);
    }

  }

}
