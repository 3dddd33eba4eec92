import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
            10920881, 3117567, 10132122, 8124919};

    public static final int[] accentColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
            16758278, 16762370};

    public static long frameTicks;
    public static long lastFrameTime;
    public static long elapsedMillis;
    public static Graphics altGraphics;
    public static Graphics backBuffer;

    public static int counter = 0;
    private int[][] bitMasks = {
            {128, 512, 512, 512, 512},
            {2048, 2048, 2048, 4096, 4096, 4096},
            {32768, 32768, 8192}
    };
    private static int lastSelection = -1;

    public byte displayMode;
    public static TextFont[] fonts = new TextFont[11];
    public static Sprite[] sprites = new Sprite[11];
    public static InputStream resourceStream;
    public String[] texts;

    public static final int[] bgColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238,
            16379894, 14480125, 15462138, 14810804, 15070207, 16446969};

    public static int commandCode;
    public static boolean commandIssued;
    public static boolean needsRedraw;

    // One bit per cell that has already been scored
    public int[] scoredCells = {0, 0, 0, 0};
    public int score;
    public int collectedCount;
    public int failCount;
    public int[] playCounts = new int[9];
    public int[] bestTimeSec = new int[9];
    public int[] cellWords = new int[9];
    public int[] bestMoves2 = new int[9];
    public int[] avgPercent = new int[9];
    public int[] bestMoves = new int[9];
    public int achievementMask;
    public static final int[] levelOrder = {9, 6, 4, 7, 2, 8, 5};
    public static boolean settingFlag;
    public byte selectedOption;
    public int selectedLevel;
    public byte optionIndex;
    public byte menuIndex;
    public byte inputAction;
    public boolean actionDone;
    public static int difficulty;
    public static int difficulty2;
    public short[] columnX;
    public short[] rowY;
    public static int currentMode;
    public static int previousMode;
    public static int digitIndex;

    // Masks and shifts for the four hex digits packed into a cell value
    public static final int[] nibbleMasks = {15, 240, 3840, 61440};
    public static final int[] nibbleShifts = {0, 4, 8, 12};

    public static boolean gameOver;
    public static boolean repositionView;
    public static boolean optionA = true;
    public static boolean demoMode;
    public static boolean challengeMode;
    public static int cellX;
    public static int cellY;
    public static int accel;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int moveDx;
    public static int moveDy;
    public static int animStep;
    public static int resultCode;
    public static int bestScore;
    public int cursorIndex;
    public int countdownTicks;
    public int selBoxIndex;
    public static int countdown;
    public static int blinkTimer;
    public boolean inputConsumed;
    public static boolean dialogVisible;
    public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};
    public int scrollX2 = 0;
    public int scrollY = 0;
    public int scrollX = 0;
    public int scrollY2 = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public short[] savedTiles;
    public byte[] savedFlags;
    public int loadStep;
    public int demoLimit;
    public int animFrame2;
    public int pendingKind;
    public int pendingValue;
    public int pageIndex;
    public int frameCount;
    public String infoText;
    public String msg;
    public int highScore;
    public boolean checkStarted;
    public static boolean endFlag;
    public boolean focusChanged;
    public static int elapsedSeconds;
    public boolean boardChanged;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;

    public final void updateState() {
        if (difficulty == 3 && !updateScene()) {
            return;
        }
        switch (currentMode) {
            case 1:
                if (Board.state == 0) {
                    setFlag(6, false);
                    setFlag(0, false);
                    setMode(8);
                }
                if (sprites[1].active && Board.markedCount == 0) {
                    showCursorIcon(0, true);
                    if (difficulty == 3 && !actionDone) {
                        // Same as accel. actionDone blocks a second switch to mode 1024 until
                        // applyCell clears it again for difficulty 3.
                        int index = cellY * Board.form + cellX;
                        if ((inputAction == 53 || inputAction == 55) && Board.cellInput[index] != 0) {
                            actionDone = true;
                            setMode(1024);
                            return;
                        }
                    }
                } else {
                    inputConsumed = true;
                }
                if ((pressedKeys & 0x810) != 0 && !demoMode && !gameOver && !optionA && !unlockFlags[6]) {
                    if (Board.cellFlags[accel] == 2) {
                        showCursorIcon(3, false);
                        return;
                    }
                    gameOver = true;
                    if (!optionA) {
                        focusChanged = true;
                    } else {
                        applyCell(cellX, cellY, 0, 2);
                    }
                } else if ((pressedKeys & 0x10000) != 0 && gameOver) {
                    showCursorIcon(2, false);
                    applyCell(cellX, cellY, 0, 2);
                    gameOver = false;
                    if (!optionA) {
                        focusChanged = true;
                    }
                } else if ((pressedKeys & 0x1ff80) != 0 && (gameOver || optionA || unlockFlags[6])
                        || (pressedKeys & 0x10000) != 0 && !gameOver && !optionA) {
                    byte digit = getPressedDigit();
                    if (demoMode) {
                        if (unlockFlags[6]) {
                            // Odd digitIndex means second digit: the previous last digit is
                            // shifted up one decimal place. For example, 4 followed by 7 gives 47.
                            // Indices 0 and 1 edit the low byte, 2 and 3 the high byte.
                            int secondDigit = (digitIndex & 1) != 0 ? 1 : 0;
                            int low = Board.cellValue[accel] & 0xff;
                            int high = (Board.cellValue[accel] & 0xff00) >> 8;
                            if (digitIndex < 2) {
                                low = digit + (secondDigit != 0 ? low % 10 * 10 : 0);
                            } else {
                                high = digit + (secondDigit != 0 ? high % 10 * 10 : 0);
                            }
                            int packed = low | high << 8;
                            // Outside the first row and column, a packed value of 0 is applied
                            // with action 2 instead of 0.
                            applyCell(cellX, cellY, packed, cellX != 0 && cellY != 0 && packed == 0 ? 2 : 0);
                            digitIndex++;
                        } else if (digit == 0) {
                            if (cellX != 0 && cellY != 0) {
                                applyCell(cellX, cellY, digit, 2);
                                showCursorIcon(2, false);
                            } else {
                                showCursorIcon(3, false);
                            }
                        }
                    } else {
                        if (Board.cellFlags[accel] == 2) {
                            showCursorIcon(3, false);
                            return;
                        }
                        if (unlockFlags[6]) {
                            // Replaces one hex digit in place. For example, value 0x1234,
                            // digitIndex 1 and digit 7 give 0x1274. digitIndex must stay in 0..3
                            // to index the mask tables.
                            int value = Board.cellValue[accel] & ~nibbleMasks[digitIndex]
                                    | digit << nibbleShifts[digitIndex];
                            applyCell(cellX, cellY, value, 1);
                            digitIndex++;
                        } else {
                            applyCell(cellX, cellY, digit, 2);
                            showCursorIcon(digit == 0 ? 2 : 1, false);
                        }
                    }
                    inputConsumed = true;
                    gameOver = false;
                    if (!optionA) {
                        focusChanged = true;
                    }
                } else if (((!inputConsumed ? heldKeys : pressedKeys) & 0x550f) != 0 && !optionA && !gameOver
                        || ((!inputConsumed ? heldKeys : pressedKeys) & 0xf) != 0 && optionA) {
                    if (unlockFlags[6]) {
                        if (demoMode) {
                            // In demo entry, these keys switch between the high digit pair (index
                            // 2) and the low pair (index 0).
                            if ((pressedKeys & 9) != 0) {
                                if (digitIndex <= 1) {
                                    digitIndex = 2;
                                }
                            } else if ((pressedKeys & 6) != 0 && digitIndex >= 2) {
                                digitIndex = 0;
                            }
                        }
                    } else {
                        inputConsumed = false;
                        endFlag = true;
                        if ((heldKeys & 0x101) != 0) {
                            moveDy = -1;
                        } else if ((heldKeys & 0x4002) != 0) {
                            moveDy = 1;
                        } else if ((heldKeys & 0x404) != 0) {
                            moveDx = -1;
                        } else if ((heldKeys & 0x1008) != 0) {
                            moveDx = 1;
                        }
                        // The count is read once, so the loop bound stays fixed while entries are
                        // unmarked.
                        int markedCount = Board.markedCount;
                        for (int mark = 0; mark < markedCount; mark++) {
                            Board.markCell(Board.markedCells[mark * 2]);
                            Board.unmarkEntry(mark);
                        }
                        showCursorIcon(0, true);
                        advanceCursor(false);
                        setMode(2);
                    }
                } else if ((pressedKeys & 0x40000) != 0 && unlockFlags[4]) {
                    if (demoMode) {
                        if (Board.cellFlags[accel] == 2 && Board.cellInput[accel] == 0
                                && Board.cellValue[accel] == 0) {
                            showCursorIcon(3, false);
                        } else if (cellX == 0 && cellY == 0) {
                            showCursorIcon(3, false);
                        } else if (!unlockFlags[6]) {
                            digitIndex = 0;
                            setFlag(6, true);
                        } else if (digitIndex <= 1) {
                            digitIndex = 2;
                        } else {
                            setFlag(6, false);
                        }
                    } else {
                        if (Board.cellFlags[accel] == 2) {
                            showCursorIcon(3, false);
                            return;
                        }
                        showCursorIcon(0, true);
                        gameOver = false;
                        digitIndex = 0;
                        setFlag(6, !unlockFlags[6]);
                    }
                } else if (pressedKeys == 131072) {
                    if (!demoMode) {
                        if (unlockFlags[3] && Board.cellFlags[accel] != 2) {
                            setMode(16);
                            sprites[1].frame = 0;
                            sprites[1].active = true;
                            return;
                        }
                        showCursorIcon(3, false);
                        return;
                    }
                    setFlag(6, false);
                    if (cellX == 0 && cellY == 0) {
                        showCursorIcon(3, false);
                    } else if (cellX == 0) {
                        // Toggles the clue: an empty cell gets the computed sum, and a filled one
                        // is cleared. Column 0 stores it in the high byte, row 0 in the low byte.
                        applyCell(cellX, cellY, Board.cellValue[accel] == 0 ? sumDescending(Board.form) << 8 : 0, 0);
                    } else if (cellY == 0) {
                        applyCell(cellX, cellY, Board.cellValue[accel] == 0 ? sumDescending(Board.height) : 0, 0);
                    } else {
                        applyCell(cellX, cellY, 0, Board.cellFlags[accel] == 2 ? 2 : 0);
                    }
                } else if (pressedKeys == 1048576) {
                    if (demoMode) {
                        digitIndex = 0;
                        setFlag(6, false);
                        setMode(64);
                    } else if (!optionA && gameOver) {
                        gameOver = false;
                        focusChanged = true;
                    } else if (unlockFlags[1]) {
                        boolean undoShown = unlockFlags[8];
                        gameOver = false;
                        endFlag = true;
                        if (unlockFlags[7]) {
                            prevCursorX = cellX;
                            prevCursorY = cellY;
                            cellX = demoLimit;
                            cellY = animFrame2;
                            setFlag(6, false);
                            // Replaying the old content goes through applyCell, which records the
                            // current content first. Undo is therefore one level deep, and a
                            // second undo puts back what the first one removed.
                            applyCell(demoLimit, animFrame2, pendingValue, pendingKind);
                            repositionView = true;
                            setFlag(8, !undoShown);
                            setMode(1);
                        }
                    }
                }
                // After the fourth digit, entry ends and flag 6 is cleared. The next entry starts
                // at digit 0.
                if (digitIndex > 3) {
                    digitIndex = 0;
                    setFlag(6, false);
                    return;
                }
                break;
            case 2:
                if (--selBoxIndex == 0) {
                    setMode(1);
                }
                // Slides the cursor 3 pixels per remaining step, from behind the target. For
                // example, selBoxIndex 2 and moveDx 1 give columnX[cellX] - 6. At 0 it sits
                // exactly on the cell.
                countdown = columnX[cellX] - 3 * moveDx * selBoxIndex;
                blinkTimer = rowY[cellY] - 3 * moveDy * selBoxIndex;
                sprites[1].moveTo(countdown, blinkTimer);
                return;
            case 4:
                dialogVisible = false;
                if (--countdownTicks == 0) {
                    dialogVisible = true;
                    animStep = 0;
                    setFlag(5, true);
                    setMode(1);
                    Board.markCell(cellY * Board.form + cellX);
                    return;
                }
                break;
            case 8:
                {
                    if (demoMode) {
                        Board.cellInput[accel] = Board.cellTarget[accel];
                    }
                    if (Board.cellFlags[accel] != 2) {
                        applyCell(cellX, cellY, -1, 3);
                    }
                    // The sweep visits one cell per frame and ends only on the last cell.
                    // advanceCursor(true) does no wrapping.
                    if (cellX == Board.form - 1 && cellY == Board.height - 1) {
                        animStep = 0;
                        endFlag = true;
                        setFlag(7, false);
                        if (Board.state == 0) {
                            int seconds = (int) (elapsedMillis / 1000L);
                            if (difficulty < 3) {
                                // Slot = difficulty + 3 * difficulty2, so difficulty 1 and
                                // difficulty2 2 give slot 7. Both must be 0..2 to stay inside the
                                // nine-entry arrays.
                                int slot = difficulty + 3 * difficulty2;
                                // The first play always sets the time, because the stored 0 could
                                // never be beaten.
                                if (seconds < bestTimeSec[slot] || playCounts[slot] == 0) {
                                    bestTimeSec[slot] = seconds;
                                }
                                if (challengeMode) {
                                    bestMoves[slot]++;
                                }
                                cellWords[slot] += seconds;
                                playCounts[slot]++;
                                if (score != 0) {
                                    // Running average with integer division: old 80, third play at
                                    // 50% gives (160 + 50) / 3 = 70.
                                    avgPercent[slot] = (avgPercent[slot] * (playCounts[slot] - 1)
                                            + collectedCount * 100 / score) / playCounts[slot];
                                }
                                bestMoves2[slot] = failCount;
                            }
                            msg = null;
                            if (challengeMode) {
                                // The indices difficulty2*3 + 0..2 are the three difficulty slots
                                // for this difficulty2. The award is given once, guarded by
                                // achievementMask.
                                if ((achievementMask & Board.flags[7 + difficulty2 + 1]) == 0
                                        && bestMoves[difficulty2 * 3] >= 1 && bestMoves[difficulty2 * 3 + 1] >= 1
                                        && bestMoves[difficulty2 * 3 + 2] >= 1) {
                                    msg = texts[174] + "^^" + texts[169 + difficulty2] + "^^" + texts[173] + ": "
                                            + texts[166 + difficulty2];
                                    achievementMask |= Board.flags[7 + difficulty2 + 1];
                                    sprites[3].setKind(difficulty2);
                                    sprites[3].moveTo(64, 66);
                                    sprites[3].visible = true;
                                }
                            } else if (difficulty < 4) {
                                int level;
                                // level uses difficulty*3 + difficulty2, unlike slot above.
                                // levelOrder[6] gets its message only the first time. Later runs
                                // fall into the loop, where that level never matches.
                                if ((level = difficulty * 3 + difficulty2) != levelOrder[6]
                                        || (achievementMask & Board.flags[7]) != 0) {
                                    for (int award = 0; award < 6; award++) {
                                        if ((achievementMask & Board.flags[award + 1]) == 0
                                                && level == levelOrder[award]) {
                                            achievementMask |= Board.flags[award + 1];
                                            // award 0..3 give letters 'D'..'G' after texts[106];
                                            // award 4 and 5 give 'A' and 'B' after texts[107].
                                            msg = texts[178] + "^^" + (7 + award < 11
                                                    ? texts[106] + " " + (char) (7 + award - 4 + 65)
                                                    : texts[107] + " " + (char) (7 + award - 11 + 65));
                                            break;
                                        }
                                    }
                                } else {
                                    achievementMask |= Board.flags[7];
                                    msg = texts[179];
                                }
                            }
                            saveGame(1);
                            saveGame(2);
                            needsRedraw = true;
                            setMode(512);
                            return;
                        }
                        dialogVisible = true;
                        setFlag(0, true);
                        setFlag(5, true);
                        accel = 0;
                        cellY = 0;
                        cellX = 0;
                        // Moves past every cell whose flag is 2, so play resumes on the first cell
                        // that is not a clue.
                        while (Board.cellFlags[accel] == 2) {
                            advanceCursor(true);
                        }
                        repositionView = true;
                        setMode(1);
                        return;
                    }
                    moveDx = 1;
                    advanceCursor(true);
                    return;
                }
            case 16:
                if ((pressedKeys & 0x140c) != 0 && frameCount > 1) {
                    if ((pressedKeys & 0x1008) != 0) {
                        pageIndex = (pageIndex + 1) % frameCount;
                    } else if ((pressedKeys & 0x404) != 0) {
                        // Adding frameCount keeps the result non-negative: page 0 steps back to
                        // frameCount - 1.
                        pageIndex = (pageIndex + frameCount - 1) % frameCount;
                    }
                    needsRedraw = true;
                    return;
                }
                if ((pressedKeys & 0x20000) != 0) {
                    setMode(1);
                    setFlag(0, true);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 32:
                if ((pressedKeys & 0x4103) != 0) {
                    cursorIndex = (cursorIndex + 1) % 2;
                    resultCode = 0;
                    showMessage(texts[91 + cursorIndex], 6);
                    infoText = texts[51] + ": " + bestScore + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^"
                            + texts[111] + " " + (cursorIndex == 0 ? 4 : 10);
                    return;
                }
                if ((pressedKeys & 0x80810) != 0) {
                    needsRedraw = true;
                    if (cursorIndex == 0) {
                        // The cost is 4 or 10, matching the figure shown in infoText. If the
                        // balance is too small, resultCode becomes -1 and nothing is spent.
                        if (bestScore - 4 < 0) {
                            resultCode = -1;
                        } else {
                            bestScore -= 4;
                            failCount++;
                            setMode(4);
                            setFlag(6, false);
                            setFlag(0, true);
                            setFlag(5, false);
                            setFlag(7, false);
                            playSound(3);
                        }
                    } else if (bestScore - 10 < 0) {
                        resultCode = -1;
                    } else {
                        bestScore -= 10;
                        failCount++;
                        setMode(8);
                        setFlag(6, false);
                        setFlag(0, false);
                        setFlag(5, false);
                        setFlag(7, false);
                        playSound(4);
                    }
                    if (resultCode == -1) {
                        showMessage(texts[52], 6);
                    }
                    highScore = 0;
                    checkStarted = false;
                    return;
                }
                if ((pressedKeys & 0x100000) != 0) {
                    setMode(previousMode);
                    setFlag(0, true);
                    setFlag(5, true);
                    commandCode = 27;
                    performAction(commandCode);
                    commandIssued = true;
                    return;
                }
                break;
            case 64:
                updateDialog();
                if ((pressedKeys & 0x80810) != 0) {
                    setMode(128);
                    loadStep = 0;
                    return;
                }
                if (pressedKeys == 1048576) {
                    setMode(1);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 128:
                // Validate the edited board, then let the solver run a few steps per frame
                switch (loadStep) {
                    case 0:
                        {
                            checkStarted = true;
                            savedTiles = new short[Board.cellCount];
                            savedFlags = new byte[Board.cellCount];
                            byte[] clueMask = new byte[Board.cellCount];
                            byte[] clueSums = new byte[Board.cellCount];
                            int sumCount = 0;
                            int emptyClues = 0;
                            // Each clue's across and down runs extend to the next clue or the
                            // board edge. A run of length 1, or a sum with no digit combination,
                            // marks the clue (5 across, 4 down) and fails the check. A clue with
                            // neither sum nor run is accepted.
                            for (int cell = 0; cell < Board.cellCount; cell++) {
                                int col = cell % Board.form;
                                int row = cell / Board.form;
                                if ((Board.cellFlags[cell] & 0xf) == 2) {
                                    applyCell(col, row, Board.cellValue[cell], 0);
                                    int downSum = Board.cellValue[cell] & 0xff;
                                    int acrossSum = (Board.cellValue[cell] & 0xff00) >> 8;
                                    if (Board.cellValue[cell] == 0) {
                                        emptyClues++;
                                    }
                                    int acrossLength = 0;
                                    for (int x = col + 1; x < Board.form
                                            && (Board.cellFlags[x + row * Board.form] & 0xf) != 2; x++) {
                                        acrossLength++;
                                    }
                                    if ((acrossSum != 0 || acrossLength != 0)
                                            && (Board.countCombinations(acrossSum, acrossLength) <= 0
                                            || acrossLength == 1)) {
                                        applyCell(col, row, 0, 5);
                                        resultCode = -1;
                                    }
                                    int downLength = 0;
                                    for (int y = row + 1; y < Board.height
                                            && (Board.cellFlags[col + y * Board.form] & 0xf) != 2; y++) {
                                        downLength++;
                                    }
                                    if ((downSum != 0 || downLength != 0)
                                            && (Board.countCombinations(downSum, downLength) <= 0
                                            || downLength == 1)) {
                                        applyCell(col, row, 0, 4);
                                        resultCode = -1;
                                    }
                                }
                            }
                            // A board made only of empty clues is rejected.
                            if (emptyClues == Board.cellCount) {
                                resultCode = -1;
                            }
                            // The snapshot is taken only when validation passed. Steps 2 and 3 put
                            // these arrays back into Board by reference, not by copy.
                            if (resultCode == 0) {
                                for (int cell = 0; cell < Board.cellCount; cell++) {
                                    savedTiles[cell] = Board.cellValue[cell];
                                    savedFlags[cell] = Board.cellFlags[cell];
                                    clueMask[cell] = (byte) ((Board.cellFlags[cell] & 0xf) == 2 ? 1 : 0);
                                    byte lowSum = (byte) (Board.cellValue[cell] & 0xff);
                                    byte highSum = (byte) (Board.cellValue[cell] >> 8 & 0xff);
                                    if (lowSum != 0) {
                                        clueSums[sumCount++] = lowSum;
                                    }
                                    if (highSum != 0) {
                                        clueSums[sumCount++] = highSum;
                                    }
                                }
                                if (resultCode == 0) {
                                    Board.prepareSolver(clueMask, clueSums);
                                }
                                if (resultCode != 0) {
                                    loadStep = 2;
                                    break;
                                }
                                // The solver runs only if Board reports the setup complete;
                                // otherwise the result is read at once.
                                if (Board.isComplete()) {
                                    loadStep = 1;
                                    break;
                                }
                                loadStep = 2;
                                break;
                            }
                            setMode(256);
                            break;
                        }
                    case 1:
                        // At most 20 solver steps per frame, so the cancel key is still read. If
                        // cancel arrives in the same frame the solver finishes, cancel wins.
                        for (int step = 0; step < 20; step++) {
                            if (Board.stepOnce()) {
                                loadStep++;
                                break;
                            }
                        }
                        if ((pressedKeys & 0x100000) != 0) {
                            loadStep = 3;
                        }
                        break;
                    case 2:
                        if (resultCode == 0) {
                            // resultLevel 0 gives -3; above 1 gives 1, or -4 when difficulty is 5;
                            // exactly 1 keeps 0.
                            if (Board.resultLevel == 0) {
                                resultCode = -3;
                            } else if (Board.resultLevel > 1) {
                                resultCode = difficulty == 5 ? -4 : 1;
                            }
                        }
                        // A negative result restores the board as it was before validation.
                        if (resultCode < 0) {
                            Board.cellValue = savedTiles;
                            Board.cellFlags = savedFlags;
                        }
                        setMode(256);
                        break;
                    case 3:
                        for (int cell = 0; cell < Board.cellCount; cell++) {
                            Board.cellInput[cell] = 0;
                        }
                        Board.cellValue = savedTiles;
                        Board.cellFlags = savedFlags;
                        setFlag(5, true);
                        setMode(1);
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 256:
                updateDialog();
                if ((pressedKeys & 0x80810) != 0) {
                    setFlag(5, Board.state != 0);
                    // A non-negative result outside difficulty 5 returns to editing with inputs
                    // cleared. Only resultCode 0 with difficulty 5 starts play as difficulty 6.
                    // Any other result clears inputs and targets.
                    if (resultCode >= 0 && difficulty != 5) {
                        for (int cell = 0; cell < Board.cellCount; cell++) {
                            Board.cellInput[cell] = 0;
                        }
                        Board.state = 0;
                        setMode(1);
                    } else if (resultCode == 0) {
                        difficulty = 6;
                        demoMode = false;
                        Board.restore(Board.cellTarget);
                        score = Board.scoreOf;
                        elapsedMillis = 0L;
                        elapsedSeconds = 0;
                        setMode(8);
                        setFlag(3, true);
                        setFlag(1, true);
                        setFlag(5, false);
                        endFlag = false;
                    } else {
                        for (int cell = 0; cell < Board.cellCount; cell++) {
                            Board.cellInput[cell] = 0;
                            Board.cellTarget[cell] = 0;
                        }
                        setMode(1);
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 512:
                if ((pressedKeys & 0x800) != 0) {
                    performAction(22);
                } else if ((heldKeys & 0x550f) != 0 && !optionA || (heldKeys & 0xf) != 0 && optionA) {
                    moveDy = 0;
                    moveDx = 0;
                    if ((heldKeys & 0x101) != 0 && scrollY2 - offsetY <= 3) {
                        moveDy = -1;
                    } else if ((heldKeys & 0x4002) != 0 && offsetY - scrollY2 <= 3) {
                        moveDy = 1;
                    } else if ((heldKeys & 0x404) != 0 && scrollX - offsetX <= 3) {
                        moveDx = -1;
                    } else if ((heldKeys & 0x1008) != 0 && offsetX - scrollX <= 3) {
                        moveDx = 1;
                    }
                    prevCursorX = cellX;
                    prevCursorY = cellY;
                    int left = scrollX2 + moveDx;
                    int top = scrollY + moveDy;
                    // Keeps a 10 by 8 window on the board. The upper clamp runs first, so a board
                    // narrower than 10 or shorter than 8 ends at 0.
                    if (left > Board.form - 10) {
                        left = Board.form - 10;
                    }
                    if (left < 0) {
                        left = 0;
                    }
                    if (top > Board.height - 8) {
                        top = Board.height - 8;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    // When moving right or down on a board larger than the window, the cursor goes
                    // to the far edge. For example, form 15, scrollX2 5, moveDx 1 give left 5 and
                    // cellX 14.
                    cellX = left + (moveDx > 0 && Board.form > 10 ? 9 : 0);
                    cellY = top + (moveDy > 0 && Board.height > 8 ? 7 : 0);
                    accel = cellY * Board.form + cellX;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    public final void applyCell(int x, int y, int value, int action) {
        int index = y * Board.form + x;
        int type = Board.cellFlags[index] & 0xf;
        // Clearing an ordinary cell that is already empty returns before anything is recorded for
        // undo or marked as changed.
        if (value == 0 && type != 1 && type != 2 && Board.cellInput[index] == 0 && action == 2) {
            return;
        }
        // Remember the previous content of the cell for undo
        if (unlockFlags[1] && (!unlockFlags[6] || digitIndex == 0)) {
            if (!unlockFlags[7]) {
                setFlag(7, true);
            }
            if (!unlockFlags[8]) {
                setFlag(8, true);
            }
            demoLimit = x;
            animFrame2 = y;
            switch (type) {
                case 1:
                    pendingKind = 1;
                    pendingValue = Board.cellValue[index];
                    break;
                case 3:
                case 4:
                    pendingKind = 3;
                    pendingValue = Board.cellInput[index];
                    break;
                default:
                    pendingKind = 2;
                    pendingValue = Board.cellInput[index];
                    break;
            }
        }
        boardChanged = true;
        // Only actions 2 and 3 reach the scoring check below. Any other action skips straight to
        // setCell.
        scoring: {
            switch (action) {
                case 2:
                    if (demoMode) {
                        Board.cellInput[index] = 0;
                        Board.cellFlags[index] = 0;
                        Board.markCell(accel);
                        // The break leaves the switch, not the labelled block. A cell that held a
                        // value goes on to scoring and setCell with action 0; otherwise the method
                        // returns without calling setCell.
                        if (Board.cellValue[index] != 0 && pressedKeys != 65536) {
                            Board.cellValue[index] = 0;
                            action = 0;
                            break;
                        }
                        Board.cellValue[index] = 0;
                        return;
                    }
                    break;
                case 3:
                    break;
                default:
                    break scoring;
            }
            // The values -1 (used by the sweep in mode 8) and 0 never score. The cell's bit is set
            // even for a wrong value, so a later correct entry in the same cell is not counted.
            if (value != -1 && value != 0) {
                // Word index/32, bit index%32: index 37 uses scoredCells[1], bit 5. With four
                // words, only indices 0 to 127 fit.
                if (Board.cellTarget[index] == value && (scoredCells[index / 32] & 1 << index % 32) == 0) {
                    collectedCount++;
                }
                scoredCells[index / 32] |= 1 << index % 32;
                Board.cellValue[index] = 0;
            }
        }
        Board.setCell(x, y, value, action);
        // When Board.state is 0, flag 5 is cleared after every change.
        if (Board.state == 0) {
            setFlag(5, false);
        }
        if (difficulty == 3) {
            actionDone = false;
        }
    }

    public final int advanceCursor(boolean sequential) {
        prevCursorX = cellX;
        prevCursorY = cellY;
        if (sequential) {
            accel++;
            cellX = accel % Board.form;
            cellY = accel / Board.form;
        } else {
            // Adding form before the modulo keeps a step left from column 0 inside the row: with
            // form 9, column 0 moves to 8.
            cellX = (cellX + moveDx + Board.form) % Board.form;
            cellY = (cellY + moveDy + Board.height) % Board.height;
            accel = cellY * Board.form + cellX;
        }
        return accel;
    }

    public final void showCursorIcon(int kind, boolean visible) {
        sprites[1].kind = -1;
        sprites[1].visible = visible;
        sprites[1].setKind(kind);
        sprites[1].moveTo(countdown, blinkTimer);
        switch (kind) {
            case 1:
                // Kind 1 plays sound 8 on a cell with flag 0, and 7 otherwise.
                playSound(Board.cellFlags[accel] == 0 ? 8 : 7);
                return;
            case 2:
                playSound(9);
                return;
            case 3:
                playSound(6);
                break;
            default:
                break;
        }
    }
}
