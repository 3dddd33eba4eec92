import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] rgbValues = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
            10920881, 3117567, 10132122, 8124919};
    public static final int[] accentColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
            16758278, 16762370};
    public static final int[] CURSOR_COLORS = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189,
            16765440, 16721189, 16721189, 16721189, 16711902, 16721189};
    public static long frameTicks;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Image boardImage;
    // Draws into boardImage
    public static Graphics graphics;
    public static Graphics bufferGraphics;
    public static int tickCounter = 0;
    private int[][] pointTable = {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096},
            {32768, 32768, 8192}};
    public byte mode;
    public static GameFont[] fonts = new GameFont[11];
    public static SpriteAnimation[] sprites = new SpriteAnimation[11];
    public static boolean settingFlag;
    public String[] texts;
    public static int backgroundColor;
    public int chosenSlot;
    public int currentDirection;
    public static Random random = new Random();
    public static boolean dialogVisible;
    public static boolean paused2;
    public static boolean hasSavedHardGame;
    public static boolean toggleFlag;
    public int[] counts = {0, 0, 0, 0};
    public int score;
    public int collectedCount;
    public int failCount;
    public int[] history = new int[9];
    public int[] clearCounts = new int[9];
    public int[] bestTimeSec = new int[9];
    public int[] colCounts = new int[9];
    public int[] cellWords = new int[9];
    public int[] bestMoves2 = new int[9];
    public int[] avgPercent = new int[9];
    public int[] bestMoves = new int[9];
    public int achievementMask;
    public byte lastKey = -1;
    /**
     * Indexed by difficulty + difficulty2 * 3 and given in seconds.
     */
    public static final int[] timeLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    public static boolean exitRequested;
    public byte menuSelection;
    public byte menuOffset;
    public byte inputAction;
    public static int difficulty;
    public static int difficulty2;
    public short[] columnX;
    public short[] rowY;
    public int canvasWidth;
    public int canvasHeight;
    public int boardX;
    public int boardY;
    public static int currentMode;
    public static int blinkPhase;
    // Four 4-bit notes packed into one cell value
    public static final int[] nibbleMasks = {15, 240, 3840, 61440};
    /**
     * Shift amounts that pair with nibbleMasks by slot.
     */
    public static final int[] nibbleShifts = {0, 4, 8, 12};
    public static boolean gameOver;
    public static boolean optionA = true;
    public static boolean demoMode;
    public static boolean challengeMode;
    public static boolean optionB;
    public static boolean firstRun = true;
    public static int cursorX;
    public static int cursorY;
    public static int accel;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int minRow;
    public static int markIndexBase;
    public static int minCol;
    public static int animIndex;
    public static int animDelay;
    public static int animTimer;
    public static int animStep;
    public static int resultCode;
    public static int bestScore;
    public int animFrame2;
    public static int countdown;
    public static int blinkTimer;
    public static boolean boardDirty;
    /**
     * Nine flags; the HUD and cursor read indices 0 to 8.
     */
    public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};
    public int scrollX2 = 0;
    public int scrollY = 0;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int boardWidthPx;
    public int boardHeightPx;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean autoCheck = true;
    public boolean highlightErrors = true;
    public int emptyColor;
    public int coverColor;
    public int currentZ;
    public int currentW;
    public int currentV;
    public static boolean boardChanged;
    public boolean dirtyAll;
    public boolean isEnding;
    public static int elapsedSeconds;

    // ---- Rendering helpers ----
    public final void drawCell(Graphics g, int logicalCol, int cellY, int cellColor) {
        int cellIdx = cellY * Board.boardWidth + logicalCol;
        // The clip and the fills start one pixel before the 11 x 11 cell, so the 13 x 13 area also
        // covers the grid lines around it.
        g.setClip(columnX[logicalCol] - 1, rowY[cellY] - 1, 13, 13);
        drawContent: {
            if (cellColor != 1 && cellColor != 0 && cellColor < 8) {
                byte hint = Board.cellHints[cellIdx];
                int textColor = 1;
                if (highlightErrors) {
                    g.setColor(backgroundColor);
                    fillBox(g, columnX[logicalCol] - 1, rowY[cellY] - 1, 13, 13);
                } else {
                    g.setColor(rgbValues[0]);
                    fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                }
                switch (cellColor) {
                    case 2:
                    case 5:
                    case 7:
                        break;
                    case 3:
                    case 4: {
                        // The four notes sit in a 2 x 2 grid: slot 0 at (+3, +0), slot 1 at (+8,
                        // +0), slot 2 at (+3, +6), slot 3 at (+8, +6). For example, notes 0x0301
                        // show 1 in slot 0 and 3 in slot 2.
                        short notes = Board.cellData[cellIdx];
                        for (int slot = 0; slot < 4; slot++) {
                            int noteX = columnX[logicalCol] + 3 + 5 * (slot % 2);
                            int noteY = rowY[cellY] + 0 + 6 * (slot / 2);
                            int note = (notes & nibbleMasks[slot]) >> nibbleShifts[slot];
                            if (note != 0) {
                                fonts[9].setColor(1);
                                fonts[9].drawString(g, String.valueOf(note), noteX, noteY, 17);
                            }
                        }
                        // Type 4 also shades the note slot given by blinkPhase for 4 of every 8
                        // frames, except in mode 16.
                        if (cellColor == 4 && currentMode != 16 && frameTicks % 8L < 4L) {
                            g.setColor(0);
                            fillBox(g, columnX[logicalCol] + 0 + 5 * (blinkPhase % 2),
                                    rowY[cellY] + 0 + 6 * (blinkPhase / 2), 5, 6);
                        }
                        break drawContent;
                    }
                    case 6:
                        // Type 6 clears the hint so that only the background is drawn.
                        hint = 0;
                        break;
                    default:
                        break drawContent;
                }
                if (cellColor == 5) {
                    textColor = 2;
                } else if (cellColor == 7) {
                    textColor = 3;
                }
                g.setColor(textColor);
                if (hint != 0) {
                    fonts[5].setColor(textColor);
                    fonts[5].drawString(g, String.valueOf(hint), columnX[logicalCol] + 6, rowY[cellY] + 5, 3);
                }
            } else {
                // The low byte holds the across number and the high byte the down number. For
                // example, 0x0507 gives across 7 and down 5.
                int across = Board.cellData[cellIdx] & 255;
                int down = (Board.cellData[cellIdx] & 65280) >> 8;
                // Types 15 and 14 draw only the across number or only the down number, on top of
                // an earlier draw of the same cell.
                if (cellColor == 15) {
                    fonts[6].setColor(2);
                    fonts[6].drawString(g, String.valueOf(across), columnX[logicalCol] + 4, rowY[cellY] + 6, 17);
                } else if (cellColor == 14) {
                    fonts[6].setColor(2);
                    fonts[6].drawString(g, String.valueOf(down), columnX[logicalCol] + 8, rowY[cellY] + 0, 17);
                } else if (cellColor == 0) {
                    g.setColor(emptyColor);
                    fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                } else {
                    if (cellColor != 8 && cellColor != 9 && cellColor != 12) {
                        g.setColor(coverColor);
                        fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                    }
                    if (cellColor == 9) {
                        if (demoMode) {
                            g.setColor(11455948);
                        } else {
                            g.setColor(currentW);
                        }
                        // Type 9 fills the lower-left triangle and the other types fill the
                        // upper-right one. The across number is drawn in the lower-left area and
                        // the down number in the upper-right.
                        g.fillTriangle(columnX[logicalCol], rowY[cellY], columnX[logicalCol], rowY[cellY] + 11,
                                columnX[logicalCol] + 11, rowY[cellY] + 11);
                    } else {
                        if (cellColor == 8) {
                            if (demoMode) {
                                g.setColor(11455948);
                            } else {
                                g.setColor(currentW);
                            }
                        } else {
                            g.setColor(rgbValues[0]);
                        }
                        g.fillTriangle(columnX[logicalCol], rowY[cellY], columnX[logicalCol] + 11, rowY[cellY],
                                columnX[logicalCol] + 11, rowY[cellY] + 11);
                    }
                    if (cellColor != 0) {
                        if (!(across == 0 || cellColor == 13 || cellColor == 12)) {
                            // A number is coloured currentV when its row or column entry is
                            // marked; type 10 always uses currentV for the down number.
                            fonts[6].setColor(cellColor < 10 && !demoMode
                                    && Board.markedFlags[Board.rowIndex[cellIdx]] ? currentV : 1);
                            fonts[6].drawString(g, String.valueOf(across), columnX[logicalCol] + 4, rowY[cellY] + 6,
                                    17);
                        }
                        if (!(down == 0 || cellColor == 12)) {
                            fonts[6].setColor(cellColor != 11 && !demoMode
                                    && (cellColor == 10 || Board.markedFlags[Board.colIndex[cellIdx]]) ? currentV : 1);
                            fonts[6].drawString(g, String.valueOf(down), columnX[logicalCol] + 8, rowY[cellY] + 0, 17);
                        }
                    }
                }
                fonts[6].setColor(1);
            }
        }
        g.setColor(currentZ);
        // With autoCheck, four separate lines are drawn and the corner pixels are left open;
        // otherwise a box is drawn.
        if (autoCheck) {
            g.drawLine(columnX[logicalCol], rowY[cellY] - 1, (columnX[logicalCol] + 11) - 1, rowY[cellY] - 1);
            g.drawLine(columnX[logicalCol], rowY[cellY] + 11, (columnX[logicalCol] + 11) - 1, rowY[cellY] + 11);
            g.drawLine(columnX[logicalCol] - 1, rowY[cellY], columnX[logicalCol] - 1, (rowY[cellY] + 11) - 1);
            g.drawLine(columnX[logicalCol] + 11, rowY[cellY], columnX[logicalCol] + 11, (rowY[cellY] + 11) - 1);
            return;
        }
        drawBox(g, columnX[logicalCol] - 1, rowY[cellY] - 1, 12, 12);
    }

    public final void drawTile(Graphics g, int col, int row) {
        int cellIndex = (row * Board.boardWidth) + col;
        int cellKind = Board.cellFlags[cellIndex] & 15;
        short cellValue = Board.cellData[cellIndex];
        // In demo mode, cells with flag 0x40 or 0x20 draw a base cell first, then overlay the down
        // number (type 14) or the across number (type 15).
        if (demoMode && (Board.cellFlags[cellIndex] & 0x60) != 0) {
            drawCell(g, col, row, 1);
            if ((Board.cellFlags[cellIndex] & 0x40) != 0) {
                drawCell(g, col, row, 14);
            }
            if ((Board.cellFlags[cellIndex] & 0x20) != 0) {
                drawCell(g, col, row, 15);
            }
            return;
        }
        int cellType;
        switch (cellKind) {
            case 0:
                // The -128 mask tests bit 7 and every bit above it.
                cellType = (Board.cellFlags[cellIndex] & -128) != 0 ? 5 : 2;
                break;
            case 1:
                cellType = 3;
                break;
            case 2:
                // Kind 2 draws as empty (type 0) while its data is zero.
                cellType = cellValue == 0 ? 0 : 1;
                break;
            case 3:
                cellType = 7;
                break;
            default:
                cellType = 5;
                break;
        }
        drawCell(g, col, row, cellType);
    }

    public final void render(boolean flushBuffer) {
        // A full flush clears the whole off-screen board and redraws every tile. A partial render
        // only touches queued cells.
        if (flushBuffer) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(backgroundColor);
            fillBox(graphics, 0, 0, canvasWidth, canvasHeight);
            for (int col = 0; col < Board.boardWidth; col++) {
                for (int row = 0; row < Board.boardHeight; row++) {
                    drawTile(graphics, col, row);
                }
            }
            drawPendingMarks();
            return;
        }
        if (dialogVisible || (currentMode & 512) != 0) {
            drawBackground();
        }
        // 0x60f selects modes 1, 2, 4, 8, 512 and 1024. Mode 1024 without a dialog draws nothing
        // here.
        if ((currentMode & 0x60f) != 0) {
            if (!dialogVisible && currentMode == 1024) {
                return;
            }
            // Only cells queued in pendingCells are redrawn into the board image. The queue is
            // then emptied.
            for (int i = 0; i < Board.pendingCount; i++) {
                int col = Board.pendingCells[i] % Board.boardWidth;
                int row = Board.pendingCells[i] / Board.boardWidth;
                drawTile(graphics, col, row);
            }
            Board.pendingCount = 0;
            int animCount = Board.animCount;
            // animEntries holds pairs of (cell index, frames left). With frames left modulo 7
            // below 4 the cell draws as type 6, otherwise as type 5, so it flickers until the
            // count reaches zero and the cell is cleared.
            for (int i = 0; i < animCount; i++) {
                int phase = Board.animEntries[i * 2 + 1] % 7;
                int col = Board.animEntries[i * 2] % Board.boardWidth;
                int row = Board.animEntries[i * 2] / Board.boardWidth;
                drawCell(graphics, col, row, phase < 4 ? 6 : 5);
                Board.animEntries[i * 2 + 1]--;
                if (Board.animEntries[i * 2 + 1] == 0) {
                    Board.clearCell(Board.animEntries[i * 2]);
                    Board.removeAnimation(i);
                }
            }
            if (currentMode == 4) {
                drawCell(graphics, cursorX, cursorY, (animFrame2 % 8) < 4 ? 7 : 6);
            }
            drawPendingMarks();
            screenGraphics.setClip(boardX, boardY, boardWidthPx, boardHeightPx);
            drawBackground();
            // The clip is inset by one pixel so that the scrolled board image never paints over
            // the board frame drawn by drawBackground.
            screenGraphics.setClip(boardX + 1, boardY + 1, boardWidthPx - 2,
                    boardHeightPx - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX,
                    boardY - scrollY2, 0);
            if (currentMode != 8
                    && (difficulty == 0 && optionB && !challengeMode || difficulty == 3
                            && (inputAction == 58 || inputAction >= 81))
                    && Board.hintCell != 0) {
                screenGraphics.setColor(6062560);
                int hintCol = Board.hintCell % Board.boardWidth;
                int hintRow = Board.hintCell / Board.boardWidth;
                // The cell pitch is 12 pixels (an 11-pixel cell plus a 1-pixel line). For example,
                // hintCol 3 with scrollX2 1 lands 24 pixels in from the first column.
                drawBox(screenGraphics, (boardX + ((hintCol - scrollX2) * 12))
                        + columnX[0] + 1 + offsetX - scrollX, (boardY
                                + ((hintRow - scrollY) * 12)) + rowY[0] + 1 + offsetY - scrollY2, 8, 8);
                drawBox(screenGraphics, (boardX + ((hintCol - scrollX2) * 12))
                        + columnX[0] + 2 + offsetX - scrollX, (boardY
                                + ((hintRow - scrollY) * 12)) + rowY[0] + 2 + offsetY - scrollY2, 6, 6);
            }
            drawScrollbars();
            // 128 x 116 is the full drawing area; every path restores this clip after narrowing
            // it.
            screenGraphics.setClip(0, 0, 128, 116);
            if (currentMode == 512 && !demoMode) {
                isEnding = false;
                drawStarfield(screenGraphics);
                sprites[4].play(0, 0, 0, true);
                return;
            }
        } else if (dialogVisible) {
            screenGraphics.setClip(boardX + 1, boardY + 1, boardWidthPx - 2,
                    boardHeightPx - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX,
                    boardY - scrollY2, 0);
        }
    }

    public final void drawPendingMarks() {
        // This runs once per change: boardChanged is cleared at the end, and nothing is drawn in
        // demo mode.
        if (!demoMode && boardChanged) {
            if (Board.cellFlags[(prevCursorY * Board.boardWidth) + prevCursorX] != 2) {
                drawTile(graphics, markIndexBase - 1, prevCursorY);
                drawTile(graphics, prevCursorX, animIndex - 1);
            }
            if (Board.cellFlags[accel] != 2 && boardDirty) {
                if (minRow - 1 >= scrollX2) {
                    drawCell(graphics, minRow - 1, cursorY, 8);
                }
                if (minCol - 1 >= scrollY) {
                    drawCell(graphics, cursorX, minCol - 1, 9);
                }
            }
            boardChanged = false;
        }
    }

    public final void drawCursor() {
        // All board drawing below uses board-relative coordinates. The translate at the end must
        // undo this one exactly, or later screen drawing is shifted.
        screenGraphics.translate(boardX - scrollX, boardY - scrollY2);
        if (boardDirty) {
            if (unlockFlags[6]) {
                if (demoMode) {
                    if ((frameTicks % 8) < 4) {
                        drawCell(screenGraphics, cursorX, cursorY, blinkPhase < 2 ? 9 : 8);
                    }
                } else {
                    drawCell(screenGraphics, cursorX, cursorY, 4);
                }
            }
            if (gameOver) {
                screenGraphics.setColor((frameTicks & 3) < 2 ? rgbValues[0] : 11455948);
                fillBox(screenGraphics, countdown, blinkTimer, 11, 11);
            }
            screenGraphics.setClip(scrollX, scrollY2, boardWidthPx, boardHeightPx);
            screenGraphics.setColor(CURSOR_COLORS[currentDirection]);
            drawBox(screenGraphics, countdown - 1, blinkTimer - 1, 12, 12);
            sprites[1].play(0, 0, 0, true);
            // For example, animDelay 1 with animTimer 0 selects glyph 2, and animDelay 0 with
            // animTimer 2 selects glyph 4.
            if (currentMode == 2 && (animDelay != 0 || animTimer != 0)) {
                fonts[1].drawGlyph(screenGraphics,
                        ((animDelay != 0 ? 2 - animDelay : 0) + (animTimer == 0 ? 0 : animTimer + 1)) + 1,
                        countdown, blinkTimer);
            }
        }
        if (animStep == 2) {
            screenGraphics.setClip(columnX[cursorX] - 1 - 1, rowY[cursorY] - 1 - 1,
                    13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, 20);
        }
        screenGraphics.translate(-boardX + scrollX, -boardY + scrollY2);
        screenGraphics.setClip(0, 0, 128, 116);
    }

    public final void drawMenu2() {
        int style = 0;
        // Style 2 is used for mode 128, and style 4 for mode 64 or a negative result.
        if (currentMode == 128) {
            style = 2;
        } else if (currentMode == 64 || resultCode < 0) {
            style = 4;
        }
        drawTextBox(5, 2, 118, 38, style);
        if (currentMode == 64) {
            drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 0);
        } else if (currentMode != 128) {
            drawLabels(screenGraphics, null, null, texts[1], 0);
        } else {
            drawLabels(screenGraphics, fonts[7], texts[214], null, 0);
        }
    }

    public final void drawHud(Graphics g) {
        // At difficulty 3 the HUD stays hidden until inputAction reaches 81.
        if (difficulty == 3 && inputAction < 81) {
            return;
        }
        String string = null;
        String string2 = null;
        // The HUD is repainted only when dirtyAll is set, and the flag is cleared afterwards.
        if (dirtyAll) {
            g.setClip(0, 107, 128, 9);
            drawBackground();
            int labelY = 109;
            int glyphY = 111;
            int starGlyph = 44;
            int hashGlyph = unlockFlags[6] ? 46 : 45;
            // Demo mode moves the labels from the bottom strip to the top strip.
            if (demoMode) {
                g.setClip(0, 0, 128, 8);
                drawBackground();
                labelY = 1;
                glyphY = 4;
                starGlyph = 57;
                hashGlyph = 58;
            }
            g.setClip(0, 0, 128, 116);
            if (unlockFlags[0]) {
                fonts[8].setColor(1);
                if (demoMode) {
                    drawLabels(g, fonts[8], texts[difficulty == 5 ? 127 : 121], null, 0);
                }
                if (unlockFlags[2]) {
                    fonts[8].drawString(g, "0:", 85, labelY, 20);
                    fonts[1].drawGlyph(g, 47, 95, glyphY);
                }
                if (unlockFlags[3]) {
                    fonts[8].drawString(g, "*:", 28, labelY, 20);
                    fonts[1].drawGlyph(g, starGlyph, 38, glyphY);
                }
                if (unlockFlags[4]) {
                    fonts[8].drawString(g, "#:", 56, labelY, 20);
                    fonts[1].drawGlyph(g, hashGlyph, 67, glyphY);
                }
                fonts[8].setColor(0);
                if (unlockFlags[1]) {
                    if (optionA || !gameOver) {
                        if (unlockFlags[7]) {
                            fonts[1].drawGlyph(g, unlockFlags[8] ? 48 : 49, 1, 115);
                        }
                    } else {
                        drawLabels(g, null, texts[0], null, 0);
                    }
                }
            }
            dirtyAll = false;
            g.setClip(0, 0, 128, 116);
        }
    }

    public final void drawTimer() {
        fonts[8].setColor(1);
        if (isEnding && !demoMode) {
            int seconds = (int) (elapsedMillis / 1000);
            // The index is difficulty + difficulty2 * 3 and covers 0 to 8. For example, difficulty
            // 1 with difficulty2 2 uses timeLimits[7] = 600. In challenge mode the timer shows the
            // seconds remaining, not the seconds used.
            int shownSeconds = challengeMode ? timeLimits[difficulty + (difficulty2 * 3)] - seconds : seconds;
            // The timer strip is repainted only when the whole-second count changes or a dialog
            // may have covered it.
            if (elapsedSeconds != seconds || dialogVisible) {
                screenGraphics.setClip(70, 0, 58, 8);
                drawBackground();
                screenGraphics.setClip(0, 0, 128, 116);
                String formatTime = formatTime(shownSeconds);
                int x = 126;
                // Characters are drawn right to left from x = 126. After the character at index
                // length - 3, which is the colon in "mm:ss", the step is 3 pixels; otherwise it is
                // 7. A '1' is moved left 2 pixels.
                for (int length = formatTime.length() - 1; length >= 0; length--) {
                    fonts[8].drawString(screenGraphics,
                            String.valueOf(formatTime.charAt(length)),
                            x - (formatTime.charAt(length) == '1' ? 2 : 0), 2, 24);
                    x = length == formatTime.length() - 3 ? x - 3 : x - 7;
                }
                fonts[1].drawGlyph(screenGraphics, 29, x - 14, 1);
                if (difficulty <= 2) {
                    // Only the seconds since the last repaint are added, so each second is counted
                    // once per level slot.
                    colCounts[difficulty + (difficulty2 * 3)] += seconds - elapsedSeconds;
                }
                elapsedSeconds = seconds;
            }
        }
        if (unlockFlags[5]) {
            fonts[1].drawGlyph(screenGraphics, 30, 120, 115);
        }
        if (animStep == 2) {
            // The message shows for 8 of every 16 frames. In the off half, dirtyAll asks drawHud
            // to repaint the strip and erase the text.
            if ((frameTicks & 15) < 8) {
                fonts[8].drawText(screenGraphics, texts[93], 15, 109, 20);
            } else {
                dirtyAll = true;
            }
        } else if (currentMode == 512) {
            if ((frameTicks & 15) < 8) {
                fonts[8].drawText(screenGraphics, texts[94], 64, 109, 17);
            } else {
                dirtyAll = true;
            }
        }
        fonts[8].setColor(0);
    }

    /**
     * For example, 3725 seconds becomes "62:05". From 1000 minutes upward the text is capped at
     * "999+".
     */
    public final String formatTime(long totalSeconds) {
        int minutes = (int) (totalSeconds / 60);
        int seconds = (int) (totalSeconds % 60);
        return minutes >= 1000 ? "999+" : new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    // Big-endian; returns the offset after the written value
    public final int writeInt(byte[] buffer, int value, int offset) {
        // For example, 0x12345678 is written as 12 34 56 78. The & 255 drops the sign bits that
        // the arithmetic shift brings in for negative values.
        buffer[offset] = (byte) (((-16777216 & value) >> 24) & 255);
        buffer[offset + 1] = (byte) (((16711680 & value) >> 16) & 255);
        buffer[offset + 2] = (byte) (((65280 & value) >> 8) & 255);
        buffer[offset + 3] = (byte) (value & 255);
        return offset + 4;
    }

    /**
     * Shifting a byte sign-extends it, so each part is masked to its own 8 bits. Without the mask
     * on the last byte, a value such as 0xFE would fill the whole int with ones. For example,
     * bytes FF FF FF FE read back as -2.
     */
    public final int readInt(byte[] buffer, int offset) {
        return (((((buffer[offset] << 24) & -16777216) | ((buffer[offset + 1] << 16) & 16711680)) | ((buffer[offset + 2] << 8) & 65280)) | (buffer[offset + 3] & 255))
                & -1;
    }

    public final boolean readBoolean(byte[] buffer, int offset) {
        // Only the exact value 1 reads as true; any other byte reads as false.
        return buffer[offset] == 1;
    }

    public final int writeBoolean(byte[] buffer, boolean value, int offset) {
        buffer[offset] = (byte) (value ? 1 : 0);
        return offset + 1;
    }

    // Section 0: settings, 1: statistics from offset 9, 2: current board at 301 (or 646 for difficulty >= 5)
    public final void saveState(byte[] buffer, int section) {
        switch (section) {
            case 0: {
                int offset = writeBoolean(buffer, optionA, 0);
                offset = writeBoolean(buffer, autoCheck, offset);
                offset = writeBoolean(buffer, highlightErrors, offset);
                offset = writeBoolean(buffer, exitRequested, offset);
                offset = writeBoolean(buffer, optionB, offset);
                offset = writeBoolean(buffer, firstRun, offset);
                buffer[offset] = mode;
                offset++;
                buffer[offset] = (byte) chosenSlot;
                offset++;
                buffer[offset] = lastKey;
                return;
            }
            case 1: {
                // Section 0 fills bytes 0 to 8 (six booleans, then mode, chosenSlot and lastKey),
                // so statistics start right after it at 9. Nine levels of eight 4-byte ints take
                // 288 bytes, and achievementMask takes 4 more, so this section ends at 301, where
                // section 2 begins.
                int offset = 9;
                for (int level = 0; level < 9; level++) {
                    offset = writeInt(buffer, colCounts[level], offset);
                    offset = writeInt(buffer, history[level], offset);
                    offset = writeInt(buffer, clearCounts[level], offset);
                    offset = writeInt(buffer, bestTimeSec[level], offset);
                    offset = writeInt(buffer, cellWords[level], offset);
                    offset = writeInt(buffer, bestMoves2[level], offset);
                    offset = writeInt(buffer, avgPercent[level], offset);
                    offset = writeInt(buffer, bestMoves[level], offset);
                }
                writeInt(buffer, achievementMask, offset);
                return;
            }
            case 2: {
                // Only the low byte of Board.state is stored, so this is the same test a reload
                // would see.
                boolean hasGame = (Board.state & 255) > 0;
                int offset;
                if (difficulty >= 5) {
                    hasSavedHardGame = hasGame;
                    // One board section is 5 header bytes, 300 cell bytes and ten 4-byte ints, 345
                    // bytes in all. 301 + 345 = 646, so the second board slot starts where the
                    // first one ends. Changing any field count here shifts both offsets.
                    offset = 646;
                } else {
                    paused2 = hasGame;
                    offset = 301;
                }
                buffer[offset] = (byte) Board.state;
                offset++;
                buffer[offset] = (byte) difficulty;
                offset++;
                buffer[offset] = (byte) difficulty2;
                offset++;
                buffer[offset] = (byte) Board.boardWidth;
                offset++;
                buffer[offset] = (byte) Board.boardHeight;
                offset++;
                // Fixed 10x10 grid of 3 bytes per cell
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 10; row++) {
                        if (col < Board.boardWidth && row < Board.boardHeight) {
                            int cellIndex = (row * Board.boardWidth) + col;
                            int cellKind = Board.cellFlags[cellIndex] & 15;
                            short value;
                            // Kinds 1 and 2 save the packed cellData short. Every other kind saves
                            // its hint byte, widened to a short.
                            if (cellKind != 1 && cellKind != 2) {
                                value = Board.cellHints[cellIndex];
                            } else {
                                value = Board.cellData[cellIndex];
                            }
                            buffer[offset] = (byte) (value >> 8);
                            offset++;
                            buffer[offset] = (byte) (value & 255);
                            offset++;
                            // The third byte holds flag bit 0x80, the kind shifted into the upper
                            // nibble, and cellExtra ORed into the low bits.
                            buffer[offset] = (byte) (Board.cellFlags[cellIndex] & 0x80 | cellKind << 4
                                    | Board.cellExtra[cellIndex]);
                            offset++;
                        } else {
                            offset += 3;
                        }
                    }
                }
                // Elapsed time is stored as whole seconds; any milliseconds left over are dropped.
                offset = writeInt(buffer, (int) (elapsedMillis / 1000), offset);
                offset = writeInt(buffer, bestScore, offset);
                offset = writeInt(buffer, failCount, offset);
                for (int i = 0; i < 4; i++) {
                    offset = writeInt(buffer, counts[i], offset);
                }
                offset = writeInt(buffer, collectedCount, offset);
                offset = writeInt(buffer, Board.moveCount, offset);
                writeInt(buffer, score, offset);
                return;
            }
            // The three sections write separate byte ranges, so this order does not change the
            // bytes. Section 2 also updates paused2 or hasSavedHardGame.
            case 3:
                saveState(buffer, 1);
                saveState(buffer, 0);
                saveState(buffer, 2);
                break;
            default:
                break;
        }
    }
}
