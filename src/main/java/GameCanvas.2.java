import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. This part holds the screen state machine and the helpers that draw
// the soft-key labels and the loading progress bar.
public final class GameCanvas extends Canvas implements Runnable
{

	public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
		10132122, 8124919};
	public static final int[] highlightColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
		16762370};
	public static long frameTicks;
	public static long elapsedMillis;
	public static Graphics screenGraphics;
	public static Image backBuffer2;
	public static int counter = 0;
	private static int pendingIndex = -1;
	public int setupStep;
	public byte phase;
	public int animFrame;
	public static TextFont[] fonts = new TextFont[11];
	public static Sprite[] sprites = new Sprite[11];
	public static InputStream resourceStream;
	public String[] texts;
	public static final int[] bgColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
		14480125, 15462138, 14810804, 15070207, 16446969};
	public int scrollOffset;
	public static int currentState;
	public static int keyCode;
	public static boolean needsRedraw;
	public static boolean dialogVisible;
	public static boolean keyHandled;
	public static boolean savedGameAvailable;
	public static boolean busy;
	public int[] counters = {0, 0, 0, 0};
	public int score;
	public int collectedCount;
	public int failCount;
	public int[] recordTimes = new int[9];
	public int[] recordScores = new int[9];
	public static boolean inGame;
	public static boolean paused2;
	public byte lastKey = -1;
	public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};
	public static final int[] timeLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
	public static boolean fastForward;
	public static boolean loadDone;
	public int currentAction;
	public byte cursor;
	public byte itemCount;
	public byte bitFieldB;
	public int firstLine;
	public int itemBase;
	public byte bitFieldD;
	public byte bitFieldE;
	public byte bitFieldF;
	public byte subState;
	public byte inputAction;
	public boolean suspended;
	public static int difficulty;
	public static int difficulty2;
	public int itemIndex;
	public static int currentMode;
	public static boolean demoMode;
	public static boolean challengeMode;
	public static int animStep;
	public static int bestScore;
	public int cursorIndex;
	public static boolean[] unlockFlags = {false, false, false, false, false, false, false, false, false};
	public int keyState;
	public String infoText;
	public String messageText;
	public String caption;
	public static long lastSaveTime;
	public boolean autoSavePending;
	public static int fadeLevel;
	public static int keyMask = 0;
	public static boolean keyRepeatActive;

	public final void updateState2() throws Exception
	{
		// A redraw request becomes dialogVisible for this pass only. Line 706 clears it, so
		// full-screen backgrounds are painted once per request, not every frame.
		if (needsRedraw)
		{
			needsRedraw = false;
			dialogVisible = true;
		}
		switch (currentState)
		{
			case 0:
				fadeLevel = -1;
			  setState(1);
			  break; 
		  case 1:
			  loadSlot(0, "/res.dat", 0);
			  (sprites)[0].setPosition(64, 58);
			  setState(2);
			  setupStep = 0;
			  needsRedraw = true;
			  break;
		 case 2:
			 (screenGraphics).setColor(0);
			 screenGraphics.fillRect(0, 0, 128, 116);
			 (sprites)[0].play(0, 0, 0, true);
			 if ((sprites)[0].done)
			 {
				 (fonts)[0].drawIcon(screenGraphics, 40, 64, 58);
				 stepSetup();
				 // The slot and game loads run only after the splash animation has finished and
				 // setupStep has reached 3.
				 if(setupStep >= 3)
				 {
					 loadGameSlot(0);
					 loadGameSlot(1);
					 loadGame();
					 setupStep = 3;
					 this.setState(3);
				 }
			 }
			 break;
		case 3:
			 // Splash font and sprite references are dropped before System.gc() so their images
			 // can be reclaimed before texts load.
			 if (fonts[0] != null)
			 {
				 fonts[0].release();
				 fonts[0] = null;
			 }
			 if (sprites[0] != null)
			 {
				 (sprites)[0].image = null;
				 sprites[0] = null;
			 }
			 System.gc();
			 // A negative lastKey means no language chosen yet. The first two locale letters,
			 // uppercased, are matched against languageCodes.
			 paused2 = lastKey < 0;
			 String s;
			 if (lastKey < 0 && (s = System.getProperty("microedition.locale")) != null && s.length() >= 2)
			 {
				 String s1 = s.substring(0, 2).toUpperCase();
				 for (byte byte0 = 0; byte0 < (languageCodes).length; byte0++)
				 {
					 if (!s1.equals(languageCodes[byte0]))
					 {
						 continue;
					 }
					 lastKey = byte0;
					 break;
				 }
			 }		
			// If no locale matched, the language menu (state 4) opens. Otherwise the detected
			// index is saved and the menu is skipped.
			if(lastKey < 0)
			{
				lastKey = 0;
				this.setState(4);
			} else
			{
				this.setState(7);
				saveGame(0);
			}
			loadTexts("/text.dat", true);
			break;

		case 4:
			 cursor = 0;
			 firstLine = 136;
			 currentAction = packedTable[firstLine];
			 // Packed menu word layout: bits 24-31 hold the first item index and bits 20-23 hold
			 // the item count.
			 itemCount = (byte)(currentAction >> 20 & 0xf);
			 itemBase = currentAction >> 24 & 0xff;
			 needsRedraw = true;
			 setState(5);
			 break;
	   case 5:
			 if((keyMask & 0x80810) != 0)
			 {
				 lastKey = cursor;
				 saveGame(0);
				 loadTexts("/text.dat", true);
				 setState(6);
			 } else
			 {
				processInput();
				 drawItemList();
			} 
		break;

	case 6:
		 setState(7);
		 break;

	case 7:
		 setState(8);
		 needsRedraw = true;
		 break;
	case 8:
		if(dialogVisible)
		{
			 (screenGraphics).setColor(12337664);
			 screenGraphics.fillRect(0, 0, 128, 116);
			(fonts)[7].drawString(screenGraphics, (texts)[2], 64, 58, 33);
			this.drawLabels(screenGraphics, (fonts)[7], (texts)[12], (texts)[11], 0);
		}else
			if ((keyMask & 0x100000) != 0)
			 {
				 fastForward = false;
				 setState(9);
			}else
			 if ((keyMask & 0x80810) != 0)
				{
					fastForward = true;
					setState(9);
				}
				break;
	case 9:
				setState(10);
				break;

			case 10:
				// On the first pass setupStep is at most 3, so the loading screen (state 11) runs.
				// Once loading has advanced the step, control goes to state 12 with target 17.
				if (setupStep <= 3)
				{
					setState(11);
					setupStep = 3;
					needsRedraw = true;
					animFrame = randomBelow(11);
					break;
				}
				 backBuffer2 = null;
				 keyCode = 17;
				 setState(12);
				 needsRedraw = true;
				 stopSound();
				 break;

			case 11:
				if (dialogVisible)
				{
					drawProgress(3, true);
				} else
				{
					stepLoad();
				}
				 break;

	case 12:
			 if(dialogVisible)
			 {
				 drawProgress(64, false);
				break;
			}
			 resetGame();
			 if (backBuffer2 == null)
				 backBuffer2 = loadJarImage("/s.dat");
				if (keyCode == 17 || keyCode == 18)
				{
					 loadSlotPacked(9, 0x44580000, "/res.dat", 8);
					 loadSlotPacked(7, 0x40580000, "/res.dat", 10);
				} else if (keyCode == 32)
				{
					 loadSlotPacked(9, 0x20000000, "/res.dat", 8);
				}
				needsRedraw = true;
				 // keyCode holds the state to enter after resources load. 17 and 18 load the two
				 // menu slots, and 32 loads only slot 9.
				 setState(keyCode);
			if(keyCode == 18)
			{
				 playSound(2);
				this.keyRepeatActive = true;
			 }
		break;
	case 13:
			 loadTexts("/text.dat", false);
				 setState(17);
				 break;

			case 14:
				 if(setupStep != 8)
					 setupStep = 3;
				 setState(15);
				 needsRedraw = true;
				 demoMode = difficulty == 4 || difficulty == 5;
				 break;

			case 15:
				 if(dialogVisible)
				 {
					 drawProgress(3, true);
				} else
				 {
					 updateState(itemBase + cursor != 2 && itemBase + cursor != 0x76);
				}
				break;

	case 16:
			 cursor = -1;
			 if(difficulty == 3)
			 {
				 this.keyRepeatActive = true;
				 this.setState(20);
			} else
			 {
				 this.keyRepeatActive = true;
				 this.setState(38);
			}
			break;

		case 17:
			 busy = false;
			 challengeMode = false;
			 cursor = 0;
			 firstLine = 1;
			 currentAction = packedTable[firstLine];
			 // Bits 4-7 of the menu word go to bitFieldB.
			 bitFieldB = (byte)(currentAction >> 4 & 0xf);
			 bitFieldE = 0;
			 if(savedGameAvailable)
			 {
				 itemCount = (byte)(currentAction >> 20 & 0xf);
				 itemBase = currentAction >> 24 & 0xff;
			 } else
			 {
				 // Without a saved game the first menu item is skipped: the count drops by one and
				 // the base moves past it.
				 itemCount = (byte)((byte)(currentAction >> 20 & 0xf) - 1);
				 itemBase = (currentAction >> 24 & 0xff) + 1;
			 }
			 bitFieldF = cursor;
			 setState(18);
			 needsRedraw = true;
			 loadDone = true;
			 this.keyRepeatActive = true;
			 break;


		case 18:
			 handleAction();
			 if(loadDone)
			 {
				loadDone = false;
				 playSound(2);
			}
			break;

	case 19:
			 this.playSound(5);
			 this.setState(14);
			 break;

	case 20:
			 closePack();
			 paused2 = false;
			 busy = true;
			 needsRedraw = true;
			 setState(21);
			 break;

	case 21:
			 // timeLimits has 9 entries indexed by difficulty + difficulty2*3, so in challenge
			 // mode both must be 0..2. Limits are seconds, so 900 becomes 900000 ms, well inside
			 // int range.
			 if (challengeMode && (long)(timeLimits[difficulty + difficulty2 * 3] * 1000) - elapsedMillis <= 0L)
			 {
				 inGame = false;
				 // Elapsed time is clamped to the limit, so the result shows exactly the allowed
				 // time rather than the overshoot of the last frame.
				 elapsedMillis = timeLimits[difficulty + difficulty2 * 3] * 1000;
				 setState(41);
			 } else
			 if (((keyMask & 0x80000) != 0 || keyHandled) && unlockFlags[5])
			 {
				 setState(26);
				break;
			}
			 runFrame();
			 if(keyMask != 0)
				{
				 lastSaveTime = elapsedMillis;
				break;
			 }
			 // Any key press resets the idle timer. Slot 2 is saved only after more than 5 whole
			 // seconds without input, which means at least 6000 ms because of integer division. It
			 // is saved at most once per pending change.
			 if((elapsedMillis - lastSaveTime) / 1000L > 5L && autoSavePending)
			 {
				 lastSaveTime = elapsedMillis;
				 saveGame(2);
				 autoSavePending = false;
			 }
			 break;

		case 22:
				 if(difficulty == 4)
				 {
					 setState(41);
				 }else
				 {
					 setState(35);
			}
		break;

		case 26:
			cursor = 0;
			 firstLine = 0x4f;
			 currentAction = packedTable[firstLine];
			 itemBase = currentAction >> 24 & 0xff;
			 itemCount = (byte)(currentAction >> 20 & 0xf);
			 bitFieldB = (byte)(currentAction >> 4 & 0xf);
			 subState = 0;
			 // itemBase is unchanged, so these cases drop trailing items from the pause menu.
			 // Three are dropped when inputAction is below 81 in difficulty 3, two in difficulty 4
			 // or 5, and one otherwise.
			 if(difficulty == 3 && inputAction < 81)
			 {
				 subState = 3;
				 itemCount = (byte)((byte)(currentAction >> 20 & 0xf) - 3);
			 } else
			 if(difficulty == 3)
			 {
				 subState = 2;
				 itemCount = (byte)((byte)(currentAction >> 20 & 0xf) - 1);
			 } else
			 if(difficulty == 4 || difficulty == 5)
			 {
				 subState = 1;
				 itemCount = (byte)((byte)(currentAction >> 20 & 0xf) - 2);
			 } else
			 if(challengeMode)
			 {
				 subState = 5;
				 itemCount = (byte)((byte)(currentAction >> 20 & 0xf) - 1);
			 }
			 setState(27);
			 setFlag(0, false);
			 needsRedraw = true;
			 break;

		case 27:
			updatePauseMenu();
			break;

		case 28:
			 setFlag(0, animStep != 2);
			 if(currentMode == 0x10)
				 setFlag(0, false);
			 needsRedraw = true;
			 setState(21);
			 break;

		case 32:
			 cursor = bitFieldD;
			 firstLine = 0x3b;
			 currentAction = packedTable[firstLine];
			 itemBase = currentAction >> 24 & 0xff;
			 itemCount = (byte)(currentAction >> 20 & 0xf);
			 bitFieldB = (byte)(currentAction >> 4 & 0xf);
			 setState(33);
			 needsRedraw = true;
			 break;

		case 33:
			 handleSelect();
			 break;

		case 34:
			 setState(32);
			 break;

		case 35:
		{
			 // Seconds are truncated, so 59999 ms shows as 59.
			 int seconds = (int)(elapsedMillis / 1000L);
			 if(difficulty == 3)
			 {
				 showMessage((texts)[159], 6);
			} else
			 {
				 showMessage((new StringBuffer()).append((texts)[63]).append((texts)[66 + randomBelow(5)]).toString(), 6);
			}
			 // The zero check keeps the percentage from dividing by zero. Collecting 3 of 4 shows
			 // 75%.
			 infoText = (new StringBuffer()).append("^^").append(formatTime((long) seconds)).append(challengeMode ? "" : (new StringBuffer()).append("^^^^").append(failCount).toString()).append("^^^^").append(score == 0 ? 0 : (collectedCount * 100) / score).append('%').toString();
			caption = (new StringBuffer()).append((texts)[75]).append(challengeMode ? "" : (new StringBuffer()).append(":^^^^").append((texts)[80]).toString()).append(":^^^^").append((texts)[82]).append(":").toString();
			 needsRedraw = true;
			 setState(36);
			 break;
		}

		case 36:
			 if(dialogVisible)
			 {
				 (screenGraphics).setClip(0, 0, 128, 116);
				 drawBackground();
			}
			 checkAutoAdvance();
			 drawTextBox(5, 2, 118, 38, 0);
			 drawLabels((screenGraphics), null, null, (texts)[1], 0);
			 if((keyMask & 0x80810) != 0)
			{
				 setState(37);
			}
			break;

		case 37:
			 setState(47);
			 break;

		case 38:
				 // setupStep is advanced up to 11, which fills all nine bar segments before the
				 // message is shown.
				 if(setupStep <= 10)
				 {
					 setupStep++;
					 drawProgress(3, true);
				} else
				 {
					 needsRedraw = true;
					 if(difficulty == 4)
					 {
						 showMessage((texts)[112], 6);
						 infoText = (texts)[113];
						 caption = null;
					} else
					 if(difficulty == 5)
					 {
						 showMessage((texts)[161], 6);
						 infoText = (texts)[113];
						 caption = null;
					} else
					 {
						 if(challengeMode)
						 {
							 // texts[165] must contain '$' or substring throws. The '$' is
							 // replaced by the limit in minutes, so 300 seconds shows 5.
							 int dollarIndex = (texts)[165].indexOf('$');
							 showMessage((new StringBuffer()).append((texts)[165].substring(0, dollarIndex)).append(timeLimits[difficulty + difficulty2 * 3] / 60).append((texts)[165].substring(dollarIndex + 1)).toString(), 6);
						} else
						 {
							 showMessage((texts)[73], 6);
						}
						// Challenge mode shows the time limit as minutes plus ":00", so 480 shows
						// "8:00". Other modes show bestScore.
						infoText = (new StringBuffer()).append("^^").append(Board.columns).append(" X ").append(Board.rows).append("^^^^").append((texts)[difficulty + 33]).append("^^^^").append(challengeMode ? (int)(timeLimits[difficulty + difficulty2 * 3] / 60) : bestScore).append(challengeMode ? ":00" : "").toString();
						caption = (new StringBuffer()).append((texts)[72]).append(":^^^^").append((texts)[74]).append(":^^^^").append((texts)[challengeMode ? 75 : 51]).append(":").toString();
					}
					setState(39);
				 }
				break;

	case 39:
			 if(dialogVisible)
			 {
				 (screenGraphics).setClip(0, 0, 128, 116);
				 drawBackground();
			}
			 checkAutoAdvance();
			 skipTextAnimation();
			 drawTextBox(5, 2, 118, 38, 2);
			 drawLabels((screenGraphics), null, null, (texts)[1], 0);
			 if((keyMask & 0x80810) != 0)
			{
				 setState(40);
			}
		break;

		case 40:
			 setState(demoMode ? 44 : 20);
			 break;

		case 41:
			 if(challengeMode && !inGame)
			 {
				 showMessage((texts)[164], 6);
				 this.playSound(1);
			} else
			 {
				 showMessage((texts)[difficulty == 4 ? 120 : 71], 6);
			}
			 infoText = null;
			 caption = null;
			 needsRedraw = true;
			 setState(42);
			 break;

		case 42:
			 if(dialogVisible)
			 {
				 (screenGraphics).setClip(0, 0, 128, 116);
				 drawBackground();
				}
			 checkAutoAdvance();
			 drawTextBox(5, 2, 118, 38, 4);
			 drawLabels((screenGraphics), (fonts)[7], (texts)[12], (texts)[11], 0);
			 if((keyMask & 0x80810) != 0)
			 {
				 stopSound();
				 itemBase = -1;
				 cursor = 0;
				 setState(14);
				 break;
			}
			if((keyMask & 0x100000) != 0)
			{
				 stopSound();
				 setState(43);
			}
		break;

		case 43:
			 setState(10);
			 break;

		case 44:
			 showMessage((texts)[126], 6);
			 infoText = (texts)[125];
			 caption = null;
			 Board.rows = 8;
			 Board.columns = 8;
			 cursorIndex = 0;
			 setState(45);
			 needsRedraw = true;
			 break;

		case 45:
		{
			 if((keyMask & 0x80810) != 0)
			 {
				 setupStep = 3;
				 needsRedraw = true;
				 setState(46);
			} else
			 if((keyMask & 0x101) != 0)
			 {
				 // Columns and rows wrap within 6..10. Up from 10 gives 6+(5%5) = 6. Down from 6
				 // gives 6+(4%5) = 10, and down from 7 gives 6. This relies on values staying in
				 // that range, which case 44 starts at 8.
				 if(cursorIndex == 0)
					 Board.columns = 6 + ((Board.columns - 6 + 1) % 5);
				 else
					 Board.rows = 6 + ((Board.rows - 6 + 1) % 5);
			} else
			 if((keyMask & 0x4002) != 0)
				{
				 if(cursorIndex == 0)
					 Board.columns = 6 + ((Board.columns - 2) % 5);
				 else
					 Board.rows = 6 + ((Board.rows - 2) % 5);
				} else
				 if((keyMask & 0x404) != 0)
				{
				 cursorIndex = 0;
			} else
			 if((keyMask & 0x1008) != 0)
				{
				 cursorIndex = 1;
			 }
			 if(dialogVisible)
				drawBackground();
			 drawTextBox(5, 2, 118, 38, 2);
			 // arrows bob by one pixel every few frames
			 int offset = (int)((frameTicks / 3L) % 2L);
			 (screenGraphics).setColor(16677665);
			 fillBox(screenGraphics, 23, 60, 58, 22);
			 (fonts)[7].drawString(screenGraphics, String.valueOf(Board.columns), 30, 67, 17);
			 (fonts)[7].drawString(screenGraphics, "X", 50, 67, 17);
			 (fonts)[7].drawString(screenGraphics, String.valueOf(Board.rows), 70, 67, 17);
			 (fonts)[1].drawIcon(screenGraphics, 31, cursorIndex == 0 ? 30 : 70, 62 - offset);
			 (fonts)[1].drawIcon(screenGraphics, 33, cursorIndex == 0 ? 30 : 70, 75 + offset);
			 if(cursorIndex == 0)
				 (fonts)[1].drawIcon(screenGraphics, 32, 36 + offset, 71);
			else
				 (fonts)[1].drawIcon(screenGraphics, 34, 60 - offset, 71);
			 drawLabels((screenGraphics), (fonts)[7], null, (texts)[160], 0);
			 break;
		}

		case 46:
			 // From 3, this takes five more frames of progress before entering state 15 at step 8.
			 if(setupStep < 8)
			 {
				 setupStep++;
				 drawProgress(3, true);
				} else
				 {
					 setupStep = 8;
					 needsRedraw = true;
					 setState(15);
				}
				 break;

			case 47:
				 needsRedraw = true;
				 if(messageText == null)
				 {
					 setState(49);
				} else
				 {
					 infoText = messageText;
					 playSound(0);
					 setState(48);
				}
				break;

	case 48:
			 (screenGraphics).setClip(0, 0, 128, 116);
			 drawBackground();
			 if(challengeMode)
			 {
				 drawBand(29, 60, 16677665);
				 (fonts)[7].drawTextBlock(screenGraphics, infoText, 64, 48, 3);
			} else
			 {
				 drawBand(33, 60, 16677665);
				 (fonts)[7].drawTextBlock(screenGraphics, infoText, 64, 63, 3);
			}
			 drawStarfield(screenGraphics);
			 drawHeaderBars();
			 drawLabels((screenGraphics), null, null, (texts)[1], 0);
			 if(challengeMode)
			 {
				 (screenGraphics).setColor(16677665);
				 fillBox(screenGraphics, 46, 62, 50, 27);
				 (sprites)[3].play(0, 0, 0, true);
			}
			 if((keyMask & 0x80810) != 0)
				 setState(49);
			break;

		case 49:
			 inGame = true;
			 setState(difficulty == 3 ? 10 : 41);
			break;

		default:
			 // Any state without a case moves to -1.
			 setState(-1);
			break;
		}
		// This must stay after the switch. States set needsRedraw for the next pass and read
		// dialogVisible during this one.
		dialogVisible = false;
		keyHandled = false;
	}

	public final void drawLabels(Graphics graphics, TextFont font, String leftLabel, String rightLabel, int layout)
	{
		// Layout 0 puts labels on the bottom row of the 116-pixel screen. Any other layout lifts
		// them 10 pixels.
		int y = layout == 0 ? 115 : 105;
		// font may be null only when each label is null or is the standard texts[0]/texts[1].
		// Those are drawn as icons, and any other label would be drawn with the null font.
		if(leftLabel != null)
			if(leftLabel.equals((texts)[0]) && font == null)
				(fonts)[1].drawIcon(graphics, 51, 1, y);
			else
				font.drawString(graphics, leftLabel, 1, y, 36);
		if(rightLabel != null)
			if(rightLabel.equals((texts)[1]) && font == null)
				(fonts)[1].drawIcon(graphics, 52, 118, y);
			else
				font.drawString(graphics, rightLabel, 127, y, 40);
	}

	public final void drawProgress(int textIndex, boolean showBar)
	{
		if(dialogVisible)
		{
			(screenGraphics).setClip(0, 0, 128, 116);
			(screenGraphics).setColor(12337664);
			screenGraphics.fillRect(0, 0, 128, 116);
			(fonts)[7].setStyle(0);
			(fonts)[7].drawString(screenGraphics, (texts)[textIndex], 64, 96, 17);
			if(showBar)
			{
				(fonts)[7].drawString(screenGraphics, (texts)[24], 64, 15, 17);
				(fonts)[7].drawTextBlock(screenGraphics, (texts)[13 + animFrame], 64, 53, 3);
			}
		}
		if(showBar)
		{
			// Base step is 8 only while busy in difficulty 4, 5 or 6, where setupStep is first set
			// to 8. Otherwise the bar counts from step 3.
			int filled = difficulty != 4 && difficulty != 5 && difficulty != 6 || !busy ? 3 : 8;
			// Maps setupStep onto 0..9 bar segments. With base 3, setupStep 7 gives 9*4/8 = 4 and
			// setupStep 11 gives 9; with base 8, setupStep 11 gives 9*3/3 = 9. A setupStep below
			// the base gives a negative count, so nothing is drawn. Above 11 it would exceed the
			// nine highlightColors entries.
			filled = (9 * (setupStep - filled)) / (11 - filled);
			if(dialogVisible && showBar && filled == 9)
				animFrame = (animFrame + 1) % 11;
			// Segments are drawn from the highest down, so each segment's slanted tail overlaps
			// the left edge of the next one up.
			for(int k = filled - 1; k >= 0; k--)
			{
				(screenGraphics).setColor((highlightColors)[k]);
				// Segment k spans x = 14k-3 to 14k+11. Segment 8 ends at 123 and its tail reaches
				// the 128-pixel screen edge.
				screenGraphics.fillRect(-3 + (14 * k), 106, 14, 10);
				screenGraphics.fillTriangle(-3 + (14 * (k + 1)), 106, -3 + (14 * (k + 1)), 116, -3 + (14 * (k + 1)) + 5, 116);
				(fonts)[7].drawString(screenGraphics, (new StringBuffer()).append("").append(k + 1).toString(), (k != 0 ? 4 : 6) + (14 * k), 108, 20);
			}

		}
	}
}
