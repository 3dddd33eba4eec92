import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas that draws the board, the hint panel, text dialogs and the starfield. Most of
 * its state is static and shared with Board.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] colorPalette = {
        16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
        3117567, 10132122, 8124919
    };
    public static final int[] highlightColors = {
        16732449, 16733983, 16736797, 16736537, 16743702,
        16749583, 16753419, 16758278, 16762370
    };
    public static long frameTicks;
    public static Graphics screenGraphics;
    public static Image boardImage;
    public static Graphics altGraphics;
    public static Image backBuffer2;
    public static Image backImage;
    public static Graphics backBuffer;
    public static int counter = 0;
    private static boolean ready;
    public static TextFont[] fonts = new TextFont[11];
    public static Sprite[] sprites = new Sprite[11];
    public static InputStream resourceStream;
    public static int loadCounter;
    public static int[] colWidths;
    public static int lastLevel;
    public String[] texts;
    public int currentDirection;
    public static Random random = new Random();
    public static int keyCode;
    public static boolean dialogVisible;
    public static boolean muteSound;
    public int[] counts = new int[]{0, 0, 0, 0};
    public int score;
    public int failCount;
    public int[] history = new int[9];
    public byte bitFieldB;
    public int lineCount2;
    public int firstLine = 0;
    public int delayTicks;
    public boolean dirtyFlag;
    public byte inputAction;
    public static int difficulty;
    public short[] columnX;
    public short[] rowY;
    public int canvasWidth;
    public int canvasHeight;
    public int boardX;
    public int boardY;
    public static int currentMode;
    public static boolean endFlag;
    public static boolean demoMode;
    public static boolean pausedFlag;
    public static int cursorX;
    public static int cursorY;
    public static int accel;
    public static int animX;
    public static int animHeight;
    public static int animWidth;
    public static int animY;
    public static int animTick;
    public static int animIndex;
    public static int animStrtX;
    public static int animFinish;
    public static int animDelay;
    public static int animTimer;
    public int cursorIndex;
    public static int countdown;
    public static int animPntr;
    public static boolean xBend;
    public boolean hasHScroll = false;
    public boolean hasVScroll = false;
    public int scrollX2 = 0;
    public int scrollY = 0;
    public int boardWidthPx;
    public int boardHeightPx;
    public int pageIndex;
    public int frameCount;
    public short[] melodyA;
    public short[] colData;
    public String message;
    public String infoText;
    public String caption;
    public int textIndex;
    public boolean textDone;
    public boolean prevTextDone;
    /**
     * One decoration entry per cell of the 6x6 preview board, 36 in all.
     */
    public byte[] decorationFlags = new byte[]{
        0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 7, 10, 2, 2, 0, 11, 2, 2,
        2, 2, 0, 11, 2, 2, 2, 0
    };
    /**
     * Pairs of (value, cell index) for the 6x6 preview. Cell indexes must ascend, because
     * drawPreview only ever compares against the next pair.
     */
    public byte[] posTable = new byte[]{
        3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23
    };
    /**
     * Masks installed in Board.masks while the 6x6 preview draws, one per cell.
     */
    public short[] presetMasks = new short[]{
        0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 0, 4113, 0, 0, 0, 7680, 0, 0, 0, 0, 0, 5888, 0, 0, 0, 0
    };
    private static int[] idxTableA;
    private static int[] idxTableB;
    private static int[] idxTableC;
    private static int[] idxTableD;
    private static int idxCountA;
    private static int idxCountB;
    public boolean autoCheck = true;
    public boolean highlightErrors = true;
    public static int keyMask = 0;

    public final void showMessage(String text, int delay) {
        this.message = text;
        // Restarts the reveal from the first character.
        this.textIndex = 0;
        dialogVisible = true;
        this.textDone = false;
        setPagedText(text, delay);
    }

    public final void runFrame() {
        updateState();
        // Key 27 is consumed here, and the rest of the frame, including rendering, is skipped.
        if (keyCode == 27) {
            keyCode = -1;
            return;
        }
        updateScroll();
        render(false);

        if (currentMode == 16) {
            drawHud(screenGraphics);
            drawTimer();
            if (dialogVisible) {
                drawCursor();
            }
            drawHintGrid();
        } else if (currentMode == 32) {
            drawTimer();
            drawMenu();
        } else if ((currentMode & 448) != 0) {
            drawTimer();
            drawMenu2();
        } else {
            drawHud(screenGraphics);
            drawTimer();
            drawCursor();
        }
        if (difficulty == 3) {
            drawScene();
        }
        // One-shot flag, cleared before the ranges are recomputed.
        if (endFlag) {
            endFlag = false;
            updateWordRange();
        }

    }

    public final void updateWordRange() {

        // Linear index of the cursor cell on the row-major board.
        accel = cursorY * Board.width + cursorX;
        if (demoMode || Board.cells[accel] == 2) {
            return;
        }

        animStrtX = Board.lineSums[Board.rowOf[accel]];
        animFinish = Board.lineSums[Board.colOf[accel]];

        byte lineIndex = Board.rowOf[accel];
        // Keeps the previous ranges before they are overwritten.
        animWidth = animX;
        animIndex = animY;
        // animX..animHeight spans the row line's columns and animY..animTick the column line's
        // rows, each range matching that line's length.
        animX = Board.positions[lineIndex] % Board.width + 1;
        animHeight = animX + Board.lines[lineIndex].length - 1;
        lineIndex = Board.colOf[accel];
        animY = Board.positions[lineIndex] / Board.width + 1;
        animTick = animY + Board.lines[lineIndex].length - 1;
    }

    public final void resetCursor() {

        xBend = true;
        animTimer = 0;
        animDelay = 0;
        countdown = columnX[cursorX];
        animPntr = rowY[cursorY];
        setSpriteState(0, true);
        updateWordRange();
    }

    public final int sumDescending(int n) {
        int sum = 0;
        // Adds n-1 terms counting down from 9. For n=3 the result is 9+8=17, and any n of 1 or
        // less gives 0.
        for (int i = 9; i > 9 - n + 1; --i) {
            sum += i;
        }
        return sum;
    }

    public final void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawPanel(int x, int y, int w, int h) {
        // The shadow, offset by 2 px, is drawn first so the panel covers all of it except the
        // lower and right edges.
        screenGraphics.setColor(0);
        this.fillBox(screenGraphics, x + 2, y + 2, w, h);
        screenGraphics.setColor(16711308);
        this.fillBox(screenGraphics, x, y, w, h);
        screenGraphics.setColor(0);
        this.drawBox(screenGraphics, x, y, w, h);
    }

    public final void drawHintGrid() {

        if (dialogVisible) {
            // hints shown on this page (three per page, 1-based)
            int firstHint = this.pageIndex * 3 + 1;
            int lastHint = (this.pageIndex + 1) * 3;
            int colSum2 = animHeight - animX + 1;
            int rowSum2;
            int gridHeight;
            // The grid takes one 6 px slot per cell, one more for the sum label, and a 6 px
            // margin. With 4 cells in the column that is 36, giving a panel height of 67 and by of
            // 40, so the panel always ends at y 107.
            int panelHeight = (gridHeight = ((rowSum2 = animTick - animY + 1) + 1) * 6 + 6) + 28 + 3;
            int by = 107 - panelHeight;
            this.drawPanel(7, by, 112, panelHeight);

            // Estimates the hint width from the longer line whose hints appear on this page, at 10
            // px per digit-and-sign pair, and centres it in the 112 px panel.
            int initialX = 7 + (112 - (Math.max(firstHint
                            <= melodyA.length ? colSum2 : 0, melodyA.length < lastHint ? rowSum2 : 0)
                            - 1) * 5 * 2 + 5)
                    / 2;
            int textY = 81;
            int hintRow = 0;

            TextFont f = fonts[9];

            f.setStyle(0x1);
            f.drawText(screenGraphics, (this.pageIndex + 1)
                    + "/" + this.frameCount, 95, 101, 17);
            f.drawText(screenGraphics, texts[55],
                    11, 101, 20);

            int gridX = 7 + (112 - (colSum2
                    + 1) * 6) / 2 + 2;

            int gridY = by + (gridHeight - (rowSum2 + 1) * 6) / 2;

            int cursorColX = gridX + (cursorX - animX + 1) * 6;
            int cursorRowY = gridY + (cursorY - animY + 1) * 6;

            screenGraphics.setColor(10201299);
            this.drawBox(screenGraphics, gridX
                    + 5, cursorRowY - 1, colSum2 * 6
                    + 2, 8);
            this.drawBox(screenGraphics, cursorColX - 1,
                    gridY + 5, 8, rowSum2 * 6 + 2);
            screenGraphics.setColor(16711308);
            this.fillBox(screenGraphics, gridX + 5 + 1, cursorRowY, colSum2 * 6 + 1, 7);
            this.fillBox(screenGraphics, cursorColX, gridY + 5 + 1, 7, rowSum2 * 6 + 1);

            byte[] currentLine = Board.lines[Board.rowOf[accel]];

            screenGraphics.setColor(10201299);
            fonts[6].setStyle(0x1);
            for (int j = 0; j < colSum2; ++j) {
                byte currentValue = Board.values[currentLine[j]];
                int fieldX = gridX + (j + 1) * 6;
                this.drawBox(screenGraphics, fieldX, cursorRowY
                        , 6, 6);
                if (currentValue > 0) {
                    fonts[6].drawText(screenGraphics, Integer.toString(currentValue),
                            fieldX + 2, cursorRowY + 1, 20);
                }
            }
            if (firstHint <= melodyA.length) {
                fonts[9].drawText(screenGraphics, String.valueOf(animStrtX),
                        initialX - 2, 81, 24);
                // Rows past the end of melodyA belong to the column list below, so this loop stops
                // at the smaller of lastHint and melodyA.length.
                for (; hintRow <= Math.min(lastHint, melodyA.length)
                        - firstHint; ++hintRow) {
                    boolean bl2 = true;
                    int offsetX = 0;
                    for (int q = 0; q <= 9; ++q) {
                        // Board.flags[q] is the bit for digit q. Each set bit becomes one term,
                        // with "=" before the first term and "+" before the rest.
                        if ((melodyA[hintRow + firstHint
                                - 1] & Board.flags[q]) != 0) {
                            // Resets to the plain style, because a highlighted digit leaves style
                            // 0xa set.
                            fonts[9].setStyle(0x1);
                            fonts[9].drawText(screenGraphics, bl2
                                    ? "=" : "+", initialX + offsetX, textY, 20);

                            offsetX += fonts[9].textWidth("=") + fonts[9].spacing;

                            bl2 = false;
                            for (int p = 0; p < colSum2; ++p) {
                                // Digits already placed in this line are drawn in style 0xa.
                                if (q == Board.values[currentLine[p]]) {
                                    fonts[9].setStyle(0xa);
                                    break;
                                }
                            }
                            fonts[9].drawText(screenGraphics, "" + q, initialX
                                    + offsetX, textY, 20);
                            offsetX += fonts[9].textWidth("" + q)
                                    + fonts[9].spacing;
                        }
                    }
                    textY += 6;
                }
            }

            fonts[6].setStyle(0x1);
            currentLine = Board.lines[Board.colOf[accel]];

            for (int j = 0; j < rowSum2; ++j) {
                byte cellValue = Board.values[currentLine[j]];
                int fieldY = gridY + (j + 1) * 6;
                this.drawBox(screenGraphics, cursorColX, fieldY
                        , 6, 6);
                if (cellValue > 0) {
                    fonts[6].drawText(screenGraphics, Integer.toString(cellValue),
                            cursorColX + 2, fieldY + 1, 20);
                }
            }

            fonts[9].setStyle(0x1);
            if (melodyA.length < lastHint) {
                fonts[9].drawText(screenGraphics, String.valueOf(animFinish),
                        initialX - 2, textY, 24);
                // row numbering continues from the first list
                for (; hintRow <= Math.min(lastHint, melodyA.length
                        + this.colData.length) - firstHint; ++hintRow) {
                    boolean bl2 = true;
                    int offsetX = 0;
                    for (int q = 0; q <= 9; ++q) {
                        // Indexes into colData after subtracting the rows taken by melodyA.
                        if ((this.colData[hintRow - melodyA.length + firstHint
                                - 1] & Board.flags[q]) != 0) {
                            fonts[9].setStyle(0x1);
                            fonts[9].drawText(screenGraphics, bl2
                                    ? "=" : "+", initialX + offsetX, textY, 20);
                            offsetX += (fonts[9].textWidth("=")
                                    + fonts[9].spacing);

                            bl2 = false;
                            for (int p = 0; p < rowSum2; ++p) {
                                if (q == Board.values[currentLine[p]]) {
                                    fonts[9].setStyle(0xa);
                                    break;
                                }
                            }
                            fonts[9].drawText(screenGraphics, "" + q, initialX
                                    + offsetX, textY, 20);
                            offsetX += fonts[9].textWidth("" + q)
                                    + fonts[9].spacing;
                        }
                    }
                    textY += 6;
                }
            }

            TextFont sfn = fonts[6];
            sfn.setStyle(0x1);
            sfn.drawText(screenGraphics, Integer.toString(animFinish), cursorColX + 3, gridY
                    + 1 - 2, 17);
            sfn.drawText(screenGraphics, Integer.toString(animStrtX), gridX
                    + 5 - 2, cursorRowY + 1, 24);

        }
        if (this.frameCount > 1) {

            screenGraphics.setColor(16711308);
            this.fillBox(screenGraphics, 77, 101, 7, 5);
            this.fillBox(screenGraphics, 105, 101, 7, 5);
            // The page arrows bob by 0 to 2 px with the frame counter.
            fonts[1].drawIcon(screenGraphics, 34, 80
                    - (int) (frameTicks % 3L), 104);
            fonts[1].drawIcon(screenGraphics, 32, 107
                    + (int) (frameTicks % 3L), 104);
        }

        if (difficulty == 3 && this.inputAction == 61) {
            // blink the label
            if (frameTicks % 20L < 6L) {
                screenGraphics.setColor(16711308);
                this.fillBox(screenGraphics, 11, 98, 66, 8);
                return;
            }
            fonts[9].drawText(screenGraphics, texts[55],
                    11, 101, 20);
        }
    }

    public final void drawMenu() {
        this.drawTextBox(5, 2, 118, 38, 2);
        TextFont sf2 = fonts[7];

        this.drawLabels(screenGraphics, sf2, texts[0], texts[1], 0);
    }

    public final void drawHeaderBars() {
        screenGraphics.setColor(12337664);
        this.fillBox(screenGraphics, 0, 0, 128, 10);
        this.fillBox(screenGraphics, 0, 106, 128, 10);
        screenGraphics.setColor(colorPalette[0]);
        screenGraphics.drawLine(0, 10, 128, 10);
        screenGraphics.drawLine(0, 106, 128, 106);
    }

    public final void skipTextAnimation() {
        // Skipping needs a key in mask 2064. Clearing keyMask keeps the same press from also
        // turning the page.
        if (this.textDone || (keyMask & 2064) == 0) {
            return;
        }
        keyMask = 0;
        this.textDone = true;
    }

    public final void checkAutoAdvance() {
        if (this.lineCount2 <= this.delayTicks) {
            return;
        }
        if ((keyMask & 1) != 0) {
            this.turnPage(false);
            return;
        }
        if ((keyMask & 2066) != 0) {
            // Returns without clearing keyMask, so the press stays pending.
            if (this.lineCount2 - this.firstLine <= this.delayTicks) {
                return;
            }
            keyMask = 0;
            this.turnPage(true);
            return;
        }
    }

    public final void drawTextBox(int x, int y, int w, int h, int frame) {
        // right and bottom edges of the box
        int textPosX = x + w;
        int textPosY = y + h;
        int lineOffset = 0;
        if (dialogVisible) {

            screenGraphics.setClip(0, 0, 128, 116);
            this.drawHeaderBars();

            // A new message starts at textIndex 0, which also puts the sprite back on frame.
            if (this.textIndex == 0) {
                this.textDone = false;
                if (frame >= 0) {
                    sprites[2].setFrame(frame);
                    sprites[2].setPosition(127, 105);

                    sprites[2].visible = true;
                }
            }

            if (this.infoText != null) {

                this.drawBand(44, 62, 16677665);
                if (currentMode == 32
                        || difficulty == 3 && (this.inputAction == 66
                        || this.inputAction == 68)) {
                    screenGraphics.setColor(16763411);
                    this.fillBox(screenGraphics, 0, 66 + this.cursorIndex
                            * 10, 110, 10);
                }
                if (this.caption != null) {

                    TextFont f = fonts[7];
                    f.setStyle(0x1);
                    f.drawText(screenGraphics, this.caption, 4, 48, 20);
                }
                TextFont f1 = fonts[7];

                f1.setStyle(0);

                f1.drawText(screenGraphics, this.infoText, 4, 48, 20);

            }
            // While a dialog is up, the message box is redrawn on every call.
            if (this.message != null) {
                this.dirtyFlag = true;
            }
        }
        if (this.message != null) {
            int iconId;
            int iconX;
            int iconY;
            if (!this.textDone) {
                // textIndex grows by one per call, so the text counts as finished once textIndex*5
                // reaches the message length. A 40-character message is done at textIndex 8.
                this.textDone = this.textIndex * 5 >= this.message.length();
            }
            if (difficulty == 3 && y >= 88) {
                iconId = 36;
                iconX = textPosX;
                iconY = textPosY - 14;
            } else {
                iconId = 43;
                iconX = textPosX - 26;
                iconY = textPosY;
            }
            if (this.dirtyFlag) {
                this.dirtyFlag = false;
                screenGraphics.setColor(colorPalette[0]);
                this.fillRoundBox(screenGraphics, x, y, w, h, 8, 8);
                screenGraphics.setColor(colorPalette[1]);
                this.drawRoundBox(screenGraphics, x, y, w, h, 8, 8);
                fonts[1].drawIcon(screenGraphics, iconId, iconX, iconY);

                this.drawScrollBar(textPosX - 3, y + 4, h - 8);
                TextFont f = fonts[10];

                f.setStyle(1);

                f.drawText(screenGraphics, this.getPageText(this.message),
                        3 + x, 3 + y, 20);

            }
            if (this.lineCount2 - this.firstLine <= this.delayTicks
                    && difficulty == 3
                    && this.inputAction != 49
                    && this.inputAction != 53
                    && this.inputAction != 55
                    && this.inputAction != 71
                    && this.inputAction != 73) {
                // Blinks on a 16-call cycle: shown for 8 calls, hidden for 8.
                if ((this.textIndex & 15) > 7) {
                    fonts[1].drawIcon(screenGraphics, 33, textPosX - 6, textPosY - 4);
                } else {
                    screenGraphics.setColor(colorPalette[0]);
                    this.fillBox(screenGraphics, textPosX - 6 - 3, textPosY - 4, 5, 4);
                }
            }
            // Switches the sprite to the next frame only on the call where the text has just
            // finished.
            if (frame >= 0 && !this.prevTextDone
                    && this.textDone) {
                sprites[2].setFrame(frame + 1);
                sprites[2].setPosition(127, 105);

                sprites[2].visible = true;
            }
        }
        ++this.textIndex;
        if (frame >= 0) {
            sprites[2].update(0, 0, 0, true);

        }
        this.prevTextDone = this.textDone;
    }

    public final void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void drawRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        // The outline sits one pixel up and left of the matching fill.
        g.drawRoundRect(x - 1, y - 1, w, h, arcW, arcH);
    }

    public final void drawBand(int y, int h, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y + 1, 128, h - 1);
        screenGraphics.setColor(colorPalette[0]);
        screenGraphics.drawLine(0, y, 128, y);
        screenGraphics.drawLine(0, y + h, 128, y + h);
    }

    public final void initLayout() {

        this.columnX = new short[Board.width];
        this.rowY = new short[Board.height];
        // Each cell is 11 px, with a 1 px line on each side plus a 2 px border. A width of 6 gives
        // 66+7+2=75.
        this.canvasWidth = Board.width * 11 + (Board.width + 1) * 1 + 2;
        this.canvasHeight = Board.height * 11 + (Board.height + 1) * 1 + 2;
        // Ten columns measure exactly 123 px, so 123 is the widest board shown whole. Wider boards
        // are capped at that size and set a scroll flag.
        if (Board.width > 10) {
            this.hasVScroll = true;
            this.boardWidthPx = 123;
        } else {
            this.hasVScroll = false;
            this.boardWidthPx = this.canvasWidth;
        }
        // In the same way, eight rows measure 99 px, the tallest board shown whole.
        if (Board.height > 8) {
            this.hasHScroll = true;
            this.boardHeightPx = 99;
        } else {
            this.hasHScroll = false;
            this.boardHeightPx = this.canvasHeight;
        }
        if (difficulty == 3 && this.inputAction < 81) {
            this.boardX = 26;
            this.boardY = 11;
        } else {
            // Centres the visible board in the 128x116 play area, leaving 4 px for a scroll bar
            // when one is shown.
            this.boardX = (128 - this.boardWidthPx
                    - (this.hasHScroll ? 4 : 0)) / 2;
            this.boardY = (116 - this.boardHeightPx - (this.hasVScroll ? 4 : 0)) / 2;
        }
        int xOffset = 0;

        int yOffset = 0;

        for (int i = 0; i < Board.width; ++i) {
            // Cell pitch is 12 px (an 11 px cell plus a 1 px line), starting after the 2 px
            // border.
            this.columnX[i] = (short) (2 + 12 * i);
        }

        for (int i = 0; i < Board.height; ++i) {
            this.rowY[i] = (short) (2 + 12 * i);
        }
    }

    public final void drawBoardTiles() {
        screenGraphics.setClip(0, 0, 128, 116);
        this.drawBackground();

        // The clip is inset 1 px on each side, and the image shifts by one 12 px cell per scroll
        // step.
        screenGraphics.setClip(this.boardX + 1, this.boardY + 1, this.boardWidthPx - 2, this.boardHeightPx - 2);
        screenGraphics.drawImage(boardImage, this.boardX - this.scrollX2 * 12, this.boardY - this.scrollY * 12, 0);
        screenGraphics.setClip(0, 0, 128, 116);
    }

    public final void drawBackground() {
        screenGraphics.drawImage(backBuffer2, 0, 0, 0);
    }

    private static final void drawStarfield(Graphics graphics) {

        // the first call only sets up the particles
        if (idxTableA == null) {
            idxTableA = new int[50];
            idxTableB = new int[50];
            idxTableC = new int[50];
            idxTableD = new int[50];

            for (int i = 0; i < 50; ++i) {
                // nextInt() % 100 can be negative, so starting x spans about -126..126 and
                // starting y about -59..59. Particles that start above the top come into view as y
                // grows.
                idxTableA[i] = random.nextInt() % 100 * 128 / 100;
                idxTableB[i] = random.nextInt() % 100 * -60 / 100;
                idxTableC[i] = 3 + randomBelow(100) * 3 / 100;
                // Per-particle drift of -1, 0 or 1, added to the shared drift every frame.
                idxTableD[i] = random.nextInt() % 2;

            }

            return;

        }
        if (idxCountB > 1) {
            --idxCountB;
        } else {
            // nextInt() % 8 runs from -7 to 7, so the hold count can come out at 1 or below, which
            // rerolls on the next frame.
            idxCountB = 2 + random.nextInt() % 8;
            idxCountA = random.nextInt() % 2;
            // nextInt() % 2 gives -1, 0 or 1. Zero is rerolled, so the shared drift is always one
            // pixel left or right.
            while (idxCountA == 0) {
                idxCountA = random.nextInt() % 2;
            }

        }
        for (int i = 0; i < 50; ++i) {
            idxTableA[i] += idxTableD[i] + idxCountA;
            // Java's % keeps the dividend's sign, so a negative y stays negative until it passes
            // zero and only then wraps at 116.
            idxTableB[i] = (idxTableB[i] + idxTableC[i]) % 116;
            graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
            graphics.fillRect(idxTableA[i], idxTableB[i], 4, 4);

        }

    }

    public final void drawPreview(boolean autoCheck, boolean highlightErrors) {
        if (dialogVisible) {


            // Board state is static and shared, so everything swapped out for the preview is saved
            // here and put back below.
            byte[] saveValues = Board.values;
            short[] saveFlags = Board.masks;
            int saveQ = Board.width;
            int saveP = Board.height;
            boolean savedAutoCheck = this.autoCheck;
            boolean savedHighlight = this.highlightErrors;

            this.autoCheck = autoCheck;
            this.highlightErrors = highlightErrors;

            Board.masks = presetMasks;
            Board.height = 6;
            Board.width = 6;
            Board.values = new byte[36];

            int previewIdx = 1;
            this.initLayout();
            int savedQ2 = this.currentDirection;
            this.drawBackground();
            this.currentDirection = savedQ2;

            for (int i2 = 0; i2 < Board.width * Board.height; ++i2) {
                // previewIdx points at the cell index of the current pair, and previewIdx - 1 at
                // its value.
                if (previewIdx < this.posTable.length
                        && i2 == this.posTable[previewIdx]) {
                    Board.values[i2] = this.posTable[previewIdx - 1];
                    previewIdx += 2;
                } else {
                    Board.values[i2] = 0;
                }
                // Centres the preview in a 128x112 area. The translate is undone after each cell,
                // so every cell starts from the same origin.
                screenGraphics.translate((128
                        - this.canvasWidth) / 2, (112 - this.canvasHeight) / 2);
                this.drawCell(screenGraphics, i2 % 6, i2 / 6, this.decorationFlags[i2]);
                screenGraphics.translate(-(128
                        - this.canvasWidth) / 2, -(112 - this.canvasHeight) / 2);
                screenGraphics.setClip(0, 0, 128, 116);
            }

            Board.values = saveValues;
            Board.masks = saveFlags;
            Board.width = saveQ;
            Board.height = saveP;
            // Rebuilds columnX, rowY and the board offsets for the real board size once it has
            // been restored.
            this.initLayout();
            this.autoCheck = savedAutoCheck;
            this.highlightErrors = savedHighlight;
        }

    }
}
