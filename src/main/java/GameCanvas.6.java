import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. This part holds the drawing of the score dialog, the about screen and the
// board's scroll bars, the scroll and cursor logic, and the transitions between game states.
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
			10920881, 3117567, 10132122, 8124919};
	public static final int[] orangePalette = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
			16758278, 16762370};
	public static long elapsedMillis;
	public static Graphics screenGraphics;
	public static Image boardImage;
	public static Graphics altGraphics;
	public static Image backBuffer2;
	public static Image screenImage;
	public static Graphics bufferGraphics;
	public int setupStep;
	public byte stateCode;
	public int commandValue;
	public static TextFont[] fonts = new TextFont[11];
	public static Sprite[] sprites = new Sprite[11];
	public static InputStream resourceStream;
	public static int tick;
	public String[] texts;
	public static final int[] pastelPalette = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238,
			16379894, 14480125, 15462138, 14810804, 15070207, 16446969};
	public static boolean needsRepaint;
	public static boolean dialogVisible;
	public static boolean paused;
	public static boolean soundOn;
	public static boolean running;
	public int[] counts = {0, 0, 0, 0};
	public int score;
	public int collectedCount;
	public int failCount;
	public int[] history = new int[9];
	public int[] winCounts = new int[9];
	public int[] levelRecords = new int[9];
	public static boolean inGame;
	public byte lastKey = -1;
	public int selectedItem;
	public byte pressedKey;
	public byte heldKey;
	public byte inputAction;
	public int hiddenOption;
	public int packedCounter;
	public int direction = 1;
	public String pageText;
	public int[] lineStarts;
	public int lineCount;
	public int[] lineY;
	public static int difficulty;
	public static int difficulty2;
	public short[] columnX;
	public short[] rowY;
	public int canvasWidth;
	public int canvasHeight;
	public int boardX;
	public int boardY;
	public static int currentMode;
	public static int previousMode;
	public static int blinkPhase;
	public static boolean gameOver;
	public static boolean endFlag;
	public static boolean demoMode;
	public static boolean noAssist;
	public static boolean firstRun = true;
	public static int cursorX;
	public static int cursorY;
	public static int accel;
	public static int prevCursorX;
	public static int prevCursorY;
	public static int minRow;
	public static int jumpCount;
	public static int minCol;
	public static int animTicks;
	public static int animMax;
	public static int animPhase;
	public static int animDelay;
	public static int animTimer;
	public static int animStep;
	public static int resultCode;
	public static int bestScore;
	public int cursorIndex;
	public int animFrame2;
	public int selection;
	public static int countdown;
	public static int blinkTimer;
	public static boolean boardDirty;
	public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};
	public boolean hasHScroll = false;
	public boolean hasVScroll = false;
	public int scrollX2 = 0;
	public int scrollY = 0;
	public int scrollX = 0;
	public int scrollY2 = 0;
	public int boardWidthPx;
	public int boardHeightPx;
	public byte dirtyBits = 0;
	public boolean menuVisible;
	public int offsetX = 0;
	public int offsetY = 0;
	public int hintCount;
	public int moveLimit;
	public int pendingKind;
	public int pendingValue;
	public int pageIndex;
	public int frameCount;
	public short[] melodyA;
	public short[] colData;
	public String infoText;
	public String caption;
	public int textIndex;
	private static int[] idxTableA;
	private static int[] idxTableB;
	private static int[] idxTableC;
	private static int[] idxTableD;
	public int repeatCount;
	public static boolean boardChanged;
	public boolean dirty;
	public boolean isEnding;
	public static int elapsedSeconds;
	public static int keyMask = 0;

	public final void drawScoreDialog() {
		// infoText is rebuilt only while the dialog is being fully redrawn.
		if (dialogVisible) {
			infoText = texts[51] + ": " + bestScore + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " "
					+ (cursorIndex == 0 ? 4 : 10);
			caption = null;
		}

		drawTextBox(5, 2, 118, 38, 2);
		screenGraphics.setColor(16677665);
		// The highlight for row 0 spans y 52..65 and each following row is 10 px lower.
		screenGraphics.fillRect(0, 66 + cursorIndex * 10 - 14, 11, 14);

		fonts[7].setColorIndex(0);
		fonts[7].drawString(screenGraphics, infoText, 4, 48, 20);
		sprites[1].setAnimation(0, 0, 0, true);
		screenGraphics.setColor(12337664);
		fillBox(screenGraphics, 0, 106, 128, 10);
		screenGraphics.setColor(colorPalette[0]);
		screenGraphics.drawLine(0, 106, 128, 106);
		fonts[7].setColorIndex(0);
		fonts[7].drawString(screenGraphics, texts[94], 64, 111, 3);
		fonts[1].drawSymbol(screenGraphics, 30, 120, 115);
	}

	public final void drawAboutScreen() {
		if (dialogVisible) {
			screenGraphics.setClip(0, 0, 128, 116);
			screenGraphics.setColor(12337664);
			screenGraphics.fillRect(0, 0, 128, 116);
			drawLabels(screenGraphics, null, texts[0], null, 0);
			drawLabels(screenGraphics, fonts[7], null, texts[204], 0);
		}

		// The first call only resets to page 0 and asks for a repaint; drawing starts on the next
		// call.
		switch (packedCounter) {
		case 0:
			packedCounter++;
			direction = 0;
			needsRepaint = true;
			return;
		case 1:
			if (dialogVisible) {
				if (direction == 0) {
					int hashPos;
					// Page 0 replaces the first '#' with a fixed string; if there is none, the
					// previous pageText is drawn.
					if ((hashPos = texts[180].indexOf("#")) >= 0) {
						pageText = texts[180].substring(0, hashPos) + "1.0.5" + texts[180].substring(hashPos + 1);
					}

					fonts[7].drawText(screenGraphics, pageText, 64, 58, 3);
				} else {
					pageText = texts[180 + direction];
					// Split the page into lines at '^'; each entry is a (type, start, end) triple,
					// type 0 lines are drawn underlined.
					lineStarts = new int[30];
					int textLength = pageText.length();
					int last = 1;
					boolean plain = true;
					lineStarts[0] = 0;
					lineStarts[1] = 1;
					for (int pos = 0; pos < textLength; pos++) {
						if (pageText.charAt(pos) != 94) {
							continue;
						}

						if (pageText.charAt(pos - 1) != 94) {
							if (pageText.charAt(pos - 1) == 96) {
								plain = false;
								lineStarts[++last] = pos - 1;
							} else {
								lineStarts[++last] = pos;
							}
						}

						if (pageText.charAt(pos + 1) != 94) {
							if (plain || pageText.charAt(pos + 1) == 96) {
								lineStarts[++last] = 0;
								if (plain) {
									lineStarts[++last] = pos + 1;
								} else {
									plain = true;
									lineStarts[++last] = pos + 2;
								}
							} else {
								lineStarts[++last] = 1;
								lineStarts[++last] = pos + 1;
							}
						}
					}

					lineStarts[++last] = pageText.length();
					lineY = new int[last];
					int totalHeight = 0;
					lineCount = 0;
					// Line advance depends on this line's type and the next one's. Type 0 before
					// type 0 adds 12, type 0 before anything else adds 15, type 1 before type 0
					// adds 18, and type 1 otherwise adds 12.
					for (int entry = 0; entry < last; entry += 3) {
						pageText.substring(lineStarts[entry + 1], lineStarts[entry + 2]);
						if (lineStarts[entry] == 0) {
							lineY[lineCount] = totalHeight;
							lineCount++;
							if (entry + 3 < last && lineStarts[entry + 3] == 0) {
								totalHeight += 11 + 1;
							} else {
								totalHeight += 14 + 1;
							}
						} else {
							lineY[lineCount] = totalHeight;
							lineCount++;
							if (entry + 3 < last && lineStarts[entry + 3] == 0) {
								totalHeight += 11 + 7;
							} else {
								totalHeight += 11 + 1;
							}
						}
					}

					// Drop the last line's advance so the block is centred on y 58. Three type 0
					// lines give 12+12+15-12 = 27, so the first is drawn at 58-13 = 45.
					totalHeight -= 11 + 1;
					screenGraphics.setColor(16777215);
					for (int line = 0; line < lineCount; line++) {
						String lineText = pageText.substring(lineStarts[line * 3 + 1], lineStarts[line * 3 + 2]);
						if (lineStarts[line * 3] == 0) {
							fonts[7].measure(lineText);
							int width = TextFont.lastWidth;
							// The underline sits one pixel below the line's y and spans the
							// measured width centred on x 64.
							screenGraphics.drawLine(64 - (width + 1) / 2 - 1, 58 - totalHeight / 2 + lineY[line] + 1,
									64 + width / 2, 58 - totalHeight / 2 + lineY[line] + 1);
						}

						fonts[7].drawString(screenGraphics, lineText, 64, 58 - totalHeight / 2 + lineY[line], 33);
					}
				}
			}

			if ((keyMask & 0x80810) != 0) {
				// Pages cycle 0..10: page 0 is built from texts[180], pages 1..10 are
				// texts[181..190].
				direction = (direction + 1) % 11;
				needsRepaint = true;
			}
			break;
		default:
			break;
		}
	}

	public final void releaseAboutScreen() {
		lineStarts = null;
		lineY = null;
		System.gc();
	}

	/**
	 * Runs one loading step per call so the work is spread over frames. setupStep always advances,
	 * and any step outside 3..10 leaves setup through setState.
	 */
	public final void advanceSetup(boolean lastDown) {
		switch (setupStep) {
		case 3:
			break;
		case 4:
			resetGame();
			// Difficulty 6 is only an entry value; it turns into difficulty 5 in demo mode.
			if (difficulty == 6 && lastDown) {
				difficulty = 5;
				demoMode = true;
			}
			break;
		case 5:
			backBuffer2 = loadBackground(pickNextState());
			break;
		case 6:
			loadSlot(4, "/win.dat", 0 + lastKey * 2);
			sprites[4].looping = true;
			sprites[4].setFrame(0);
			sprites[4].setPosition(64, 58);
			break;
		case 7:
			loadSlotPacked(9, 1095761920, "/res.dat", 8);
			loadSlotPacked(7, 1074266112, "/res.dat", 10);
			fonts[8] = fonts[7];
			if (demoMode && lastDown) {
				setState(38);
			}
			break;
		case 8:
			if (lastDown) {
				if (difficulty >= 4) {
					Board.reset();

					// Border layout: corner 0, top-row cells hold a value in the low byte,
					// left-column cells hold one shifted into the second byte.
					setCell(0, 0, 0, 0);
					for (int col = 1; col < Board.width; col++) {
						setCell(col, 0, sumDescending(Board.height), 0);
					}

					for (int row = 1; row < Board.height; row++) {
						setCell(0, row, sumDescending(Board.width) << 8, 0);
					}
				} else {
					Board.generate();
					score = Board.puzzleType;

					if (firstRun) {
						// Reveal some cells in advance while the player has few wins on this level.
						int extra = 0;
						// Pairs of counts per difficulty2, which must be 0..2. Fewer than 5 wins
						// on the level reveals the first count, 5..9 wins the second, and 10 or
						// more none.
						int[] extraCells = {5, 2, 8, 4, 11, 6};
						if (difficulty <= 2 && !noAssist) {
							// Level index 0..8 matches the 9-entry history, winCounts and
							// levelRecords arrays.
							int level = difficulty + 3 * difficulty2;
							if (winCounts[level] < 5) {
								extra = extraCells[difficulty2 * 2];
							} else if (winCounts[level] < 10) {
								extra = extraCells[difficulty2 * 2 + 1];
							}

							for (int count = 0; count < extra; count++) {
								pickRandomCell();
							}

							if (extra > 0) {
								Board.refresh();
								setFlag(7, false);
								setFlag(8, false);
							}
						}
					}
				}

				// Difficulties 4 and 6 keep the previous bestScore.
				switch (difficulty) {
				case 0:
				case 5:
					bestScore = 40;
					break;
				case 1:
					bestScore = 20;
					break;
				case 2:
					bestScore = 10;
					break;
				case 3:
					bestScore = 100;
					break;
				default:
					break;
				}

				if (difficulty < 3) {
					history[difficulty + 3 * difficulty2]++;
				}

				saveGame(2);
			} else {
				Board.reset();
				loadGameSlot(2);
				if (!demoMode && Board.filledCount > 0) {
					Board.refresh();
				}
			}

			prevCursorY = 0;
			prevCursorX = 0;

			initLayout();

			scrollX2 = 0;
			scrollX = 0;
			scrollY = 0;
			scrollY2 = 0;
			offsetX = 0;
			offsetY = 0;

			boardImage = Image.createImage(canvasWidth, canvasHeight);
			altGraphics = boardImage.getGraphics();
			break;
		case 9:
			render(true);

			accel = 0;
			cursorY = 0;
			cursorX = 0;
			// Skips cells of value 2 from the top-left. If every cell is skipped, the cursor
			// returns to the origin.
			while ((accel < Board.width * Board.height) && (Board.cells[cursorY * Board.width + cursorX] == 2)) {
				advanceCursor(true);
			}

			if (accel >= Board.width * Board.height) {
				accel = 0;
				cursorY = 0;
				cursorX = 0;
			}

			updateWordRange();
			break;
		case 10:
			if (difficulty == 3) {
				setMode(0x400);
				setFlag(0, false);
				setFlag(2, false);
				setFlag(3, false);
				setFlag(4, false);
				setFlag(5, true);
				setFlag(1, false);
				boardDirty = false;
				isEnding = false;
				// The text index comes from the top byte of hiddenOption.
				showMessage(texts[hiddenOption >> 24 & 0xff], 4);
				infoText = null;
				caption = null;
			} else {
				setMode(1);
				setFlag(0, true);
				setFlag(2, true);
				setFlag(3, true);
				setFlag(4, true);
				setFlag(5, true);
				setFlag(1, !demoMode);
				boardDirty = true;
				isEnding = true;
			}

			elapsedSeconds = (int) (elapsedMillis / 1000L);
			setSpriteState(0, true);
			boardChanged = true;
			break;
		default:
			if (difficulty >= 4) {
				setState(20);
			} else {
				setState(16);
			}
			break;
		}

		setupStep++;
		needsRepaint = true;
	}

	public final void resetGame() {
		boardImage = null;
		altGraphics = null;
		backBuffer2 = null;

		if (fonts[4] != null) {
			fonts[4].release();
			fonts[4] = null;
		}
		if (sprites[4] != null) {
			sprites[4].image = null;
			sprites[4] = null;
		}

		idxTableA = null;
		idxTableB = null;
		idxTableC = null;
		idxTableD = null;

		accel = 0;
		cursorY = 0;
		cursorX = 0;
		animStep = 0;
		score = 0;
		counts[3] = 0;
		counts[2] = 0;
		counts[1] = 0;
		counts[0] = 0;
		failCount = 0;
		collectedCount = 0;

		dirty = false;
		gameOver = false;
		elapsedMillis = 0L;
		elapsedSeconds = 0;

		pendingKind = 0;
		pendingValue = 0;
		moveLimit = 0;
		hintCount = 0;
		setFlag(7, false);
		setFlag(8, false);
		setFlag(6, false);
		setFlag(1, false);

		Board.dispose();

		inGame = false;
		endFlag = false;

		// Collect after dropping the images, sprite and tables so the memory is free before the
		// next loads.
		System.gc();
	}

	public final void updateScroll() {
		// scrollX and scrollY2 are pixel offsets that slide 3 px per call toward offsetX and
		// offsetY, clamped so they never overshoot. Bit 1 marks horizontal motion and bit 2
		// vertical, so drawScrollBars redraws only the bar that moved.
		if (menuVisible) {
			dirtyBits = (byte) (scrollX != offsetX ? 1 : 0);
			dirtyBits |= (byte) (scrollY2 != offsetY ? 2 : 0);

			if (scrollX != offsetX) {
				if (scrollX > offsetX) {
					scrollX -= 3;
					if (scrollX < offsetX) {
						scrollX = offsetX;
					}
				} else {
					scrollX += 3;
					if (scrollX > offsetX) {
						scrollX = offsetX;
					}
				}
			}

			if (scrollY2 != offsetY) {
				if (scrollY2 > offsetY) {
					scrollY2 -= 3;
					if (scrollY2 < offsetY) {
						scrollY2 = offsetY;
					}
				} else {
					scrollY2 += 3;
					if (scrollY2 > offsetY) {
						scrollY2 = offsetY;
					}
				}
			}

			if (scrollX == offsetX && scrollY2 == offsetY) {
				menuVisible = false;
			}
		}

		int oldScrollX2 = scrollX2;
		int oldScrollY = scrollY;
		// Follow only the cursor instead of the whole word under it.
		int followCursor = (((Board.cells[accel] & 15) == 2 || demoMode) || currentMode == 512) ? 1 : 0;

		if (currentMode == 8) {
			followCursor = 1;
		}

		int rangeStart;
		int rangeEnd;
		// Rows: keep rangeStart..rangeEnd inside an 8-row window, with 12 px cells. If the word
		// starts more than 7 rows above the cursor, only the cursor counts. A longer range is cut
		// to 8 rows but always keeps the cursor. Example: a range of rows 3..8 with scrollY 0
		// moves scrollY to 1, so offsetY becomes 12.
		if (hasHScroll) {
			rangeStart = followCursor != 0 ? cursorY : minCol - 1;
			rangeEnd = cursorY;
			if (cursorY - rangeStart > 7) {
				rangeStart = cursorY;
			} else {
				rangeEnd = followCursor != 0 ? cursorY : (minCol - 1 + Board.words[Board.downWord[accel]].length);
			}

			if (rangeEnd - rangeStart > 7) {
				rangeEnd = rangeStart + 8 - 1;
				if (cursorY > rangeEnd) {
					rangeEnd = cursorY;
				}
			}

			if (scrollY > rangeStart) {
				scrollY = rangeStart;
			}

			if (scrollY + 8 - 1 < rangeEnd) {
				scrollY = rangeEnd - 8 + 1;
			}
		}

		// Same for columns with a 10-column window, using the across word.
		if (hasVScroll) {
			rangeStart = followCursor != 0 ? cursorX : minRow - 1;
			rangeEnd = cursorX;
			if (cursorX - rangeStart > 9) {
				rangeStart = cursorX;
			} else {
				rangeEnd = followCursor != 0 ? cursorX : (minRow - 1 + Board.words[Board.acrossWord[accel]].length);
			}

			if (rangeEnd - rangeStart > 9) {
				rangeEnd = rangeStart + 10 - 1;
				if (cursorX > rangeEnd) {
					rangeEnd = cursorX;
				}
			}

			if (scrollX2 > rangeStart) {
				scrollX2 = rangeStart;
			}

			if (scrollX2 + 10 - 1 < rangeEnd) {
				scrollX2 = rangeEnd - 10 + 1;
			}
		}

		if (oldScrollX2 != scrollX2 || oldScrollY != scrollY) {
			offsetX = scrollX2 * 12;
			offsetY = scrollY * 12;

			dirtyBits = (byte) (scrollX != offsetX ? 1 : 0);
			dirtyBits |= (byte) (scrollY2 != offsetY ? 2 : 0);

			// animStep 2, set by mode 8, jumps straight to the target with no slide.
			if (animStep == 2) {
				menuVisible = false;
				scrollX = offsetX;
				scrollY2 = offsetY;
			} else {
				menuVisible = true;
			}
		}
	}

	public final void drawScrollBars() {
		int x;
		int y;
		int x1;
		int y1;
		int white = 0xFFFFFF;
		int gray = 0x808080;
		int black = 0x000000;
		// Redraw only a bar whose axis moved, or everything while the dialog is drawn; dirtyBits
		// is cleared afterwards.
		if (hasHScroll && ((dirtyBits & 2) != 0 || dialogVisible)) {
			x = boardX + boardWidthPx;
			if (hasVScroll) {
				x++;
			}

			y = boardY + 1;
			x1 = x + 4 - 1;
			y1 = y + 97;

			screenGraphics.setClip(x, y, x1 - x, y - y1);
			drawBackground();

			screenGraphics.setClip(0, 0, 128, 116);
			screenGraphics.setColor(black);
			screenGraphics.drawLine(x, y + 1, x, y1 - 1);
			screenGraphics.drawLine(x1, y + 1, x1, y1 - 1);
			screenGraphics.drawLine(x + 1, y, x1 - 1, y);
			screenGraphics.drawLine(x + 1, y1, x1 - 1, y1);

			screenGraphics.setColor(gray);
			screenGraphics.drawLine(x + 1, y + 1, x + 1, y1 - 1);
			screenGraphics.drawLine(x + 2, y + 1, x + 2, y1 - 1);

			// Maps the vertical pixel scroll onto a 45 px travel for a 50 px thumb, which with the
			// borders fills the 97 px track. With a height of 16, the largest scrollY2 is 96 and
			// gives offset 45. Board.height must exceed 8 here, or this divides by zero.
			int thumb = y + 1 + scrollY2 * 45 / ((Board.height - 8) * 12);
			screenGraphics.setColor(white);
			screenGraphics.drawLine(x + 1, thumb, x + 1, thumb + 50);
			screenGraphics.drawLine(x + 2, thumb, x + 2, thumb + 50);
			screenGraphics.setColor(black);
			screenGraphics.drawLine(x + 1, thumb, x + 4 - 2, thumb);
			screenGraphics.drawLine(x + 1, thumb + 2, x + 4 - 2, thumb + 2);
			screenGraphics.drawLine(x + 1, thumb + 50, x + 4 - 2, thumb + 50);
			screenGraphics.drawLine(x + 1, thumb + 50 - 2, x + 4 - 2, thumb + 50 - 2);
		}

		if (hasVScroll && ((dirtyBits & 1) != 0 || dialogVisible)) {
			x = boardX + 1;
			y = boardY + boardHeightPx;
			if (hasHScroll) {
				y++;
			}

			x1 = x + 121;
			y1 = y + 4 - 1;

			screenGraphics.setClip(x, y, x1 - x, y - y1);
			drawBackground();

			screenGraphics.setClip(0, 0, 128, 116);
			screenGraphics.setColor(black);
			screenGraphics.drawLine(x + 1, y, x1 - 1, y);
			screenGraphics.drawLine(x + 1, y1, x1 - 1, y1);
			screenGraphics.drawLine(x, y + 1, x, y1 - 1);
			screenGraphics.drawLine(x1, y + 1, x1, y1 - 1);

			screenGraphics.setColor(gray);
			screenGraphics.drawLine(x + 1, y + 1, x1 - 1, y + 1);
			screenGraphics.drawLine(x + 1, y + 2, x1 - 1, y + 2);

			// Same mapping for the horizontal bar: 69 px travel plus a 50 px thumb fills the 121
			// px track. Board.width must exceed 10.
			int thumb = x + 1 + scrollX * 69 / ((Board.width - 10) * 12);
			screenGraphics.setColor(white);
			screenGraphics.drawLine(thumb, y + 1, thumb + 50, y + 1);
			screenGraphics.drawLine(thumb, y + 2, thumb + 50, y + 2);
			screenGraphics.setColor(black);
			screenGraphics.drawLine(thumb, y + 1, thumb, y + 4 - 2);
			screenGraphics.drawLine(thumb + 2, y + 1, thumb + 2, y + 4 - 2);
			screenGraphics.drawLine(thumb + 50, y + 1, thumb + 50, y + 4 - 2);
			screenGraphics.drawLine(thumb + 50 - 2, y + 1, thumb + 50 - 2, y + 4 - 2);
		}

		dirtyBits = 0;
	}

	/**
	 * Index must be 0..8. Any call marks the state dirty. Setting flag 7 also clears flag 8,
	 * whatever the value.
	 */
	public final void setFlag(int index, boolean value) {
		dirty = true;
		unlockFlags[index] = value;
		if (index == 6) {
			blinkPhase = 0;
			return;
		}
		if (index == 7) {
			unlockFlags[8] = false;
		}
	}

	public final int pickRandomCell() {
		int cell;
		int kind;
		do {
			cell = randomBelow(Board.cellCount);
			kind = Board.cells[cell] & 15;
		} while (Board.puzzleType == 0 ? kind == 2 || kind == 3 : kind == 2 || Board.marks[cell] != 0);
		// Cell index to coordinates: with width 10, cell 23 is column 3, row 2.
		setCell(cell % Board.width, cell / Board.width, Board.solution[cell], 3);
		return cell;
	}

	public final void setMode(int mode) {
		// Modes are single bits; the old one is kept in previousMode.
		previousMode = currentMode;
		currentMode = mode;

		switch (currentMode) {
		case 1:
			// For difficulty 3 this needs inputAction of at least 81; difficulty 5 never sets it.
			if (difficulty != 5 && (difficulty != 3 || inputAction >= 81)) {
				isEnding = true;
			}
			cursorIndex = 0;
			animTimer = 0;
			animDelay = 0;
			countdown = columnX[cursorX];
			blinkTimer = rowY[cursorY];
			sprites[1].setPosition(countdown, blinkTimer);
			updateWordRange();
			return;

		case 2:
			updateWordRange();
			selection = 3;
			return;

		case 4: {
			boardChanged = true;
			gameOver = false;

			animStep = 1;
			int cell = pickRandomCell();
			// Mode 4 reveals one random cell and moves the cursor there, remembering where it was.
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			cursorX = cell % Board.width;
			cursorY = cell / Board.width;

			updateWordRange();
			animFrame2 = 28;
			setSpriteState(0, true);
			return;
		}

		case 8:
			boardChanged = true;
			gameOver = false;
			animStep = 2;

			prevCursorX = cursorX;
			prevCursorY = cursorY;
			accel = 0;
			cursorY = 0;
			cursorX = 0;

			boardDirty = false;
			setFlag(0, false);
			setFlag(5, Board.revealCount != 0);
			setSpriteState(0, true);
			return;

		case 16:
			if (difficulty != 3 || inputAction >= 81) {
				isEnding = true;
			}

			melodyA = Board.wordAt(animMax, jumpCount - minRow + 1);
			colData = Board.wordAt(animPhase, animTicks - minCol + 1);

			// Pages of three entries, rounded up: lengths 5 and 4 give (9-1)/3+1 = 3 pages.
			frameCount = (melodyA.length + colData.length - 1) / 3 + 1;
			pageIndex = 0;

			dialogVisible = true;
			setFlag(0, false);
			return;

		case 32:
			resultCode = 0;
			isEnding = false;
			infoText = texts[51] + ": " + bestScore + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " "
					+ (cursorIndex == 0 ? 4 : 10);
			caption = null;
			showMessage(texts[91 + cursorIndex], 6);
			needsRepaint = true;
			return;

		case 64:
			setFlag(5, false);
			resultCode = 0;
			showMessage(texts[difficulty == 5 ? 162 : 114], 6);
			infoText = null;
			caption = null;
			needsRepaint = true;
			return;

		case 128:
			textIndex = 1000;
			showMessage(texts[117], 6);
			infoText = texts[118];
			needsRepaint = true;
			return;

		case 256:
			infoText = null;
			switch (resultCode) {
			case -4:
				showMessage(texts[123], 6);
				return;

			case -3:
				showMessage(texts[124], 6);
				return;

			case -2:
			case -1:
				showMessage(texts[115], 6);
				infoText = texts[116];
				return;

			case 1:
				showMessage(texts[119], 6);
				return;

			default:
				showMessage(texts[122], 6);
				return;
			}

		case 512:
			playSound(0);
			break;

		default:
			break;
		}
	}
}
