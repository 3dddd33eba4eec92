import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn into a fixed 128 by 116 area, and the positions below assume that size.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] colorPalette = {
        16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
        10920881, 3117567, 10132122, 8124919};
    public static final int[] highlightColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
        16762370};
    public static long frameTicks;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Image boardImage, backBuffer2, backImage;
    public static Graphics backBuffer;
    public static int counter = 0;
    private static boolean comboActive;
    private static boolean[] comboTriggered = {false, false, false, false};
    private int[][] pointTable = {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
    public byte mode;
    public static TextFont[] fonts = new TextFont[11];
    public static Sprite[] sprites = new Sprite[11];
    public static InputStream resourceStream;
    public static int[] colWidths;
    public String[] texts;
    public static boolean screenReady, dialogVisible;
    public int[] counts = {0, 0, 0, 0};
    public static boolean autoPlay;
    public int achievementMask;
    public int currentAction;
    public byte cursor, itemCount, bitFieldB;
    public int itemBase;
    public byte bitFieldD, bitFieldE;
    public byte subState;
    public static String[] appPropertyKeys = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
    public static boolean appPropertyLoaded;
    public int lineCount2;
    public int firstLine = 0;
    public int delayTicks;
    public boolean dirtyFlag;
    public short[] pageOffsets = new short[40];
    public static boolean hasSelection2;
    public byte inputAction;
    public int hiddenOption;
    public short[] columnX, rowY;
    public int canvasWidth, canvasHeight;
    public int boardX, boardY;
    public static int currentMode;
    public static boolean gameOver, optionA = true, challengeMode;
    public static int cursorX, cursorY, prevCursorX, prevCursorY;
    public int cursorIndex;
    public static boolean boardDirty;
    public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};
    public String infoText, caption;
    public int textRows;
    public static boolean boardChanged;
    public boolean isEnding;
    public static int keyMask = 0;
    public static int flagsB = 0;

    /**
     * Loading runs as a small state machine. States 6 and 8 draw the message and move to 7. The
     * next call, in state 7, does the load and moves to 0. State 0 redraws the screen on each
     * call. The message is drawn one call before the load begins.
     */
    public final void updateLoading() {
        try {
            if(subState == 6 || subState == 8) {
                // bitFieldD indexes appPropertyKeys, so it must be 0 to 3. The flag is true only
                // for an entry that is non-null, not "" and not "no".
                appPropertyLoaded = appPropertyKeys[bitFieldD] != null && !appPropertyKeys[bitFieldD].equals("") && !appPropertyKeys[bitFieldD].equals("no");
                screenGraphics.setColor(0xbc4200);
                // State 6 clears the full 116-pixel area; state 8 clears only the 23-pixel strip
                // from y 93 that holds the message.
                fillBox(screenGraphics, 0, subState == 6?0:93, 128, subState == 6?116:23);
                fonts[7].drawString(screenGraphics, texts[64], 64, 96, Graphics.TOP|Graphics.HCENTER);
                subState = 7;
                screenReady = true;
            } else if(subState == 7) {
                subState = 0;
                screenReady = true;
                // Indices 0 to 2 each load their own image from IGP.dat; index 3 loads from
                // res.dat instead.
                if(bitFieldD < 3) {
                    backBuffer2 = loadImage("/IGP.dat", 0 + bitFieldD);
                    return;
                }
                loadResource(0, "/res.dat", 0);
                return;
            }
            if(subState == 0) {
                if(dialogVisible) {
                    screenGraphics.setClip(0, 0, 128, 116);
                    screenGraphics.setColor(0xbc4200);
                    screenGraphics.fillRect(0, 0, 128, 116);
                    if(bitFieldD < 3) fonts[9].drawText(screenGraphics, texts[86 + bitFieldD], 64, 101, Graphics.VCENTER|Graphics.HCENTER);
                    else fonts[9].drawText(screenGraphics, texts[89], 64, 57, Graphics.VCENTER|Graphics.HCENTER);
                    if(currentAction != 0x3e200f08) {
                        fonts[1].drawFrame(screenGraphics, 30, 120, 115);
                        if(appPropertyLoaded) fonts[1].drawFrame(screenGraphics, 52, 1, 115);
                    }
                }
                screenGraphics.setColor(0xbc4200);
                screenGraphics.fillRect(1, 47, 19, 21);
                screenGraphics.fillRect(108, 47, 19, 21);
                if(bitFieldD < 3) {
                    screenGraphics.drawImage(backBuffer2, 64, 1, Graphics.TOP|Graphics.HCENTER);
                    // Blinks, showing for 8 ticks out of every 16.
                    if(appPropertyLoaded && frameTicks % 16 < 8) {
                        String s1 = texts[85];
                        fonts[7].measure(s1.indexOf('\n') < 0?s1:s1.substring('\n'));
                        int i1 = TextFont.textWidth + 4, i2 = TextFont.textHeight + 4;
                        screenGraphics.setColor(0x0FF0000);
                        screenGraphics.fillRect((128-i1) / 2, 48, i1, i2);
                        fonts[7].drawText(screenGraphics, s1, 64, 50, Graphics.TOP|Graphics.HCENTER);
                    }
                } else {
                    fonts[0].drawFrame(screenGraphics, 40, 64, 20);
                    if(appPropertyLoaded && currentAction != 0x3e200f08) {
                        fonts[7].measure(texts[90]);
                        int i1 = TextFont.textWidth + 4, i2 = TextFont.textHeight + 4;
                        if(frameTicks % 16 < 8) {
                            screenGraphics.setColor(0xff0000);
                            screenGraphics.fillRect((128-i1) / 2, 93, i1, i2);
                            fonts[7].drawText(screenGraphics, texts[90], 64, 95, Graphics.TOP|Graphics.HCENTER);
                        } else {
                            screenGraphics.setColor(0xbc4200);
                            screenGraphics.fillRect((128-i1) / 2, 93, i1, i2);
                        }
                    }
                }
                if(currentAction == 0x400f20) {
                    // Frames 53 and 54 shift outward by 0, 1 or 2 pixels on a 6-tick cycle.
                    fonts[1].drawFrame(screenGraphics, 53, 1+(int) (frameTicks%6/2), 47);
                    fonts[1].drawFrame(screenGraphics, 54, 127-(int) (frameTicks%6/2), 47);
                }
            }
        } catch(Exception e1) {
            System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(e1).toString());
            e1.printStackTrace();
        }
    }

    public final void setPagedText(String s1, int i1) {
        dirtyFlag = true;
        delayTicks = i1;
        lineCount2 = splitPages(s1, pageOffsets);
        firstLine = 0;
    }

    // records in ss the start offsets of the '^'-separated lines; a doubled '^' starts an empty line
    public final int splitPages(String s1, short[] ss) {
        // Throws on an empty string. Starting i2 at 1 makes a leading '^' record offset 0 as a
        // boundary. For "ab^cd" the offsets are 0, 2 and 3, the unused slots get 5, and the result
        // is 3.
        int i1 = 0, i2 = s1.charAt(0) == '^' ? 1 : 0, i3 = 0;
        short s2;
        for(s2 = 0; s2 < s1.length(); s2++) {
            if(s1.charAt(s2) == '^') {
                if(i2 == 1 || i3 == 2) {
                    if(i3 == 2) i3 = 0;
                    ss[i1] = s2;
                    ++i1;
                    i2 = 0;
                }
                ++i3;
            } else if(s1.charAt(s2) != '^' && i2 == 0) {
                i3 = 0;
                i2 = 1;
                ss[i1] = s2;
                ++i1;
            }
        }
        // Unused slots hold the string length, so getPageText can use slot lineCount2 as an end
        // offset. More than 40 boundaries run past the end of the array.
        for(int i4 = i1; i4 < 40; i4++) ss[i4] = s2;
        return i1;
    }

    public final String getPageText(String s1) {
        // When all lines fit on one page, the whole string is returned untouched.
        if(lineCount2 < delayTicks) return s1;
        // The end slot is clamped to lineCount2, and that slot holds the string length whenever
        // fewer than 40 offsets were recorded. With lineCount2 7, delayTicks 3 and firstLine 6,
        // this returns everything from offset slot 6 to the end.
        return s1.substring(pageOffsets[firstLine], pageOffsets[firstLine+delayTicks >= lineCount2?lineCount2:firstLine+delayTicks]);
    }

    public final void turnPage(boolean forward) {
        int i1 = firstLine;
        if(forward) {
            // firstLine moves only by whole pages and never past either end.
            if(firstLine + delayTicks < lineCount2) firstLine += delayTicks;
        } else if(firstLine - delayTicks >= 0) firstLine -= delayTicks;
        // A redraw is requested only when the page actually changed.
        if(i1 != firstLine) dirtyFlag = true;
    }

    public final void drawScrollBar(int _x, int _y, int _h) {
        if(lineCount2 > delayTicks) {
            // i1 is the page count minus one. For example, 10 lines at 3 per page give (10+2)/3 -
            // 1 = 3. The lineCount2 > delayTicks guard keeps i1 at 1 or more. The thumb is 4
            // pixels tall, so _h - 4 is its travel.
            int i1 = (lineCount2+delayTicks-1) / delayTicks - 1, i2 = _y + firstLine / delayTicks * (_h - 4) / i1;
            // Pins the thumb to the bottom when firstLine reaches the last full page.
            if(lineCount2 - delayTicks == firstLine) i2 = _y + _h - 4;
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(_x, _y, _x, _y + _h); // draws the vertical scrollbar
            screenGraphics.drawLine(_x + 1, i2, _x + 1, i2 + 4); // draws where the scrollbar currently is
        }
    }

    /**
     * Returns 0x85, 0x86 or 0x87 when an item for the current screen and cursor is not yet set in
     * achievementMask, and -1 otherwise. hasSelection2 is set on every path.
     */
    public final int findAvailableAction() {
        switch(currentAction) {
            case 0x344140:
                hasSelection2 = (achievementMask & Board.flags[cursor + 7 + 1]) == 0;
                break;
            case 0xd37150:
            case 0xd58550:
                // The cursor >= 7 check keeps the flags index at 1 or more.
                hasSelection2 = cursor >= 7 && (Board.flags[cursor - 7 + 1] & achievementMask) == 0;
                break;
            case 0x12301210:
                if(cursor == 1 && (achievementMask & Board.flags[8]) == 0) {
                    hasSelection2 = true;
                    return 0x86;
                }
                if(cursor == 2 && (achievementMask & Board.flags[9]) == 0) {
                    hasSelection2 = true;
                    return 0x87;
                }
                hasSelection2 = false;
                break;
            case 0x1e311210:
                hasSelection2 = !challengeMode && cursor == 2 && (achievementMask & Board.flags[7]) == 0;
                if(hasSelection2) return 0x85;
                break;
            default:
                hasSelection2 = false;
                break;
        }
        return -1;
    }

    public final void drawItemList() {
        if(dialogVisible) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(0, 0, 128, 116);
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(0, 15, 128, 15);
            fonts[7].setPalette(0);
            fonts[7].drawString(screenGraphics, texts[4], 64, 7, Graphics.VCENTER|Graphics.HCENTER);
            // The highlight bar is drawn before the labels so the text sits on top. Rows are 12
            // pixels apart from y 19, the same spacing the labels use.
            screenGraphics.fillRect(0, 19 + cursor * 12, 128, 12); // item cursor

            // The top byte of each packedTable entry is the text index.
            for(int i1 = 0; i1 < itemCount; i1++) fonts[7].drawString(screenGraphics, texts[packedTable[itemBase + i1] >> 24 & 255], 64, 19 + i1 * 12 + 6, Graphics.VCENTER|Graphics.HCENTER);
            drawLabels(screenGraphics, fonts[7], null, texts[1], 0);
        }
    }

    public final boolean updateScene() {
        int i1;
        // Actions from 0x51 on mean the scripted sequence is over, so the scene reports done
        // without checking input.
        if(inputAction >= 0x51) {
            return true;
        }
        checkAutoAdvance();
        // Bits 16 to 19 of hiddenOption choose which input the current step waits for. Returning
        // false holds the step.
        if((i1 = hiddenOption >> 16 & 15) == 2) {
            if((flagsB & 0x550f) != 0 && !optionA && !gameOver && inputAction != 0x49 || (flagsB & 0xf) != 0 && optionA || !sprites[1].idle) {
                return false;
            }
        } else if(i1 == 3) {
            if((keyMask & 0x1aa80) != 0 && !optionA || (keyMask & 0x1ff80) != 0 && optionA || (keyMask & 0x1f0810) != 0) {
                return false;
            }
        } else if(i1 == 4 && (keyMask & 0x40000) != 262144) {
            return false;
        }
        if(inputAction == 0x31) {
            // hiddenOption layout used throughout: bits 24 to 31 hold the text index, 20 to 23 the
            // number of following entries, 16 to 19 the wait kind, and 8 to 15 the next action.
            // Entries in packedOffsets hold the column in bits 24 to 27 and the row in bits 20 to
            // 23.
            if(cursorX == (byte) (packedOffsets[50] >> 24 & 15) && cursorY == (byte) (packedOffsets[50] >> 20 & 15) && currentMode == 1) {
                inputAction = (byte) (hiddenOption >> 8 & 255);
                hiddenOption = packedOffsets[inputAction];
                showMessage(texts[hiddenOption >> 24 & 255], 4);
                dialogVisible = true;
                return false;
            }
        } else if(inputAction != 0x35 && inputAction != 0x37) {
            if(inputAction == 0x3d) {
                if(currentMode == 1) {
                    boardDirty = true;
                    inputAction = 0x3f;
                    hiddenOption = packedOffsets[inputAction];
                    setMode(1024);
                    showMessage(texts[hiddenOption >> 24 & 255], 4);
                    infoText = null;
                    caption = null;
                    dialogVisible = true;
                }
            } else if(inputAction == 0x47) {
                if(currentMode == 1) {
                    inputAction = 0x49;
                    hiddenOption = packedOffsets[inputAction];
                    showMessage(texts[hiddenOption >> 24 & 255], 4);
                    dialogVisible = true;
                }
            } else if(inputAction == 0x49) {
                if(!unlockFlags[6]) {
                    setFlag(4, false);
                    inputAction = 0x4a;
                    hiddenOption = packedOffsets[inputAction];
                    setMode(1024);
                    // This step's cell entries follow at inputAction + 1, one per cell, with the
                    // count taken from bits 20 to 23.
                    for(int i2 = 0; i2 < (byte) (hiddenOption >> 20 & 15); i2++) {
                        int i3 = packedOffsets[inputAction + 1 + i2];
                        setCell((byte) (i3 >> 24 & 15), (byte) (i3 >> 20 & 15), (byte) (i3 >> 16 & 15), 3);
                    }
                    showMessage(texts[hiddenOption >> 24 & 255], 4);
                    infoText = null;
                    caption = null;
                    boardDirty = false;
                    dialogVisible = true;
                }
            } else if(inputAction == 0x50) {
                // The ending starts only once the board sits exactly centred. For example, a
                // 100-pixel-wide canvas needs boardX to be 14.
                if(boardX == (128 - canvasWidth) / 2 && boardY == (116 - canvasHeight) / 2) {
                    inputAction = 0x51;
                    setMode(1);
                    setFlag(0, true);
                    setFlag(2, true);
                    setFlag(3, true);
                    setFlag(4, true);
                    setFlag(5, true);
                    setFlag(1, true);
                    boardDirty = true;
                    isEnding = true;
                    elapsedMillis = 0L;
                    dialogVisible = true;
                    render(true);
                    boardChanged = true;
                    drawPendingMarks();
                } else {
                    // slides the board towards the screen centre, at most 5 pixels per step
                    int i2;
                    int i3 = (i2 = (128 - canvasWidth) / 2 - boardX) < 5?i2:5;
                    boardX += i3;
                    int i4;
                    // The vertical step keeps the sign of the remaining distance, so it moves at
                    // most 5 pixels in either direction.
                    int i5 = Math.abs(i4 = (116 - canvasHeight) / 2 - boardY) < 5?Math.abs(i4):5;
                    if(i4 < 0) i5 = -i5;
                    boardY += i5;
                    drawBoardTiles();
                }
                return false;
            } else if((keyMask & 2064) != 0) {
                inputAction = (byte) (hiddenOption >> 8 & 255);
                hiddenOption = packedOffsets[inputAction];
                showMessage(texts[hiddenOption >> 24 & 255], 4);
                dialogVisible = true;
                if(inputAction == 0x23 || inputAction == 0x25 || inputAction == 0x2d) {
                    for(int i2 = 0; i2 < (byte) (hiddenOption >> 20 & 15); i2++) {
                        int i3 = packedOffsets[inputAction + 1 + i2];
                        setCell((byte) (i3 >> 24 & 15), (byte) (i3 >> 20 & 15), (byte) (i3 >> 16 & 15), 2);
                    }
                } else if(inputAction == 0x31) {
                    cursorX = (byte) (packedOffsets[51] >> 24 & 15);
                    cursorY = (byte) (packedOffsets[51] >> 20 & 15);
                    resetCursor();
                    setMode(1);
                    boardChanged = true;
                    return false;
                } else if(inputAction == 0x35) {
                    setMode(1);
                    return false;
                } else if(inputAction == 0x3a) {
                    sprites[1].setAnimation(6);
                    sprites[1].setPosition(columnX[(byte) (packedOffsets[59] >> 24 & 15)] + 5, rowY[(byte) (packedOffsets[59] >> 20 & 15)]);
                    sprites[1].visible = true;
                } else if(inputAction == 0x3d) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX = (byte) (packedOffsets[62] >> 24 & 15);
                    cursorY = (byte) (packedOffsets[62] >> 20 & 15);
                    resetCursor();
                    boardChanged = true;
                    drawPendingMarks();
                    setMode(16);
                    return false;
                } else if(inputAction == 0x40) {
                    sprites[1].setAnimation(7);
                    sprites[1].setPosition(16, 31);
                    sprites[1].visible = true;
                    boardDirty = false;
                    dialogVisible = true;
                } else if(inputAction == 0x42 || inputAction == 0x44) {
                    cursorIndex = inputAction == 0x42?0:1;
                    sprites[1].setAnimation(7);
                    sprites[1].setPosition(0, 66 + cursorIndex * 10);
                    sprites[1].visible = true;
                    boardDirty = false;
                    dialogVisible = true;
                } else if(inputAction == 0x46) {
                    infoText = null;
                    caption = null;
                    resetCursor();
                } else if(inputAction == 0x47) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX = (byte) (packedOffsets[72] >> 24 & 15);
                    cursorY = (byte) (packedOffsets[72] >> 20 & 15);
                    resetCursor();
                    boardChanged = true;
                    drawPendingMarks();
                    setFlag(4, true);
                    boardDirty = true;
                    setMode(1);
                    dialogVisible = true;
                    return false;
                } else if(inputAction == 0x50) {
                    return false;
                }
            }
        } else if(currentMode == 1024) {
            // Row-major index of the cell under the cursor.
            int i2 = cursorY * Board.width + cursorX;
            // A correct cell continues the script. A wrong one switches to action 0x37 and returns
            // to mode 1 for another try.
            if(Board.cells[i2] == Board.solution[i2]) {
                boardDirty = false;
                boardChanged = true;
                render(true);
                inputAction = (byte) (hiddenOption >> 8 & 255);
                hiddenOption = packedOffsets[inputAction];
            } else {
                inputAction = 0x37;
                hiddenOption = packedOffsets[inputAction];
                setMode(1);
            }
            showMessage(texts[hiddenOption >> 24 & 255], 4);
            dialogVisible = true;
        }
        return true;
    }

    public final void drawScene() {
        int i1;
        // From 0x50 on, nothing in the scripted view is drawn here; step 0x50 draws its own tiles
        // while the board slides.
        if(inputAction >= 0x50) {
            return;
        }
        // A single entry of kind 8 or 9 replaces the board view with a full-screen menu or
        // overlay.
        if((byte) (hiddenOption >> 20 & 15) == 1 && (byte) (packedOffsets[inputAction + 1] >> 28 & 15) == 8) {
            drawMenuScreen();
            return;
        }
        if((byte) (hiddenOption >> 20 & 15) == 1 && (byte) (packedOffsets[inputAction + 1] >> 28 & 15) == 9) {
            drawOverlayScreen();
            return;
        }
        screenGraphics.setClip(0, 0, 128, 116);
        // Entries use board coordinates. The translation must be undone before the text box is
        // drawn in screen coordinates, and every early return above happens before it is applied.
        screenGraphics.translate(boardX, boardY);
        if((i1 = (byte) (hiddenOption >> 20 & 15)) > 0) {
            for(int i2 = 0; i2 < i1; i2++) {
                int i3;
                // the top four bits of each entry select the kind of highlight
                switch((byte) ((i3 = packedOffsets[inputAction + 1 + i2]) >> 28 & 15)) {
                    case 4:
                        if((byte) (i3 >> 24 & 15) == 0) {
                            for(int i4 = 0; i4 < Board.width; i4++) {
                                for(int i5 = 0; i5 < Board.height; i5++) {
                                    int i6 = i5 * Board.width + i4;
                                    if((Board.cellTypes[i6] & 15) == 2) {
                                        int i7 = Board.cellMarks[i6] & 255,
                                            i8 = (Board.cellMarks[i6] & '\uff00') >> 8;
                                        byte b1 = (byte) (i3 >> 8 & 255);
                                        // Blinks on a 20-tick cycle. For the first 10 ticks, the
                                        // low byte of cellMarks (drawn as 13) and the high byte
                                        // (drawn as 12) are shown; after that, plain cell 1. A b1
                                        // of 0 shows both.
                                        if(frameTicks % 20 < 10) {
                                            if(i7 != 0 && (b1 == 13 || b1 == 0)) drawCell(screenGraphics, i4, i5, 13);
                                            if(i8 != 0 && (b1 == 12 || b1 == 0)) drawCell(screenGraphics, i4, i5, 12);
                                        } else {
                                            if(i7 != 0 || i8 != 0) drawCell(screenGraphics, i4, i5, 1);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        drawCell(screenGraphics, (byte) (i3 >> 24 & 15), (byte) (i3 >> 20 & 15) - 1, 6);
                        sprites[1].draw(0, 0, 0, true);
                        break;
                    case 0:
                        if(frameTicks % 20L < 10L) {
                            int i4;
                            // A non-zero value in bits 4 to 7 makes entries take turns: 1 shows on
                            // even 20-tick cycles and 2 on odd ones. The continue skips the entry
                            // during its off cycle.
                            if((i4 = (byte) (i3 >> 4 & 15)) != 0 && frameTicks / 20L % 2L != (long) (i4 - 1)) continue;
                            fonts[5].setPalette((byte) (i3 >> 8 & 255));
                            fonts[5].drawString(screenGraphics, String.valueOf((byte) (i3 >> 16 & 15)), columnX[(byte) (i3 >> 24 & 15)] + 6, rowY[(byte) (i3 >> 20 & 15)] + 5, Graphics.VCENTER|Graphics.HCENTER);
                        } else drawCell(screenGraphics, (byte) (i3 >> 24 & 15), (byte) (i3 >> 20 & 15), 6);
                        break;
                    case 1: // blinking outline through four corner cells
                        // Eight 3-bit coordinates, each stored plus one, give four corner cells.
                        // The lines run through the cell centres at offset 11.
                        int i4 = (byte) (i3 >> 25 & 7) - 1,
                            i5 = (byte) (i3 >> 22 & 7) - 1,
                            i6 = (byte) (i3 >> 19 & 7) - 1,
                            i7 = (byte) (i3 >> 16 & 7) - 1,
                            i8 = (byte) (i3 >> 13 & 7) - 1,
                            i9 = (byte) (i3 >> 10 & 7) - 1,
                            i10 = (byte) (i3 >> 7 & 7) - 1,
                            i11 = (byte) (i3 >> 4 & 7) - 1;
                        // Reads the entry before this one, which is the header itself when i2 is
                        // 0, so that a kind-4 cell under the outline is redrawn as well.
                        int i12 = packedOffsets[inputAction + i2];
                        if(frameTicks % 20 < 10) {
                            if((byte) (i12 >> 28 & 15) == 4) drawCell(screenGraphics, (byte) (i12 >> 20 & 15), (byte) (i12 >> 16 & 15), 1);
                            screenGraphics.setClip(0, 0, 128, 116);
                            screenGraphics.setColor(0x0FF0000);
                            screenGraphics.drawLine(columnX[i4] + 11, rowY[i5] + 11, columnX[i6] + 11, rowY[i7] + 11);
                            screenGraphics.drawLine(columnX[i6] + 11, rowY[i7] + 11, columnX[i10] + 11, rowY[i11] + 11);
                            screenGraphics.drawLine(columnX[i4] + 11, rowY[i5] + 11, columnX[i8] + 11, rowY[i9] + 11);
                            screenGraphics.drawLine(columnX[i8] + 11, rowY[i9] + 11, columnX[i10] + 11, rowY[i11] + 11);
                        } else {
                            // The off phase erases the outline by copying boardImage back inside a
                            // rectangle that runs from the first corner to the last, widened by 2
                            // pixels on each side. Width and height are positive only when the
                            // last corner lies below and to the right of the first.
                            screenGraphics.setClip(columnX[i4] + 11 - 2, rowY[i5] + 11 - 2, columnX[i10] - columnX[i4] + 4, rowY[i11] - rowY[i5] + 4);
                            screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                            if((byte) (i12 >> 28 & 15) == 4) drawCell(screenGraphics, (byte) (i12 >> 20 & 15), (byte) (i12 >> 16 & 15), (byte) (i12 >> 8 & 255));
                        }
                        break;
                    case 2: {
                        String s1;
                        // Text 102 is swapped for 103 when optionA is false. Only the part before
                        // the first '^' is shown, so that text must contain a '^'.
                        if((i3 >> 20 & 255) == 102) {
                            String s2;
                            s1 = (s2 = texts[(i3 >> 20 & 255) + (optionA?0:1)]).substring(0, s2.indexOf('^'));
                        } else {
                            s1 = texts[i3 >> 20 & 255];
                        }
                        fonts[7].setPalette(0);
                        // Subtracting boardX and boardY cancels the translation, so the title
                        // stays at a fixed screen position.
                        fonts[7].drawString(screenGraphics, s1, 64 - boardX, 5 - boardY, Graphics.VCENTER|Graphics.HCENTER);
                        break;
                    }
                    case 5: {
                        short s1 = columnX[(byte) (i3 >> 24 & 15)],
                            s2 = rowY[(byte) (i3 >> 20 & 15)];
                        // Toggles every 2 ticks between colorPalette[0] and a second colour.
                        screenGraphics.setColor((frameTicks & 3) < 2 ? colorPalette[0]:11455948);
                        fillBox(screenGraphics, s1, s2, 11, 11);
                        fonts[1].drawFrame(screenGraphics, 35, s1, s2);
                        break;
                    }
                }
            }
        }
        screenGraphics.translate(-boardX, -boardY);
        screenGraphics.setClip(0, 0, 128, 116);

        // The text box is left out for action 0x3d.
        if(inputAction != 0x3d)
            drawTextBox(1, 88, 98, 27, 2);
        if(dialogVisible) fonts[1].drawFrame(screenGraphics, 30, 120, 115);
    }

    public final void drawMenuScreen() {
        // The frame and list are drawn only when dialogVisible. The cursor area, sprite and footer
        // below are redrawn on every call.
        if(dialogVisible) drawBackground();
        if(dialogVisible) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(0xfe7b21);
            screenGraphics.fillRect(9, 1, 109, 14);
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(9, 15, 109, 91);
            screenGraphics.setColor(0xffca13);
            // Two nested rectangles give a 2-pixel border.
            for(int i1 = 0; i1 < 2; i1++) screenGraphics.drawRect(9 + i1, 1 + i1, 109 - 2 * i1, 105 - 2 * i1);
            screenGraphics.drawLine(9, 15, 118, 15);
            screenGraphics.fillRect(9, 31, 109, 12);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(11, 31, 105, 11);
            fonts[7].drawString(screenGraphics, texts[packedTable[78]], 64, 9, Graphics.VCENTER|Graphics.HCENTER);
            // The count comes from bits 20 to 23 of packedTable[79], and the labels start at
            // packedTable[80].
            for(int i1 = 0; i1 < (byte) (packedTable[79] >> 20 & 15); i1++) {
                int i2 = packedTable[80 + i1] >> 24 & 255;
                String s1 = texts[i2];
                fonts[7].drawString(screenGraphics, s1, 64, 19 + i1 * 12 + 6, Graphics.VCENTER|Graphics.HCENTER);
            }
        }
        screenGraphics.setColor(0xbc4200);
        screenGraphics.fillRect(16, 17, 11, 14);
        sprites[1].draw(0, 0, 0, true);
        screenGraphics.setColor(0xbc4200);
        fillBox(screenGraphics, 0, 106, 128, 10);
        screenGraphics.setColor(colorPalette[0]);
        screenGraphics.drawLine(0, 106, 128, 106);
        fonts[7].setPalette(0);
        fonts[7].drawString(screenGraphics, texts[94], 64, 111, Graphics.VCENTER|Graphics.HCENTER);
        fonts[1].drawFrame(screenGraphics, 30, 120, 115);
    }
}
