import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{

	public static Profile profile;

	public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
			10132122, 8124919};
	// five entries per background: cover, frame, z, w, palette index
	public static final int[] layoutTable = {5000268, 10329501, 13290186, 16772275, 9, 5337128, 10800239, 13493168, 16626615, 7,
			5000268, 10329501, 13290186, 16626615, 7, 9650181, 16289347, 16499096, 16772275, 7, 7480870, 13528429,
			14987183, 16772275, 9, 7622436, 13672811, 15059886, 16772275, 9, 748429, 4900337, 10280952, 16773632, 5,
			7807307, 13920156, 15183049, 16773632, 6, 743309, 4893681, 10277368, 16773632, 5, 2636400, 7309004,
			11582947, 16773632, 5, 4157480, 9227375, 12641200, 16626615, 7, 2243958, 6851283, 11321319, 16773632, 5,
			6762829, 12614559, 14464970, 16772275, 6};
	public static final int[] fireColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
			16762370};
	public static final int[] highlightColors = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
			16721189, 16721189, 16721189, 16711902, 16721189};

	public static long lastFrameTime;
	public static long iFrameCount;

	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static Image backBuffer2;
	public static Image backImage;
	public static Graphics backBuffer;
	public static int btransVal = 0;

	public int setupStep;
	public byte gameMode;
	public int menuSelection;
	public static TextFont[] fonts = new TextFont[11];
	public static Sprite[] sprites = new Sprite[11];

	// resource pack state
	public static InputStream resourceStream;
	public static String packName;
	public static int packEntryCount;
	public static int[] packOffsets;
	public static int dataStart;
	public static int[] packSizes;
	public static int packPos;
	public static boolean canReset;

	public String[] texts;
	public static int backgroundColor;
	public static final int[] bgColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
			14480125, 15462138, 14810804, 15070207, 16446969};

	public static boolean refreshPending;
	public static boolean layoutDirty;
	public static boolean textDirty;
	public int[] slotValues = {0, 0, 0, 0};
	public int scoreValue;
	public int progressValue;
	public int moveCount;
	public int[] levelScores = new int[9];
	public int[] levelTimes = new int[9];
	public int[] levelMoves = new int[9];
	public int[] levelStars = new int[9];
	public int[] levelBonus = new int[9];
	public int[] levelBest = new int[9];
	public int[] levelFlags = new int[9];
	public int[] levelRecords = new int[9];
	public static boolean soundOn;
	public static boolean autoPlay;
	public int achievementMask;
	public byte lastKey = -1;
	public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};

	public int currentAction;
	public int scriptValue;
	public byte cursor;
	public byte bitFieldA;
	public byte bitFieldB;
	public int entryIndex;
	public int itemBase;
	public byte stepType;
	public byte stepArg;
	public byte stepFlags;
	public byte stepCount;
	public byte stepMode;
	public static String[] appPropertyKeys = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
	public int scriptTimer;
	public int scriptPos = 0;
	public int scriptTarget;
	public boolean scriptWaiting;
	public short[] scriptStack = new short[40];
	public static int[] scriptTable = {0, 45092624, 419491840, 437321728, -1356791808, 453046272, 477429760, 977534976,
			488767488, 1409347584, 508125184, 525008896, 536932352, 205, 253759288, 184610816, 201388032, 305139984,
			605356032, 622395392, 639434752, 372314128, 553709568, 570486784, 587264000, 439423248, 553709568,
			570486784, 587264000, 506532368, 553709568, 570486784, 587264000, 305140240, 595596816, 657129472,
			674365440, -902627328, -718012416, 691339264, 708182016, 725024768, 771813376, 744628240, 83947520,
			151056384, 100724736, 117501952, 167833600, 134279168, 2236752, 2237008, 2237264, 6431824, 4334928,
			941762064, 738258944, 758775808, 13857104, 4198176, 57, 1042288392, 788590592, 805367808, 209, 1109397304,
			184610816, 201388032, 1159730448, 994508800, 1011351552, 9715776, 3424576, 6256, 65, 1277172024, 184610816,
			201428992, 57, 1349521160, 788590592, 939585536, 1819148288, 1836187648, 492306432, 811991040, 527040512,
			29, 1500836872, 788590592, 677380096, -899612672, 694288384, 711131136, 727973888, 771813376, 2457936,
			2458192, 6652752, 4555856, 13993296, 61, 1730475320, 184610816, 206524416, 62, 1797584440, 184610816,
			206528512, 110, 1864692280, 184610816, 206512128, 71, 1931801400, 184610816, 206516224, 1981813776,
			419491840, 1828777984, 163, 2049397048, 184610816, 208998400, 197, 2114981736, 18685952, 198, -2129653912,
			18944000, 199, -2079322264, 18948096, 595394560, 629145600, 646119424, 744492816};
	public byte menuIndex;
	public int menuOffset;
	public boolean menuOpen;
	public static int[] menuTable = {0, -2147483136, -2130705664, -2113928192, -2097150720, -2078275584, 20120064, 36897280,
			-2062546432, 1073741824, -2045768704, 1073745152, -2028990976, 1073744896, -2011164416, 1209076736,
			308365856, -1994386432, 1212222720, 409639648, -1979706112, -1956635648, 1211304960, 385061696, 70320400,
			87228688, 70451488, 87097632, -1939856640, 1213336832, 447985488, 87097616, 88211728, 87163168, 88146208,
			-1928321792, 87097600, -1910495232, 70451456, 88211712, -1891619584, 1211305216, 384072288, 54657536,
			88211712, -1877987584, 54591744, -1861209856, 1397751808, -1842137856, 1397751808, 839909376, 643825664,
			-1827522304, 692060160, -1793967872, 692060160, -1778370048, -1743766528, 1682964480, -1728037632,
			890257152, 1914699776, -1711259648, 890257920, Integer.MIN_VALUE, 1527792640, -1879048192, 1544570368,
			-1879048192, -1694480640, -1676392192, 843055104, -1660794368, -752857856, 69337856, 36766464, -738177536,
			-1761587456, -1644146688, 0, 0};
	public int menuCount;
	public int menuStep = 1;
	public int menuId;
	public String menuTitle;
	public int[] menuItems;
	public int menuLength;
	public int[] menuFlags;
	public static int scrollX;
	public static int scrollY;
	public short[] boardCells;
	public short[] boardMarks;
	public int boardWidth;
	public int boardHeight;
	public int boardX;
	public int boardY;
	public static int currentMode;
	public static int previousMode;
	public static int modeTimer;
	/**
	 * Masks and shifts are index-aligned: (v & nibbleMasks[k]) >> nibbleShifts[k] yields nibble k,
	 * e.g. k = 2 gives bits 8 to 11.
	 */
	public static final int[] nibbleMasks = {15, 240, 3840, 61440};
	public static final int[] nibbleShifts = {0, 4, 8, 12};
	public static boolean showHints = true;
	public static boolean gameOver;
	public static boolean levelComplete;
	public static boolean newRecord;
	public static boolean firstRun = true;
	public static int score;
	public static int level;
	public static int combo;
	public static int moves;
	public static int bonus;
	public static int timeLeft;
	public static int lives;
	public static int targetScore;
	public static int streak;
	public static int hintTimer;
	public static int shakeTimer;
	public static int flashTimer;
	public static int messageTimer;
	public static int messageId;
	public static int animFrame;
	public static int animStep;
	public static int displayedScore;
	public static int bestScore;
	public int cursorX;
	public int cursorY;
	public int cursorFrame;
	public static int softKeyLeft;
	public static int softKeyRight;
	public boolean selecting;
	public static boolean hintShown;
	public static boolean[] levelUnlocked = {false, false, false, false, false, false, false, false, false};
	public boolean swapping = false;
	public boolean falling = false;
	public int swapFromX = 0;
	public int swapFromY = 0;
	public int swapToX = 0;
	public int swapToY = 0;
	public int fallOffset;
	public int fallSpeed;
	public byte fallState = 0;
	public boolean matchFound;
	public int matchCount = 0;
	public int chainCount = 0;
	public short[] tileBuffer;
	public byte[] tileTypes;
	public int tileCount;
	public int tileIndex;
	public int tileX;
	public int tileY;
	public int tileFrame;
	public int tileTimer;
	public int tileState;
	public short[] effectX;
	public short[] effectY;
	public String messageText;
	public String titleText;
	public String infoText;
	public String helpText;
	public int textIndex;
	public boolean textDone;
	public boolean textScrolling;
	public byte[] iconLayout = {0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 7, 10, 2, 2, 0, 11, 2, 2,
			2, 2, 0, 11, 2, 2, 2, 0};
	public byte[] iconPositions = {3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23};
	public short[] iconFlags = {0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 0, 4113, 0, 0, 0,
			7680, 0, 0, 0, 0, 0, 5888, 0, 0, 0, 0};
	private static int[] curveX;
	private static int[] curveY;
	private static int[] curveDX;
	private static int[] curveDY;
	private static int curveLength;
	private static int curveIndex;
	public boolean drawBackground = true;
	public boolean drawBoard = true;
	public int frameColor;
	public int coverColor;
	public int currentZ;
	public int currentW;
	public int currentV;
	public static boolean boardChanged;
	public boolean saving;
	public boolean loading;
	public static int soundIndex;
	public static long soundStart;
	public boolean soundPending;
	public static int currentSound;
	public static boolean soundReady = false;
	public static Player[] players = new Player[10];
	public static int soundVolume = 0;
	public static int keyMask = 0;
	public static int flagsB = 0;
	public static int keyReleased = 0;
	public static boolean keyRepeatActive;
	private int tickCounter;

	public GameCanvas()
	{
		setFullScreenMode(true);
		currentState = 0;
	}

	public final void run() 
	{
		// Created once. Its 128x116 size matches the clip used in paint and the fill in
		// loadBackground.
		try { if (backImage == null) { backImage = Image.createImage(128, 116); backBuffer = backImage.getGraphics(); } } catch (Exception e) { }

        Display.getDisplay(GloftPKKR.instance).setCurrent(this);
        
		while (currentState != -1) {
			// accumulate play time only while the game screen is active
			if (currentState == 21 && !paused) if ((currentMode & 0x13) != 0) if (animStep == 0) {
				long timeSpan = System.currentTimeMillis() - lastFrameTime;
				if (timeSpan < 0) timeSpan = 0;
				elapsedMillis += timeSpan;
			}
			// The timestamp is taken before rendering, so the wait below covers render time and
			// frames start about 66 ms apart, roughly 15 per second. Mode 128 runs without
			// waiting.
			lastFrameTime = System.currentTimeMillis();
            if (!paused) { 
            	repaint(); 

            	iFrameCount++; 
            	serviceRepaints(); 
            }

			try {
				if (currentMode != 128) {
					long timeSpan = System.currentTimeMillis() - lastFrameTime;
					// A negative span ends the wait at once instead of stalling when the clock
					// goes back.
					while (timeSpan < 66L && timeSpan >= 0) {
						Thread.yield();
						timeSpan = System.currentTimeMillis() - lastFrameTime;
					}
				}
			}
			catch (Exception e) { }

		}

        ((MIDlet) GloftPKKR.instance).notifyDestroyed();
        GloftPKKR.instance = null;
	}
	
	public final void paint(Graphics graphics) {
		// All game logic runs here, inside paint, on the thread that serviceRepaints drives. The
		// screen only receives the finished 128x116 back image.
		renderFrame(backBuffer);
		graphics.setClip(0, 0, 128, 116);
		graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static Graphics screenGraphics;

	public final void renderFrame(Graphics g) {
		if (paused) { return; }

		screenGraphics = g;

		updateKeys();
		// showNotify sets this flag. While it is set, state, input and soft-key updates are
		// skipped for the frame.
		if (keyRepeatActive) return;

		try {
			// An exception in the state update is logged and the frame goes on, so input handling
			// still runs and the loop keeps going.
			updateState2();
		} catch (Exception e) {
			System.out.println("\n!!ERROR!! main loop::" + e);
			e.printStackTrace();
		}

		updateInput();

		releaseSoftKeys();
	}

	public static long elapsedMillis;

	public final void hideNotify()
	{
		if (paused) { return; }

		paused = true;
		// Key masks are cleared so keys held while hidden do not count as pressed on return. A
		// second hide is ignored.
		keyMask = 0;
		flagsB = 0;
	}

	public final void showNotify()
	{
		keyHandled = true;
		needsRedraw = true;
		dialogVisible = true;
		paused = false;

		// State 28 resumes as 26; state 34 restarts the script and resumes as 33.
		if (currentState == 28) {
			currentState = 26;
		} else if (currentState == 34) {
			// restart the script at entry 61
			cursor = 0;
			entryIndex = 61;
			currentAction = scriptTable[entryIndex];
			// A script entry packs itemBase in bits 24-31, bitFieldA in bits 20-23 and bitFieldB
			// in bits 4-7.
			itemBase = (currentAction>>24)&0xFF;
			bitFieldA = (byte)((currentAction>>20)&0x0F);
			bitFieldB = (byte)((currentAction>>4)&0x0F);
			currentState = 33;
		}

		keyMask = 0;
		flagsB = 0;
		keyRepeatActive = true;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	private static boolean[] comboCur = new boolean[] { false, false, false, false };
	// key sequences of the cheat combos; the first key selects the combo
	private int[][] comboWord = new int[][] { new int[] { 1 << 7, 1 << 9, 1 << 9, 1 << 9, 1 << 9 }, new int[] { 1 << 11, 1 << 11, 1 << 11, 1 << 12, 1 << 12, 1 << 12 }, new int[] { 1 << 15, 1 << 15, 1 << 13 } };
	private int comboTotal = comboWord.length;

	private static boolean comboC;
	private static int comboCmd = -1;
	private static int combo_index = 0;

	public final void updateInput()
	{
	      if ((keyMask & 0x40000) != 0) // trigger key held: start a new combo
	      {
	          if (currentState == 18 || currentState == 21)
	          {
	              comboC = true;
	              combo_index = 0;
	              comboCmd = -1;
	          }
	      }
	      else if ( comboC )
	      {
	            if ( 0 != keyMask )
	            {
	                if (comboCmd == -1)
	                {
	                    int c2;
	                    for(c2=0; c2<comboTotal; c2++)
	                    {
	                        // A combo is chosen by its first key alone: bit 7 starts combo 0, bit
	                        // 11 combo 1 and bit 15 combo 2. A first key matching none ends
	                        // recording.
	                        if ((keyMask & comboWord[c2][0])!=0)
	                        {
	                            comboCmd = c2;
	                            break;
	                        }
	                    }
	                    if (c2 == comboTotal)
	                    {
	                        comboC = false;
	                        return;
	                    }
	                }

	                // Matching runs once per frame. Every frame with any key bit set must hold the
	                // next expected bit, so a key held over several frames advances or cancels the
	                // combo on each of them.
	                if ((keyMask & comboWord[comboCmd][combo_index]) != 0)
	                {
	                    if ( combo_index == comboWord[comboCmd].length-1 )
	                    {
	                        comboC = false;
	                        comboCur[ comboCmd ] = !comboCur[ comboCmd ]; //activate cheat
	                        btransVal &= 0x10a;
	                    }
	                    else
	                    {
	                        combo_index++;
	                    }
	                }
	                else {
	                    comboC = false;
	                }
	            }
	      }
		
	      // A toggled combo stays pending until the state is 21 or 18, then fires once and is
	      // cleared.
	      if ((currentState == 21) || (currentState == 18))
	      {
			  for(int i=0; i<comboTotal; i++)
			  {
				  if ( comboCur[i] )
					{
						applyAction(i);
						comboCur[i] = false;
					}
			  }
	      }
		
	      // decrease clicking timer
	      if ((btransVal&0xFF) > 0) btransVal--;
	}

	private final void applyAction(int i) {
		switch(i)
		{
			// In any state other than 21 this combo is consumed with no effect, because the caller
			// clears its flag anyway.
			case 0:
				if (currentState == 21)
				{
					Board.state = 0;
				}
				break;
			case 1:
				bestScore += 1000;
				break;
			case 2:
				achievementMask = 0xFFFF;
				break;
			default:
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	// pack header: 16-bit entry count, then one 32-bit offset per entry
	public static final boolean openPack(String name) {
		// This compares String references, so only the same name object reuses the open stream; an
		// equal string built elsewhere reopens the pack.
		if (resourceStream != null && name == packName) {
			return true;
		}

		packName = name;

		try {
			if (resourceStream != null) resourceStream.close();

			resourceStream = packName.getClass().getResourceAsStream(name);
			packPos = 0;

			canReset = resourceStream.markSupported();
			if (canReset) {
				// Marking before the header is read lets reset() in seekPack return to byte 0 of
				// the file.
				resourceStream.mark(0);
			}

			// The count is little-endian, low byte first: bytes 0x03 0x00 give 3 entries.
			packEntryCount = (resourceStream.read() & 0xFF)
					| ((resourceStream.read() & 0xFF) << 8);

			// Each header entry takes 4 bytes after the 2-byte count, so 3 entries put the data at
			// byte 14. Offsets are relative to this point.
			dataStart = 2 + (packEntryCount<<2);

			packOffsets = new int[packEntryCount];
			packSizes = new int[packEntryCount];

			for (int i = 0; i < packEntryCount; i++) {
				packOffsets[i] = (resourceStream.read() & 0xFF)
						| (((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24));
				if (i != 0) {
					// A size is the gap to the next offset, so the final entry gets none and keeps
					// size 0.
					packSizes[i - 1] = packOffsets[i] - packOffsets[i - 1];
				}
			}

			packPos = dataStart;

			System.gc();

			return true;
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_init::" + name + "::" + e);
			return false;
		}
	}

	public static final void seekPack(int n3) {
		// An out of range id leaves the stream position unchanged.
		if (n3 < 0 || n3 >= packEntryCount) {
			System.out.println("\n!!ERROR!! pack_open::out of boundaries");
			return;
		}

		int a = packOffsets[n3] + dataStart;
		if (packPos == a) {
			return;
		}

		try {
			// Going back restarts from byte 0 and skips the whole absolute offset. Going forward
			// skips only the difference, e.g. from position 20 to 50 it skips 30.
			if (packPos > a) {
				// rewind: reset the stream or reopen it
				if (canReset) {
					resourceStream.reset();
				} else {
					if (resourceStream != null) resourceStream.close();
					resourceStream = packName.getClass().getResourceAsStream(packName);
				}
				packPos = 0;
			}
			else {
				a -= packPos;
			}

			skipPack(a);
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_open::" + e + "::" + packName);
		}
	}

	public static final void skipPack(int a1) throws Exception {
		resourceStream.skip(a1);
		packPos += a1;
	}	

	public static final void closePack() {
		try {
			if (resourceStream != null) {
				resourceStream.close();
				packPos = 0;
				resourceStream = null;
			}
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_close::" + e);
		}
	}

	public static final byte[] readPackEntry(int id) {
		int a = 0;
		byte[] data = null;

		// An out of range id returns null without touching the stream.
		if (id < 0 || id >= packEntryCount) {
			return data;
		}

		seekPack(id);

		try {
			data = new byte[packSizes[id]];

			a = resourceStream.read(data);
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_readAll::" + id + "::" + e);
			e.printStackTrace();
		}

		// The position advances by the bytes actually read. On a short read or a failure the rest
		// of the array stays zero.
		packPos += a;

		return data;
	}

	public final Image loadPackImage(String n4, int n5) {
		Image img = null;

		try {
			openPack(n4);
			byte[] data;
			img = Image.createImage(data = readPackEntry(n5), 0, data.length);
			// The pack is closed after every image, so the next openPack reopens it even for the
			// same name. A null entry throws inside the try, and the method then returns null.
			closePack();
		} catch (Exception e) {
			System.out.println("\n!!ERROR!! img_loadImgFromPack::" + n4 + "::" + e);
			e.printStackTrace();
		}

		System.gc();

		return img;
	}

	public final Image loadJarImage(String path) {
		Image img = null;

		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("\n!!ERROR!! img_loadImgFromJar::" + path + "::" + e);
			e.printStackTrace();
		}

		return img;
	}

	public final void loadTexts(String n2, boolean a3) {
		int a2 = 0;

		try {
			texts = null;

			System.gc();

			openPack(n2);

			DataInputStream din;
			// The entry index is lastKey, clamped so the initial -1 reads entry 0. The entry holds
			// one unsigned count byte (0 to 255), followed by that many UTF strings.
			texts = new String[a2 = (din = new DataInputStream(new ByteArrayInputStream(readPackEntry(Math.max(0, lastKey))))).read() & 0xFF];

			for (int i = 0; i < a2; i++) {
				texts[i] = din.readUTF();

				// optionally stop after the first entries
				if (i <= 24 || !a3) {
					continue;
				}

				break;
			}

			din.close();

			System.gc();

			return;
		} catch (Exception e) {
			System.out.println("\n!!!ERROR!!! loadText::" + n2 + "::" + e);
			e.printStackTrace();
		}
	}

	public final Image loadBackground(int i) {
		Graphics g;
		Image img = null;

		backgroundColor = bgColors[i];

		try {
			// Background 0 is a plain fill in palette color 0. Any other index i loads
			// "/<i+1>.dat", so background 3 comes from "/4.dat".
			if (i == 0) {
				(g = (img = Image.createImage(128, 116)).getGraphics()).setColor(colorPalette[0]);
				g.fillRect(0, 0, 128, 116);
			}
			else img = loadJarImage(new StringBuffer().append("/").append(i + 1).append(".dat").toString());
		} catch (Exception e) {
			System.out.println("\nerror in loading bg");
			e.printStackTrace();
		}

		// Background i uses layoutTable entries 5i to 5i+4. Entry 5i is currentZ, 5i+1 the frame
		// color, 5i+2 the cover color, 5i+3 currentW, and 5i+4 the palette index for font 6.
		// Background 2 reads entries 10 to 14.
		i*=5;

		frameColor = layoutTable[i+1];
		coverColor = layoutTable[i+2];
		currentZ = layoutTable[i];
		currentW = layoutTable[i+3];
		currentV = layoutTable[i+4];

		openPack("/res.dat");
		fonts[6].setPalette(1, currentV);
		fonts[6].buildCache(1);

		return img;
	}

	public int chosenSlot;
	public int currentDirection;

	public final int pickNextState() {
		if (autoPlay && chosenSlot == 0)
		{
			currentDirection = 0;
		}
		else if (chosenSlot > 0)
		{
			// A chosen slot n forces value n - 1, e.g. slot 3 gives 2.
			currentDirection = chosenSlot-1;
		}
		else
		{
				// pick a different value; values from 7 up need their flag unlocked
				int prev = currentDirection;
				// The previous value is never returned. Values 7 to 12 are allowed only when
				// Board.flags[value - 6] shares a bit with achievementMask, e.g. 9 needs
				// Board.flags[3].
				do
				{
					currentDirection = randomBelow(13);
				} while (currentDirection == prev || (currentDirection >= 7 && (Board.flags[currentDirection-7+1]&achievementMask) == 0));
		}

		return currentDirection;
	}

	public static Random random = new Random();
	/**
	 * max must be positive; 0 throws ArithmeticException from the modulo.
	 */
	public static final int randomBelow(int max) {
		int n = random.nextInt();
		if (n < 0)
		{
			n = -n;
		}
      	return n%max;
	}

	/**
	 * First loading steps: reads the application properties and the first resources.
	 */
	public final void stepSetup()
	{
		switch (setupStep) {
			case 0:
				// The keys are overwritten with their values, null where a property is missing, so
				// this step must run only once.
				for (int a3 = 0; a3 <= 3; a3++)
				{
					appPropertyKeys[a3] = ((MIDlet)GloftPKKR.instance).getAppProperty(appPropertyKeys[a3]);
				}
				break;
			case 2:
				loadSlotPacked(7, 1079508992, "/res.dat", 10);
				break;
			default:
				break;
		}

		setupStep++;
		needsRedraw = true;
	}

	/**
	 * Loads the remaining resources step by step, then switches state.
	 */
	public final void stepLoad()
	{
		switch (setupStep) {
			case 3:
				break;
			case 4:
				backBuffer2 = loadJarImage("/s.dat");
				break;
			case 5:
				// Addition binds tighter than &, and << tighter than |, so the variant nibble is
				// (gameMode + 1) & 0xF: gameMode 0 gives 0x15, which is slot 5 with variant 1.
				loadSlotPacked(5 | (1 + gameMode&0xF)<<4, 1628487680, "/fntp.dat", 0);
				break;
			case 6:
				loadSlotPacked(9, 1146617856, "/res.dat", 8);
				break;
			case 7:
				Board.init();
				loadSlotPacked(6, 1627422720, "/res.dat", 6);
				break;
			case 8:
				// Both slots now hold the same object, so unloading either slot through loadSlot
				// or loadSlotPacked also unloads the other's font.
				fonts[8] = fonts[7];
				break;
			case 9:
				loadSlotPacked(10, 553648128, "/res.dat", 12);
				loadSlot(2, "/res.dat", 14);
				break;
			case 10:
				loadSlot(1, "/res.dat", 2);
				initSounds();
				loadSlot(3, "/res.dat" , 4);
				break;
			default:
				// From step 11 on every call lands here. setupStep keeps counting, so each further
				// call sets state 13 again.
				setState(13);
		}

		setupStep++;
		needsRedraw = true;
	}

	public final void loadSlot(int fontId, String path, int index) {
		// The old font and sprite are released before the gc call, so their memory can be
		// reclaimed before the new font loads. Each sprite wraps the font of the same slot.
		if (fonts[fontId] != null) {
			fonts[fontId].unload();
			fonts[fontId] = null;
		}

		if (sprites[fontId] != null) {
				sprites[fontId].font = null;
				sprites[fontId] = null;
		}

		System.gc();

		(fonts[fontId] = new TextFont()).load(path, index);
		fonts[fontId].buildCache(0);
		sprites[fontId] = new Sprite(fonts[fontId]);
	}

	/**
	 * Low nibble of the first argument is the slot, the next nibble an optional variant.
	 * The top 3 bits of the second argument give the palette count, followed by 5 bits per palette.
	 */
	public final void loadSlotPacked(int extraFontPachedInfo, int bytesAndPresets, String packName, int index) {
		// Bits 0-3 select the slot and bits 4-7 the variant; a variant of 0 is not applied.
		int extraFont = (extraFontPachedInfo>>4)&0xF;
		int fontId = extraFontPachedInfo&0xF;

		if (fonts[fontId] != null) {
			fonts[fontId].unload();
			fonts[fontId] = null;

			System.gc();
		}

		(fonts[fontId] = new TextFont()).load(packName, index);

		if (extraFont > 0)
		{
			fonts[fontId].variant = extraFont;
		}

		// Palette k sits in bits (24-5k) to (28-5k). With a count of 2 in bits 29-31, palette 0
		// comes from bits 24-28 and palette 1 from bits 19-23. A count of 0 sets no palettes and
		// builds the cache with 0 instead of -1.
		int a8 = (bytesAndPresets>>29)&0x07; // 3 bits
		if (a8 > 0)
		{
			fonts[fontId].setPaletteCount(a8);
			for(int a10=0; a10<a8; a10++)
			{
				fonts[fontId].setPalette( a10, (bytesAndPresets >> (24-a10*5)) & 0x1F );
			}
			fonts[fontId].buildCache(-1);
			return;
		}
		fonts[fontId].buildCache(0);
	}

	public static Board gameData = new Board();

	public final void setState(int gameState)
	{
		textIndex = 0;
		textDone = false;
		currentState = gameState;
		// Entering state 21 marks the board changed; text progress restarts for every state.
		if (currentState == 21) boardChanged = true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	public static int currentState;
	public static boolean needsRedraw;
	public static int keyCode;
	public static boolean dialogVisible;
	public static boolean paused;
	public static boolean keyHandled;

	public static boolean paused2;
	public static boolean hasSavedHardGame;

	public static boolean busy;

	public static final int[] levelOrder = { 9, 6, 4, 7, 2, 8, 5 };

	public static final int[] timeLimits = { 2*60, 4*60, 8*60, 3*60, 7*60, 10*60, 5*60, 10*60, 15*60 };

	public static boolean comboActive;
	public static boolean fastForward;

	public static boolean loadDone;

	public static boolean exitRequested;
}
