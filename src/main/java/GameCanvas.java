/*
 * Runs a sum-puzzle game on one 128x116 full-screen canvas. run loops about every 66 ms and
 * repaints; paint has renderFrame draw into an off-screen back buffer. renderFrame samples keys,
 * steps the currentState machine in updateState, checks key-combo cheats, then copies the buffer
 * to the screen. The states cover resource loading from packs, menus driven by packed menuTable
 * words, and play, where runFrame calls updateMode for the currentMode sub-machine, scrolls and
 * redraws a board image, and draws the HUD, timer and dialogs. Puzzle data lives in the shared
 * static fields of Board, and one 991-byte record keeps settings, statistics and two saved boards.
 * needsRedraw asks for a full repaint, and updateState turns it into fullRedraw for exactly one
 * update.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The platform calls paint, the key methods and hideNotify/showNotify on this canvas, while run
 * holds the frame loop. Almost all game state is static or instance fields shared between these
 * methods rather than passed as arguments.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Created once by initSounds, which starts it on its own thread. playSound and stopSound
	 * forward to it only when it is not null, so sound calls before initSounds do nothing beyond
	 * their bookkeeping.
	 */
	public static Profile soundPlayer;

	/**
	 * Colour table by palette number. Entry 0 fills text boxes, plain cells and separator lines,
	 * and entry 1 outlines text boxes. Entry 0 also fills a blank background image in
	 * loadBackground.
	 */
	public static final int[] colorPalette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
			10132122, 8124919};
	// five entries per background: grid line, frame, cover and clue highlight colours, then a palette index
	public static final int[] backgroundThemes = {5000268, 10329501, 13290186, 16772275, 9, 5337128, 10800239, 13493168, 16626615, 7,
			5000268, 10329501, 13290186, 16626615, 7, 9650181, 16289347, 16499096, 16772275, 7, 7480870, 13528429,
			14987183, 16772275, 9, 7622436, 13672811, 15059886, 16772275, 9, 748429, 4900337, 10280952, 16773632, 5,
			7807307, 13920156, 15183049, 16773632, 6, 743309, 4893681, 10277368, 16773632, 5, 2636400, 7309004,
			11582947, 16773632, 5, 4157480, 9227375, 12641200, 16626615, 7, 2243958, 6851283, 11321319, 16773632, 5,
			6762829, 12614559, 14464970, 16772275, 6};
	/**
	 * One colour per loading-bar segment. drawProgress reads index k for segment k + 1, so at most
	 * nine segments can be drawn.
	 */
	public static final int[] progressBarColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
			16762370};
	/**
	 * Cursor outline colour, indexed by backgroundIndex in drawCursor. Its 13 entries match the 13
	 * backgrounds that pickBackground can choose.
	 */
	public static final int[] CURSOR_COLORS = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
			16721189, 16721189, 16721189, 16711902, 16721189};
	/**
	 * Fill colour of menu, loading, statistics and chooser screens, also used to erase small areas
	 * before redrawing animated icons on them.
	 */
	public static final int BG_COLOR = 12337664;
	/**
	 * Colour of separator lines, menu frames, the selected-row bar and paged-text scroll bars on
	 * menu screens.
	 */
	public static final int TEXT_COLOR = 16763411;

	/**
	 * Taken at the start of each pass of the run loop. The frame wait and the play-time
	 * accumulation both measure from it.
	 */
	public static long lastFrameTime;
	/**
	 * Counts painted frames. Blinking, bobbing arrows and marquee effects take it modulo small
	 * periods, so they run at frame rate, not wall-clock time.
	 */
	public static long frameTicks;

	/**
	 * Off-screen image of the whole puzzle grid, sized by initLayout. render(true) redraws every
	 * tile into it, and the screen shows a window of it shifted by scrollX and scrollPixelY.
	 */
	public static Image boardImage;
	/**
	 * Graphics of boardImage, used whenever single cells are redrawn into the board image instead
	 * of onto the screen.
	 */
	public static Graphics boardGraphics;
	/**
	 * Background of the current screen. Setting it to null marks it for reload, and several
	 * loading paths test for null before loading again.
	 */
	public static Image backgroundImage;
	/**
	 * 128x116 back buffer created lazily in run. paint renders into it and then copies it in one
	 * drawImage.
	 */
	public static Image backImage;
	public static Graphics backBuffer;
	/**
	 * Only its low 8 bits act as a counter, decremented once per frame in updateCheatCombos while
	 * positive.
	 */
	public static int clickTimer = 0;

	/**
	 * Step counter shared by stepSetup, stepLoad, advanceSetup and the loading states 38 and 46.
	 * drawProgress maps it onto loading-bar segments, so setting it also moves the bar.
	 */
	public int setupStep;
	/**
	 * Chosen digit font style, saved in settings. Slot 5 is loaded with variant digitStyle + 1, so
	 * style 0 becomes variant 1.
	 */
	public byte digitStyle;
	/**
	 * Which of the 11 loading tips, texts 13 to 23, drawProgress shows. It advances once the bar
	 * is full.
	 */
	public int loadingTextIndex;
	/**
	 * Eleven font/glyph slots loaded from packs. Slot numbers match the sprites array, and after
	 * loading, slot 8 refers to the same object as slot 7.
	 */
	public static TextFont[] fonts = new TextFont[11];
	/**
	 * Animation players, one per slot. loadSlot builds each over the font of the same slot, and
	 * clearing frameBank releases its frames.
	 */
	public static Sprite[] sprites = new Sprite[11];

	// resource pack state
	public static InputStream resourceStream;
	/**
	 * Name of the open pack. openPack compares it to skip reopening, and seekPack reopens it by
	 * this name when the stream cannot be reset.
	 */
	public static String packName;
	/**
	 * Number of entries in the open pack, read from its 2-byte header. It bounds every entry id
	 * given to seekPack and readPackEntry.
	 */
	public static int packEntryCount;
	/**
	 * Start of each entry relative to dataStart, as read from the pack header.
	 */
	public static int[] packOffsets;
	/**
	 * Absolute stream position of the first entry byte: the header length.
	 */
	public static int dataStart;
	/**
	 * Byte length of each entry, computed in openPack from consecutive offsets.
	 */
	public static int[] packSizes;
	/**
	 * Current absolute position in resourceStream. Every skip and read keeps it up to date, so
	 * seekPack can move forward by a plain difference without reopening.
	 */
	public static int packPos;
	/**
	 * True when the stream supports mark/reset. Backward seeks then reset to the start instead of
	 * closing and reopening the stream.
	 */
	public static boolean canReset;

	/**
	 * Strings of the current language, loaded by loadTexts. Menus, messages and labels refer to
	 * them only by index.
	 */
	public String[] texts;
	/**
	 * Set from bgColors by loadBackground. It fills the whole board image before tiles are drawn
	 * and fills entry cells when tintedCells is on.
	 */
	public static int backgroundColor;
	/**
	 * One fill colour per background index 0 to 12, read by loadBackground.
	 */
	public static final int[] bgColors = {16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
			14480125, 15462138, 14810804, 15070207, 16446969};

	public static boolean refreshPending;
	public static boolean layoutDirty;
	public static boolean textDirty;
	public static boolean commandIssued;
	/**
	 * A 128-bit set in four ints, one bit per cell index. A set bit means the cell was already
	 * scored by applyCell, so correctCount counts each cell at most once.
	 */
	public int[] scoredCellBits = {0, 0, 0, 0};
	/**
	 * Number of entry cells of the puzzle, copied from Board after generation or validation. It is
	 * the base of the percentage in the results and statistics, which is skipped when it is 0.
	 */
	public int whiteCellCount;
	/**
	 * Cells whose first scored digit matched the solution. Divided by whiteCellCount it gives the
	 * success percentage.
	 */
	public int correctCount;
	/**
	 * Hints bought in this game, shown on the result screen and stored as lastWinHints after a
	 * win.
	 */
	public int hintsUsed;
	/**
	 * Per-level statistics for nine levels, indexed difficulty + 3 * sizeIndex, so only
	 * difficulties 0 to 2 with sizeIndex 0 to 2 fit. saveState section 1 writes these eight
	 * arrays.
	 */
	public int[] gamesStarted = new int[9];
	public int[] clearCounts = new int[9];
	public int[] bestTimeSec = new int[9];
	public int[] playTimeSec = new int[9];
	public int[] solveTimeSec = new int[9];
	public int[] lastWinHints = new int[9];
	public int[] avgPercent = new int[9];
	public int[] challengeWins = new int[9];
	/**
	 * Set when the game ends by a win or on the way out of the award screens. A challenge time-out
	 * clears it so state 41 shows the loss message.
	 */
	public static boolean puzzleSolved;
	/**
	 * True while languageIndex was still negative at start-up. With no chosen background it makes
	 * pickBackground use background 0 for the first game.
	 */
	public static boolean firstLaunch;
	/**
	 * Bits of unlocked items, tested against entries of Board.flags. Restoring statistics ORs the
	 * saved bits in, so unlocks are never removed by a load.
	 */
	public int achievementMask;
	/**
	 * -1 until a language is chosen or detected. It indexes languageCodes and is the entry of the
	 * text pack that loadTexts reads.
	 */
	public byte languageIndex = -1;
	/**
	 * Two-letter codes compared with the start of the device locale. The position of a match
	 * becomes languageIndex.
	 */
	public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};

	/**
	 * Packed header of the current menu, equal to menuTable[menuId]. Bits 24-31 give itemBase,
	 * 20-23 itemCount, 12-19 the menu to return to, 8-11 the cursor on return and 4-7 menuType.
	 * Non-zero bits 0-3 mean menuTable[menuId - 1] holds a title text index.
	 */
	public int menuWord;
	/**
	 * Packed table entry of the selected item. Bits 24-31 give its text index, 16-23 the submenu
	 * it opens (0 for none) and 12-15 the cursor in that submenu.
	 */
	public int itemWord;
	/**
	 * Selected position within the visible items. Some menus shift it past hidden entries before
	 * itemBase + cursor is used as a table index.
	 */
	public byte cursor;
	/**
	 * Number of visible items. Several menus lower it below the header's count to hide trailing
	 * items.
	 */
	public byte itemCount;
	/**
	 * Chooses key handling and drawing. 0 is a plain list, 1 the sliding main list, 2 left/right
	 * pages, 3 and 6 a confirm overlay, 4 statistics, 5 an option chooser and 7 the about screen.
	 */
	public byte menuType;
	public int menuId;
	/**
	 * menuTable index of the first item, so itemBase + cursor is the selected item's table index.
	 * It is also the number that handleAction and updatePauseMenu switch on.
	 */
	public int itemBase;
	/**
	 * Set by handleMenuKeys: 1 after a back key, 2 when a selected item has no submenu and its
	 * action must run. It ends at 0 on every other path.
	 */
	public byte actionKind;
	/**
	 * Page of the link screens. It also indexes appPropertyKeys, so it must stay 0 to 3.
	 */
	public byte moreGamesPage;
	/**
	 * Pixel offset of the sliding main list. A move sets it to -8 or 8 and each frame halves it
	 * toward 0.
	 */
	public byte scrollOffset;
	/**
	 * Item drawn highlighted while the main list slides. It trails cursor by one position until
	 * the slide is within 4 pixels.
	 */
	public byte drawnCursor;
	/**
	 * Sub-phase of the current menu. Values 1 to 5 choose which pause or options items are hidden,
	 * 6 to 8 are loading phases, and 9 to 39 is the countdown after confirming an option.
	 */
	public byte subState;
	/**
	 * Holds property keys until stepSetup replaces each with the value from the application
	 * descriptor. An entry is null when the property is absent.
	 */
	public static String[] appPropertyKeys = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
	/**
	 * True when the current link page has a usable address. It enables the link prompt and the
	 * select key on that page.
	 */
	public static boolean pageHasLink;
	/**
	 * Line count of the current paged text, as returned by splitPages.
	 */
	public int pagedLineCount;
	/**
	 * Index of the first line shown. turnPage moves it in whole pages.
	 */
	public int firstLine = 0;
	/**
	 * Lines that fit in the text area. Paging is active only when pagedLineCount exceeds it.
	 */
	public int linesPerPage;
	/**
	 * Asks the text drawing code to redraw the paged area on the next frame. The drawing code
	 * clears it after drawing.
	 */
	public boolean pageDirty;
	/**
	 * Start offset of each line of the paged text, filled by splitPages. Unused slots hold the
	 * text length.
	 */
	public short[] pageOffsets = new short[40];
	/**
	 * Set by findAvailableAction when the highlighted item is not unlocked yet. It shows a lock
	 * icon and blocks confirming options.
	 */
	public static boolean itemLocked;
	/**
	 * Packed menu headers and item entries, in the layouts described for menuWord and itemWord.
	 * Where a header's low bits are non-zero, the entry just before it is a plain text index used
	 * as the menu title.
	 */
	public static int[] menuTable = {0, 45092624, 419491840, 437321728, -1356791808, 453046272, 477429760, 977534976,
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
	/**
	 * Index of the current tutorial entry in tutorialScript. Values of 81 and above mean the
	 * guided part is over, and normal HUD, timer and layout rules apply.
	 */
	public byte tutorialStep;
	/**
	 * Cached tutorialScript[tutorialStep], the header of the current tutorial step.
	 */
	public int stepEntry;
	/**
	 * Keeps the tutorial from entering mode 1024 twice for one digit. applyCell clears it again in
	 * difficulty 3.
	 */
	public boolean actionDone;
	/**
	 * Tutorial data. Each step is a header word followed by as many detail words as its bits 20-23
	 * give, in the layouts read by updateScene and drawScene.
	 */
	public static int[] tutorialScript = {0, -2147483136, -2130705664, -2113928192, -2097150720, -2078275584, 20120064, 36897280,
			-2062546432, 1073741824, -2045768704, 1073745152, -2028990976, 1073744896, -2011164416, 1209076736,
			308365856, -1994386432, 1212222720, 409639648, -1979706112, -1956635648, 1211304960, 385061696, 70320400,
			87228688, 70451488, 87097632, -1939856640, 1213336832, 447985488, 87097616, 88211728, 87163168, 88146208,
			-1928321792, 87097600, -1910495232, 70451456, 88211712, -1891619584, 1211305216, 384072288, 54657536,
			88211712, -1877987584, 54591744, -1861209856, 1397751808, -1842137856, 1397751808, 839909376, 643825664,
			-1827522304, 692060160, -1793967872, 692060160, -1778370048, -1743766528, 1682964480, -1728037632,
			890257152, 1914699776, -1711259648, 890257920, Integer.MIN_VALUE, 1527792640, -1879048192, 1544570368,
			-1879048192, -1694480640, -1676392192, 843055104, -1660794368, -752857856, 69337856, 36766464, -738177536,
			-1761587456, -1644146688, 0, 0};
	/**
	 * Phase of the about screen. 0 forces one full redraw, then 1 shows pages.
	 */
	public int aboutPhase;
	/**
	 * Reused for two purposes. On the about screen it is the page number, 0 to 10. On the main
	 * menu it is the marquee's step direction, 1 or -1.
	 */
	public int direction = 1;
	/**
	 * Horizontal centre of a marquee label on the main menu.
	 */
	public int marqueeX;
	/**
	 * Text of the current about page.
	 */
	public String pageText;
	/**
	 * About-page line table of triples: a type, where 0 is drawn underlined, then the start and
	 * end offsets in pageText.
	 */
	public int[] lineStarts;
	/**
	 * Number of lines in lineStarts, filled while the about page is laid out.
	 */
	public int lineCount;
	/**
	 * Y offset of each about-page line from the top of the text block.
	 */
	public int[] lineY;
	/**
	 * 0 to 2 are the regular levels and 3 is the tutorial. 4 and 5 are the two editor entry
	 * points. 6 marks a puzzle that passed the editor's check and is being played, and it becomes
	 * 5 when an editor setup starts.
	 */
	public static int difficulty;
	/**
	 * Board size group, 0 to 2. With difficulty 0 to 2 it forms the level index difficulty + 3 *
	 * sizeIndex used by the statistics and time limits.
	 */
	public static int sizeIndex;
	/**
	 * X offset of each column inside boardImage: 2 + 12 * column.
	 */
	public short[] columnX;
	/**
	 * Y offset of each row inside boardImage: 2 + 12 * row.
	 */
	public short[] rowY;
	/**
	 * Pixel size of the full board image, computed by initLayout.
	 */
	public int boardImageWidth;
	public int boardImageHeight;
	/**
	 * Screen position of the board window's top-left corner.
	 */
	public int boardX;
	public int boardY;
	/**
	 * Play sub-mode, one bit value each. 1 is the cursor, 2 the cursor slide, 4 a single reveal, 8
	 * the solution sweep, 16 the combination hints and 32 the hint purchase menu. 64, 128 and 256
	 * are the editor check, 512 the win screen and 1024 a tutorial wait.
	 */
	public static int currentMode;
	/**
	 * Mode before the last setMode. Leaving the hint menu restores it.
	 */
	public static int previousMode;
	/**
	 * Slot for the next digit in note mode, 0 to 3. In the editor, 0-1 are the two digits of the
	 * down number and 2-3 those of the across number.
	 */
	public static int digitIndex;
	/**
	 * Mask and, on the next line, shift for note slot 0 to 3. Each slot is a nibble of the cell's
	 * 16-bit value.
	 */
	public static final int[] nibbleMasks = {15, 240, 3840, 61440};
	public static final int[] nibbleShifts = {0, 4, 8, 12};
	/**
	 * When false, number keys 2, 4, 6 and 8 also move the cursor, and digit entry must first be
	 * opened with a confirm key. When true, digit keys enter at once and only the four direction
	 * codes move.
	 */
	public static boolean directDigitEntry = true;
	/**
	 * True while a digit is expected in two-step entry mode.
	 */
	public static boolean digitEntryOpen;
	/**
	 * Asks runFrame to recompute the word range after this frame's drawing.
	 */
	public static boolean wordRangePending;
	public static boolean newRecord;
	/**
	 * True for the editor difficulties, where cells hold clue numbers to be typed in rather than
	 * digits.
	 */
	public static boolean editorMode;
	/**
	 * Timed play against timeLimits. Saves of the current board are skipped and special awards are
	 * counted instead of level awards.
	 */
	public static boolean challengeMode;
	/**
	 * When on, the Board.hintCell box is drawn in difficulty 0 outside challenge mode, and no
	 * cells are revealed in advance at setup.
	 */
	public static boolean guideEnabled;
	/**
	 * Allows cells to be revealed in advance for players with few clears on a level.
	 */
	public static boolean assistEnabled = true;
	public static int cursorX;
	public static int cursorY;
	/**
	 * Row-major cell index of the cursor: cursorY * Board.width + cursorX.
	 */
	public static int cursorCell;
	/**
	 * Cursor cell before the last move, whose word highlights drawPendingMarks must clear.
	 */
	public static int prevCursorX;
	public static int prevCursorY;
	/**
	 * First and last column of the across word through the cursor, from updateWordRange. Its clue
	 * sits at column acrossStart - 1.
	 */
	public static int acrossStart;
	public static int acrossEnd;
	/**
	 * Start of the previous across word, so its clue highlight can be cleared.
	 */
	public static int prevAcrossStart;
	/**
	 * First and last row of the down word through the cursor. Its clue sits at row downStart - 1.
	 */
	public static int downStart;
	public static int downEnd;
	public static int prevDownStart;
	/**
	 * Target sums of the across and down words through the cursor.
	 */
	public static int acrossWordSum;
	public static int downWordSum;
	/**
	 * Direction of the last move, -1, 0 or 1 on each axis. It also drives the slide animation, the
	 * arrow glyph and the win-screen scrolling.
	 */
	public static int moveDx;
	public static int moveDy;
	/**
	 * 0 in normal play, 1 while a single cell is revealed and 2 during the solution sweep. Play
	 * time only accumulates at 0.
	 */
	public static int animStep;
	/**
	 * Outcome of the hint purchase or editor check. 0 means fine and -1 not enough points or an
	 * invalid clue. -3 means no solution, and 1 or -4 several solutions.
	 */
	public static int resultCode;
	/**
	 * Points spent on hints, 4 for one cell and 10 for the whole solution. Each new game sets a
	 * start value by difficulty.
	 */
	public static int hintPoints;
	/**
	 * Two-way selector: the hint option 0 or 1 in mode 32, the width or height field in the editor
	 * size screen, and the tutorial's highlighted row.
	 */
	public int cursorIndex;
	/**
	 * Frames left in mode 4's blinking reveal.
	 */
	public int countdownTicks;
	/**
	 * Frames left in mode 2's cursor slide.
	 */
	public int slideSteps;
	/**
	 * Screen position of the cursor sprite within the board image, animated during slides.
	 */
	public static int cursorPixelX;
	public static int cursorPixelY;
	/**
	 * Set when a key has been handled or the cursor sprite is busy. Movement then reads only fresh
	 * presses (keyMask) instead of held keys, so holding a key does not auto-repeat right after an
	 * action.
	 */
	public boolean inputConsumed;
	/**
	 * Whether the cursor frame and sprite are drawn.
	 */
	public static boolean cursorShown;
	/**
	 * HUD and control switches, always changed through setFlag. 0 shows the key labels and 1
	 * allows undo. 2 to 4 show the 0, star and pound hints; 3 also allows combination hints and 4
	 * note mode. 5 allows pausing and shows its icon, 6 is note mode, 7 means an undo exists and 8
	 * picks its icon.
	 */
	public static boolean[] controlFlags = {false, false, false, false, false, false, false, false, false};
	/**
	 * Set by initLayout when the board exceeds 8 rows or 10 columns. The view then becomes a
	 * scrolling window with scroll bars.
	 */
	public boolean boardTooTall = false;
	public boolean boardTooWide = false;
	/**
	 * First visible column and row of the 10x8 cell window.
	 */
	public int scrollCol = 0;
	public int scrollRow = 0;
	/**
	 * Current pixel scroll. It slides toward offsetX and offsetY by 3 pixels per frame.
	 */
	public int scrollX = 0;
	public int scrollPixelY = 0;
	/**
	 * Width and height of the visible board window in pixels.
	 */
	public int boardWidthPx;
	public int boardHeightPx;
	/**
	 * Which scroll bar moved since the last draw: bit 1 horizontal, bit 2 vertical.
	 */
	public byte dirtyBits = 0;
	/**
	 * True while scrollX or scrollPixelY still moves toward its target.
	 */
	public boolean scrollSliding;
	/**
	 * Target pixel scroll, 12 times scrollCol or scrollRow.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * Cell values and flags saved before the editor's solver runs. They are put back when the
	 * check fails or is cancelled.
	 */
	public short[] savedTiles;
	public byte[] savedFlags;
	/**
	 * Phase of the editor check in mode 128: 0 validate, 1 run the solver, 2 judge the result, 3
	 * cancelled.
	 */
	public int checkStep;
	/**
	 * One-level undo: the cell, the action and the value that restore its previous content.
	 */
	public int undoX;
	public int undoY;
	public int undoAction;
	public int undoValue;
	/**
	 * Current page and page count of the combination list in mode 16, with three combinations per
	 * page.
	 */
	public int pageIndex;
	public int hintPageCount;
	/**
	 * Possible digit sets for the across and down word sums, one bit mask per combination, from
	 * Board.combinationsOf.
	 */
	public short[] acrossCombos;
	public short[] downCombos;
	/**
	 * Text of the message box, shown by drawTextBox a page at a time with a typing effect.
	 */
	public String message;
	/**
	 * Extra lines drawn in the band under the message box; '^' breaks lines.
	 */
	public String infoText;
	/**
	 * Award text made by the win logic. State 47 shows the award screen only when it is not null.
	 */
	public String awardMessage;
	/**
	 * Label column drawn in the same band as infoText, aligned with its lines.
	 */
	public String caption;
	/**
	 * Frames since the current message was set. It drives the typing effect and blinking, and 0
	 * marks a message start.
	 */
	public int messageTicks;
	/**
	 * True once the whole message has been revealed.
	 */
	public boolean textDone;
	/**
	 * Value of textDone on the previous frame, so the sprite can change on the frame typing ends.
	 */
	public boolean prevTextDone;
	/**
	 * drawCell type for each cell of a fixed 6x6 sample board, drawn by drawPreview.
	 */
	public byte[] previewCellTypes = {0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 7, 10, 2, 2, 0, 11, 2, 2,
			2, 2, 0, 11, 2, 2, 2, 0};
	/**
	 * Pairs of (digit, cell index) in ascending cell order. drawPreview consumes them in step as
	 * it walks the cells.
	 */
	public byte[] previewDigits = {3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23};
	/**
	 * Clue values of the sample board, swapped into Board.cellValue during drawPreview.
	 */
	public short[] previewCellValues = {0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 0, 4113, 0, 0, 0,
			7680, 0, 0, 0, 0, 0, 5888, 0, 0, 0, 0};
	/**
	 * Falling coloured squares of the win and award screens. The first drawStarfield call
	 * allocates them and resetGame releases them.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleSpeed;
	private static int[] particleDrift;
	/**
	 * Sideways step added to every particle. It is held for sharedDriftFrames frames and then
	 * picked again.
	 */
	private static int sharedDrift;
	private static int sharedDriftFrames;
	/**
	 * Grid style: four separate lines per cell that leave the corner pixels open, or closed boxes.
	 * Saved in settings.
	 */
	public boolean openGridCorners = true;
	/**
	 * Entry cells are filled with backgroundColor over their whole 13x13 area when true, otherwise
	 * with palette colour 0 over the inner 11x11.
	 */
	public boolean tintedCells = true;
	/**
	 * Theme colours from backgroundThemes, set by loadBackground for the chosen background.
	 */
	public int frameColor;
	public int coverColor;
	public int gridLineColor;
	public int clueHighlightColor;
	public int solvedSumColor;
	/**
	 * Asks drawPendingMarks to repaint the word clue highlights once. drawPendingMarks clears it
	 * after drawing.
	 */
	public static boolean boardChanged;
	/**
	 * Asks drawHud to repaint the key-hint strip. setFlag sets it on every flag change.
	 */
	public boolean hudDirty;
	/**
	 * Whether drawTimer shows the clock.
	 */
	public boolean timerVisible;
	/**
	 * Last whole second that drawTimer drew. Differences from it are added to playTimeSec.
	 */
	public static int elapsedSeconds;
	/**
	 * elapsedMillis at the last new key press or auto-save.
	 */
	public static long lastSaveTime;
	/**
	 * Set by every applyCell. State 21 clears it after auto-saving.
	 */
	public boolean autoSavePending;
	/**
	 * Id of the last sound started, or -1 when nothing plays.
	 */
	public static int playingSound;
	public static boolean soundsLoaded = false;
	/**
	 * MIDI players created by initSounds from the ten /sound.dat entries.
	 */
	public static Player[] players = new Player[10];
	/**
	 * Key state as bit masks from keyCodeToMask. heldKeys is what the callbacks report as down,
	 * keyMask the bits newly down at this frame's updateKeys, prevKeys the held set seen last
	 * frame, and releasedKeys non-zero when a release is pending.
	 */
	public static int prevKeys = 0;
	public static int keyMask = 0;
	public static int heldKeys = 0;
	public static int releasedKeys = 0;
	/**
	 * Swallows input after a screen change. updateKeys clears it on its second call, and
	 * renderFrame skips all updating while it is still set.
	 */
	public static boolean inputSuspended;
	private int suspendedUpdates;

	/**
	 * currentState 0 makes the first updateState call start loading.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		currentState = 0;
	}

	public final void run() 
	{
		// The back buffer is created only once; a failure leaves it null.
		try { if (backImage == null) { backImage = Image.createImage(128, 116); backBuffer = backImage.getGraphics(); } } catch (Exception e) { }

        // Puts this canvas on the display of the application instance.
        Display.getDisplay(GloftPKKR.instance).setCurrent(this);
        
		// Ends only when some state sets currentState to -1.
		while (currentState != -1) {
			// accumulate play time only while the game screen is active
			if (currentState == 21 && !paused) if ((currentMode & 0x13) != 0) if (animStep == 0) {
				long timeSpan = System.currentTimeMillis() - lastFrameTime;
				// A clock that went backwards counts as no time instead of subtracting play time.
				if (timeSpan < 0) timeSpan = 0;
				elapsedMillis += timeSpan;
			}
			// Stamped before painting, so the wait below also counts the time spent painting.
			lastFrameTime = System.currentTimeMillis();
            // While hidden nothing is painted, but the loop keeps waiting between passes.
            if (!paused) { 
            	repaint(); 

            	frameTicks++; 
            	// serviceRepaints blocks until the pending paint has run, so each frame is
            	// complete before the wait begins.
            	serviceRepaints(); 
            }

			try {
				// Mode 128, where the editor's solver runs, skips the wait so solving gets every
				// spare moment.
				if (currentMode != 128) {
					long timeSpan = System.currentTimeMillis() - lastFrameTime;
					// Yields until 66 ms have passed since lastFrameTime, about 15 frames per
					// second. A negative span, after a clock change, ends the wait at once.
					while (timeSpan < 66L && timeSpan >= 0) {
						Thread.yield();
						timeSpan = System.currentTimeMillis() - lastFrameTime;
					}
				}
			}
			catch (Exception e) { }

		}

        // After the loop the application is told it is finished and the instance reference is
        // dropped.
        GloftPKKR.instance.notifyDestroyed();
        GloftPKKR.instance = null;
	}
	
	/**
	 * The screen is only touched by the final copy; all drawing goes to the back buffer first.
	 */
	public final void paint(Graphics graphics) {
		renderFrame(backBuffer);
		graphics.setClip(0, 0, 128, 116);
		graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Graphics all drawing methods use during one update; renderFrame points it at the back
	 * buffer.
	 */
	public static Graphics screenGraphics;

	/**
	 * One game step per paint. A step that throws is printed and skipped, so the loop keeps going.
	 */
	public final void renderFrame(Graphics g) {
		if (paused) { return; }

		screenGraphics = g;

		// Keys are sampled before the suspension test, so the suspension counter advances even on
		// skipped frames.
		updateKeys();
		if (inputSuspended) return;

		try {
			updateState();
		} catch (Exception e) {
			System.out.println("\n!!ERROR!! main loop::" + e);
			e.printStackTrace();
		}

		// Combos are checked after the state update, using the same keyMask this frame's state
		// saw.
		updateCheatCombos();

		// Soft keys are treated as released after each frame, so holding one does not keep it
		// down.
		releaseSoftKeys();
	}

	/**
	 * Play time in milliseconds. The run loop only adds to it in state 21, in modes 1, 2 or 16
	 * (the bits of 0x13) with animStep 0, so menus, dialogs and reveals do not count.
	 */
	public static long elapsedMillis;

	public final void hideNotify()
	{
		// A second hide while already paused changes nothing.
		if (paused) { return; }

		paused = true;
		// Dropping all key bits stops a key that was down when the canvas was hidden from staying
		// pressed.
		keyMask = 0;
		heldKeys = 0;
	}

	public final void showNotify()
	{
		// Forces a full redraw and marks the resume, which the game screen uses to open the pause
		// menu.
		justResumed = true;
		needsRedraw = true;
		fullRedraw = true;
		paused = false;

		// Hidden while returning from the pause menu (state 28): the pause menu opens again
		// instead of play resuming.
		if (currentState == 28) {
			currentState = 26;
		} else if (currentState == 34) {
			// restart the script at entry 61
			cursor = 0;
			menuId = 61;
			menuWord = menuTable[menuId];
			// A script entry packs itemBase in bits 24-31, itemCount in bits 20-23 and menuType
			// in bits 4-7.
			itemBase = (menuWord>>24)&0xFF;
			itemCount = (byte)((menuWord>>20)&0x0F);
			menuType = (byte)((menuWord>>4)&0x0F);
			// State 33 then runs the menu built from menuTable entry 61.
			currentState = 33;
		}

		keyMask = 0;
		heldKeys = 0;
		// Input is swallowed for two updates, so a key pressed while hidden does not act.
		inputSuspended = true;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	
	private static boolean[] comboToggled = new boolean[] { false, false, false, false };
	// key sequences of the cheat combos; the first key selects the combo
	private int[][] comboKeys = new int[][] { new int[] { 1 << 7, 1 << 9, 1 << 9, 1 << 9, 1 << 9 }, new int[] { 1 << 11, 1 << 11, 1 << 11, 1 << 12, 1 << 12, 1 << 12 }, new int[] { 1 << 15, 1 << 15, 1 << 13 } };
	/**
	 * Three combos, one per comboKeys row; comboToggled has room for four.
	 */
	private int comboCount = comboKeys.length;

	/**
	 * True after the pound key while a combo sequence is being typed.
	 */
	private static boolean comboRecording;
	/**
	 * Combo chosen by the first key after pound, or -1 before any key.
	 */
	private static int activeCombo = -1;
	/**
	 * Position in the active combo's key sequence.
	 */
	private static int comboStep = 0;

	/**
	 * Example: pound, then 9, 9, 7 toggles combo 2. The first 9 both chooses the combo and counts
	 * as its step 0.
	 */
	public final void updateCheatCombos()
	{
	      if ((keyMask & 0x40000) != 0) // trigger key held: start a new combo
	      {
	          // Recording can only start on the main menu (state 18) or in play (state 21).
	          if (currentState == 18 || currentState == 21)
	          {
	              comboRecording = true;
	              comboStep = 0;
	              activeCombo = -1;
	          }
	      }
	      else if ( comboRecording )
	      {
	            // Frames without a new key leave the sequence unchanged.
	            if ( 0 != keyMask )
	            {
	                // The first key after the trigger picks the first combo whose opening key it
	                // matches. A key matching none ends recording.
	                if (activeCombo == -1)
	                {
	                    int candidateCombo;
	                    for(candidateCombo=0; candidateCombo<comboCount; candidateCombo++)
	                    {
	                        if ((keyMask & comboKeys[candidateCombo][0])!=0)
	                        {
	                            activeCombo = candidateCombo;
	                            break;
	                        }
	                    }
	                    if (candidateCombo == comboCount)
	                    {
	                        comboRecording = false;
	                        return;
	                    }
	                }

	                // Each key must be the next one in the sequence; any other key cancels the
	                // combo.
	                if ((keyMask & comboKeys[activeCombo][comboStep]) != 0)
	                {
	                    if ( comboStep == comboKeys[activeCombo].length-1 )
	                    {
	                        comboRecording = false;
	                        comboToggled[ activeCombo ] = !comboToggled[ activeCombo ]; //activate cheat
	                        clickTimer &= 0x10a;
	                    }
	                    else
	                    {
	                        comboStep++;
	                    }
	                }
	                else {
	                    comboRecording = false;
	                }
	            }
	      }
		
	      // Toggled combos take effect only in play or on the main menu, once each, and are then
	      // cleared.
	      if ((currentState == 21) || (currentState == 18))
	      {
			  for(int i=0; i<comboCount; i++)
			  {
				  if ( comboToggled[i] )
					{
						applyCheat(i);
						comboToggled[i] = false;
					}
			  }
	      }
		
	      // decrease clicking timer
	      if ((clickTimer&0xFF) > 0) clickTimer--;
	}

	/**
	 * Combo 0 sets Board.unsolvedCount to 0 during play, which updateMode then treats as solved.
	 * Combo 1 adds 1000 hint points, and combo 2 sets every unlock bit in the low 16 bits of
	 * achievementMask.
	 */
	private final void applyCheat(int i) {
		switch(i)
		{
			case 0:
				if (currentState == 21)
				{
					Board.unsolvedCount = 0;
				}
				break;
			case 1:
				hintPoints += 1000;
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
		// Reuses the open stream only when it is still open and the very same name reference is
		// passed again; a different String object with equal text reopens the pack.
		if (resourceStream != null && name == packName) {
			return true;
		}

		packName = name;

		try {
			// Only one pack is open at a time; the previous stream is closed first.
			if (resourceStream != null) resourceStream.close();

			// Loaded through the String class as a resource of the application archive.
			resourceStream = packName.getClass().getResourceAsStream(name);
			packPos = 0;

			canReset = resourceStream.markSupported();
			if (canReset) {
				// Marks the start of the stream so a later reset can rewind to byte 0.
				resourceStream.mark(0);
			}

			// Entry count is a little-endian 16-bit number.
			packEntryCount = (resourceStream.read() & 0xFF)
					| ((resourceStream.read() & 0xFF) << 8);

			// Example: 3 entries give dataStart = 2 + 3 * 4 = 14.
			dataStart = 2 + (packEntryCount<<2);

			packOffsets = new int[packEntryCount];
			packSizes = new int[packEntryCount];

			for (int i = 0; i < packEntryCount; i++) {
				// Each offset is a little-endian 32-bit number, relative to dataStart.
				packOffsets[i] = (resourceStream.read() & 0xFF)
						| (((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24));
				// The size of entry i - 1 is the gap to offset i.
				if (i != 0) {
					packSizes[i - 1] = packOffsets[i] - packOffsets[i - 1];
				}
			}

			// The header has been read, so the stream now sits at dataStart.
			packPos = dataStart;

			System.gc();

			return true;
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_init::" + name + "::" + e);
			return false;
		}
	}

	/**
	 * Positions the stream at entry id. Forward moves skip the difference; backward moves rewind
	 * to 0 and then skip the whole target. Example: packPos 14 and target 54 skip 40 bytes.
	 */
	public static final void seekPack(int id) {
		// An id outside 0..packEntryCount - 1 is reported and ignored, and the stream is not
		// moved.
		if (id < 0 || id >= packEntryCount) {
			System.out.println("\n!!ERROR!! pack_open::out of boundaries");
			return;
		}

		int targetPos = packOffsets[id] + dataStart;
		// Already in place: no stream work.
		if (packPos == targetPos) {
			return;
		}

		try {
			if (packPos > targetPos) {
				// rewind: reset the stream or reopen it
				if (canReset) {
					resourceStream.reset();
				} else {
					if (resourceStream != null) resourceStream.close();
					resourceStream = packName.getClass().getResourceAsStream(packName);
				}
				// Rewound or reopened, so the target is skipped from position 0.
				packPos = 0;
			}
			else {
				targetPos -= packPos;
			}

			skipPack(targetPos);
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_open::" + e + "::" + packName);
		}
	}

	/**
	 * packPos advances by byteCount, the amount asked for.
	 */
	public static final void skipPack(int byteCount) throws Exception {
		resourceStream.skip(byteCount);
		packPos += byteCount;
	}	

	/**
	 * Closing also resets packPos and drops the stream, so the next openPack reads the header
	 * again.
	 */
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

	/**
	 * Returns null for an id out of range. Otherwise returns a buffer of packSizes[id] bytes
	 * filled by a single read call.
	 */
	public static final byte[] readPackEntry(int id) {
		int bytesRead = 0;
		byte[] data = null;

		if (id < 0 || id >= packEntryCount) {
			return data;
		}

		seekPack(id);

		try {
			data = new byte[packSizes[id]];

			bytesRead = resourceStream.read(data);
		}
		catch (Exception e) {
			System.out.println("\n!!ERROR!! pack_readAll::" + id + "::" + e);
			e.printStackTrace();
		}

		// Advances by the bytes actually read, so later seeks start from the right position.
		packPos += bytesRead;

		return data;
	}

	/**
	 * Opens the pack, decodes one entry as an image and closes the pack. Returns null when any
	 * step throws.
	 */
	public final Image loadPackImage(String packFile, int id) {
		Image img = null;

		try {
			openPack(packFile);
			byte[] data;
			img = Image.createImage(data = readPackEntry(id), 0, data.length);
			closePack();
		} catch (Exception e) {
			System.out.println("\n!!ERROR!! img_loadImgFromPack::" + packFile + "::" + e);
			e.printStackTrace();
		}

		System.gc();

		return img;
	}

	/**
	 * Loads an image stored directly in the archive. Returns null on failure, so callers that draw
	 * it need the image to exist.
	 */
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

	public final void loadTexts(String textFile, boolean startTextsOnly) {
		int textCount = 0;

		try {
			// Old texts are dropped first so they can be reclaimed before the new set is read.
			texts = null;

			System.gc();

			openPack(textFile);

			DataInputStream din;
			// The entry index is languageIndex, clamped so the initial -1 reads entry 0. The entry holds
			// one unsigned count byte (0 to 255), followed by that many UTF strings.
			texts = new String[textCount = (din = new DataInputStream(new ByteArrayInputStream(readPackEntry(Math.max(0, languageIndex))))).read() & 0xFF];

			// Strings are read with DataInputStream.readUTF. With startTextsOnly the loop stops
			// after texts[25], so only entries 0 to 25 are filled and the rest stay null.
			for (int i = 0; i < textCount; i++) {
				texts[i] = din.readUTF();

				// optionally stop after the first entries
				if (i <= 24 || !startTextsOnly) {
					continue;
				}

				break;
			}

			// The stream wraps a byte array, so closing it only releases references.
			din.close();

			System.gc();

			return;
		} catch (Exception e) {
			System.out.println("\n!!!ERROR!!! loadText::" + textFile + "::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Background 0 is a blank image filled with colorPalette[0]. Others come from "/<i+1>.dat" in
	 * the archive; background 3 reads "/4.dat".
	 */
	public final Image loadBackground(int i) {
		Graphics g;
		Image img = null;

		// The fill colour is set first, so it changes even if the image fails to load.
		backgroundColor = bgColors[i];

		try {
			if (i == 0) {
				(g = (img = Image.createImage(128, 116)).getGraphics()).setColor(colorPalette[0]);
				g.fillRect(0, 0, 128, 116);
			}
			else img = loadJarImage(new StringBuffer().append("/").append(i + 1).append(".dat").toString());
		} catch (Exception e) {
			System.out.println("\nerror in loading bg");
			e.printStackTrace();
		}

		// Background i uses backgroundThemes entries 5i to 5i+4. Entry 5i is gridLineColor, 5i+1 the frame
		// color, 5i+2 the cover color, 5i+3 clueHighlightColor, and 5i+4 the palette index for font 6.
		// Background 2 reads entries 10 to 14.
		i*=5;

		frameColor = backgroundThemes[i+1];
		coverColor = backgroundThemes[i+2];
		gridLineColor = backgroundThemes[i];
		clueHighlightColor = backgroundThemes[i+3];
		solvedSumColor = backgroundThemes[i+4];

		// /res.dat is opened before font 6's cache is rebuilt with the new theme colour.
		openPack("/res.dat");
		fonts[6].setPalette(1, solvedSumColor);
		fonts[6].buildCache(1);

		return img;
	}

	/**
	 * 0 means a random background. Otherwise it is the chosen index + 1. Saved in settings.
	 */
	public int chosenBackground;
	/**
	 * Background currently in use, as chosen by pickBackground.
	 */
	public int backgroundIndex;

	/**
	 * Returns the background index for the next game and stores it in backgroundIndex.
	 */
	public final int pickBackground() {
		if (firstLaunch && chosenBackground == 0)
		{
			backgroundIndex = 0;
		}
		else if (chosenBackground > 0)
		{
			// A chosen background is stored one higher, so 5 means index 4.
			backgroundIndex = chosenBackground-1;
		}
		else
		{
				// pick a different value; values from 7 up need their flag unlocked
				int prev = backgroundIndex;
				do
				{
					// Example: with previous 3, a roll of 9 is kept only if achievementMask has
					// the bit of Board.flags[3]. Indices 0 to 6 need no unlock.
					backgroundIndex = randomBelow(13);
				} while (backgroundIndex == prev || (backgroundIndex >= 7 && (Board.flags[backgroundIndex-7+1]&achievementMask) == 0));
		}

		return backgroundIndex;
	}

	public static Random random = new Random();
	/**
	 * Result in 0..max - 1 for non-negative n. Example: -17 becomes 17, and 17 % 13 gives 4.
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
				// Replaces each key with the value of that descriptor property.
				for (int keyIndex = 0; keyIndex <= 3; keyIndex++)
				{
					appPropertyKeys[keyIndex] = GloftPKKR.instance.getAppProperty(appPropertyKeys[keyIndex]);
				}
				break;
			case 2:
				// Step 2 loads slot 7 with packed palettes. Steps 1 and 3 only advance the
				// counter.
				loadSlotPacked(7, 1079508992, "/res.dat", 10);
				break;
			default:
				break;
		}

		// Every call advances setupStep, so the switch sees each step once and each step gets its
		// own frame.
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
				// Step 3 loads nothing, but drawing its frame moves the bar.
				break;
			case 4:
				// Background of the menus.
				backgroundImage = loadJarImage("/s.dat");
				break;
			case 5:
				// Addition binds tighter than &, and << tighter than |, so the variant nibble is
				// (digitStyle + 1) & 0xF: digitStyle 0 gives 0x15, which is slot 5 with variant 1.
				loadSlotPacked(5 | (1 + digitStyle&0xF)<<4, 1628487680, "/fntp.dat", 0);
				break;
			case 6:
				loadSlotPacked(9, 1146617856, "/res.dat", 8);
				break;
			case 7:
				// Board.init runs before slot 6 is loaded.
				Board.init();
				loadSlotPacked(6, 1627422720, "/res.dat", 6);
				break;
			case 8:
				// Slot 8 refers to the same font object as slot 7, so palette changes on one show
				// on the other.
				fonts[8] = fonts[7];
				break;
			case 9:
				loadSlotPacked(10, 553648128, "/res.dat", 12);
				loadSlot(2, "/res.dat", 14);
				break;
			case 10:
				loadSlot(1, "/res.dat", 2);
				// Sounds are loaded between the last two font slots.
				initSounds();
				loadSlot(3, "/res.dat" , 4);
				break;
			default:
				// Past step 10, any call moves on to state 13.
				setState(13);
		}

		setupStep++;
		needsRedraw = true;
	}

	/**
	 * Replaces slot fontId. It unloads the old font, drops its sprite, loads entry index from path
	 * with cache 0, and wraps a new Sprite around the new font.
	 */
	public final void loadSlot(int fontId, String path, int index) {
		if (fonts[fontId] != null) {
			fonts[fontId].unload();
			fonts[fontId] = null;
		}

		if (sprites[fontId] != null) {
				sprites[fontId].frameBank = null;
				sprites[fontId] = null;
		}

		// The old slot is freed before the new one is loaded, which keeps the peak memory lower.
		System.gc();

		(fonts[fontId] = new TextFont()).load(path, index);
		fonts[fontId].buildCache(0);
		sprites[fontId] = new Sprite(fonts[fontId]);
	}

	/**
	 * Low nibble of the first argument is the slot, the next nibble an optional variant.
	 * The top 3 bits of the second argument give the palette count, followed by 5 bits per palette.
	 */
	public final void loadSlotPacked(int slotAndVariant, int packedPalettes, String packName, int index) {
		// Example: 0x15 gives slot 5 with variant 1. A variant of 0 leaves the font's own variant.
		int fontVariant = (slotAndVariant>>4)&0xF;
		int fontId = slotAndVariant&0xF;

		if (fonts[fontId] != null) {
			fonts[fontId].unload();
			fonts[fontId] = null;

			System.gc();
		}

		(fonts[fontId] = new TextFont()).load(packName, index);

		if (fontVariant > 0)
		{
			fonts[fontId].variant = fontVariant;
		}

		int paletteCount = (packedPalettes>>29)&0x07; // 3 bits
		if (paletteCount > 0)
		{
			fonts[fontId].setPaletteCount(paletteCount);
			for(int paletteSlot=0; paletteSlot<paletteCount; paletteSlot++)
			{
				// Example: 0x44580000 has count 2. Slot 0 takes bits 24-28, giving 4; slot 1 takes
				// bits 19-23, giving 11.
				fonts[fontId].setPalette( paletteSlot, (packedPalettes >> (24-paletteSlot*5)) & 0x1F );
			}
			fonts[fontId].buildCache(-1);
			return;
		}
		fonts[fontId].buildCache(0);
	}

	public static Board gameData = new Board();

	/**
	 * Every state change restarts message timing. Entering play (21) also asks for the word
	 * highlights to be redrawn.
	 */
	public final void setState(int gameState)
	{
		messageTicks = 0;
		textDone = false;
		currentState = gameState;
		if (currentState == 21) boardChanged = true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	public static int currentState;
	/**
	 * Request for a full repaint. updateState turns it into fullRedraw for the next update only.
	 */
	public static boolean needsRedraw;
	/**
	 * State to enter after state 12 has loaded resources. runFrame also tests for 27, set when
	 * leaving play from the hint menu.
	 */
	public static int targetState;
	/**
	 * True during an update that must repaint its whole screen. Drawing methods draw static parts
	 * only when it is set.
	 */
	public static boolean fullRedraw;
	/**
	 * Set while the canvas is hidden. Painting and updates stop.
	 */
	public static boolean paused;
	/**
	 * True for the first update after showNotify.
	 */
	public static boolean justResumed;

	/**
	 * A regular saved board exists, meaning record byte 301 is non-zero. It decides whether the
	 * first main-menu item is shown.
	 */
	public static boolean hasSavedGame;
	/**
	 * An editor board is saved, meaning record byte 646 is non-zero.
	 */
	public static boolean hasSavedExtraGame;

	/**
	 * True from state 20 until the main menu is rebuilt. During play, option screens then keep the
	 * current background instead of reloading it.
	 */
	public static boolean busy;

	/**
	 * Level index difficulty * 3 + sizeIndex for each of awards 0 to 5. The last entry is the
	 * level of the final award.
	 */
	public static final int[] levelOrder = { 9, 6, 4, 7, 2, 8, 5 };

	/**
	 * Challenge time in seconds, indexed by difficulty + sizeIndex * 3.
	 */
	public static final int[] timeLimits = { 2*60, 4*60, 8*60, 3*60, 7*60, 10*60, 5*60, 10*60, 15*60 };

	public static boolean comboActive;
	/**
	 * Saved in settings. playSound does nothing while it is false.
	 */
	public static boolean soundEnabled;

	/**
	 * Set by state 17 so the menu music starts once on the first main-menu frame.
	 */
	public static boolean loadDone;

	/**
	 * Set when the link pages are first opened; until then, main-menu item text 84 is decorated.
	 */
	public static boolean introSeen;

	//////////////////////////////////////////////////////////////////////////////////////


	public final void updateState() throws Exception
	{
		// A redraw request becomes fullRedraw for this pass only. The end of this method clears it, so
		// full-screen backgrounds are painted once per request, not every frame.
		if (needsRedraw)
		{
			needsRedraw = false;
			fullRedraw = true;
		}
		switch (currentState)
		{
			// State 0 starts loading with no sound playing.
			case 0:
				playingSound = -1;
			  setState(1);
			  break; 
		  case 1:
			  // State 1 loads slot 0, the splash animation, centred on the screen.
			  loadSlot(0, "/res.dat", 0);
			  sprites[0].setPosition(64, 58);
			  setState(2);
			  setupStep = 0;
			  needsRedraw = true;
			  break;
		 case 2:
			 // State 2 plays the splash. Once it has finished, one setup step runs per frame.
			 screenGraphics.setColor(0);
			 screenGraphics.fillRect(0, 0, 128, 116);
			 sprites[0].play(0, 0, 0, true);
			 if (sprites[0].finished)
			 {
				 fonts[0].drawIcon(screenGraphics, 40, 64, 58);
				 stepSetup();
				 // With setupStep at 3 the settings, statistics and saved-game presence are read,
				 // in that order.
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
			 // State 3 frees the splash and picks a language.
			 if (fonts[0] != null)
			 {
				 fonts[0].unload();
				 fonts[0] = null;
			 }
			 if (sprites[0] != null)
			 {
				 sprites[0].frameBank = null;
				 sprites[0] = null;
			 }
			 System.gc();
			 // A negative languageIndex means no language chosen yet. The first two locale letters,
			 // uppercased, are matched against languageCodes.
			 firstLaunch = languageIndex < 0;
			 String localeName;
			 if (languageIndex < 0 && (localeName = System.getProperty("microedition.locale")) != null && localeName.length() >= 2)
			 {
				 String langCode = localeName.substring(0, 2).toUpperCase();
				 for (byte langIndex = 0; langIndex < languageCodes.length; langIndex++)
				 {
					 if (!langCode.equals(languageCodes[langIndex]))
					 {
						 continue;
					 }
					 languageIndex = langIndex;
					 break;
				 }
			 }		
			// With no match the player chooses (state 4). Otherwise the detected language is saved
			// at once.
			if(languageIndex < 0)
			{
				languageIndex = 0;
				this.setState(4);
			} else
			{
				this.setState(7);
				saveGame(0);
			}
			// Only texts 0 to 25 are needed until stepLoad's final step loads all of them.
			loadTexts("/text.dat", true);
			break;

		case 4:
			 // State 4 builds the language list from menuTable entry 136.
			 cursor = 0;
			 menuId = 136;
			 menuWord = menuTable[menuId];
			 itemCount = (byte)(menuWord >> 20 & 0xf);
			 itemBase = menuWord >> 24 & 0xff;
			 needsRedraw = true;
			 setState(5);
			 break;
	   case 5:
			 // State 5: a confirm key (bits 4, 11 or 19) chooses the language under the cursor.
			 if((keyMask & 0x80810) != 0)
			 {
				 languageIndex = cursor;
				 saveGame(0);
				 loadTexts("/text.dat", true);
				 setState(6);
			 } else
			 {
				handleMenuKeys();
				 drawItemList();
			} 
		break;

	case 6:
		 // State 6 leads straight on to state 7, which asks for a redraw and opens the sound
		 // question (state 8).
		 setState(7);
		 break;

	case 7:
		 setState(8);
		 needsRedraw = true;
		 break;
	case 8:
		// State 8 asks whether to play sound. It draws on the redraw frame and reads keys on later
		// frames.
		if(fullRedraw)
		{
			 screenGraphics.setColor(BG_COLOR);
			 screenGraphics.fillRect(0, 0, 128, 116);
			fonts[7].drawString(screenGraphics, texts[2], 64, 58, Graphics.BOTTOM | Graphics.HCENTER);
			this.drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 0);
		}else
			if ((keyMask & 0x100000) != 0)
			 {
				 soundEnabled = false;
				 setState(9);
			}else
			 if ((keyMask & 0x80810) != 0)
				{
					soundEnabled = true;
					setState(9);
				}
				break;
	case 9:
				// State 9 goes straight on to the hub, state 10.
				setState(10);
				break;

			case 10:
				// State 10 is the hub. The first time (setupStep at most 3) it starts the main
				// load in state 11; later it reloads the main menu through state 12.
				if (setupStep <= 3)
				{
					setState(11);
					setupStep = 3;
					needsRedraw = true;
					loadingTextIndex = randomBelow(11);
					break;
				}
				 backgroundImage = null;
				 targetState = 17;
				 setState(12);
				 needsRedraw = true;
				 stopSound();
				 break;

			case 11:
				// State 11 draws the loading screen on redraw frames and loads one step on the
				// others.
				if (fullRedraw)
				{
					drawProgress(3, true);
				} else
				{
					stepLoad();
				}
				 break;

	case 12:
			 // State 12 first draws a loading frame, then on the next update frees the game and
			 // loads what targetState needs.
			 if(fullRedraw)
			 {
				 drawProgress(64, false);
				break;
			}
			 resetGame();
			 if (backgroundImage == null)
				 backgroundImage = loadJarImage("/s.dat");
				if (targetState == 17 || targetState == 18)
				{
					 loadSlotPacked(9, 0x44580000, "/res.dat", 8);
					 loadSlotPacked(7, 0x40580000, "/res.dat", 10);
				} else if (targetState == 32)
				{
					 loadSlotPacked(9, 0x20000000, "/res.dat", 8);
				}
				needsRedraw = true;
				 // targetState holds the state to enter after resources load. 17 and 18 load the two
				 // menu slots, and 32 loads only slot 9.
				 setState(targetState);
			if(targetState == 18)
			{
				 // Returning to the main menu plays the menu music and swallows keys for two
				 // updates.
				 playSound(2);
				this.inputSuspended = true;
			 }
		break;
	case 13:
			 // State 13 loads all texts, not only the first 26.
			 loadTexts("/text.dat", false);
				 setState(17);
				 break;

			case 14:
				 // State 14 begins game setup. setupStep 8 keeps the current progress so setup
				 // restarts at board creation; any other value restarts at step 3.
				 if(setupStep != 8)
					 setupStep = 3;
				 setState(15);
				 needsRedraw = true;
				 editorMode = difficulty == 4 || difficulty == 5;
				 break;

			case 15:
				 if(fullRedraw)
				 {
					 drawProgress(3, true);
				} else
				 {
					 // Items 2 and 118 continue a saved board, so isNewGame is false for them and
					 // advanceSetup restores the board instead of making one.
					 advanceSetup(itemBase + cursor != 2 && itemBase + cursor != 0x76);
				}
				break;

	case 16:
			 // State 16 enters play through the intro message (38), or, for the tutorial, directly
			 // (20).
			 cursor = -1;
			 if(difficulty == 3)
			 {
				 this.inputSuspended = true;
				 this.setState(20);
			} else
			 {
				 this.inputSuspended = true;
				 this.setState(38);
			}
			break;

		case 17:
			 // State 17 builds the main menu. Without a saved game the first item is hidden by
			 // starting one entry later with one item fewer.
			 busy = false;
			 challengeMode = false;
			 cursor = 0;
			 menuId = 1;
			 menuWord = menuTable[menuId];
			 // Bits 4-7 of the menu word go to menuType.
			 menuType = (byte)(menuWord >> 4 & 0xf);
			 scrollOffset = 0;
			 if(hasSavedGame)
			 {
				 itemCount = (byte)(menuWord >> 20 & 0xf);
				 itemBase = menuWord >> 24 & 0xff;
			 } else
			 {
				 itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
				 itemBase = (menuWord >> 24 & 0xff) + 1;
			 }
			 drawnCursor = cursor;
			 setState(18);
			 needsRedraw = true;
			 loadDone = true;
			 this.inputSuspended = true;
			 break;


		case 18:
			 // State 18 runs the main menu every frame.
			 handleAction();
			 if(loadDone)
			 {
				loadDone = false;
				 playSound(2);
			}
			break;

	case 19:
			 // State 19 plays the start sound and begins setup.
			 this.playSound(5);
			 this.setState(14);
			 break;

	case 20:
			 // State 20 closes the pack and starts play.
			 closePack();
			 firstLaunch = false;
			 busy = true;
			 needsRedraw = true;
			 setState(21);
			 break;

	case 21:
			 // timeLimits has 9 entries indexed by difficulty + sizeIndex*3, so in challenge
			 // mode both must be 0..2. Limits are seconds, so 900 becomes 900000 ms, well inside
			 // int range.
			 if (challengeMode && timeLimits[difficulty + sizeIndex * 3] * 1000 - elapsedMillis <= 0L)
			 {
				 puzzleSolved = false;
				 elapsedMillis = timeLimits[difficulty + sizeIndex * 3] * 1000;
				 setState(41);
			 } else
			 if (((keyMask & 0x80000) != 0 || justResumed) && controlFlags[5])
			 {
				 setState(26);
				break;
			}
			 runFrame();
			 // Any new key postpones auto-save.
			 if(keyMask != 0)
				{
				 lastSaveTime = elapsedMillis;
				break;
			 }
			 // Auto-save runs after more than 5 seconds of play with no new key, and only when a
			 // cell changed. Example: lastSaveTime 10000 and elapsedMillis 16500 give 6 seconds,
			 // so it saves.
			 if((elapsedMillis - lastSaveTime) / 1000L > 5L && autoSavePending)
			 {
				 lastSaveTime = elapsedMillis;
				 saveGame(2);
				 autoSavePending = false;
			 }
			 break;

		case 22:
				 // State 22, after a win: editor difficulty 4 goes to the end message, others to
				 // the result screen.
				 if(difficulty == 4)
				 {
					 setState(41);
				 }else
				 {
					 setState(35);
			}
		break;

		case 26:
			// State 26 builds the pause menu from entry 79.
			cursor = 0;
			 menuId = 0x4f;
			 menuWord = menuTable[menuId];
			 itemBase = menuWord >> 24 & 0xff;
			 itemCount = (byte)(menuWord >> 20 & 0xf);
			 menuType = (byte)(menuWord >> 4 & 0xf);
			 subState = 0;
			 // itemBase is unchanged, so these cases drop trailing items from the pause menu.
			 // Three are dropped when tutorialStep is below 81 in difficulty 3, two in difficulty 4
			 // or 5, and one otherwise.
			 if(difficulty == 3 && tutorialStep < 81)
			 {
				 subState = 3;
				 itemCount = (byte) ((menuWord >> 20 & 0xf) - 3);
			 } else
			 if(difficulty == 3)
			 {
				 subState = 2;
				 itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
			 } else
			 if(difficulty == 4 || difficulty == 5)
			 {
				 subState = 1;
				 itemCount = (byte) ((menuWord >> 20 & 0xf) - 2);
			 } else
			 if(challengeMode)
			 {
				 subState = 5;
				 itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
			 }
			 // Flag 0 hides the key labels while the menu is open.
			 setState(27);
			 setFlag(0, false);
			 needsRedraw = true;
			 break;

		case 27:
			// State 27 runs the pause menu every frame.
			updatePauseMenu();
			break;

		case 28:
			 // State 28 returns to play. The key labels come back unless the solution sweep
			 // (animStep 2) or the hint grid (mode 16) is showing.
			 setFlag(0, animStep != 2);
			 if(currentMode == 0x10)
				 setFlag(0, false);
			 needsRedraw = true;
			 setState(21);
			 break;

		case 32:
			 // State 32 opens the link pages (menu 59) on the last page shown.
			 cursor = moreGamesPage;
			 menuId = 0x3b;
			 menuWord = menuTable[menuId];
			 itemBase = menuWord >> 24 & 0xff;
			 itemCount = (byte)(menuWord >> 20 & 0xf);
			 menuType = (byte)(menuWord >> 4 & 0xf);
			 setState(33);
			 needsRedraw = true;
			 break;

		case 33:
			 handleSelect();
			 break;

		case 34:
			 // State 34 rebuilds the link pages; showNotify turns it into menu 61 when the canvas
			 // comes back.
			 setState(32);
			 break;

		case 35:
		{
			 // State 35 builds the result screen: the time, the hints used (except in challenge
			 // mode) and the share of first-try correct cells. Example: 45 of 60 cells gives 75%.
			 int seconds = (int)(elapsedMillis / 1000L);
			 if(difficulty == 3)
			 {
				 showMessage(texts[159], 6);
			} else
			 {
				 showMessage((new StringBuffer()).append(texts[63]).append(texts[66 + randomBelow(5)]).toString(), 6);
			}
			 infoText = (new StringBuffer()).append("^^").append(formatTime(seconds)).append(challengeMode ? "" : (new StringBuffer()).append("^^^^").append(hintsUsed).toString()).append("^^^^").append(whiteCellCount == 0 ? 0 : (correctCount * 100) / whiteCellCount).append('%').toString();
			caption = (new StringBuffer()).append(texts[75]).append(challengeMode ? "" : (new StringBuffer()).append(":^^^^").append(texts[80]).toString()).append(":^^^^").append(texts[82]).append(":").toString();
			 needsRedraw = true;
			 setState(36);
			 break;
		}

		case 36:
			 // State 36 shows the result and moves on with a confirm key.
			 if(fullRedraw)
			 {
				 screenGraphics.setClip(0, 0, 128, 116);
				 drawBackground();
			}
			 handlePageKeys();
			 drawTextBox(5, 2, 118, 38, 0);
			 drawLabels(screenGraphics, null, null, texts[1], 0);
			 if((keyMask & 0x80810) != 0)
			{
				 setState(37);
			}
			break;

		case 37:
			 // State 37 goes on to the award check in state 47.
			 setState(47);
			 break;

		case 38:
				 // State 38 fills the loading bar up to setupStep 11, then shows the intro message
				 // for the game type.
				 if(setupStep <= 10)
				 {
					 setupStep++;
					 drawProgress(3, true);
				} else
				 {
					 needsRedraw = true;
					 if(difficulty == 4)
					 {
						 showMessage(texts[112], 6);
						 infoText = texts[113];
						 caption = null;
					} else
					 if(difficulty == 5)
					 {
						 showMessage(texts[161], 6);
						 infoText = texts[113];
						 caption = null;
					} else
					 {
						 if(challengeMode)
						 {
							 int dollarIndex = texts[165].indexOf('$');
							 // texts[165] holds a '$' that is replaced by the time limit in
							 // minutes, so 480 seconds shows 8.
							 showMessage((new StringBuffer()).append(texts[165].substring(0, dollarIndex)).append(timeLimits[difficulty + sizeIndex * 3] / 60).append(texts[165].substring(dollarIndex + 1)).toString(), 6);
						} else
						 {
							 showMessage(texts[73], 6);
						}
						// Challenge mode shows the time limit as minutes plus ":00", so 480 shows
						// "8:00". Other modes show hintPoints.
						infoText = (new StringBuffer()).append("^^").append(Board.width).append(" X ").append(Board.height).append("^^^^").append(texts[difficulty + 33]).append("^^^^").append(challengeMode ? timeLimits[difficulty + sizeIndex * 3] / 60 : hintPoints).append(challengeMode ? ":00" : "").toString();
						caption = (new StringBuffer()).append(texts[72]).append(":^^^^").append(texts[74]).append(":^^^^").append(texts[challengeMode ? 75 : 51]).append(":").toString();
					}
					setState(39);
				 }
				break;

	case 39:
			 // State 39 shows the intro; confirm starts play.
			 if(fullRedraw)
			 {
				 screenGraphics.setClip(0, 0, 128, 116);
				 drawBackground();
			}
			 handlePageKeys();
			 skipTextAnimation();
			 drawTextBox(5, 2, 118, 38, 2);
			 drawLabels(screenGraphics, null, null, texts[1], 0);
			 if((keyMask & 0x80810) != 0)
			{
				 setState(40);
			}
		break;

		case 40:
			 // Editor puzzles go to size selection (44); others start play.
			 setState(editorMode ? 44 : 20);
			 break;

		case 41:
			 // State 41: a lost challenge shows the time-out message with sound 1; otherwise the
			 // end message is shown.
			 if(challengeMode && !puzzleSolved)
			 {
				 showMessage(texts[164], 6);
				 this.playSound(1);
			} else
			 {
				 showMessage(texts[difficulty == 4 ? 120 : 71], 6);
			}
			 infoText = null;
			 caption = null;
			 needsRedraw = true;
			 setState(42);
			 break;

		case 42:
			 // State 42: confirm starts a new game with itemBase -1, so state 15 treats it as new;
			 // key bit 20 returns to the hub.
			 if(fullRedraw)
			 {
				 screenGraphics.setClip(0, 0, 128, 116);
				 drawBackground();
				}
			 handlePageKeys();
			 drawTextBox(5, 2, 118, 38, 4);
			 drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 0);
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
			 // State 43 returns to the hub.
			 setState(10);
			 break;

		case 44:
			 // State 44 starts the editor's board size at 8 x 8.
			 showMessage(texts[126], 6);
			 infoText = texts[125];
			 caption = null;
			 Board.height = 8;
			 Board.width = 8;
			 cursorIndex = 0;
			 setState(45);
			 needsRedraw = true;
			 break;

		case 45:
		{
			 // State 45: confirm builds the empty board (state 46). The up and down keys change
			 // the selected size, and left or right pick the field.
			 if((keyMask & 0x80810) != 0)
			 {
				 setupStep = 3;
				 needsRedraw = true;
				 setState(46);
			} else
			 if((keyMask & 0x101) != 0)
			 {
				 // Up steps through 6 to 10 and wraps. Example: width 10 gives 6 + (5 % 5) = 6.
				 if(cursorIndex == 0)
					 Board.width = 6 + ((Board.width - 6 + 1) % 5);
				 else
					 Board.height = 6 + ((Board.height - 6 + 1) % 5);
			} else
			 if((keyMask & 0x4002) != 0)
				{
				 // Down steps back. Example: width 6 gives 6 + (4 % 5) = 10.
				 if(cursorIndex == 0)
					 Board.width = 6 + ((Board.width - 2) % 5);
				 else
					 Board.height = 6 + ((Board.height - 2) % 5);
				} else
				 if((keyMask & 0x404) != 0)
				{
				 cursorIndex = 0;
			} else
			 if((keyMask & 0x1008) != 0)
				{
				 cursorIndex = 1;
			 }
			 if(fullRedraw)
				drawBackground();
			 drawTextBox(5, 2, 118, 38, 2);
			 // arrows bob by one pixel every few frames
			 int offset = (int)((frameTicks / 3L) % 2L);
			 screenGraphics.setColor(16677665);
			 fillBox(screenGraphics, 23, 60, 58, 22);
			 fonts[7].drawString(screenGraphics, String.valueOf(Board.width), 30, 67, Graphics.TOP | Graphics.HCENTER);
			 fonts[7].drawString(screenGraphics, "X", 50, 67, Graphics.TOP | Graphics.HCENTER);
			 fonts[7].drawString(screenGraphics, String.valueOf(Board.height), 70, 67, Graphics.TOP | Graphics.HCENTER);
			 fonts[1].drawIcon(screenGraphics, 31, cursorIndex == 0 ? 30 : 70, 62 - offset);
			 fonts[1].drawIcon(screenGraphics, 33, cursorIndex == 0 ? 30 : 70, 75 + offset);
			 if(cursorIndex == 0)
				 fonts[1].drawIcon(screenGraphics, 32, 36 + offset, 71);
			else
				 fonts[1].drawIcon(screenGraphics, 34, 60 - offset, 71);
			 drawLabels(screenGraphics, fonts[7], null, texts[160], 0);
			 break;
		}

		case 46:
			 // State 46 fills the bar up to step 8, then hands over to state 15 at board creation.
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
				 // State 47 shows an award screen (48) first when the win earned one.
				 needsRedraw = true;
				 if(awardMessage == null)
				 {
					 setState(49);
				} else
				 {
					 infoText = awardMessage;
					 playSound(0);
					 setState(48);
				}
				break;

	case 48:
			 // State 48 draws the award over falling squares. In challenge mode the award sprite
			 // is drawn too.
			 screenGraphics.setClip(0, 0, 128, 116);
			 drawBackground();
			 if(challengeMode)
			 {
				 drawBand(29, 60, 16677665);
				 fonts[7].drawText(screenGraphics, infoText, 64, 48, Graphics.VCENTER | Graphics.HCENTER);
			} else
			 {
				 drawBand(33, 60, 16677665);
				 fonts[7].drawText(screenGraphics, infoText, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
			}
			 drawStarfield(screenGraphics);
			 drawHeaderBars();
			 drawLabels(screenGraphics, null, null, texts[1], 0);
			 if(challengeMode)
			 {
				 screenGraphics.setColor(16677665);
				 fillBox(screenGraphics, 46, 62, 50, 27);
				 sprites[3].play(0, 0, 0, true);
			}
			 if((keyMask & 0x80810) != 0)
				 setState(49);
			break;

		case 49:
			 // State 49: the tutorial goes to the hub (10); others go to the end message (41).
			 puzzleSolved = true;
			 setState(difficulty == 3 ? 10 : 41);
			break;

		default:
			 // Unknown states end the game loop.
			 setState(-1);
			break;
		}
		// This must stay after the switch. States set needsRedraw for the next pass and read
		// fullRedraw during this one.
		fullRedraw = false;
		// justResumed lasts exactly one update.
		justResumed = false;
	}

	/**
	 * Draws soft-key labels: left at x 1 and right at x 127, at y 115 for layout 0 or y 105
	 * otherwise. With a null font, texts[0] and texts[1] appear as icons 51 and 52, so any other
	 * label needs a font.
	 */
	public final void drawLabels(Graphics graphics, TextFont font, String leftLabel, String rightLabel, int layout)
	{
		int y = layout == 0 ? 115 : 105;
		if(leftLabel != null)
			if(leftLabel.equals(texts[0]) && font == null)
				fonts[1].drawIcon(graphics, 51, 1, y);
			else
				font.drawString(graphics, leftLabel, 1, y, Graphics.BOTTOM | Graphics.LEFT);
		if(rightLabel != null)
			if(rightLabel.equals(texts[1]) && font == null)
				fonts[1].drawIcon(graphics, 52, 118, y);
			else
				font.drawString(graphics, rightLabel, 127, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Loading screen: text textIndex at the bottom and, with showBar, a title, a tip and a bar of
	 * up to nine numbered segments taken from setupStep.
	 */
	public final void drawProgress(int textIndex, boolean showBar)
	{
		if(fullRedraw)
		{
			screenGraphics.setClip(0, 0, 128, 116);
			screenGraphics.setColor(BG_COLOR);
			screenGraphics.fillRect(0, 0, 128, 116);
			fonts[7].setColor(0);
			fonts[7].drawString(screenGraphics, texts[textIndex], 64, 96, Graphics.TOP | Graphics.HCENTER);
			if(showBar)
			{
				fonts[7].drawString(screenGraphics, texts[24], 64, 15, Graphics.TOP | Graphics.HCENTER);
				fonts[7].drawText(screenGraphics, texts[13 + loadingTextIndex], 64, 53, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		if(showBar)
		{
			// The bar starts counting at step 8 for editor setups started during play (busy), and
			// at 3 otherwise.
			int filled = difficulty != 4 && difficulty != 5 && difficulty != 6 || !busy ? 3 : 8;
			// Maps setupStep onto 0..9 bar segments. With base 3, setupStep 7 gives 9*4/8 = 4 and
			// setupStep 11 gives 9; with base 8, setupStep 11 gives 9*3/3 = 9. A setupStep below
			// the base gives a negative count, so nothing is drawn. Above 11 it would exceed the
			// nine progressBarColors entries.
			filled = (9 * (setupStep - filled)) / (11 - filled);
			// A full bar picks the tip for the next loading screen.
			if(fullRedraw && showBar && filled == 9)
				loadingTextIndex = (loadingTextIndex + 1) % 11;
			// Segments are drawn right to left, each 14 pixels wide with a slanted right end and
			// numbered 1 to 9.
			for(int k = filled - 1; k >= 0; k--)
			{
				screenGraphics.setColor(progressBarColors[k]);
				screenGraphics.fillRect(-3 + (14 * k), 106, 14, 10);
				screenGraphics.fillTriangle(-3 + (14 * (k + 1)), 106, -3 + (14 * (k + 1)), 116, -3 + (14 * (k + 1)) + 5, 116);
				fonts[7].drawString(screenGraphics, (new StringBuffer()).append("").append(k + 1).toString(), (k != 0 ? 4 : 6) + (14 * k), 108, Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	//////////////////////////////////////////////////////////////////////////////////////


  //Handle the keys pressed in the current menu
  public final void handleMenuKeys()
  {
    // Phase 7 and phases 9 to 39 ignore keys: a screen is loading or a choice is being confirmed.
    if (subState != 7 && subState < 9)
    {
      // After a return from hiding, these menus go back to their first item.
      if (justResumed && (menuId == 79 || menuId == 88 || menuId == 61)) {
        cursor = 0;
      }
      int nextMenu = 0;
      actionKind = 0;
      // Back (bit 20) opens the menu word's return menu with its stored cursor. Menus with no
      // return menu leave to a state instead.
      if ((keyMask & 0x100000) != 0)
      {
        actionKind = 1;
        // Back from the size menu in challenge mode goes to the challenge menu (33) instead of
        // menu 17.
        if ((nextMenu = menuWord >> 12 & 0xff) == 17 && challengeMode) {
          nextMenu = 33;
        }
        if (nextMenu > 0) {
          cursor = (byte) (menuWord >> 8 & 0xf);
        } else {
          // Back from the pause menu resumes play and repeats the tutorial text.
          if (menuId == 79) {
            if (difficulty == 3) {
              showMessage(texts[stepEntry >> 24 & 0xff], 4);
            }
            setState(28);
            return;
          }
          if (menuId == 14) {
            // Back from menu 14 returns to the difficulty menu for the current sizeIndex, with
            // the cursor on the chosen difficulty.
            cursor = (byte) difficulty;
            openMenu(21 + sizeIndex * 4);
            return;
          }
          if (menuId == 61) {
            setState(34);
            return;
          }
          if (menuId == 65) {
            setState(32);
            return;
          }
        }
      }
      else if (scrollOffset == 0 && (keyMask & 0x80810) != 0 && menuWord != 4198176 && menuType != 5)
      {
        actionKind = 2;
        if (itemBase > 0)
        {
          // Visible positions past the hidden entries are moved back onto their real table index,
          // so handleAction and updatePauseMenu can switch on itemBase + cursor. This undoes the
          // shift applied in openMenu for the same subState.
          if (menuId == 79) {
            if (subState == 3 && itemBase + cursor >= 81) {
              cursor += 3;
            } else if (subState == 1 && itemBase + cursor >= 81) {
              cursor += 2;
            } else if (subState == 2 && itemBase + cursor >= 83) {
              cursor++;
            } else if (subState == 5 && itemBase + cursor >= 81) {
              cursor++;
            }
          } else if (menuId == 88 && subState == 4 && itemBase + cursor >= 91) {
            cursor++;
          }
          // For a locked item, the table index from findAvailableAction replaces the item's own
          // entry.
          int pointedIndex = -1;
          if (itemLocked) {
            pointedIndex = findAvailableAction();
          }
          if (pointedIndex >= 0) {
            itemWord = menuTable[pointedIndex];
          } else {
            itemWord = menuTable[itemBase + cursor];
          }
          if ((nextMenu = itemWord >> 16 & 0xff) <= 0) {
            findAvailableAction();
            // Items without a submenu return here with actionKind still 2, so handleAction runs the
            // item's action; only the paths that reach the end reset it to 0.
            return;
          }
          // The submenu opens with the cursor from bits 12-15 of the item.
          cursor = (byte) (itemWord >> 12 & 0xf);
        }
      }
      if (nextMenu > 0) {
        openMenu(nextMenu);
      }
      else if (menuType == 0)
      {
        // Type 0 lists wrap. Adding itemCount before the modulo keeps a step up from 0
        // non-negative, so it lands on itemCount - 1.
        if ((keyMask & 0x101) != 0) {
          cursor = (byte) ((cursor + itemCount - 1) % itemCount);
          fullRedraw = true;
        } else if ((keyMask & 0x4002) != 0) {
          cursor = (byte) ((cursor + 1) % itemCount);
          fullRedraw = true;
        }
      }
      else if (menuType == 1)
      {
        // Type 1 starts an 8-pixel slide. New moves wait until the slide has ended.
        if ((keyMask & 0x101) != 0 && scrollOffset == 0) {
          scrollOffset = -8;
          cursor = (byte) ((cursor + itemCount - 1) % itemCount);
          fullRedraw = true;
        } else if ((keyMask & 0x4002) != 0 && scrollOffset == 0) {
          scrollOffset = 8;
          cursor = (byte) ((cursor + 1) % itemCount);
          fullRedraw = true;
        }
        drawnCursor = cursor;
        // While more than 4 pixels remain, the previous item stays highlighted.
        if (scrollOffset > 4) {
          drawnCursor = (byte) (cursor - 1);
        }
        if (scrollOffset < -4) {
          drawnCursor = (byte) (cursor + 1);
        }
        // Halving 8 to 4, 2, 1 and 0 ends the slide in four frames, each asking for a redraw.
        scrollOffset /= 2;
        if (scrollOffset != 0) {
          needsRedraw = true;
        }
      }
      else if (menuType != 4 && menuType != 5)
      {
        if (menuType == 2)
        {
          // Type 2 pages: left or right changes the page and reloads it through subState 8.
          if ((keyMask & 0x404) != 0) {
            cursor = (byte) ((cursor + itemCount - 1) % itemCount);
            moreGamesPage = cursor;
            subState = 8;
            inputSuspended = true;
            fullRedraw = true;
          } else if ((keyMask & 0x1008) != 0) {
            cursor = (byte) ((cursor + 1) % itemCount);
            moreGamesPage = cursor;
            subState = 8;
            inputSuspended = true;
            fullRedraw = true;
          } else if ((keyMask & 0x80000) == 0 && !justResumed) {
            if ((keyMask & 0x100800) != 0 && pageHasLink) {
              moreGamesPage = cursor;
              cursor = 0;
              openMenu(65);
            }
          } else {
            // Bit 19 or a resume switches to menu 61.
            moreGamesPage = cursor;
            cursor = 0;
            menuId = 61;
            menuWord = menuTable[menuId];
            itemBase = menuWord >> 24 & 0xff;
            itemCount = (byte) (menuWord >> 20 & 0xf);
            menuType = (byte) (menuWord >> 4 & 0xf);
            fullRedraw = true;
          }
        }
      }
      else if ((keyMask & 0x404) != 0 && itemCount > 1)
      {
        cursor = (byte) ((cursor + itemCount - 1) % itemCount);
        fullRedraw = true;
        subState = 8;
        inputSuspended = true;
      }
      else if ((keyMask & 0x1008) != 0 && itemCount > 1)
      {
        cursor = (byte) ((cursor + 1) % itemCount);
        fullRedraw = true;
        subState = 8;
        inputSuspended = true;
      }
      else if (scrollOffset == 0 && (keyMask & 0x80810) != 0 && menuType == 5 && !itemLocked)
      {
        subState = 9;
        fullRedraw = true;
      }
      // Refreshes itemLocked for the new cursor position.
      findAvailableAction();
      actionKind = 0;
      return;
    }
  }

  //Switch to another menu and adjust its items to the game state
  public final void openMenu(int menu)
  {
    // Loads the header of menu and adjusts items, cursor and game flags for it. Callers set cursor
    // before calling, since drawnCursor copies it.
    int previousMenu = menuId;
    menuId = menu;
    menuWord = menuTable[menuId];
    itemBase = menuWord >> 24 & 0xff;
    itemCount = (byte) (menuWord >> 20 & 0xf);
    menuType = (byte) (menuWord >> 4 & 0xf);
    scrollOffset = 0;
    drawnCursor = cursor;
    fullRedraw = true;
    switch (menu) 
    {
      case 1:
        // Leaving the about screen frees its line tables and resets the marquee direction.
        if (previousMenu == 73) {
          releaseAboutScreen();
          direction = 1;
        }
        // Without a saved game the first item is hidden, and the cursor moves back one to stay on
        // the same item.
        if (!hasSavedGame) {
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
          itemBase = (menuWord >> 24 & 0xff) + 1;
          cursor--;
          drawnCursor = cursor;
        }
        challengeMode = false;
        return;
      case 21:
        // The difficulty menus fix sizeIndex: 21 gives 0, 25 gives 1 and 29 gives 2.
        sizeIndex = 0;
        return;
      case 25:
        sizeIndex = 1;
        return;
      case 29:
        sizeIndex = 2;
        return;
      case 33:
        // Menu 33 is the challenge entry point.
        challengeMode = true;
        return;
      case 34:
        // Back from the digit style chooser reloads the digit font. This case then falls through
        // to the checks below.
        if (previousMenu == 53 && actionKind == 1) {
          loadSlotPacked(5 | (1 + digitStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
        }
      case 55:
        // Back from a chooser that changes the look reloads the main menu through state 12.
        if (previousMenu == 53 || previousMenu == 54 || previousMenu == 58) {
          backgroundImage = null;
          System.gc();
          targetState = 18;
          setState(12);
          needsRedraw = true;
          return;
        }
        break;
      case 43:
        // The language list opens on the current language.
        cursor = languageIndex;
        drawnCursor = cursor;
        return;
      case 50:
      case 96:
        // Yes/no choosers open on the current value, where 0 means true.
        cursor = (byte) (directDigitEntry ? 0 : 1);
        subState = 6;
        return;
      case 51:
      case 97:
        cursor = (byte) (guideEnabled ? 0 : 1);
        subState = 6;
        return;
      case 52:
        cursor = (byte) (assistEnabled ? 0 : 1);
        subState = 6;
        return;
      case 53:
      case 98:
        cursor = digitStyle;
        subState = 6;
        return;
      case 54:
      case 99:
        // Two booleans share one cursor: openGridCorners is the high bit and tintedCells the low
        // bit, with 0 meaning true. Both true gives 0. handleAction decodes it with / 2 and % 2.
        cursor = (byte) ((openGridCorners ? 0 : 1) * 2 + (tintedCells ? 0 : 1));
        subState = 6;
        return;
      case 58:
      case 100:
        // chosenBackground is stored as cursor + 1, and 0 (set by item 56) also shows the first entry.
        cursor = (byte) Math.max(0, chosenBackground - 1);
        subState = 6;
        return;
      case 72:
        subState = 6;
        return;
      case 73:
        // The about screen starts at phase 0, which forces one redraw.
        aboutPhase = 0;
        break;
      case 79:
        // The pause menu hides trailing items as state 26 does. A cursor that sat on a shown item
        // beyond them is moved back onto that item's visible position.
        subState = 0;
        if (difficulty == 3 && tutorialStep < 81) {
          subState = 3;
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 3);
        } else if (difficulty == 3) {
          subState = 2;
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
        } else if (difficulty != 4 && difficulty != 5) {
          if (challengeMode) {
            subState = 5;
            itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
          }
        } else {
          subState = 1;
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 2);
        }
        if (subState == 3 && itemBase + cursor >= 81) {
          cursor -= 3;
          return;
        }
        if (subState == 1 && itemBase + cursor >= 81) {
          cursor -= 2;
          return;
        }
        if (subState == 2 && itemBase + cursor >= 83) {
          cursor--;
          return;
        }
        if (subState == 5 && itemBase + cursor >= 81) {
          cursor--;
          return;
        }
        break;
      case 88:
        // Back to the in-game options after a change reloads the digit font or the background.
        if (previousMenu == 98 && actionKind == 1) {
          loadSlotPacked(5 | (1 + digitStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
        } else if (previousMenu == 100 && actionKind == 1) {
          backgroundImage = loadBackground(backgroundIndex);
        }
        subState = 0;
        // One item is hidden except in difficulty 0 outside challenge mode.
        if (difficulty != 0 || challengeMode) {
          subState = 4;
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
        }
        if (subState == 4 && itemBase + cursor >= 91) {
          cursor--;
          return;
        }
        break;
      case 117:
        // Without a saved editor board, the continue item is hidden.
        if (!hasSavedExtraGame) {
          itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
          itemBase = (menuWord >> 24 & 0xff) + 1;
          return;
        }
        break;
      default:
        break;
    }
  }

  //Run the selected menu action and draw the current menu
  public final void handleAction()
  {
    // Runs the main menu: handleMenuKeys first, then the action of item itemBase + cursor, then
    // drawing by menuType, and a sound when the menu type changed.
    byte previousType = menuType;
    handleMenuKeys();
    if (actionKind == 2) 
    {
      switch (itemBase + cursor) 
      {
        case 2:
          // Item 2 continues the regular saved board. Difficulty 0 makes the restore read the
          // block at 301, and the saved difficulty then replaces it.
          difficulty = 0;
          setState(19);
          break;
        case 5:
          // Item 5 opens the editor as difficulty 4.
          difficulty = 4;
          setState(19);
          break;
        case 9:
          // Item 9 opens the link pages. The first visit marks introSeen and saves it.
          playSound(5);
          if (!introSeen) {
            introSeen = true;
            saveGame(0);
          }
          moreGamesPage = 0;
          subState = 6;
          targetState = 32;
          setState(12);
          needsRedraw = true;
          break;
        case 12:
          // Item 12 starts the tutorial at its first step.
          difficulty = 3;
          sizeIndex = 0;
          tutorialStep = 1;
          stepEntry = tutorialScript[tutorialStep];
          setState(19);
          break;
        case 15:
          // Item 15 starts a game with the current difficulty.
          setState(19);
          break;
        case 22:
        case 23:
        case 24:
        case 26:
        case 27:
        case 28:
        case 30:
        case 31:
        case 32:
          {
            int itemIndex;
            // Items 22-24, 26-28 and 30-32 are three rows of three. For example, item 27 gives
            // difficulty (6 % 4) - 1 = 1 and sizeIndex 6 / 4 = 1, matching openMenu(21 +
            // sizeIndex * 4).
            difficulty = ((itemIndex = itemBase + cursor) - 21) % 4 - 1;
            sizeIndex = (itemIndex - 21) / 4;
            // With a saved game, menu 14 asks first before it is replaced, except in challenge
            // mode.
            if (hasSavedGame && !challengeMode) {
              cursor = 0;
              openMenu(14);
              break;
            }
            setState(19);
            break;
          }
        case 42:
          // Item 42 toggles sound and saves the setting.
          soundEnabled = !soundEnabled;
          if (soundEnabled) {
            playSound(2);
          } else {
            stopSound();
          }
          fullRedraw = true;
          saveGame(0);
          break;
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
          // Languages 0 to 5 are items 44 to 49. Texts are reloaded at once.
          languageIndex = (byte) (itemBase + cursor - 44);
          loadTexts("/text.dat", false);
          saveGame(0);
          cursor = 0;
          openMenu(34);
          break;
        case 56:
          // Item 56 picks random backgrounds and returns straight to the parent menu.
          chosenBackground = 0;
          saveGame(0);
          cursor = (byte) (menuWord >> 8 & 0xf);
          menuId = menuWord >> 12 & 0xff;
          menuWord = menuTable[menuId];
          itemBase = menuWord >> 24 & 0xff;
          itemCount = (byte) (menuWord >> 20 & 0xf);
          menuType = (byte) (menuWord >> 4 & 0xf);
          scrollOffset = 0;
          drawnCursor = cursor;
          needsRedraw = true;
          break;
        case 76:
          // Item 76 ends the game loop.
          setState(-1);
          break;
        case 118:
          // Item 118 continues the saved editor board. Item 119 asks first through menu 121 when
          // one exists, and otherwise starts a new one; item 122 also starts a new one.
          if (hasSavedExtraGame) {
            difficulty = 5;
            setState(19);
          }
          break;
        case 119:
          if (hasSavedExtraGame) {
            cursor = 0;
            openMenu(121);
            break;
          }
          difficulty = 5;
          setState(19);
          break;
        case 122:
          difficulty = 5;
          setState(19);
          break;
        default:
          break;
      }
    }
    if (menuType == 1) {
      drawMainMenu();
    }
    else if (menuType != 3 && menuType != 6)
    {
      if (menuType == 4) {
        drawStats(menuWord == 3424576);
      } else if (menuType == 7) {
        drawAboutScreen();
      } else if (menuType == 5) {
        // Three control choosers use their own title, label and text indices instead of the
        // generic chooser.
        if (itemWord == 674365440) {
          drawChooseControls(98, 101, 102);
        } else if (itemWord == -902627328) {
          drawChooseControls(202, 200, 203);
        } else if (itemWord == -718012416) {
          drawChooseControls(213, 200, 210);
        } else {
          drawChoose();
        }
        //Phases from 9 on store the chosen option and count down before leaving the menu
        if (subState >= 9) {
          // The first countdown frame stores the chosen option and saves settings.
          if (subState == 9) {
            switch (menuWord) 
            {
              case 2236752:
                directDigitEntry = cursor == 0;
                break;
              case 2237008:
                guideEnabled = cursor == 0;
                break;
              case 2237264:
                assistEnabled = cursor == 0;
                break;
              case 4334928:
                openGridCorners = cursor / 2 == 0;
                tintedCells = cursor % 2 == 0;
                break;
              case 6431824:
                digitStyle = cursor;
                break;
              case 13857104:
                chosenBackground = cursor + 1;
                break;
              default:
                break;
            }
            saveGame(0);
          }
          subState++;
          // At 40, after 31 countdown frames, the parent menu returns.
          if (subState > 39) {
            subState = 0;
            cursor = (byte) (menuWord >> 8 & 0xf);
            openMenu(menuWord >> 12 & 0xff);
            needsRedraw = true;
          }
        }
      }
    }
    else {
      drawConfirmOverlay(true);
    }
    if (previousType != menuType) 
    {
      // Entering the main list plays sound 2, unless coming from a confirm overlay or while
      // loading.
      if (menuType == 1 && previousType != 3 && previousType != 6 && currentState != 12) {
        playSound(2);
        return;
      }
      if (menuType != 3 && menuType != 6 && actionKind == 2 || menuType == 4 || menuType == 7 || menuType == 5) {
        playSound(5);
      }
    }
  }

  /**
   * Draws the sliding main list: the whole screen on redraw frames, otherwise only the two arrow
   * areas and the item strip.
   */
  public final void drawMainMenu()
  {
    if (backgroundImage == null) {
      return;
    }
    try 
    {
      if (fullRedraw) 
      {
        sprites[1].setAnimation(4);
        sprites[1].setPosition(64, 83);
        sprites[1].visible = true;
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Titled menus draw their title from the table entry before the header.
        if ((menuWord & 0xf) > 0) {
          fonts[7].drawString(screenGraphics, texts[menuTable[menuId - 1]], 64, 10, Graphics.VCENTER | Graphics.HCENTER);
        }
        // A menu with a return menu gets a back label.
        if ((menuWord >> 12 & 0xff) > 0) {
          drawLabels(screenGraphics, null, texts[0], texts[1], 0);
        } else {
          drawLabels(screenGraphics, null, null, texts[1], 0);
        }
        sprites[1].play(0, 0, 0, true);
      } 
      else 
      {
        //Only the small areas around the arrows are repainted
        screenGraphics.setClip(62, 63, 5, 5);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(62, 98, 5, 5);
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setClip(0, 0, 128, 116);
        sprites[1].play(0, 0, 0, true);
      }
      // centerItem is the text index of the highlighted entry. Text 84 is animated, so its strip
      // repaints every frame.
      int centerItem = menuTable[itemBase + (cursor + itemCount) % itemCount] >> 24 & 0xff;
      if (fullRedraw || scrollOffset != 0 || centerItem == 84) 
      {
        screenGraphics.setClip(0, 68, 128, 30);
        if (!fullRedraw) {
          screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int first;
        int last;
        // Three rows are drawn when still, five while sliding.
        if (scrollOffset == 0) {
          first = -1;
          last = 2;
        } else {
          first = -2;
          last = 3;
        }
        for (int offset = first; offset < last; offset++) 
        {
          int textId = menuTable[itemBase + (cursor + itemCount + offset) % itemCount] >> 24 & 0xff;
          int fontIndex;
          // The row of drawnCursor uses font 7; the others use font 9.
          if (offset == drawnCursor - cursor) {
            fontIndex = 7;
            fonts[7].setColor(0);
          } else {
            fontIndex = 9;
            fonts[9].setColor(4);
          }
          if (textId == 84) {
            fonts[fontIndex].setColor(11);
          }
          String label = texts[textId];
          if (textId == 46) 
          {
            String prefix;
            if (languageIndex == 2) {
              prefix = new StringBuffer().append(label).append(" : ").toString();
            } else {
              prefix = new StringBuffer().append(label).append(": ").toString();
            }
            label = new StringBuffer().append(prefix).append(texts[soundEnabled ? 200 : 201]).toString();
          }
          // Row y is 83 + 10 per row plus the slide offset. Example: row -1 during offset 4 sits
          // at y 77.
          int itemY = scrollOffset + 83 + 10 * offset;
          // The lock icon sits 4 pixels right of the label once the slide is nearly over.
          if (itemLocked && offset == drawnCursor - cursor && Math.abs(scrollOffset) <= 2) {
            int iconX = 64 + fonts[fontIndex].textWidth(label) / 2 + 4;
            fonts[1].drawIcon(screenGraphics, 50, iconX, itemY - 6);
          }
          screenGraphics.setClip(0, 68, 128, 30);
          // Text 84 gets a blinking icon until introSeen, and scrolls when too wide for the box.
          if (textId == 84 && !introSeen) 
          {
            if (offset == drawnCursor - cursor) 
            {
              int halfWidth = fonts[fontIndex].textWidth(label) / 2;
              if (frameTicks % 10L < 5L) {
                fonts[1].drawIcon(screenGraphics, 55, 31 + halfWidth >= 64 ? 101 : 64 + halfWidth + 4, itemY - 4);
              }
              //Labels too wide for the box scroll back and forth
              if (31 + halfWidth >= 64) {
                marqueeX += direction * 2;
                // The label turns when its edge passes 35 on the right trip or 93 on the left
                // trip.
                if (direction == 1 && marqueeX - halfWidth >= 35 || direction == -1 && marqueeX + halfWidth <= 93) {
                  direction *= -1;
                }
                screenGraphics.setClip(31, 68, 66, 30);
              } else {
                marqueeX = 64;
              }
            } else {
              marqueeX = 64;
            }
            fonts[fontIndex].drawString(screenGraphics, label, marqueeX, itemY, Graphics.VCENTER | Graphics.HCENTER);
          } else {
            fonts[fontIndex].drawString(screenGraphics, label, 64, itemY, Graphics.VCENTER | Graphics.HCENTER);
          }
        }
      }
      return;
    } 
    catch (Exception error) 
    {
      System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawMainMenu::").append(error)
          .toString());
      error.printStackTrace();
      return;
    }
  }

  /**
   * On redraw frames, darkens the background with every second line, then draws a box with the
   * title and yes/no labels.
   */
  public final void drawConfirmOverlay(boolean drawBackground)
  {
    try 
    {
      if (fullRedraw) 
      {
        screenGraphics.setClip(0, 0, 128, 116);
        if (drawBackground) {
          screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.setColor(0);
        for (int lineY = 0; lineY <= 116; lineY += 2) {
          screenGraphics.drawLine(0, lineY, 128, lineY);
        }
        screenGraphics.setColor(16677665);
        screenGraphics.fillRect(0, 32, 128, 74);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(-1, 32, 130, 74);
        if ((menuWord & 0xf) > 0) {
          fonts[7].drawText(screenGraphics, texts[menuTable[menuId - 1]], 64, 40, Graphics.TOP | Graphics.HCENTER);
        }
        if (menuType == 6) {
          drawLabels(screenGraphics, fonts[7], null, texts[1], 1);
        } else {
          drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 1);
        }
      }
      return;
    } 
    catch (Exception error) 
    {
      System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(error)
          .toString());
      error.printStackTrace();
      return;
    }
  }

	//////////////////////////////////////////////////////////////////////////////////////



//-------------------------------------------------------------------------------
//  draw statistics screen
//-------------------------------------------------------------------------------

  public final void drawStats(boolean large) {
    // Phases 6 and 7 each show a loading frame, so the page is drawn after two updates.
    if (subState != 6 && subState != 7) {
      try {
        if ((keyMask & 0x101) != 0) {
          turnPage(false);
        } else if ((keyMask & 0x4002) != 0) {
          turnPage(true);
        }
        String labelColumn = new String();
        String valueColumn = new String();
        String pageTitle = texts[59];
        // The columns are built only on frames that will draw them.
        if (fullRedraw || pageDirty) {
          // large is the challenge page, where cursor picks the size group.
          if (large) {
            for (int row = 0; row < 3; ++row) {
              // Sizes step by two from 6: cursor 0 gives "6X6", cursor 1 gives "8X8". challengeWins
              // holds three rows per cursor, so with 9 entries the cursor must stay in 0–2.
              labelColumn = labelColumn + (cursor * 2 + 6) + "X" + (cursor * 2 + 6)
                  + "  " + texts[33 + row] + "^^";
              valueColumn = valueColumn + this.challengeWins[cursor * 3 + row] + "^^";
            }

            pageTitle = texts[175];
          } else {
            String separator = "^^";

            String line;
            // Seven labels, texts 76 to 82, one per value line.
            for (int row = 0; row < 7; ++row) {
              line = labelColumn + texts[76 + row];
              labelColumn = line + separator;
            }

            // Raises the stored playTimeSec entry to at least solveTimeSec before it is shown; this
            // writes back into the statistics, not just the display.
            if (this.playTimeSec[cursor] < this.solveTimeSec[cursor]) {
              this.playTimeSec[cursor] = this.solveTimeSec[cursor];
            }

            line = valueColumn + formatTime(this.playTimeSec[cursor]) + separator;
            line = line + this.gamesStarted[cursor] + separator;
            line = line + this.clearCounts[cursor] + separator;
            // Integer average of solveTimeSec over clears, e.g. 370 / 4 = 92; with no clears it shows
            // 0 instead of dividing by zero.
            line = line + formatTime(this.clearCounts[cursor] > 0 ? this.solveTimeSec[cursor] / this.clearCounts[cursor] : 0L) + separator;
            line = line + this.lastWinHints[cursor] + separator;
            line = line + (this.bestTimeSec[cursor] == 0 ? texts[83] : formatTime(this.bestTimeSec[cursor])) + separator;
            valueColumn = line + this.avgPercent[cursor] + "%^^";
          }
        }

        if (fullRedraw) {
          sprites[1].setAnimation(5);
          sprites[1].setPosition(64, 23);
          sprites[1].visible = true;
          screenGraphics.setClip(0, 0, 128, 116);
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, 0, 128, 116);
          screenGraphics.setColor(TEXT_COLOR);
          screenGraphics.drawLine(0, 13, 128, 13);
          fonts[7].drawText(screenGraphics, pageTitle, 64, 7, Graphics.VCENTER | Graphics.HCENTER);
          if (large) {
            // Challenge page: the size name, then the award sprite and text when unlocked, or the
            // lock text.
            fonts[7].drawString(screenGraphics, texts[169 + cursor], 64, 23, Graphics.TOP | Graphics.HCENTER);
            if (!itemLocked) {
              sprites[3].setAnimation(cursor);
              sprites[3].setPosition(64, 40);
              sprites[3].visible = true;

              fonts[7].drawText(screenGraphics, new StringBuffer().append(texts[173]).append(": ").append(texts[166 + cursor]).toString(), 64, 64, Graphics.TOP | Graphics.HCENTER);
            } else {
              fonts[7].drawText(screenGraphics, texts[177], 64, 36, Graphics.TOP | Graphics.HCENTER);
            }
          } else {
            // Level page titles: size text 36 + cursor / 3 and difficulty text 33 + cursor % 3.
            fonts[7].drawText(screenGraphics, texts[36 + cursor / 3], 64, 20, Graphics.VCENTER | Graphics.HCENTER);
            fonts[7].drawText(screenGraphics, texts[33 + cursor % 3], 64, 30, Graphics.VCENTER | Graphics.HCENTER);
          }

          this.setPagedText(labelColumn, 14);
        }

        if (pageDirty) {
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, large ? 78 : 40, 128, large ? 32 : 75);
          fonts[7].drawText(screenGraphics, this.getPageText(labelColumn), 5, large ? 78 : 40, Graphics.TOP | Graphics.LEFT);
          short[] pageStarts = new short[40];
          this.splitPages(valueColumn, pageStarts);
          // Shows only the lines from firstLine up to firstLine + linesPerPage, capped at
          // pagedLineCount, using the start offsets from splitPages; when all lines fit (pagedLineCount <
          // linesPerPage) the whole text is drawn. The end index reads pageStarts[pagedLineCount], so
          // pagedLineCount must stay below the array's 40 entries.
          fonts[7].drawText(screenGraphics, (this.pagedLineCount < this.linesPerPage ? valueColumn : valueColumn.substring(pageStarts[this.firstLine], pageStarts[this.firstLine + this.linesPerPage >= this.pagedLineCount ? this.pagedLineCount : this.firstLine + this.linesPerPage])), 123, large ? 78 : 40, Graphics.TOP | Graphics.RIGHT);
          this.drawScrollBar(125, 40, 72);
          this.pageDirty = false;
        }

        // The award sprite animates every frame over a cleared area.
        if (!itemLocked && large) {
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(50, 33, 34, 26);
          sprites[3].play(0, 0, 0, true);
        }

        // Clears the arrow spots before the sprite draws them again.
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 23, 7, 7);
        screenGraphics.fillRect(111, 23, 7, 7);
        sprites[1].play(0, 0, 0, true);
      } catch (Exception error) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawStats::" + error);
        error.printStackTrace();
      }
      // The back label is drawn on every frame of the page.
      drawLabels(screenGraphics, null, texts[0], null, 0);
      return;
    }
    // loading frame shown while the screen is being prepared
    screenGraphics.setClip(0, 0, 128, 116);
    screenGraphics.setColor(BG_COLOR);
    fillBox(screenGraphics, 0, 0, 128, 116);
    fonts[7].drawString(screenGraphics, texts[64], 64, 96, Graphics.TOP | Graphics.HCENTER);
    subState++;
    needsRedraw = true;
  }

  //-------------------------------------------------------------------------------
//  draw control choice screen
//-------------------------------------------------------------------------------
  public final void drawChooseControls(int titleIndex, int labelIndex, int textIndex) {
    // Up and down page through the text.
    try {
      if ((keyMask & 0x101) != 0) {
        turnPage(false);
      } else if ((keyMask & 0x4002) != 0) {
        turnPage(true);
      }

      if (fullRedraw) {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(0, 0, 128, 116);
        screenGraphics.setColor(TEXT_COLOR);
        screenGraphics.drawLine(0, 20, 128, 20);
        fonts[7].drawText(screenGraphics, texts[titleIndex], 64, 10, Graphics.VCENTER | Graphics.HCENTER);
        // Label 200 marks a yes/no chooser, with label 200 + cursor and one fixed text. Other
        // labels get a letter, 'A' for cursor 0, and text textIndex + cursor.
        if (labelIndex == 200) {
          fonts[7].drawText(screenGraphics, texts[labelIndex + cursor], 64, 24, Graphics.TOP | Graphics.HCENTER);
          setPagedText(texts[textIndex], 14);
        } else {
          fonts[7].drawText(screenGraphics, new StringBuffer().append(texts[labelIndex]).append(" ").append((char) (65 + cursor)).toString(), 64, 24, Graphics.TOP | Graphics.HCENTER);
          setPagedText(texts[textIndex + cursor], 14);
        }

        if (subState < 9) {
          drawLabels(screenGraphics, null, texts[0], texts[1], 0);
        }
      }

      if (pageDirty) {
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(0, 32, 128, 73);
        if (labelIndex == 200) {
          fonts[7].drawText(screenGraphics, getPageText(texts[textIndex]), 64, 35, Graphics.TOP | Graphics.HCENTER);
        } else {
          fonts[7].drawText(screenGraphics, getPageText(texts[textIndex + cursor]), 5, 35, Graphics.TOP | Graphics.LEFT);
        }

        drawScrollBar(123, 35, 67);
        this.pageDirty = false;
      }

      if (subState >= 9) {
        screenGraphics.setColor(BG_COLOR);
        fillBox(screenGraphics, 0, 101, 128, 15);
        // During the countdown the confirm text blinks, 5 frames of every 10.
        if (subState % 10 >= 5) {
          fonts[7].drawString(screenGraphics, stripTag(), 64, 107, Graphics.VCENTER | Graphics.HCENTER);
        }
      } else {
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 24, 7, 7);
        screenGraphics.fillRect(111, 24, 7, 7);
        // The arrow icon cycles through 37, 38 and 39, each for two frames.
        fonts[1].drawIcon(screenGraphics, 37 + (int) (frameTicks % 6L) / 2, 64, 24);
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
    // texts[104] may hold two forms separated by '#'. The rule below picks the second part for
    // some choosers and languages, and the first otherwise.
    String result = texts[104];
    int tagIndex;
    if ((tagIndex = result.indexOf(35)) >= 0) {
      // && binds tighter than ||, so this reads (languageIndex 5 and one of the first two commands) or
      // either of the next two commands alone or (languageIndex 2 and one of the last five commands).
      if (languageIndex == 5 && (itemWord == 674365440 || itemWord == 677380096) || itemWord == 758775808
          || itemWord == 727973888 || languageIndex == 2
          && (itemWord == 708182016 || itemWord == 711131136 || itemWord == -902627328 || itemWord == -899612672 || itemWord == -718012416)) {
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
    // Option chooser with a preview. The phases are 6 or 8 prepare, 7 load, 0 show and 9 on
    // confirm.
    try {
      if (fullRedraw) {
        screenGraphics.setClip(0, 0, 128, 116);
        int titleIndex = 0;
        String optionLabel = null;
        // Phases 6 and 8 draw a loading strip. Outside play they also free the background and pick
        // a new background index, unless the item is the background chooser.
        if (subState == 6 || subState == 8) {
          screenGraphics.setColor(BG_COLOR);
          fillBox(screenGraphics, 0, subState == 6 ? 0 : 98, 128, subState == 6 ? 116 : 19);
          fonts[7].drawString(screenGraphics, texts[64], 64, 107, Graphics.VCENTER | Graphics.HCENTER);
          if (subState == 6 || itemWord == 758775808) {
            if (!busy) {
              backgroundImage = null;
              System.gc();
              if (itemWord != 758775808) {
                pickBackground();
              }
            }
          }

          subState = 7;
          needsRedraw = true;
        } else {
          // Loads only while backgroundImage is still null, so the background is read once per
          // sub-state 7 pass.
          if (subState == 7 && menuWord != 1500836872 && backgroundImage == null && itemWord != 758775808 && !busy) {
            backgroundImage = loadBackground(backgroundIndex);
          }

          switch (itemWord) {
            case 691339264:
            case 694288384:
              titleIndex = 96;
              optionLabel = new StringBuffer().append(texts[99]).append(" ").append((char) (65 + cursor)).toString();
              if (subState == 7) {
                // Digit chooser: phase 7 loads the font for the highlighted style, later frames
                // draw the sample board.
                this.loadSlotPacked(5 | (1 + cursor & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                break;
              }

              this.drawPreview(this.openGridCorners, this.tintedCells);
              break;
            case 708182016:
            case 711131136:
              titleIndex = 97;
              optionLabel = new StringBuffer().append(texts[100]).append(" ").append((char) (65 + cursor)).toString();
              if (subState != 7) {
                // Grid style preview: bit 1 of cursor is the corner style and bit 0 the tint.
                this.drawPreview(cursor / 2 == 0, cursor % 2 == 0);
              }
              break;
            case 727973888:
            case 758775808:
              titleIndex = 95;
              // Backgrounds 0 to 3 are lettered under text 105, 4 to 10 under 106 and 11 to 12
              // under 107. Example: cursor 5 is "B" under text 106.
              if (cursor < 4) {
                optionLabel = new StringBuffer().append(texts[105]).append(" ").append((char) (65 + (cursor - 0))).toString();
              } else if (cursor < 11) {
                optionLabel = new StringBuffer().append(texts[106]).append(" ").append((char) (65 + (cursor - 4))).toString();
              } else {
                optionLabel = new StringBuffer().append(texts[107]).append(" ").append((char) (65 + (cursor - 11))).toString();
              }

              if (!itemLocked) {
                if (subState == 7) {
                  backgroundImage = loadBackground(cursor);
                  break;
                }
                this.drawPreview(this.openGridCorners, this.tintedCells);
                break;
              }
              // A locked background shows a lock icon instead of the preview.
              screenGraphics.setColor(BG_COLOR);
              screenGraphics.fillRect(0, 16, 128, 81);
              fonts[1].drawIcon(screenGraphics, 50, 60, 41);
              break;
            default:
              break;
          }

          // Phase 7 only loads; the next frame draws.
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
          fonts[7].drawText(screenGraphics, texts[titleIndex], 64, 7, Graphics.VCENTER | Graphics.HCENTER);
          fonts[7].drawText(screenGraphics, optionLabel, 64, 107, Graphics.VCENTER | Graphics.HCENTER);
          if (subState < 9) {
            drawLabels(screenGraphics, null, texts[0], itemLocked ? null : texts[1], 0);
          }
        }
      }

      if (subState >= 9) {
        screenGraphics.setColor(BG_COLOR);
        fillBox(screenGraphics, 0, 101, 128, 15);
        if (subState % 10 >= 5) {
          fonts[7].drawString(screenGraphics, stripTag(), 64, 107, Graphics.VCENTER | Graphics.HCENTER);
        }
      } else if (subState == 0) {
        if (itemLocked) {
          screenGraphics.setColor(BG_COLOR);
          screenGraphics.fillRect(0, 61, 128, 34);
          if ((frameTicks & 15L) < 8L) {
            // Locked backgrounds (7 and up) blink their unlock hint, texts 191 + cursor - 7.
            fonts[7].drawText(screenGraphics, texts[191 + cursor - 7], 64, 65, Graphics.TOP | Graphics.HCENTER);
          }
        }

        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(10, 105, 7, 7);
        screenGraphics.fillRect(111, 105, 7, 7);
        fonts[1].drawIcon(screenGraphics, 37 + (int) (frameTicks % 6L) / 2, 64, 105);
      }
    } catch (Exception error) {
      System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + error);
      error.printStackTrace();
    }

  }

  //-------------------------------------------------------------------------------
//  in-game menu
//-------------------------------------------------------------------------------
  public final void updatePauseMenu() {
    // Runs the pause and in-game options menus: keys, item action, then drawing by menuType.
    handleMenuKeys();
    if (actionKind == 2) {
      switch (itemBase + cursor) {
        // Items 80 and 89 resume play and repeat the tutorial text.
        case 80:
        case 89:
          if (difficulty == 3) {
            showMessage(texts[stepEntry >> 24 & 255], 4);
          }

          setState(28);
          break;
        case 81:
          // Item 81 opens the hint purchase menu (mode 32) and disables pausing meanwhile.
          setFlag(5, false);
          setMode(32);
          fullRedraw = true;
          setState(21);
          break;
        case 95:
          soundEnabled = !soundEnabled;
          if (soundEnabled) {
            playSound(5);
          } else {
            stopSound();
          }

          // Moves the cursor back past hidden items, as openMenu does.
          if (subState == 4 && itemBase + cursor >= 91) {
            --cursor;
          }

          fullRedraw = true;
          saveGame(0);
          break;
        case 103:
          // Item 103 saves board and statistics and returns to the hub. Item 107 does the same and
          // quits.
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
              if (Board.cellFlags[row * Board.width + col] != 2) {
                applyCell(col, row, 0, 2);
              }
            }
          }

          animStep = 0;
          prevCursorX = cursorX;
          prevCursorY = cursorY;
          resetCursor();
          if (!editorMode && Board.markCount > 0) {
            Board.refresh();
          }

          boardChanged = true;
          digitEntryOpen = false;
          controlFlags[6] = false;
          setMode(1);
          setFlag(7, false);
          setFlag(8, false);
          setState(28);
          break;
        case 115:
          // Item 115 starts a new game. Editor games skip straight to board creation.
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

    if (menuType == 0) {
      this.drawInGameMenu();
    } else if (menuType == 3) {
      this.handlePageKeys();
      drawInGameConfirm();
    } else if (menuType == 5) {
      if (itemWord == 677380096) {
        this.drawChooseControls(98, 101, 102);
      } else if (itemWord == -899612672) {
        this.drawChooseControls(202, 200, 203);
      } else {
        drawChoose();
      }

      // As in the main menu, the countdown stores the option once, then returns to the parent menu
      // at 40 with the board redrawn.
      if (subState >= 9) {
        if (subState == 9) {
          // apply the chosen option
          switch (menuWord) {
            case 2457936:
              directDigitEntry = cursor == 0;
              digitEntryOpen = false;
              break;
            case 2458192:
              guideEnabled = cursor == 0;
              break;
            case 4555856:
              this.openGridCorners = cursor / 2 == 0;
              this.tintedCells = cursor % 2 == 0;
              break;
            case 6652752:
              this.digitStyle = cursor;
              break;
            case 13993296:
              this.chosenBackground = cursor + 1;
              this.pickBackground();
              break;
            default:
              break;
          }

          saveGame(0);
        }

        ++subState;
        if (subState > 39) {
          subState = 0;
          boardChanged = true;
          this.render(true);
          // On leaving, the cursor comes back from bits 8–11 of menuWord and the screen from
          // bits 12–19; for a menuWord of 0x5310 that is cursor 3 and screen 83.
          cursor = (byte) (menuWord >> 8 & 15);
          openMenu(menuWord >> 12 & 255);
          needsRedraw = true;
        }
      }
    }
  }

  /**
   * Draws the boxed pause or options list on redraw frames, over the board, the background or the
   * link page.
   */
  public final void drawInGameMenu() {
    try {
      if (fullRedraw) {
        if (menuWord != 1349521160 && menuWord != 1500836872) {
          if (menuWord == 1042288392) {
            updateLoading();
          }
        } else if (difficulty == 3) {
          drawBackground();
        } else {
          this.drawBoardTiles();
        }
      }

      if (fullRedraw) {
        screenGraphics.setColor(16677665);
        screenGraphics.fillRect(9, 1, 109, 14);
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(9, 15, 109, 91);
        screenGraphics.setColor(TEXT_COLOR);

        for (int border = 0; border < 2; ++border) {
          screenGraphics.drawRect(9 + border, 1 + border, 109 - 2 * border, 105 - 2 * border);
        }

        screenGraphics.drawLine(9, 15, 118, 15);
        screenGraphics.fillRect(9, 19 + cursor * 12, 109, 12);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(11, 19 + cursor * 12 - 1, 105, 13);
        // The low 4 bits of menuWord being non-zero means the menu has a title.
        if ((menuWord & 15) > 0) {
          fonts[7].drawString(screenGraphics, texts[menuTable[menuId - 1]], 64, 9, Graphics.VCENTER | Graphics.HCENTER);
        }

        // offset skips menu entries hidden in the current sub-state
        int offset = 0;
        // Items that openMenu hid are skipped by offset, so the drawn labels match the real table
        // entries.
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

          // The top 8 bits of a menuTable entry hold the text index.
          int textId = menuTable[itemBase + item + offset] >> 24 & 255;
          String label = texts[textId];
          // Text 46 gets an on/off suffix from soundEnabled; with languageIndex 2 a space goes before the
          // colon.
          if (textId == 46) {
            String prefix;
            if (languageIndex == 2) {
              prefix = new StringBuffer().append(label).append(" : ").toString();
            } else {
              prefix = new StringBuffer().append(label).append(": ").toString();
            }

            label = new StringBuffer().append(prefix).append(texts[soundEnabled ? 200 : 201]).toString();
          }

          fonts[7].drawString(screenGraphics, label, 64, 19 + item * 12 + 6, Graphics.VCENTER | Graphics.HCENTER);
        }
      }

      if (fullRedraw) {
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
    // Confirmation inside play: a message box with the menu title and yes/no labels.
    try {
      if (fullRedraw) {
        drawBackground();
        this.infoText = null;
        if ((menuWord & 15) > 0) {
          this.showMessage(texts[menuTable[menuId - 1]], 6);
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
    // Runs the link pages. Item 62 rebuilds them, 63 goes back and 66 opens the page's link.
    handleMenuKeys();
    if (this.actionKind == 2) {
      switch (this.itemBase + this.cursor) {
        case 62:
          this.setState(34);
          break;
        case 63:
          // Item 63 frees the page resources and goes back to the main menu with cursor 7.
          backgroundImage = null;
          if (fonts[0] != null) {
            fonts[0].unload();
            fonts[0] = null;
          }

          if (sprites[0] != null) {
            sprites[0].frameBank = null;
            sprites[0] = null;
          }

          System.gc();
          this.cursor = 7;
          openMenu(1);
          targetState = 18;
          this.setState(12);
          needsRedraw = true;
          break;
        case 66:
          // Item 66 ends the game loop, then asks the platform to open the address from the page's
          // descriptor property.
          setState(-1);

          try {
            GloftPKKR.instance.platformRequest(appPropertyKeys[this.moreGamesPage]);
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

    if (this.menuType == 2) {
      this.updateLoading();
    } else if (this.menuType == 0) {
      this.drawInGameMenu();
    } else if (this.menuType == 3 && fullRedraw) {
      this.updateLoading();
      this.drawConfirmOverlay(false);
    }

  }

	//////////////////////////////////////////////////////////////////////////////////////


    public final void updateLoading() {
        // Draws the link pages in phases: 6 or 8 prepare a loading strip, 7 loads the page, 0
        // draws it every frame.
        try {
            if(subState == 6 || subState == 8) {
                // moreGamesPage indexes appPropertyKeys, so it must be 0 to 3. The flag is true only
                // for an entry that is non-null, not "" and not "no".
                pageHasLink = appPropertyKeys[moreGamesPage] != null && !appPropertyKeys[moreGamesPage].equals("") && !appPropertyKeys[moreGamesPage].equals("no");
                screenGraphics.setColor(BG_COLOR);
                fillBox(screenGraphics, 0, subState == 6?0:93, 128, subState == 6?116:23);
                fonts[7].drawString(screenGraphics, texts[64], 64, 96, Graphics.TOP|Graphics.HCENTER);
                subState = 7;
                needsRedraw = true;
            } else if(subState == 7) {
                subState = 0;
                needsRedraw = true;
                // Pages 0 to 2 are images from /IGP.dat; page 3 uses slot 0 instead.
                if(moreGamesPage < 3) {
                    backgroundImage = loadPackImage("/IGP.dat", 0 + moreGamesPage);
                    return;
                }
                loadSlot(0, "/res.dat", 0);
                return;
            }
            if(subState == 0) {
                if(fullRedraw) {
                    screenGraphics.setClip(0, 0, 128, 116);
                    screenGraphics.setColor(BG_COLOR);
                    screenGraphics.fillRect(0, 0, 128, 116);
                    if(moreGamesPage < 3) fonts[9].drawText(screenGraphics, texts[86 + moreGamesPage], 64, 101, Graphics.VCENTER|Graphics.HCENTER);
                    else fonts[9].drawText(screenGraphics, texts[89], 64, 57, Graphics.VCENTER|Graphics.HCENTER);
                    // Arrow and link icons are left out on menu word 0x3e200f08.
                    if(menuWord != 0x3e200f08) {
                        fonts[1].drawIcon(screenGraphics, 30, 120, 115);
                        if(pageHasLink) fonts[1].drawIcon(screenGraphics, 52, 1, 115);
                    }
                }
                screenGraphics.setColor(BG_COLOR);
                screenGraphics.fillRect(1, 47, 19, 21);
                screenGraphics.fillRect(108, 47, 19, 21);
                if(moreGamesPage < 3) {
                    screenGraphics.drawImage(backgroundImage, 64, 1, Graphics.TOP|Graphics.HCENTER);
                    if(pageHasLink && frameTicks % 16 < 8) {
                        String blinkText = texts[85];
                        fonts[7].measure(blinkText.indexOf('\n') < 0?blinkText:blinkText.substring(0, blinkText.indexOf('\n')));
                        // The box fits the first line of text 85 with a 2-pixel margin on each
                        // side.
                        int boxWidth = TextFont.textWidth + 4, boxHeight = TextFont.textHeight + 4;
                        screenGraphics.setColor(0x0FF0000);
                        screenGraphics.fillRect((128-boxWidth) / 2, 48, boxWidth, boxHeight);
                        fonts[7].drawText(screenGraphics, blinkText, 64, 50, Graphics.TOP|Graphics.HCENTER);
                    }
                } else {
                    fonts[0].drawIcon(screenGraphics, 40, 64, 20);
                    if(pageHasLink && menuWord != 0x3e200f08) {
                        fonts[7].measure(texts[90]);
                        int boxWidth = TextFont.textWidth + 4, boxHeight = TextFont.textHeight + 4;
                        if(frameTicks % 16 < 8) {
                            screenGraphics.setColor(0xff0000);
                            screenGraphics.fillRect((128-boxWidth) / 2, 93, boxWidth, boxHeight);
                            fonts[7].drawText(screenGraphics, texts[90], 64, 95, Graphics.TOP|Graphics.HCENTER);
                        } else {
                            screenGraphics.setColor(BG_COLOR);
                            screenGraphics.fillRect((128-boxWidth) / 2, 93, boxWidth, boxHeight);
                        }
                    }
                }
                if(menuWord == 0x400f20) {
                    fonts[1].drawIcon(screenGraphics, 53, 1+(int) (frameTicks%6/2), 47);
                    fonts[1].drawIcon(screenGraphics, 54, 127-(int) (frameTicks%6/2), 47);
                }
            }
        } catch(Exception error) {
            System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(error).toString());
            error.printStackTrace();
        }
    }

    /**
     * Splits text into lines and starts at the first page. Callers must pass text of at least one
     * character, since splitPages reads its first one.
     */
    public final void setPagedText(String text, int visibleLines) {
        pageDirty = true;
        linesPerPage = visibleLines;
        pagedLineCount = splitPages(text, pageOffsets);
        firstLine = 0;
    }

    // records in starts the start offsets of the '^'-separated lines; a doubled '^' starts an empty line
    public final int splitPages(String text, short[] starts) {
        // Throws on an empty string. Starting inLine at 1 makes a leading '^' record offset 0 as a
        // boundary. For "ab^cd" the offsets are 0, 2 and 3, the unused slots get 5, and the result
        // is 3.
        int boundaryCount = 0, inLine = text.charAt(0) == '^' ? 1 : 0, caretCount = 0;
        short pos;
        for(pos = 0; pos < text.length(); pos++) {
            if(text.charAt(pos) == '^') {
                if(inLine == 1 || caretCount == 2) {
                    if(caretCount == 2) caretCount = 0;
                    starts[boundaryCount] = pos;
                    ++boundaryCount;
                    inLine = 0;
                }
                ++caretCount;
            } else if(text.charAt(pos) != '^' && inLine == 0) {
                caretCount = 0;
                inLine = 1;
                starts[boundaryCount] = pos;
                ++boundaryCount;
            }
        }
        // Unused slots hold the string length, so getPageText can use slot pagedLineCount as an end
        // offset. More than 40 boundaries run past the end of the array.
        for(int i = boundaryCount; i < 40; i++) starts[i] = pos;
        return boundaryCount;
    }

    public final String getPageText(String text) {
        if(pagedLineCount < linesPerPage) return text;
        // The end slot is clamped to pagedLineCount, and that slot holds the string length whenever
        // fewer than 40 offsets were recorded. With pagedLineCount 7, linesPerPage 3 and firstLine 6,
        // this returns everything from offset slot 6 to the end.
        return text.substring(pageOffsets[firstLine], pageOffsets[firstLine+linesPerPage >= pagedLineCount?pagedLineCount:firstLine+linesPerPage]);
    }

    /**
     * Moves one page of linesPerPage lines when such a page exists, and marks the text for redraw
     * only when it moved.
     */
    public final void turnPage(boolean forward) {
        int oldFirstLine = firstLine;
        if(forward) {
            if(firstLine + linesPerPage < pagedLineCount) firstLine += linesPerPage;
        } else if(firstLine - linesPerPage >= 0) firstLine -= linesPerPage;
        if(oldFirstLine != firstLine) pageDirty = true;
    }

    public final void drawScrollBar(int x, int y, int h) {
        if(pagedLineCount > linesPerPage) {
            // lastPage is the page count minus one. For example, 10 lines at 3 per page give (10+2)/3 -
            // 1 = 3. The pagedLineCount > linesPerPage guard keeps lastPage at 1 or more. The thumb is 4
            // pixels tall, so h - 4 is its travel.
            int lastPage = (pagedLineCount+linesPerPage-1) / linesPerPage - 1, thumbY = y + firstLine / linesPerPage * (h - 4) / lastPage;
            // On the last full page the thumb is pinned to the bottom.
            if(pagedLineCount - linesPerPage == firstLine) thumbY = y + h - 4;
            screenGraphics.setColor(TEXT_COLOR);
            screenGraphics.drawLine(x, y, x, y + h); // draws the vertical scrollbar
            screenGraphics.drawLine(x + 1, thumbY, x + 1, thumbY + 4); // draws where the scrollbar currently is
        }
    }

    /**
     * Returns 0x85, 0x86 or 0x87 when an item for the current screen and cursor is not yet set in
     * achievementMask, and -1 otherwise. itemLocked is set on every path.
     */
    public final int findAvailableAction() {
        switch(menuWord) {
            case 0x344140:
                // In this list, each item's unlock bit is Board.flags[cursor + 8].
                itemLocked = (achievementMask & Board.flags[cursor + 7 + 1]) == 0;
                break;
            case 0xd37150:
            case 0xd58550:
                // Background choosers: indices from 7 need Board.flags[cursor - 6].
                itemLocked = cursor >= 7 && (Board.flags[cursor - 7 + 1] & achievementMask) == 0;
                break;
            case 0x12301210:
                // The second and third items need Board.flags[8] and [9]. The returned table index
                // stands in for the item.
                if(cursor == 1 && (achievementMask & Board.flags[8]) == 0) {
                    itemLocked = true;
                    return 0x86;
                }
                if(cursor == 2 && (achievementMask & Board.flags[9]) == 0) {
                    itemLocked = true;
                    return 0x87;
                }
                itemLocked = false;
                break;
            case 0x1e311210:
                itemLocked = !challengeMode && cursor == 2 && (achievementMask & Board.flags[7]) == 0;
                if(itemLocked) return 0x85;
                break;
            default:
                itemLocked = false;
                break;
        }
        return -1;
    }

    /**
     * Draws the language list with the cursor bar on redraw frames only.
     */
    public final void drawItemList() {
        if(fullRedraw) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(BG_COLOR);
            screenGraphics.fillRect(0, 0, 128, 116);
            screenGraphics.setColor(TEXT_COLOR);
            screenGraphics.drawLine(0, 15, 128, 15);
            fonts[7].setColor(0);
            fonts[7].drawString(screenGraphics, texts[4], 64, 7, Graphics.VCENTER|Graphics.HCENTER);
            screenGraphics.fillRect(0, 19 + cursor * 12, 128, 12); // item cursor

            // The top byte of each menuTable entry is the text index.
            for(int row = 0; row < itemCount; row++) fonts[7].drawString(screenGraphics, texts[menuTable[itemBase + row] >> 24 & 255], 64, 19 + row * 12 + 6, Graphics.VCENTER|Graphics.HCENTER);
            drawLabels(screenGraphics, fonts[7], null, texts[1], 0);
        }
    }

    /**
     * Tutorial logic, run before updateMode in difficulty 3. Returns false to hold normal play
     * while a step waits, and true to let play handle keys.
     */
    public final boolean updateScene() {
        int waitKind;
        if(tutorialStep >= 0x51) {
            return true;
        }
        handlePageKeys();
        // Bits 16 to 19 of stepEntry choose which input the current step waits for. Returning
        // false holds the step.
        if((waitKind = stepEntry >> 16 & 15) == 2) {
            // Wait kind 2 holds while movement keys are down or the cursor sprite is still
            // animating.
            if((heldKeys & 0x550f) != 0 && !directDigitEntry && !digitEntryOpen && tutorialStep != 0x49 || (heldKeys & 0xf) != 0 && directDigitEntry || !sprites[1].finished) {
                return false;
            }
        } else if(waitKind == 3) {
            // Wait kind 3 holds on digit or confirm keys.
            if((keyMask & 0x1aa80) != 0 && !directDigitEntry || (keyMask & 0x1ff80) != 0 && directDigitEntry || (keyMask & 0x1f0810) != 0) {
                return false;
            }
        } else if(waitKind == 4 && (keyMask & 0x40000) != 262144) {
            return false;
        }
        if(tutorialStep == 0x31) {
            // stepEntry layout used throughout: bits 24 to 31 hold the text index, 20 to 23 the
            // number of following entries, 16 to 19 the wait kind, and 8 to 15 the next action.
            // Entries in tutorialScript hold the column in bits 24 to 27 and the row in bits 20 to
            // 23.
            if(cursorX == (tutorialScript[50] >> 24 & 15) && cursorY == (tutorialScript[50] >> 20 & 15) && currentMode == 1) {
                tutorialStep = (byte) (stepEntry >> 8 & 255);
                stepEntry = tutorialScript[tutorialStep];
                showMessage(texts[stepEntry >> 24 & 255], 4);
                fullRedraw = true;
                return false;
            }
        } else if(tutorialStep != 0x35 && tutorialStep != 0x37) {
            if(tutorialStep == 0x3d) {
                if(currentMode == 1) {
                    cursorShown = true;
                    tutorialStep = 0x3f;
                    stepEntry = tutorialScript[tutorialStep];
                    setMode(1024);
                    showMessage(texts[stepEntry >> 24 & 255], 4);
                    infoText = null;
                    caption = null;
                    fullRedraw = true;
                }
            } else if(tutorialStep == 0x47) {
                if(currentMode == 1) {
                    tutorialStep = 0x49;
                    stepEntry = tutorialScript[tutorialStep];
                    showMessage(texts[stepEntry >> 24 & 255], 4);
                    fullRedraw = true;
                }
            } else if(tutorialStep == 0x49) {
                if(!controlFlags[6]) {
                    setFlag(4, false);
                    tutorialStep = 0x4a;
                    stepEntry = tutorialScript[tutorialStep];
                    setMode(1024);
                    // This step's cell entries follow at tutorialStep + 1, one per cell, with the
                    // count taken from bits 20 to 23.
                    for(int entryIndex = 0; entryIndex < (stepEntry >> 20 & 15); entryIndex++) {
                        int entryBits = tutorialScript[tutorialStep + 1 + entryIndex];
                        applyCell(entryBits >> 24 & 15, entryBits >> 20 & 15, entryBits >> 16 & 15, 3);
                    }
                    showMessage(texts[stepEntry >> 24 & 255], 4);
                    infoText = null;
                    caption = null;
                    cursorShown = false;
                    fullRedraw = true;
                }
            } else if(tutorialStep == 0x50) {
                // Step 80 slides the board to the centre; once there, full play begins with the
                // timer at 0.
                if(boardX == (128 - boardImageWidth) / 2 && boardY == (116 - boardImageHeight) / 2) {
                    tutorialStep = 0x51;
                    setMode(1);
                    setFlag(0, true);
                    setFlag(2, true);
                    setFlag(3, true);
                    setFlag(4, true);
                    setFlag(5, true);
                    setFlag(1, true);
                    cursorShown = true;
                    timerVisible = true;
                    elapsedMillis = 0L;
                    fullRedraw = true;
                    render(true);
                    boardChanged = true;
                    drawPendingMarks();
                } else {
                    // slides the board towards the screen centre, at most 5 pixels per step
                    int distanceX;
                    int stepX = Math.abs(distanceX = (128 - boardImageWidth) / 2 - boardX) < 5?Math.abs(distanceX):5;
                    if(distanceX < 0) stepX = -stepX;
                    boardX += stepX;
                    int distanceY;
                    int stepY = Math.abs(distanceY = (116 - boardImageHeight) / 2 - boardY) < 5?Math.abs(distanceY):5;
                    if(distanceY < 0) stepY = -stepY;
                    boardY += stepY;
                    drawBoardTiles();
                }
                return false;
            } else if((keyMask & 2064) != 0) {
                tutorialStep = (byte) (stepEntry >> 8 & 255);
                stepEntry = tutorialScript[tutorialStep];
                showMessage(texts[stepEntry >> 24 & 255], 4);
                fullRedraw = true;
                // These steps pre-fill the cells listed after their header.
                if(tutorialStep == 0x23 || tutorialStep == 0x25 || tutorialStep == 0x2d) {
                    for(int entryIndex = 0; entryIndex < (stepEntry >> 20 & 15); entryIndex++) {
                        int entryBits = tutorialScript[tutorialStep + 1 + entryIndex];
                        applyCell(entryBits >> 24 & 15, entryBits >> 20 & 15, entryBits >> 16 & 15, 2);
                    }
                } else if(tutorialStep == 0x31) {
                    cursorX = tutorialScript[51] >> 24 & 15;
                    cursorY = tutorialScript[51] >> 20 & 15;
                    resetCursor();
                    setMode(1);
                    boardChanged = true;
                    return false;
                } else if(tutorialStep == 0x35) {
                    setMode(1);
                    return false;
                } else if(tutorialStep == 0x3a) {
                    sprites[1].setAnimation(6);
                    sprites[1].setPosition(columnX[tutorialScript[59] >> 24 & 15] + 5, rowY[tutorialScript[59] >> 20 & 15]);
                    sprites[1].visible = true;
                } else if(tutorialStep == 0x3d) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX = tutorialScript[62] >> 24 & 15;
                    cursorY = tutorialScript[62] >> 20 & 15;
                    resetCursor();
                    boardChanged = true;
                    drawPendingMarks();
                    setMode(16);
                    return false;
                } else if(tutorialStep == 0x40) {
                    sprites[1].setAnimation(7);
                    sprites[1].setPosition(16, 31);
                    sprites[1].visible = true;
                    cursorShown = false;
                    fullRedraw = true;
                } else if(tutorialStep == 0x42 || tutorialStep == 0x44) {
                    cursorIndex = tutorialStep == 0x42?0:1;
                    sprites[1].setAnimation(7);
                    sprites[1].setPosition(0, 66 + cursorIndex * 10);
                    sprites[1].visible = true;
                    cursorShown = false;
                    fullRedraw = true;
                } else if(tutorialStep == 0x46) {
                    infoText = null;
                    caption = null;
                    resetCursor();
                } else if(tutorialStep == 0x47) {
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    cursorX = tutorialScript[72] >> 24 & 15;
                    cursorY = tutorialScript[72] >> 20 & 15;
                    resetCursor();
                    boardChanged = true;
                    drawPendingMarks();
                    setFlag(4, true);
                    cursorShown = true;
                    setMode(1);
                    fullRedraw = true;
                    return false;
                } else if(tutorialStep == 0x50) {
                    return false;
                }
            }
        } else if(currentMode == 1024) {
            // Steps 53 and 55 wait for a digit in mode 1024, then compare it with the solution. A
            // right digit advances; a wrong one goes to step 55 to retry.
            int cellIndex = cursorY * Board.width + cursorX;
            if(Board.cellInput[cellIndex] == Board.cellTarget[cellIndex]) {
                cursorShown = false;
                boardChanged = true;
                render(true);
                tutorialStep = (byte) (stepEntry >> 8 & 255);
                stepEntry = tutorialScript[tutorialStep];
            } else {
                tutorialStep = 0x37;
                stepEntry = tutorialScript[tutorialStep];
                setMode(1);
            }
            showMessage(texts[stepEntry >> 24 & 255], 4);
            fullRedraw = true;
        }
        return true;
    }

    /**
     * Draws the tutorial overlay for the current step: mock screens, blinking highlights, a title
     * and the text box.
     */
    public final void drawScene() {
        int entryCount;
        if(tutorialStep >= 0x50) {
            return;
        }
        // A step with a single entry of kind 8 or 9 is a full mock screen.
        if((stepEntry >> 20 & 15) == 1 && (tutorialScript[tutorialStep + 1] >> 28 & 15) == 8) {
            drawMenuScreen();
            return;
        }
        if((stepEntry >> 20 & 15) == 1 && (tutorialScript[tutorialStep + 1] >> 28 & 15) == 9) {
            drawScoreDialog();
            return;
        }
        screenGraphics.setClip(0, 0, 128, 116);
        // Board coordinates apply from here on.
        screenGraphics.translate(boardX, boardY);
        if((entryCount = (stepEntry >> 20 & 15)) > 0) {
            for(int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                int entryBits;
                // the top four bits of each entry select the kind of highlight
                switch((byte) ((entryBits = tutorialScript[tutorialStep + 1 + entryIndex]) >> 28 & 15)) {
                    case 4:
                        if((entryBits >> 24 & 15) == 0) {
                            for(int col = 0; col < Board.width; col++) {
                                for(int row = 0; row < Board.height; row++) {
                                    int cell = row * Board.width + col;
                                    if((Board.cellFlags[cell] & 15) == 2) {
                                        int downClue = Board.cellValue[cell] & 255,
                                            acrossClue = (Board.cellValue[cell] & '\uff00') >> 8;
                                        byte markFilter = (byte) (entryBits >> 8 & 255);
                                        // Blinks on a 20-tick cycle. For the first 10 ticks, the
                                        // low byte of Board.cellValue (drawn as 13) and the high byte
                                        // (drawn as 12) are shown; after that, plain cell 1. A markFilter
                                        // of 0 shows both.
                                        if(frameTicks % 20 < 10) {
                                            if(downClue != 0 && (markFilter == 13 || markFilter == 0)) drawCell(screenGraphics, col, row, 13);
                                            if(acrossClue != 0 && (markFilter == 12 || markFilter == 0)) drawCell(screenGraphics, col, row, 12);
                                        } else {
                                            if(downClue != 0 || acrossClue != 0) drawCell(screenGraphics, col, row, 1);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        drawCell(screenGraphics, entryBits >> 24 & 15, (entryBits >> 20 & 15) - 1, 6);
                        sprites[1].play(0, 0, 0, true);
                        break;
                    case 0:
                        // Kind 0 blinks a digit. A non-zero phase in bits 4-7 shows it only on
                        // alternate 20-frame periods.
                        if(frameTicks % 20L < 10L) {
                            int blinkPhase;
                            if((blinkPhase = (entryBits >> 4 & 15)) != 0 && frameTicks / 20L % 2L != blinkPhase - 1) continue;
                            fonts[5].setColor((byte) (entryBits >> 8 & 255));
                            fonts[5].drawString(screenGraphics, String.valueOf(entryBits >> 16 & 15), columnX[entryBits >> 24 & 15] + 6, rowY[entryBits >> 20 & 15] + 5, Graphics.VCENTER|Graphics.HCENTER);
                        } else drawCell(screenGraphics, entryBits >> 24 & 15, entryBits >> 20 & 15, 6);
                        break;
                    case 1: // blinking outline through four corner cells
                        // Kind 1 corner fields are 3 bits each, stored one higher than the column
                        // or row.
                        int firstCol = (entryBits >> 25 & 7) - 1,
                            firstRow = (entryBits >> 22 & 7) - 1,
                            secondCol = (entryBits >> 19 & 7) - 1,
                            secondRow = (entryBits >> 16 & 7) - 1,
                            thirdCol = (entryBits >> 13 & 7) - 1,
                            thirdRow = (entryBits >> 10 & 7) - 1,
                            lastCol = (entryBits >> 7 & 7) - 1,
                            lastRow = (entryBits >> 4 & 7) - 1;
                        // Reads the entry before this one, which is the header itself when entryIndex is
                        // 0, so that a kind-4 cell under the outline is redrawn as well.
                        int prevEntryBits = tutorialScript[tutorialStep + entryIndex];
                        if(frameTicks % 20 < 10) {
                            if((prevEntryBits >> 28 & 15) == 4) drawCell(screenGraphics, prevEntryBits >> 20 & 15, prevEntryBits >> 16 & 15, 1);
                            screenGraphics.setClip(0, 0, 128, 116);
                            screenGraphics.setColor(0x0FF0000);
                            screenGraphics.drawLine(columnX[firstCol] + 11, rowY[firstRow] + 11, columnX[secondCol] + 11, rowY[secondRow] + 11);
                            screenGraphics.drawLine(columnX[secondCol] + 11, rowY[secondRow] + 11, columnX[lastCol] + 11, rowY[lastRow] + 11);
                            screenGraphics.drawLine(columnX[firstCol] + 11, rowY[firstRow] + 11, columnX[thirdCol] + 11, rowY[thirdRow] + 11);
                            screenGraphics.drawLine(columnX[thirdCol] + 11, rowY[thirdRow] + 11, columnX[lastCol] + 11, rowY[lastRow] + 11);
                        } else {
                            screenGraphics.setClip(columnX[firstCol] + 11 - 2, rowY[firstRow] + 11 - 2, columnX[lastCol] - columnX[firstCol] + 4, rowY[lastRow] - rowY[firstRow] + 4);
                            screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                            if((prevEntryBits >> 28 & 15) == 4) drawCell(screenGraphics, prevEntryBits >> 20 & 15, prevEntryBits >> 16 & 15, (byte) (prevEntryBits >> 8 & 255));
                        }
                        break;
                    case 2: {
                        String title;
                        // Text 102 is swapped for 103 when directDigitEntry is false. Only the part before
                        // the first '^' is shown, so that text must contain a '^'.
                        if((entryBits >> 20 & 255) == 102) {
                            String text;
                            title = (text = texts[(entryBits >> 20 & 255) + (directDigitEntry?0:1)]).substring(0, text.indexOf('^'));
                        } else {
                            title = texts[entryBits >> 20 & 255];
                        }
                        fonts[7].setColor(0);
                        fonts[7].drawString(screenGraphics, title, 64 - boardX, 5 - boardY, Graphics.VCENTER|Graphics.HCENTER);
                        break;
                    }
                    case 5: {
                        short boxX = columnX[entryBits >> 24 & 15],
                            boxY = rowY[entryBits >> 20 & 15];
                        // Kind 5 blinks a cell fill, marking where to enter.
                        screenGraphics.setColor((frameTicks & 3) < 2 ? colorPalette[0]:11455948);
                        fillBox(screenGraphics, boxX, boxY, 11, 11);
                        fonts[1].drawIcon(screenGraphics, 35, boxX, boxY);
                        break;
                    }
                }
            }
        }
        screenGraphics.translate(-boardX, -boardY);
        screenGraphics.setClip(0, 0, 128, 116);

        // Step 61 has no text box here.
        if(tutorialStep != 0x3d)
            drawTextBox(1, 88, 98, 27, 2);
        if(fullRedraw) fonts[1].drawIcon(screenGraphics, 30, 120, 115);
    }

    public final void drawMenuScreen() {
        // The frame and list are drawn only when fullRedraw. The cursor area, sprite and footer
        // below are redrawn on every call.
        if(fullRedraw) drawBackground();
        if(fullRedraw) {
            screenGraphics.setClip(0, 0, 128, 116);
            screenGraphics.setColor(0xfe7b21);
            screenGraphics.fillRect(9, 1, 109, 14);
            screenGraphics.setColor(BG_COLOR);
            screenGraphics.fillRect(9, 15, 109, 91);
            screenGraphics.setColor(TEXT_COLOR);
            for(int i = 0; i < 2; i++) screenGraphics.drawRect(9 + i, 1 + i, 109 - 2 * i, 105 - 2 * i);
            screenGraphics.drawLine(9, 15, 118, 15);
            screenGraphics.fillRect(9, 31, 109, 12);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(11, 31, 105, 11);
            fonts[7].drawString(screenGraphics, texts[menuTable[78]], 64, 9, Graphics.VCENTER|Graphics.HCENTER);
            // The count comes from bits 20 to 23 of menuTable[79], and the labels start at
            // menuTable[80].
            for(int i = 0; i < (menuTable[79] >> 20 & 15); i++) {
                fonts[7].drawString(screenGraphics, texts[menuTable[80 + i] >> 24 & 255], 64, 19 + i * 12 + 6, Graphics.VCENTER|Graphics.HCENTER);
            }
        }
        screenGraphics.setColor(BG_COLOR);
        screenGraphics.fillRect(16, 17, 11, 14);
        sprites[1].play(0, 0, 0, true);
        screenGraphics.setColor(BG_COLOR);
        fillBox(screenGraphics, 0, 106, 128, 10);
        screenGraphics.setColor(colorPalette[0]);
        screenGraphics.drawLine(0, 106, 128, 106);
        fonts[7].setColor(0);
        fonts[7].drawString(screenGraphics, texts[94], 64, 111, Graphics.VCENTER|Graphics.HCENTER);
        fonts[1].drawIcon(screenGraphics, 30, 120, 115);
    }

	//////////////////////////////////////////////////////////////////////////////////////


	public final void drawScoreDialog() {
		// Mock hint-purchase screen for the tutorial, with the option selected by cursorIndex.
		if (fullRedraw) {
			infoText = texts[51] + ": " + hintPoints + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " "
					+ (cursorIndex == 0 ? 4 : 10);
			caption = null;
		}

		drawTextBox(5, 2, 118, 38, 2);
		screenGraphics.setColor(16677665);
		screenGraphics.fillRect(0, 66 + cursorIndex * 10 - 14, 11, 14);

		fonts[7].setColor(0);
		fonts[7].drawString(screenGraphics, infoText, 4, 48, Graphics.TOP | Graphics.LEFT);
		sprites[1].play(0, 0, 0, true);
		screenGraphics.setColor(BG_COLOR);
		fillBox(screenGraphics, 0, 106, 128, 10);
		screenGraphics.setColor(colorPalette[0]);
		screenGraphics.drawLine(0, 106, 128, 106);
		fonts[7].setColor(0);
		fonts[7].drawString(screenGraphics, texts[94], 64, 111, Graphics.VCENTER | Graphics.HCENTER);
		fonts[1].drawIcon(screenGraphics, 30, 120, 115);
	}

	/**
	 * Page 0 shows texts[180] with '#' replaced by the version text. Pages 1 to 10 show texts 181
	 * to 190, laid out line by line.
	 */
	public final void drawAboutScreen() {
		if (fullRedraw) {
			screenGraphics.setClip(0, 0, 128, 116);
			screenGraphics.setColor(BG_COLOR);
			screenGraphics.fillRect(0, 0, 128, 116);
			drawLabels(screenGraphics, null, texts[0], null, 0);
			drawLabels(screenGraphics, fonts[7], null, texts[204], 0);
		}

		switch (aboutPhase) {
		case 0:
			aboutPhase++;
			direction = 0;
			needsRedraw = true;
			return;
		case 1:
			if (fullRedraw) {
				if (direction == 0) {
					int hashPos;
					if ((hashPos = texts[180].indexOf("#")) >= 0) {
						pageText = texts[180].substring(0, hashPos) + "1.0.5" + texts[180].substring(hashPos + 1);
					}

					fonts[7].drawText(screenGraphics, pageText, 64, 58, Graphics.VCENTER | Graphics.HCENTER);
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

						// Each '^' ends a line and starts the next triple. A '`' beside it changes
						// the next line's type and is left out of its text.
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
					// Gaps depend on the line's type and the next one's: type 0 lines take 15
					// pixels, or 12 before another type 0; others take 12, or 18 before a type 0.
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

					// The last line's gap is removed, so the block centres around y 58.
					totalHeight -= 11 + 1;
					screenGraphics.setColor(16777215);
					for (int line = 0; line < lineCount; line++) {
						String lineText = pageText.substring(lineStarts[line * 3 + 1], lineStarts[line * 3 + 2]);
						if (lineStarts[line * 3] == 0) {
							fonts[7].measure(lineText);
							int width = TextFont.textWidth;
							screenGraphics.drawLine(64 - (width + 1) / 2 - 1, 58 - totalHeight / 2 + lineY[line] + 1,
									64 + width / 2, 58 - totalHeight / 2 + lineY[line] + 1);
						}

						fonts[7].drawString(screenGraphics, lineText, 64, 58 - totalHeight / 2 + lineY[line], Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}

			if ((keyMask & 0x80810) != 0) {
				// Confirm moves through pages 0 to 10 and wraps back to page 0.
				direction = (direction + 1) % 11;
				needsRedraw = true;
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
	 * Game setup, one step per frame: step 4 resets, 5 background, 6 win animation, 7 fonts, 8
	 * board, 9 first draw and 10 modes, then play.
	 */
	public final void advanceSetup(boolean isNewGame) {
		switch (setupStep) {
		case 3:
			break;
		case 4:
			resetGame();
			// Difficulty 6 is only an entry value; it turns into difficulty 5 in the editor.
			if (difficulty == 6 && isNewGame) {
				difficulty = 5;
				editorMode = true;
			}
			break;
		case 5:
			// The background is picked and its theme colours set before the board is drawn.
			backgroundImage = loadBackground(pickBackground());
			break;
		case 6:
			// Win animation in slot 4, read from entry languageIndex * 2 of /win.dat.
			loadSlot(4, "/win.dat", 0 + languageIndex * 2);
			sprites[4].looping = true;
			sprites[4].setAnimation(0);
			sprites[4].setPosition(64, 58);
			break;
		case 7:
			loadSlotPacked(9, 1095761920, "/res.dat", 8);
			loadSlotPacked(7, 1074266112, "/res.dat", 10);
			fonts[8] = fonts[7];
			// A new editor puzzle first shows its intro in state 38.
			if (editorMode && isNewGame) {
				setState(38);
			}
			break;
		case 8:
			if (isNewGame) {
				// Editor boards start empty. The corner is a blank clue, and the top row and left
				// column hold the largest sum for their line length.
				if (difficulty >= 4) {
					Board.reset();

					applyCell(0, 0, 0, 0);
					for (int col = 1; col < Board.width; col++) {
						applyCell(col, 0, sumDescending(Board.height), 0);
					}

					for (int row = 1; row < Board.height; row++) {
						applyCell(0, row, sumDescending(Board.width) << 8, 0);
					}
				} else {
					Board.generate();
					// whiteCellCount is copied from Board after Board.generate.
					whiteCellCount = Board.whiteCellCount;

					if (assistEnabled) {
						// Reveal some cells in advance while the player has few wins on this level.
						int extra = 0;
						// Pairs of counts per sizeIndex, which must be 0..2. Fewer than 5 wins
						// on the level reveals the first count, 5..9 wins the second, and 10 or
						// more none.
						int[] extraCells = {5, 2, 8, 4, 11, 6};
						if (difficulty <= 2 && !guideEnabled) {
							// Level index 0..8 matches the 9-entry statistics arrays, such as
							// gamesStarted and clearCounts.
							int level = difficulty + 3 * sizeIndex;
							// Example: level 4 with 3 clears on an 8x8 board reveals extraCells[2]
							// = 8 cells.
							if (clearCounts[level] < 5) {
								extra = extraCells[sizeIndex * 2];
							} else if (clearCounts[level] < 10) {
								extra = extraCells[sizeIndex * 2 + 1];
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

				// Difficulties 4 and 6 keep the previous hintPoints.
				switch (difficulty) {
				case 0:
				case 5:
					hintPoints = 40;
					break;
				case 1:
					hintPoints = 20;
					break;
				case 2:
					hintPoints = 10;
					break;
				case 3:
					hintPoints = 100;
					break;
				default:
					break;
				}

				if (difficulty < 3) {
					gamesStarted[difficulty + 3 * sizeIndex]++;
				}

				// Saves the fresh board straight away, so an interrupted game can be continued.
				saveGame(2);
			} else {
				Board.reset();
				loadGameSlot(2);
				// Cells with marks are refreshed outside the editor.
				if (!editorMode && Board.markCount > 0) {
					Board.refresh();
				}
			}

			prevCursorY = 0;
			prevCursorX = 0;

			initLayout();

			scrollCol = 0;
			scrollX = 0;
			scrollRow = 0;
			scrollPixelY = 0;
			offsetX = 0;
			offsetY = 0;

			// The board image covers the whole grid, not just the visible window.
			boardImage = Image.createImage(boardImageWidth, boardImageHeight);
			boardGraphics = boardImage.getGraphics();
			break;
		case 9:
			render(true);

			cursorCell = 0;
			cursorY = 0;
			cursorX = 0;
			// Starts the cursor on the first cell that is not a clue (flag 2). A board of only
			// clues falls back to cell 0.
			while ((cursorCell < Board.width * Board.height) && (Board.cellFlags[cursorY * Board.width + cursorX] == 2)) {
				advanceCursor(true);
			}

			if (cursorCell >= Board.width * Board.height) {
				cursorCell = 0;
				cursorY = 0;
				cursorX = 0;
			}

			updateWordRange();
			break;
		case 10:
			if (difficulty == 3) {
				// The tutorial starts in mode 1024 with the HUD, timer and cursor hidden, and
				// shows its first text.
				setMode(0x400);
				setFlag(0, false);
				setFlag(2, false);
				setFlag(3, false);
				setFlag(4, false);
				setFlag(5, true);
				setFlag(1, false);
				cursorShown = false;
				timerVisible = false;
				// The text index comes from the top byte of stepEntry.
				showMessage(texts[stepEntry >> 24 & 0xff], 4);
				infoText = null;
				caption = null;
			} else {
				setMode(1);
				setFlag(0, true);
				setFlag(2, true);
				setFlag(3, true);
				setFlag(4, true);
				setFlag(5, true);
				setFlag(1, !editorMode);
				cursorShown = true;
				timerVisible = true;
			}

			// Aligns the drawn time with the restored elapsedMillis.
			elapsedSeconds = (int) (elapsedMillis / 1000L);
			showCursorIcon(0, true);
			boardChanged = true;
			break;
		default:
			// The editor goes straight to play (20); others go through state 16.
			if (difficulty >= 4) {
				setState(20);
			} else {
				setState(16);
			}
			break;
		}

		setupStep++;
		needsRedraw = true;
	}

	/**
	 * Frees the board, background, win animation and particles, and clears per-game counters,
	 * timers and undo.
	 */
	public final void resetGame() {
		boardImage = null;
		boardGraphics = null;
		backgroundImage = null;

		if (fonts[4] != null) {
			fonts[4].unload();
			fonts[4] = null;
		}
		if (sprites[4] != null) {
			sprites[4].frameBank = null;
			sprites[4] = null;
		}

		particleX = null;
		particleY = null;
		particleSpeed = null;
		particleDrift = null;

		cursorCell = 0;
		cursorY = 0;
		cursorX = 0;
		animStep = 0;
		whiteCellCount = 0;
		scoredCellBits[3] = 0;
		scoredCellBits[2] = 0;
		scoredCellBits[1] = 0;
		scoredCellBits[0] = 0;
		hintsUsed = 0;
		correctCount = 0;

		hudDirty = false;
		digitEntryOpen = false;
		elapsedMillis = 0L;
		elapsedSeconds = 0;

		undoAction = 0;
		undoValue = 0;
		undoY = 0;
		undoX = 0;
		setFlag(7, false);
		setFlag(8, false);
		setFlag(6, false);
		setFlag(1, false);

		Board.dispose();

		puzzleSolved = false;
		wordRangePending = false;

		System.gc();
	}

	public final void updateScroll() {
		// scrollX and scrollPixelY are pixel offsets that slide 3 px per call toward offsetX and
		// offsetY, clamped so they never overshoot. Bit 1 marks horizontal motion and bit 2
		// vertical, so drawScrollBars redraws only the bar that moved.
		if (scrollSliding) {
			dirtyBits = (byte) (scrollX != offsetX ? 1 : 0);
			dirtyBits |= (scrollPixelY != offsetY ? 2 : 0);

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

			if (scrollPixelY != offsetY) {
				if (scrollPixelY > offsetY) {
					scrollPixelY -= 3;
					if (scrollPixelY < offsetY) {
						scrollPixelY = offsetY;
					}
				} else {
					scrollPixelY += 3;
					if (scrollPixelY > offsetY) {
						scrollPixelY = offsetY;
					}
				}
			}

			if (scrollX == offsetX && scrollPixelY == offsetY) {
				scrollSliding = false;
			}
		}

		int oldScrollX2 = scrollCol;
		int oldScrollY = scrollRow;
		// Follow only the cursor instead of the whole word under it.
		int followCursor = (((Board.cellFlags[cursorCell] & 15) == 2 || editorMode) || currentMode == 512) ? 1 : 0;

		if (currentMode == 8) {
			followCursor = 1;
		}

		int rangeStart;
		int rangeEnd;
		// Rows: keep rangeStart..rangeEnd inside an 8-row window, with 12 px cells. If the word
		// starts more than 7 rows above the cursor, only the cursor counts. A longer range is cut
		// to 8 rows but always keeps the cursor. Example: a range of rows 3..8 with scrollRow 0
		// moves scrollRow to 1, so offsetY becomes 12.
		if (boardTooTall) {
			rangeStart = followCursor != 0 ? cursorY : downStart - 1;
			rangeEnd = cursorY;
			if (cursorY - rangeStart > 7) {
				rangeStart = cursorY;
			} else {
				rangeEnd = followCursor != 0 ? cursorY : (downStart - 1 + Board.lines[Board.downLine[cursorCell]].length);
			}

			if (rangeEnd - rangeStart > 7) {
				rangeEnd = rangeStart + 8 - 1;
				if (cursorY > rangeEnd) {
					rangeEnd = cursorY;
				}
			}

			if (scrollRow > rangeStart) {
				scrollRow = rangeStart;
			}

			if (scrollRow + 8 - 1 < rangeEnd) {
				scrollRow = rangeEnd - 8 + 1;
			}
		}

		if (boardTooWide) {
			rangeStart = followCursor != 0 ? cursorX : acrossStart - 1;
			rangeEnd = cursorX;
			if (cursorX - rangeStart > 9) {
				rangeStart = cursorX;
			} else {
				rangeEnd = followCursor != 0 ? cursorX : (acrossStart - 1 + Board.lines[Board.acrossLine[cursorCell]].length);
			}

			if (rangeEnd - rangeStart > 9) {
				rangeEnd = rangeStart + 10 - 1;
				if (cursorX > rangeEnd) {
					rangeEnd = cursorX;
				}
			}

			if (scrollCol > rangeStart) {
				scrollCol = rangeStart;
			}

			if (scrollCol + 10 - 1 < rangeEnd) {
				scrollCol = rangeEnd - 10 + 1;
			}
		}

		if (oldScrollX2 != scrollCol || oldScrollY != scrollRow) {
			offsetX = scrollCol * 12;
			offsetY = scrollRow * 12;

			dirtyBits = (byte) (scrollX != offsetX ? 1 : 0);
			dirtyBits |= (scrollPixelY != offsetY ? 2 : 0);

			// During the solution sweep the view jumps instead of sliding.
			if (animStep == 2) {
				scrollSliding = false;
				scrollX = offsetX;
				scrollPixelY = offsetY;
			} else {
				scrollSliding = true;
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
		// Vertical bar: redrawn only when it moved or on a full redraw.
		if (boardTooTall && ((dirtyBits & 2) != 0 || fullRedraw)) {
			x = boardX + boardWidthPx;
			if (boardTooWide) {
				x++;
			}

			y = boardY + 1;
			x1 = x + 4 - 1;
			y1 = y + 97;

			screenGraphics.setClip(x, y, x1 - x, y1 - y);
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
			// borders fills the 97 px track. With a height of 16, the largest scrollPixelY is 96 and
			// gives offset 45. Board.height must exceed 8 here, or this divides by zero.
			int thumb = y + 1 + scrollPixelY * 45 / ((Board.height - 8) * 12);
			screenGraphics.setColor(white);
			screenGraphics.drawLine(x + 1, thumb, x + 1, thumb + 50);
			screenGraphics.drawLine(x + 2, thumb, x + 2, thumb + 50);
			screenGraphics.setColor(black);
			screenGraphics.drawLine(x + 1, thumb, x + 4 - 2, thumb);
			screenGraphics.drawLine(x + 1, thumb + 2, x + 4 - 2, thumb + 2);
			screenGraphics.drawLine(x + 1, thumb + 50, x + 4 - 2, thumb + 50);
			screenGraphics.drawLine(x + 1, thumb + 50 - 2, x + 4 - 2, thumb + 50 - 2);
		}

		if (boardTooWide && ((dirtyBits & 1) != 0 || fullRedraw)) {
			x = boardX + 1;
			y = boardY + boardHeightPx;
			if (boardTooTall) {
				y++;
			}

			x1 = x + 121;
			y1 = y + 4 - 1;

			screenGraphics.setClip(x, y, x1 - x, y1 - y);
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

			// The horizontal thumb travels 69 of the 121-pixel track. Board.width must be above 10
			// here.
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
	 * Every change repaints the HUD. Flag 6 also resets digitIndex, and flag 7 also clears flag 8.
	 */
	public final void setFlag(int index, boolean value) {
		hudDirty = true;
		controlFlags[index] = value;
		if (index == 6) {
			digitIndex = 0;
			return;
		}
		if (index == 7) {
			controlFlags[8] = false;
		}
	}

	/**
	 * Picks a random cell and fills it with its solution using action 3. Before any entry cells
	 * are counted it skips clue cells and kind 3; after that it skips clue cells and marked cells.
	 */
	public final int pickRandomCell() {
		int cell;
		int kind;
		do {
			cell = randomBelow(Board.cellCount);
			kind = Board.cellFlags[cell] & 15;
		} while (Board.whiteCellCount == 0 ? kind == 2 || kind == 3 : kind == 2 || Board.marks[cell] != 0);
		applyCell(cell % Board.width, cell / Board.width, Board.cellTarget[cell], 3);
		return cell;
	}

	/**
	 * Records previousMode and runs the entry actions of the new mode.
	 */
	public final void setMode(int mode) {
		previousMode = currentMode;
		currentMode = mode;

		switch (currentMode) {
		case 1:
			// For difficulty 3 this needs tutorialStep of at least 81; difficulty 5 never sets it.
			if (difficulty != 5 && (difficulty != 3 || tutorialStep >= 81)) {
				timerVisible = true;
			}
			cursorIndex = 0;
			moveDy = 0;
			moveDx = 0;
			// The cursor sprite snaps onto its cell.
			cursorPixelX = columnX[cursorX];
			cursorPixelY = rowY[cursorY];
			sprites[1].setPosition(cursorPixelX, cursorPixelY);
			updateWordRange();
			return;

		case 2:
			updateWordRange();
			// The slide lasts 3 frames.
			slideSteps = 3;
			return;

		case 4: {
			boardChanged = true;
			digitEntryOpen = false;

			animStep = 1;
			// Mode 4 reveals one random cell and moves the cursor there for a 28-frame blink.
			int cell = pickRandomCell();
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			cursorX = cell % Board.width;
			cursorY = cell / Board.width;

			updateWordRange();
			countdownTicks = 28;
			showCursorIcon(0, true);
			return;
		}

		case 8:
			boardChanged = true;
			// Mode 8 starts the sweep at cell 0, one cell per frame. Pausing is allowed only while
			// cells remain unsolved.
			digitEntryOpen = false;
			animStep = 2;

			prevCursorX = cursorX;
			prevCursorY = cursorY;
			cursorCell = 0;
			cursorY = 0;
			cursorX = 0;

			cursorShown = false;
			setFlag(0, false);
			setFlag(5, Board.unsolvedCount != 0);
			showCursorIcon(0, true);
			return;

		case 16:
			if (difficulty != 3 || tutorialStep >= 81) {
				timerVisible = true;
			}

			acrossCombos = Board.combinationsOf(acrossWordSum, acrossEnd - acrossStart + 1);
			downCombos = Board.combinationsOf(downWordSum, downEnd - downStart + 1);

			// Three combinations per page. Example: 4 combinations give (4 - 1) / 3 + 1 = 2 pages.
			hintPageCount = (acrossCombos.length + downCombos.length - 1) / 3 + 1;
			pageIndex = 0;

			fullRedraw = true;
			setFlag(0, false);
			return;

		case 32:
			resultCode = 0;
			// Mode 32 offers the 4-point single reveal (cursorIndex 0) or the 10-point full
			// solution.
			timerVisible = false;
			infoText = texts[51] + ": " + hintPoints + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " "
					+ (cursorIndex == 0 ? 4 : 10);
			caption = null;
			showMessage(texts[91 + cursorIndex], 6);
			needsRedraw = true;
			return;

		case 64:
			// Mode 64 asks whether to check the edited board.
			setFlag(5, false);
			resultCode = 0;
			showMessage(texts[difficulty == 5 ? 162 : 114], 6);
			infoText = null;
			caption = null;
			needsRedraw = true;
			return;

		case 128:
			// Mode 128 shows the checking message while the solver runs.
			messageTicks = 1000;
			showMessage(texts[117], 6);
			infoText = texts[118];
			needsRedraw = true;
			return;

		// Mode 256 shows the check result from resultCode.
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
			// Mode 512 is the win screen with its sound.
			playSound(0);
			break;

		default:
			break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////


    public final void updateMode() {
        if (difficulty == 3 && !updateScene()) {
            return;
        }
        switch (currentMode) {
            case 1:
                // All cells solved starts the sweep (mode 8).
                if (Board.unsolvedCount == 0) {
                    setFlag(6, false);
                    setFlag(0, false);
                    setMode(8);
                }
                if (sprites[1].finished && Board.flashCount == 0) {
                    showCursorIcon(0, true);
                    if (difficulty == 3 && !actionDone) {
                        // Same as cursorCell. actionDone blocks a second switch to mode 1024 until
                        // applyCell clears it again for difficulty 3.
                        int index = cursorY * Board.width + cursorX;
                        if ((tutorialStep == 53 || tutorialStep == 55) && Board.cellInput[index] != 0) {
                            actionDone = true;
                            setMode(1024);
                            return;
                        }
                    }
                } else {
                    inputConsumed = true;
                }
                // Without direct entry, confirm on an entry cell opens digit entry; on a clue cell
                // it shows the refusal icon.
                if ((keyMask & 0x810) != 0 && !editorMode && !digitEntryOpen && !directDigitEntry && !controlFlags[6]) {
                    if (Board.cellFlags[cursorCell] == 2) {
                        showCursorIcon(3, false);
                        return;
                    }
                    digitEntryOpen = true;
                    if (!directDigitEntry) {
                        hudDirty = true;
                    } else {
                        applyCell(cursorX, cursorY, 0, 2);
                    }
                } else if ((keyMask & 0x10000) != 0 && digitEntryOpen) {
                    // Number key 0 in open entry clears the cell.
                    showCursorIcon(2, false);
                    applyCell(cursorX, cursorY, 0, 2);
                    digitEntryOpen = false;
                    if (!directDigitEntry) {
                        hudDirty = true;
                    }
                } else if ((keyMask & 0x1ff80) != 0 && (digitEntryOpen || directDigitEntry || controlFlags[6])
                        || (keyMask & 0x10000) != 0 && !digitEntryOpen && !directDigitEntry) {
                    byte digit = bitIndexOfPressed();
                    if (editorMode) {
                        // Editor clue typing: digitIndex 0-1 builds the down number and 2-3 the
                        // across number. The second digit shifts the first, so 1 then 7 gives 17.
                        if (controlFlags[6]) {
                            int secondDigit = (digitIndex & 1) != 0 ? 1 : 0;
                            int low = Board.cellValue[cursorCell] & 0xff;
                            int high = (Board.cellValue[cursorCell] & 0xff00) >> 8;
                            if (digitIndex < 2) {
                                low = digit + (secondDigit != 0 ? low % 10 * 10 : 0);
                            } else {
                                high = digit + (secondDigit != 0 ? high % 10 * 10 : 0);
                            }
                            int packed = low | high << 8;
                            // An inner clue that drops to 0 becomes an entry cell again (action
                            // 2).
                            applyCell(cursorX, cursorY, packed, cursorX != 0 && cursorY != 0 && packed == 0 ? 2 : 0);
                            digitIndex++;
                        } else if (digit == 0) {
                            if (cursorX != 0 && cursorY != 0) {
                                applyCell(cursorX, cursorY, digit, 2);
                                showCursorIcon(2, false);
                            } else {
                                showCursorIcon(3, false);
                            }
                        }
                    } else {
                        if (Board.cellFlags[cursorCell] == 2) {
                            showCursorIcon(3, false);
                            return;
                        }
                        if (controlFlags[6]) {
                            // Note mode writes the digit into slot digitIndex. Example: digit 5 in
                            // slot 2 sets bits 8-11 to 5.
                            int value = Board.cellValue[cursorCell] & ~nibbleMasks[digitIndex]
                                    | digit << nibbleShifts[digitIndex];
                            applyCell(cursorX, cursorY, value, 1);
                            digitIndex++;
                        } else {
                            applyCell(cursorX, cursorY, digit, 2);
                            showCursorIcon(digit == 0 ? 2 : 1, false);
                        }
                    }
                    inputConsumed = true;
                    digitEntryOpen = false;
                    if (!directDigitEntry) {
                        hudDirty = true;
                    }
                } else if (((!inputConsumed ? heldKeys : keyMask) & 0x550f) != 0 && !directDigitEntry && !digitEntryOpen
                        || ((!inputConsumed ? heldKeys : keyMask) & 0xf) != 0 && directDigitEntry) {
                    if (controlFlags[6]) {
                        if (editorMode) {
                            // In the editor, these keys switch between the high digit pair (index
                            // 2) and the low pair (index 0).
                            if ((keyMask & 9) != 0) {
                                if (digitIndex <= 1) {
                                    digitIndex = 2;
                                }
                            } else if ((keyMask & 6) != 0 && digitIndex >= 2) {
                                digitIndex = 0;
                            }
                        }
                    } else {
                        inputConsumed = false;
                        boardChanged = true;
                        if ((heldKeys & 0x101) != 0) {
                            moveDy = -1;
                        } else if ((heldKeys & 0x4002) != 0) {
                            moveDy = 1;
                        } else if ((heldKeys & 0x404) != 0) {
                            moveDx = -1;
                        } else if ((heldKeys & 0x1008) != 0) {
                            moveDx = 1;
                        }
                        // Running flash animations are stopped and their cells queued for redraw
                        // before moving.
                        int markedCount = Board.flashCount;
                        for (int mark = 0; mark < markedCount; mark++) {
                            Board.queueRedraw(Board.animEntries[mark * 2]);
                            Board.removeAnimation(mark);
                        }
                        showCursorIcon(0, true);
                        advanceCursor(false);
                        setMode(2);
                    }
                } else if ((keyMask & 0x40000) != 0 && controlFlags[4]) {
                    if (editorMode) {
                        if (Board.cellFlags[cursorCell] == 2 && Board.cellInput[cursorCell] == 0
                                && Board.cellValue[cursorCell] == 0) {
                            showCursorIcon(3, false);
                        } else if (cursorX == 0 && cursorY == 0) {
                            showCursorIcon(3, false);
                        } else if (!controlFlags[6]) {
                            digitIndex = 0;
                            setFlag(6, true);
                        } else if (digitIndex <= 1) {
                            digitIndex = 2;
                        } else {
                            setFlag(6, false);
                        }
                    } else {
                        if (Board.cellFlags[cursorCell] == 2) {
                            showCursorIcon(3, false);
                            return;
                        }
                        showCursorIcon(0, true);
                        digitEntryOpen = false;
                        digitIndex = 0;
                        setFlag(6, !controlFlags[6]);
                    }
                } else if (keyMask == 131072) {
                    if (!editorMode) {
                        if (controlFlags[3] && Board.cellFlags[cursorCell] != 2) {
                            setMode(16);
                            sprites[1].frame = 0;
                            sprites[1].finished = true;
                            return;
                        }
                        showCursorIcon(3, false);
                        return;
                    }
                    setFlag(6, false);
                    if (cursorX == 0 && cursorY == 0) {
                        showCursorIcon(3, false);
                    } else if (cursorX == 0) {
                        // In the editor, border clues switch between empty and the largest sum for
                        // the line.
                        applyCell(cursorX, cursorY, Board.cellValue[cursorCell] == 0 ? sumDescending(Board.width) << 8 : 0, 0);
                    } else if (cursorY == 0) {
                        applyCell(cursorX, cursorY, Board.cellValue[cursorCell] == 0 ? sumDescending(Board.height) : 0, 0);
                    } else {
                        applyCell(cursorX, cursorY, 0, Board.cellFlags[cursorCell] == 2 ? 2 : 0);
                    }
                } else if (keyMask == 1048576) {
                    if (editorMode) {
                        digitIndex = 0;
                        setFlag(6, false);
                        setMode(64);
                    } else if (!directDigitEntry && digitEntryOpen) {
                        digitEntryOpen = false;
                        hudDirty = true;
                    } else if (controlFlags[1]) {
                        boolean undoShown = controlFlags[8];
                        digitEntryOpen = false;
                        boardChanged = true;
                        // Undo applies the stored previous value. applyCell then stores the
                        // current one, and flag 8 flips, so the next press redoes.
                        if (controlFlags[7]) {
                            prevCursorX = cursorX;
                            prevCursorY = cursorY;
                            cursorX = undoX;
                            cursorY = undoY;
                            setFlag(6, false);
                            applyCell(undoX, undoY, undoValue, undoAction);
                            wordRangePending = true;
                            setFlag(8, !undoShown);
                            setMode(1);
                        }
                    }
                }
                // After four note digits, note mode ends.
                if (digitIndex > 3) {
                    digitIndex = 0;
                    setFlag(6, false);
                    return;
                }
                break;
            case 2:
                if (--slideSteps == 0) {
                    setMode(1);
                }
                // Slides the cursor 3 pixels per remaining step, from behind the target. For
                // example, slideSteps 2 and moveDx 1 give columnX[cursorX] - 6. At 0 it sits
                // exactly on the cell.
                cursorPixelX = columnX[cursorX] - 3 * moveDx * slideSteps;
                cursorPixelY = rowY[cursorY] - 3 * moveDy * slideSteps;
                sprites[1].setPosition(cursorPixelX, cursorPixelY);
                return;
            case 4:
                cursorShown = false;
                // The reveal blinks for 28 frames, then normal play resumes.
                if (--countdownTicks == 0) {
                    cursorShown = true;
                    animStep = 0;
                    setFlag(5, true);
                    setMode(1);
                    Board.queueRedraw(cursorY * Board.width + cursorX);
                    return;
                }
                break;
            case 8:
                {
                    if (editorMode) {
                        // In the editor the input is set to the solution before the cell is drawn.
                        Board.cellInput[cursorCell] = Board.cellTarget[cursorCell];
                    }
                    // The sweep fills each non-clue cell with its solution (value -1, action 3).
                    if (Board.cellFlags[cursorCell] != 2) {
                        applyCell(cursorX, cursorY, -1, 3);
                    }
                    // The sweep ends at the last cell.
                    if (cursorX == Board.width - 1 && cursorY == Board.height - 1) {
                        animStep = 0;
                        boardChanged = true;
                        setFlag(7, false);
                        if (Board.unsolvedCount == 0) {
                            int seconds = (int) (elapsedMillis / 1000L);
                            if (difficulty < 3) {
                                // Slot = difficulty + 3 * sizeIndex, so difficulty 1 and
                                // sizeIndex 2 give slot 7. Both must be 0..2 to stay inside the
                                // nine-entry arrays.
                                int slot = difficulty + 3 * sizeIndex;
                                if (seconds < bestTimeSec[slot] || clearCounts[slot] == 0) {
                                    bestTimeSec[slot] = seconds;
                                }
                                if (challengeMode) {
                                    challengeWins[slot]++;
                                }
                                solveTimeSec[slot] += seconds;
                                clearCounts[slot]++;
                                if (whiteCellCount != 0) {
                                    // Running average: 80 over 3 clears with 50 now gives (80 * 2
                                    // + 50) / 3 = 70.
                                    avgPercent[slot] = (avgPercent[slot] * (clearCounts[slot] - 1)
                                            + correctCount * 100 / whiteCellCount) / clearCounts[slot];
                                }
                                lastWinHints[slot] = hintsUsed;
                            }
                            awardMessage = null;
                            if (challengeMode) {
                                // The indices sizeIndex*3 + 0..2 are the three difficulty slots
                                // for this sizeIndex. The award is given once, guarded by
                                // achievementMask.
                                if ((achievementMask & Board.flags[7 + sizeIndex + 1]) == 0
                                        && challengeWins[sizeIndex * 3] >= 1 && challengeWins[sizeIndex * 3 + 1] >= 1
                                        && challengeWins[sizeIndex * 3 + 2] >= 1) {
                                    awardMessage = texts[174] + "^^" + texts[169 + sizeIndex] + "^^" + texts[173] + ": "
                                            + texts[166 + sizeIndex];
                                    achievementMask |= Board.flags[7 + sizeIndex + 1];
                                    sprites[3].setAnimation(sizeIndex);
                                    sprites[3].setPosition(64, 66);
                                    sprites[3].visible = true;
                                }
                            } else if (difficulty < 4) {
                                int level;
                                // level uses difficulty*3 + sizeIndex, unlike slot above.
                                // levelOrder[6] gets its message only the first time. Later runs
                                // fall into the loop, where that level never matches.
                                if ((level = difficulty * 3 + sizeIndex) != levelOrder[6]
                                        || (achievementMask & Board.flags[7]) != 0) {
                                    for (int award = 0; award < 6; award++) {
                                        if ((achievementMask & Board.flags[award + 1]) == 0
                                                && level == levelOrder[award]) {
                                            achievementMask |= Board.flags[award + 1];
                                            awardMessage = texts[178] + "^^" + (7 + award < 11
                                                    ? texts[106] + " " + (char) (7 + award - 4 + 65)
                                                    : texts[107] + " " + (char) (7 + award - 11 + 65));
                                            break;
                                        }
                                    }
                                } else {
                                    achievementMask |= Board.flags[7];
                                    awardMessage = texts[179];
                                }
                            }
                            saveGame(1);
                            saveGame(2);
                            needsRedraw = true;
                            setMode(512);
                            return;
                        }
                        // Not solved after the sweep: play resumes from the first entry cell.
                        cursorShown = true;
                        setFlag(0, true);
                        setFlag(5, true);
                        cursorCell = 0;
                        cursorY = 0;
                        cursorX = 0;
                        while (Board.cellFlags[cursorCell] == 2) {
                            advanceCursor(true);
                        }
                        wordRangePending = true;
                        setMode(1);
                        return;
                    }
                    // Otherwise the sweep moves to the next cell in row-major order.
                    moveDx = 1;
                    advanceCursor(true);
                    return;
                }
            case 16:
                // Left or right keys page through the combinations.
                if ((keyMask & 0x140c) != 0 && hintPageCount > 1) {
                    if ((keyMask & 0x1008) != 0) {
                        pageIndex = (pageIndex + 1) % hintPageCount;
                    } else if ((keyMask & 0x404) != 0) {
                        // Adding hintPageCount keeps the result non-negative: page 0 steps back to
                        // hintPageCount - 1.
                        pageIndex = (pageIndex + hintPageCount - 1) % hintPageCount;
                    }
                    needsRedraw = true;
                    return;
                }
                if ((keyMask & 0x20000) != 0) {
                    setMode(1);
                    setFlag(0, true);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 32:
                // Up or down switch between the two hint options and refresh their texts.
                if ((keyMask & 0x4103) != 0) {
                    cursorIndex = (cursorIndex + 1) % 2;
                    resultCode = 0;
                    showMessage(texts[91 + cursorIndex], 6);
                    infoText = texts[51] + ": " + hintPoints + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^"
                            + texts[111] + " " + (cursorIndex == 0 ? 4 : 10);
                    return;
                }
                if ((keyMask & 0x80810) != 0) {
                    needsRedraw = true;
                    if (cursorIndex == 0) {
                        // Points are checked first. Too few shows the refusal text and keeps the
                        // menu open.
                        if (hintPoints - 4 < 0) {
                            resultCode = -1;
                        } else {
                            hintPoints -= 4;
                            hintsUsed++;
                            setMode(4);
                            setFlag(6, false);
                            setFlag(0, true);
                            setFlag(5, false);
                            setFlag(7, false);
                            playSound(3);
                        }
                    } else if (hintPoints - 10 < 0) {
                        resultCode = -1;
                    } else {
                        hintPoints -= 10;
                        hintsUsed++;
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
                    messageTicks = 0;
                    textDone = false;
                    return;
                }
                // Key bit 20 leaves the menu, returns to the earlier mode and opens the pause menu
                // state.
                if ((keyMask & 0x100000) != 0) {
                    setMode(previousMode);
                    setFlag(0, true);
                    setFlag(5, true);
                    targetState = 27;
                    setState(targetState);
                    commandIssued = true;
                    return;
                }
                break;
            case 64:
                handlePageKeys();
                if ((keyMask & 0x80810) != 0) {
                    setMode(128);
                    checkStep = 0;
                    return;
                }
                if (keyMask == 1048576) {
                    setMode(1);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 128:
                // Validate the edited board, then let the solver run a few steps per frame
                switch (checkStep) {
                    case 0:
                        {
                            textDone = true;
                            savedTiles = new short[Board.cellCount];
                            savedFlags = new byte[Board.cellCount];
                            byte[] clueMask = new byte[Board.cellCount];
                            byte[] clueSums = new byte[Board.cellCount];
                            int sumCount = 0;
                            int emptyClues = 0;
                            for (int cell = 0; cell < Board.cellCount; cell++) {
                                int col = cell % Board.width;
                                int row = cell / Board.width;
                                if ((Board.cellFlags[cell] & 0xf) == 2) {
                                    applyCell(col, row, Board.cellValue[cell], 0);
                                    int downSum = Board.cellValue[cell] & 0xff;
                                    int acrossSum = (Board.cellValue[cell] & 0xff00) >> 8;
                                    if (Board.cellValue[cell] == 0) {
                                        emptyClues++;
                                    }
                                    // Counts the entry cells right of the clue up to the next
                                    // clue. A run of one, or a sum that no combination reaches,
                                    // marks the clue invalid.
                                    int acrossLength = 0;
                                    for (int x = col + 1; x < Board.width
                                            && (Board.cellFlags[x + row * Board.width] & 0xf) != 2; x++) {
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
                                            && (Board.cellFlags[col + y * Board.width] & 0xf) != 2; y++) {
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
                            if (emptyClues == Board.cellCount) {
                                resultCode = -1;
                            }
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
                                    checkStep = 2;
                                    break;
                                }
                                if (Board.isSearching()) {
                                    checkStep = 1;
                                    break;
                                }
                                checkStep = 2;
                                break;
                            }
                            setMode(256);
                            break;
                        }
                    case 1:
                        // Runs up to 20 solver steps per frame so the screen stays responsive. Key
                        // bit 20 cancels.
                        for (int step = 0; step < 20; step++) {
                            if (Board.stepOnce()) {
                                checkStep++;
                                break;
                            }
                        }
                        if ((keyMask & 0x100000) != 0) {
                            checkStep = 3;
                        }
                        break;
                    case 2:
                        if (resultCode == 0) {
                            // solutionCount 0 gives -3; above 1 gives 1, or -4 when difficulty is 5;
                            // exactly 1 keeps 0.
                            if (Board.solutionCount == 0) {
                                resultCode = -3;
                            } else if (Board.solutionCount > 1) {
                                resultCode = difficulty == 5 ? -4 : 1;
                            }
                        }
                        // A failed check puts the board back as it was before the solver ran.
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
                handlePageKeys();
                if ((keyMask & 0x80810) != 0) {
                    setFlag(5, Board.unsolvedCount != 0);
                    // Difficulty 4 without an error clears the inputs and returns to editing.
                    if (resultCode >= 0 && difficulty != 5) {
                        for (int cell = 0; cell < Board.cellCount; cell++) {
                            Board.cellInput[cell] = 0;
                        }
                        Board.unsolvedCount = 0;
                        setMode(1);
                    } else if (resultCode == 0) {
                        difficulty = 6;
                        editorMode = false;
                        Board.setCells(Board.cellTarget);
                        whiteCellCount = Board.whiteCellCount;
                        elapsedMillis = 0L;
                        elapsedSeconds = 0;
                        setMode(8);
                        setFlag(3, true);
                        setFlag(1, true);
                        setFlag(5, false);
                        boardChanged = false;
                    } else {
                        // Otherwise errors clear inputs and solution, and editing resumes.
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
                // Number key 5 leaves the win screen. Direction keys scroll the finished board by
                // one cell, but only when the current slide is within 3 pixels of its target.
                if ((keyMask & 0x800) != 0) {
                    setState(22);
                } else if ((heldKeys & 0x550f) != 0 && !directDigitEntry || (heldKeys & 0xf) != 0 && directDigitEntry) {
                    moveDy = 0;
                    moveDx = 0;
                    if ((heldKeys & 0x101) != 0 && scrollPixelY - offsetY <= 3) {
                        moveDy = -1;
                    } else if ((heldKeys & 0x4002) != 0 && offsetY - scrollPixelY <= 3) {
                        moveDy = 1;
                    } else if ((heldKeys & 0x404) != 0 && scrollX - offsetX <= 3) {
                        moveDx = -1;
                    } else if ((heldKeys & 0x1008) != 0 && offsetX - scrollX <= 3) {
                        moveDx = 1;
                    }
                    prevCursorX = cursorX;
                    prevCursorY = cursorY;
                    int left = scrollCol + moveDx;
                    int top = scrollRow + moveDy;
                    if (left > Board.width - 10) {
                        left = Board.width - 10;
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
                    // to the far edge. For example, Board.width 15, scrollCol 5, moveDx 1 give left 5
                    // and cursorX 14.
                    cursorX = left + (moveDx > 0 && Board.width > 10 ? 9 : 0);
                    cursorY = top + (moveDy > 0 && Board.height > 8 ? 7 : 0);
                    cursorCell = cursorY * Board.width + cursorX;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Every cell change goes through here: it records undo, scores first correct digits, then
     * calls Board.setCell.
     */
    public final void applyCell(int x, int y, int value, int action) {
        int index = y * Board.width + x;
        int type = Board.cellFlags[index] & 0xf;
        // Clearing an empty entry cell is a no-op, so it neither records undo nor marks the board
        // changed.
        if (value == 0 && type != 1 && type != 2 && Board.cellInput[index] == 0 && action == 2) {
            return;
        }
        // Remember the previous content of the cell for undo
        if (controlFlags[1] && (!controlFlags[6] || digitIndex == 0)) {
            if (!controlFlags[7]) {
                setFlag(7, true);
            }
            if (!controlFlags[8]) {
                setFlag(8, true);
            }
            undoX = x;
            undoY = y;
            switch (type) {
                case 1:
                    undoAction = 1;
                    undoValue = Board.cellValue[index];
                    break;
                case 3:
                case 4:
                    undoAction = 3;
                    undoValue = Board.cellInput[index];
                    break;
                default:
                    undoAction = 2;
                    undoValue = Board.cellInput[index];
                    break;
            }
        }
        // Every accepted change arms the auto-save in state 21.
        autoSavePending = true;
        scoring: {
            // Actions 2 and 3 go through scoring; other actions skip it.
            switch (action) {
                case 2:
                    // In the editor, action 2 makes the cell an entry cell. A cell that had a
                    // value keeps action 0 instead, unless number key 0 was pressed.
                    if (editorMode) {
                        Board.cellInput[index] = 0;
                        Board.cellFlags[index] = 0;
                        Board.queueRedraw(cursorCell);
                        if (Board.cellValue[index] != 0 && keyMask != 65536) {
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
            if (value != -1 && value != 0) {
                // Word index/32, bit index%32: index 37 uses scoredCellBits[1], bit 5. With four
                // words, only indices 0 to 127 fit.
                if (Board.cellTarget[index] == value && (scoredCellBits[index / 32] & 1 << index % 32) == 0) {
                    correctCount++;
                }
                scoredCellBits[index / 32] |= 1 << index % 32;
                // A digit replaces any notes in cellValue.
                Board.cellValue[index] = 0;
            }
        }
        Board.setCell(x, y, value, action);
        // When Board.unsolvedCount is 0, flag 5 is cleared after every change.
        if (Board.unsolvedCount == 0) {
            setFlag(5, false);
        }
        if (difficulty == 3) {
            actionDone = false;
        }
    }

    /**
     * Sequential steps go row-major. Directional steps wrap at the board edges. Returns the new
     * cursorCell.
     */
    public final int advanceCursor(boolean sequential) {
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        if (sequential) {
            cursorCell++;
            cursorX = cursorCell % Board.width;
            cursorY = cursorCell / Board.width;
        } else {
            // Adding Board.width before the modulo keeps a step left from column 0 inside the row:
            // with width 9, column 0 moves to 8.
            cursorX = (cursorX + moveDx + Board.width) % Board.width;
            cursorY = (cursorY + moveDy + Board.height) % Board.height;
            cursorCell = cursorY * Board.width + cursorX;
        }
        return cursorCell;
    }

    /**
     * kind 0 is the plain cursor, 1 a digit entered, 2 a cell cleared and 3 a refusal, each with
     * its own sound.
     */
    public final void showCursorIcon(int kind, boolean visible) {
        sprites[1].animation = -1;
        sprites[1].visible = visible;
        sprites[1].setAnimation(kind);
        sprites[1].setPosition(cursorPixelX, cursorPixelY);
        switch (kind) {
            case 1:
                playSound(Board.cellFlags[cursorCell] == 0 ? 8 : 7);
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

	//////////////////////////////////////////////////////////////////////////////////////


    public final void showMessage(String text, int visibleLines) {
        // A new message restarts the typing effect and paging and forces a full redraw.
        this.message = text;
        this.messageTicks = 0;
        fullRedraw = true;
        this.textDone = false;
        setPagedText(text, visibleLines);
    }

    /**
     * One play frame: mode logic, scrolling, the board redraw, then the overlays for the current
     * mode and the tutorial.
     */
    public final void runFrame() {
        updateMode();
        // A pause requested from mode 32 ends the frame before anything is drawn.
        if (targetState == 27) {
            targetState = -1;
            return;
        }
        updateScroll();
        render(false);

        if (currentMode == 16) {
            drawHud(screenGraphics);
            drawTimer();
            if (fullRedraw) {
                drawCursor();
            }
            drawHintGrid();
        } else if (currentMode == 32) {
            drawTimer();
            drawMenu();
        } else if ((currentMode & 448) != 0) {
            drawTimer();
            drawCheckDialog();
        } else {
            drawHud(screenGraphics);
            drawTimer();
            drawCursor();
        }
        if (difficulty == 3) {
            drawScene();
        }
        if (wordRangePending) {
            wordRangePending = false;
            updateWordRange();
        }

    }

    /**
     * Finds the across and down words through the cursor. Clue cells and editor mode leave the
     * range unchanged.
     */
    public final void updateWordRange() {

        cursorCell = cursorY * Board.width + cursorX;
        if (editorMode || Board.cellFlags[cursorCell] == 2) {
            return;
        }

        acrossWordSum = Board.lineSums[Board.acrossLine[cursorCell]];
        downWordSum = Board.lineSums[Board.downLine[cursorCell]];

        byte lineIndex = Board.acrossLine[cursorCell];
        prevAcrossStart = acrossStart;
        prevDownStart = downStart;
        // acrossStart..acrossEnd spans the row line's columns and downStart..downEnd the column line's
        // rows, each range matching that line's length.
        acrossStart = Board.lineClues[lineIndex] % Board.width + 1;
        acrossEnd = acrossStart + Board.lines[lineIndex].length - 1;
        lineIndex = Board.downLine[cursorCell];
        downStart = Board.lineClues[lineIndex] / Board.width + 1;
        downEnd = downStart + Board.lines[lineIndex].length - 1;
    }

    /**
     * Puts the cursor sprite on its cell with no motion and recomputes the word range.
     */
    public final void resetCursor() {

        cursorShown = true;
        moveDy = 0;
        moveDx = 0;
        cursorPixelX = columnX[cursorX];
        cursorPixelY = rowY[cursorY];
        showCursorIcon(0, true);
        updateWordRange();
    }

    /**
     * Sum of the n - 1 largest digits, counting down from 9. n counts a row or column including
     * its clue cell, so n 8 gives 9 + 8 + ... + 3 = 42.
     */
    public final int sumDescending(int n) {
        int sum = 0;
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

    /**
     * Panel with a 2-pixel drop shadow and an outline.
     */
    public final void drawPanel(int x, int y, int w, int h) {
        screenGraphics.setColor(0);
        this.fillBox(screenGraphics, x + 2, y + 2, w, h);
        screenGraphics.setColor(16711308);
        this.fillBox(screenGraphics, x, y, w, h);
        screenGraphics.setColor(0);
        this.drawBox(screenGraphics, x, y, w, h);
    }

    public final void drawHintGrid() {

        if (fullRedraw) {
            // hints shown on this page (three per page, 1-based)
            int firstHint = this.pageIndex * 3 + 1;
            int lastHint = (this.pageIndex + 1) * 3;
            int acrossRunLength = acrossEnd - acrossStart + 1;
            int downRunLength;
            int gridHeight;
            // The grid takes one 6 px slot per cell, one more for the sum label, and a 6 px
            // margin. With 4 cells in the column that is 36, giving a panel height of 67 and panelY
            // of 40, so the panel always ends at y 107.
            int panelHeight = (gridHeight = ((downRunLength = downEnd - downStart + 1) + 1) * 6 + 6) + 28 + 3;
            int panelY = 107 - panelHeight;
            this.drawPanel(7, panelY, 112, panelHeight);

            // Centres the widest digit list of this page.
            int initialX = 7 + (112 - (Math.max(firstHint
                            <= acrossCombos.length ? acrossRunLength : 0, acrossCombos.length < lastHint ? downRunLength : 0)
                            - 1) * 5 * 2 + 5)
                    / 2;
            int textY = 81;
            int hintRow = 0;

            TextFont f = fonts[9];

            f.setColor(0x1);
            f.drawText(screenGraphics, (this.pageIndex + 1)
                    + "/" + this.hintPageCount, 95, 101, Graphics.TOP | Graphics.HCENTER);
            f.drawText(screenGraphics, texts[55],
                    11, 101, Graphics.TOP | Graphics.LEFT);

            // The across word runs horizontally through the cursor row, and the down word runs
            // vertically through the cursor column.
            int gridX = 7 + (112 - (acrossRunLength
                    + 1) * 6) / 2 + 2;

            int gridY = panelY + (gridHeight - (downRunLength + 1) * 6) / 2;

            int cursorColX = gridX + (cursorX - acrossStart + 1) * 6;
            int cursorRowY = gridY + (cursorY - downStart + 1) * 6;

            screenGraphics.setColor(10201299);
            this.drawBox(screenGraphics, gridX
                    + 5, cursorRowY - 1, acrossRunLength * 6
                    + 2, 8);
            this.drawBox(screenGraphics, cursorColX - 1,
                    gridY + 5, 8, downRunLength * 6 + 2);
            screenGraphics.setColor(16711308);
            this.fillBox(screenGraphics, gridX + 5 + 1, cursorRowY, acrossRunLength * 6 + 1, 7);
            this.fillBox(screenGraphics, cursorColX, gridY + 5 + 1, 7, downRunLength * 6 + 1);

            byte[] currentLine = Board.lines[Board.acrossLine[cursorCell]];

            screenGraphics.setColor(10201299);
            fonts[6].setColor(0x1);
            for (int j = 0; j < acrossRunLength; ++j) {
                byte currentValue = Board.cellInput[currentLine[j]];
                int fieldX = gridX + (j + 1) * 6;
                this.drawBox(screenGraphics, fieldX, cursorRowY
                        , 6, 6);
                if (currentValue > 0) {
                    fonts[6].drawText(screenGraphics, Integer.toString(currentValue),
                            fieldX + 2, cursorRowY + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (firstHint <= acrossCombos.length) {
                fonts[9].drawText(screenGraphics, String.valueOf(acrossWordSum),
                        initialX - 2, 81, Graphics.TOP | Graphics.RIGHT);
                // Rows past the end of acrossCombos belong to the column list below, so this loop stops
                // at the smaller of lastHint and acrossCombos.length.
                for (; hintRow <= Math.min(lastHint, acrossCombos.length)
                        - firstHint; ++hintRow) {
                    boolean firstTerm = true;
                    int offsetX = 0;
                    for (int hintDigit = 0; hintDigit <= 9; ++hintDigit) {
                        // Board.flags[hintDigit] is the bit for digit hintDigit. Each set bit becomes one term,
                        // with "=" before the first term and "+" before the rest.
                        if ((acrossCombos[hintRow + firstHint
                                - 1] & Board.flags[hintDigit]) != 0) {
                            fonts[9].setColor(0x1);
                            fonts[9].drawText(screenGraphics, firstTerm
                                    ? "=" : "+", initialX + offsetX, textY, Graphics.TOP | Graphics.LEFT);

                            // Terms advance by glyph width plus font spacing.
                            offsetX += fonts[9].textWidth("=") + fonts[9].spacing;

                            firstTerm = false;
                            for (int p = 0; p < acrossRunLength; ++p) {
                                if (hintDigit == Board.cellInput[currentLine[p]]) {
                                    fonts[9].setColor(0xa);
                                    break;
                                }
                            }
                            fonts[9].drawText(screenGraphics, "" + hintDigit, initialX
                                    + offsetX, textY, Graphics.TOP | Graphics.LEFT);
                            offsetX += fonts[9].textWidth("" + hintDigit)
                                    + fonts[9].spacing;
                        }
                    }
                    textY += 6;
                }
            }

            fonts[6].setColor(0x1);
            currentLine = Board.lines[Board.downLine[cursorCell]];

            for (int j = 0; j < downRunLength; ++j) {
                byte downDigit = Board.cellInput[currentLine[j]];
                int fieldY = gridY + (j + 1) * 6;
                this.drawBox(screenGraphics, cursorColX, fieldY
                        , 6, 6);
                if (downDigit > 0) {
                    fonts[6].drawText(screenGraphics, Integer.toString(downDigit),
                            cursorColX + 2, fieldY + 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            fonts[9].setColor(0x1);
            if (acrossCombos.length < lastHint) {
                fonts[9].drawText(screenGraphics, String.valueOf(downWordSum),
                        initialX - 2, textY, Graphics.TOP | Graphics.RIGHT);
                // row numbering continues from the first list
                for (; hintRow <= Math.min(lastHint, acrossCombos.length
                        + this.downCombos.length) - firstHint; ++hintRow) {
                    boolean firstTerm = true;
                    int offsetX = 0;
                    for (int hintDigit = 0; hintDigit <= 9; ++hintDigit) {
                        // Indexes into downCombos after subtracting the rows taken by acrossCombos.
                        if ((this.downCombos[hintRow - acrossCombos.length + firstHint
                                - 1] & Board.flags[hintDigit]) != 0) {
                            fonts[9].setColor(0x1);
                            fonts[9].drawText(screenGraphics, firstTerm
                                    ? "=" : "+", initialX + offsetX, textY, Graphics.TOP | Graphics.LEFT);
                            offsetX += (fonts[9].textWidth("=")
                                    + fonts[9].spacing);

                            firstTerm = false;
                            for (int p = 0; p < downRunLength; ++p) {
                                if (hintDigit == Board.cellInput[currentLine[p]]) {
                                    fonts[9].setColor(0xa);
                                    break;
                                }
                            }
                            fonts[9].drawText(screenGraphics, "" + hintDigit, initialX
                                    + offsetX, textY, Graphics.TOP | Graphics.LEFT);
                            offsetX += fonts[9].textWidth("" + hintDigit)
                                    + fonts[9].spacing;
                        }
                    }
                    textY += 6;
                }
            }

            TextFont sumFont = fonts[6];
            sumFont.setColor(0x1);
            sumFont.drawText(screenGraphics, Integer.toString(downWordSum), cursorColX + 3, gridY
                    + 1 - 2, Graphics.TOP | Graphics.HCENTER);
            sumFont.drawText(screenGraphics, Integer.toString(acrossWordSum), gridX
                    + 5 - 2, cursorRowY + 1, Graphics.TOP | Graphics.RIGHT);

        }
        // Page arrows bob when there is more than one page.
        if (this.hintPageCount > 1) {

            screenGraphics.setColor(16711308);
            this.fillBox(screenGraphics, 77, 101, 7, 5);
            this.fillBox(screenGraphics, 105, 101, 7, 5);
            fonts[1].drawIcon(screenGraphics, 34, 80
                    - (int) (frameTicks % 3L), 104);
            fonts[1].drawIcon(screenGraphics, 32, 107
                    + (int) (frameTicks % 3L), 104);
        }

        if (difficulty == 3 && this.tutorialStep == 61) {
            // blink the label
            if (frameTicks % 20L < 6L) {
                screenGraphics.setColor(16711308);
                this.fillBox(screenGraphics, 11, 98, 66, 8);
                return;
            }
            fonts[9].drawText(screenGraphics, texts[55],
                    11, 101, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawMenu() {
        this.drawTextBox(5, 2, 118, 38, 2);
        this.drawLabels(screenGraphics, fonts[7], texts[0], texts[1], 0);
    }

    /**
     * Plain strips at the top and bottom behind text boxes.
     */
    public final void drawHeaderBars() {
        screenGraphics.setColor(BG_COLOR);
        this.fillBox(screenGraphics, 0, 0, 128, 10);
        this.fillBox(screenGraphics, 0, 106, 128, 10);
        screenGraphics.setColor(colorPalette[0]);
        screenGraphics.drawLine(0, 10, 128, 10);
        screenGraphics.drawLine(0, 106, 128, 106);
    }

    /**
     * Confirm finishes the typing effect at once and consumes the key.
     */
    public final void skipTextAnimation() {
        if (this.textDone || (keyMask & 2064) == 0) {
            return;
        }
        keyMask = 0;
        this.textDone = true;
    }

    /**
     * Bit 0 pages back, and bits 1, 4 or 11 page forward. The forward key is consumed only when a
     * next page exists, so on the last page it reaches the screen's own handling.
     */
    public final void handlePageKeys() {
        if (this.pagedLineCount <= this.linesPerPage) {
            return;
        }
        if ((keyMask & 1) != 0) {
            this.turnPage(false);
            return;
        }
        if ((keyMask & 2066) != 0) {
            if (this.pagedLineCount - this.firstLine <= this.linesPerPage) {
                return;
            }
            keyMask = 0;
            this.turnPage(true);
            return;
        }
    }

    /**
     * Message box: on redraw frames it also draws the strips and the info band. The text area is
     * redrawn only when pageDirty.
     */
    public final void drawTextBox(int x, int y, int w, int h, int frame) {
        // right and bottom edges of the box
        int boxRight = x + w;
        int boxBottom = y + h;
        if (fullRedraw) {

            screenGraphics.setClip(0, 0, 128, 116);
            this.drawHeaderBars();

            // A new message starts at messageTicks 0, which also puts the sprite back on frame.
            if (this.messageTicks == 0) {
                this.textDone = false;
                if (frame >= 0) {
                    sprites[2].setAnimation(frame);
                    sprites[2].setPosition(127, 105);

                    sprites[2].visible = true;
                }
            }

            if (this.infoText != null) {

                this.drawBand(44, 62, 16677665);
                if (currentMode == 32
                        || difficulty == 3 && (this.tutorialStep == 66
                        || this.tutorialStep == 68)) {
                    screenGraphics.setColor(16763411);
                    this.fillBox(screenGraphics, 0, 66 + this.cursorIndex
                            * 10, 110, 10);
                }
                if (this.caption != null) {

                    TextFont f = fonts[7];
                    f.setColor(0x1);
                    f.drawText(screenGraphics, this.caption, 4, 48, Graphics.TOP | Graphics.LEFT);
                }
                TextFont infoFont = fonts[7];

                infoFont.setColor(0);

                infoFont.drawText(screenGraphics, this.infoText, 4, 48, Graphics.TOP | Graphics.LEFT);

            }
            if (this.message != null) {
                this.pageDirty = true;
            }
        }
        if (this.message != null) {
            int iconId;
            int iconX;
            int iconY;
            if (!this.textDone) {
                // messageTicks grows by one per call, so the text counts as finished once messageTicks*5
                // reaches the message length. A 40-character message is done at messageTicks 8.
                this.textDone = this.messageTicks * 5 >= this.message.length();
            }
            // Tutorial boxes at the bottom use a different corner icon.
            if (difficulty == 3 && y >= 88) {
                iconId = 36;
                iconX = boxRight;
                iconY = boxBottom - 14;
            } else {
                iconId = 43;
                iconX = boxRight - 26;
                iconY = boxBottom;
            }
            if (this.pageDirty) {
                this.pageDirty = false;
                screenGraphics.setColor(colorPalette[0]);
                this.fillRoundBox(screenGraphics, x, y, w, h, 8, 8);
                screenGraphics.setColor(colorPalette[1]);
                this.drawRoundBox(screenGraphics, x, y, w, h, 8, 8);
                fonts[1].drawIcon(screenGraphics, iconId, iconX, iconY);

                this.drawScrollBar(boxRight - 3, y + 4, h - 8);
                TextFont f = fonts[10];

                f.setColor(1);

                f.drawText(screenGraphics, this.getPageText(this.message),
                        3 + x, 3 + y, Graphics.TOP | Graphics.LEFT);

            }
            // On the last page of tutorial text a blinking arrow asks to continue, except for
            // steps that wait for other input.
            if (this.pagedLineCount - this.firstLine <= this.linesPerPage
                    && difficulty == 3
                    && this.tutorialStep != 49
                    && this.tutorialStep != 53
                    && this.tutorialStep != 55
                    && this.tutorialStep != 71
                    && this.tutorialStep != 73) {
                if ((this.messageTicks & 15) > 7) {
                    fonts[1].drawIcon(screenGraphics, 33, boxRight - 6, boxBottom - 4);
                } else {
                    screenGraphics.setColor(colorPalette[0]);
                    this.fillBox(screenGraphics, boxRight - 6 - 3, boxBottom - 4, 5, 4);
                }
            }
            // When typing finishes the sprite switches to its next animation.
            if (frame >= 0 && !this.prevTextDone
                    && this.textDone) {
                sprites[2].setAnimation(frame + 1);
                sprites[2].setPosition(127, 105);

                sprites[2].visible = true;
            }
        }
        ++this.messageTicks;
        if (frame >= 0) {
            sprites[2].play(0, 0, 0, true);

        }
        this.prevTextDone = this.textDone;
    }

    public final void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    public final void drawRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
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
        // 11 pixels per cell, a 1-pixel line between and around cells, plus 2. Width 9 gives 99 +
        // 10 + 2 = 111.
        this.boardImageWidth = Board.width * 11 + (Board.width + 1) * 1 + 2;
        this.boardImageHeight = Board.height * 11 + (Board.height + 1) * 1 + 2;
        // Above 10 columns the window is 123 pixels wide and scrolls.
        if (Board.width > 10) {
            this.boardTooWide = true;
            this.boardWidthPx = 123;
        } else {
            this.boardTooWide = false;
            this.boardWidthPx = this.boardImageWidth;
        }
        if (Board.height > 8) {
            this.boardTooTall = true;
            this.boardHeightPx = 99;
        } else {
            this.boardTooTall = false;
            this.boardHeightPx = this.boardImageHeight;
        }
        // The tutorial keeps the board at a fixed offset until its end.
        if (difficulty == 3 && this.tutorialStep < 81) {
            this.boardX = 26;
            this.boardY = 11;
        } else {
            this.boardX = (128 - this.boardWidthPx
                    - (this.boardTooTall ? 4 : 0)) / 2;
            this.boardY = (116 - this.boardHeightPx - (this.boardTooWide ? 4 : 0)) / 2;
        }


        for (int i = 0; i < Board.width; ++i) {
            this.columnX[i] = (short) (2 + 12 * i);
        }

        for (int i = 0; i < Board.height; ++i) {
            this.rowY[i] = (short) (2 + 12 * i);
        }
    }

    /**
     * Draws the background, then the board window without the cell animations.
     */
    public final void drawBoardTiles() {
        screenGraphics.setClip(0, 0, 128, 116);
        this.drawBackground();

        screenGraphics.setClip(this.boardX + 1, this.boardY + 1, this.boardWidthPx - 2, this.boardHeightPx - 2);
        screenGraphics.drawImage(boardImage, this.boardX - this.scrollCol * 12, this.boardY - this.scrollRow * 12, 0);
        screenGraphics.setClip(0, 0, 128, 116);
    }

    public final void drawBackground() {
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Falling squares in random colours. The first call only allocates the particles.
     */
    private static final void drawStarfield(Graphics graphics) {

        // the first call only sets up the particles
        if (particleX == null) {
            particleX = new int[50];
            particleY = new int[50];
            particleSpeed = new int[50];
            particleDrift = new int[50];

            for (int i = 0; i < 50; ++i) {
                particleX[i] = random.nextInt() % 100 * 128 / 100;
                particleY[i] = random.nextInt() % 100 * -60 / 100;
                particleSpeed[i] = 3 + randomBelow(100) * 3 / 100;
                particleDrift[i] = random.nextInt() % 2;

            }

            return;

        }
        if (sharedDriftFrames > 1) {
            --sharedDriftFrames;
        } else {
            // The shared drift is re-rolled until non-zero.
            sharedDriftFrames = 2 + random.nextInt() % 8;
            sharedDrift = random.nextInt() % 2;
            while (sharedDrift == 0) {
                sharedDrift = random.nextInt() % 2;
            }

        }
        for (int i = 0; i < 50; ++i) {
            particleX[i] += particleDrift[i] + sharedDrift;
            // y wraps to stay within the 116-pixel screen.
            particleY[i] = (particleY[i] + particleSpeed[i]) % 116;
            graphics.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
            graphics.fillRect(particleX[i], particleY[i], 4, 4);

        }

    }

    /**
     * Temporarily swaps Board's arrays and size for the 6x6 sample, draws it centred with the
     * given styles, then restores board, layout and styles.
     */
    public final void drawPreview(boolean openGridCorners, boolean tintedCells) {
        if (fullRedraw) {


            byte[] savedInput = Board.cellInput;
            short[] savedCellValues = Board.cellValue;
            int savedWidth = Board.width;
            int savedHeight = Board.height;
            boolean savedAutoCheck = this.openGridCorners;
            boolean savedHighlight = this.tintedCells;

            this.openGridCorners = openGridCorners;
            this.tintedCells = tintedCells;

            Board.cellValue = previewCellValues;
            Board.height = 6;
            Board.width = 6;
            Board.cellInput = new byte[36];

            int previewIdx = 1;
            this.initLayout();
            int savedDirection = this.backgroundIndex;
            this.drawBackground();
            this.backgroundIndex = savedDirection;

            for (int previewCell = 0; previewCell < Board.width * Board.height; ++previewCell) {
                if (previewIdx < this.previewDigits.length
                        && previewCell == this.previewDigits[previewIdx]) {
                    Board.cellInput[previewCell] = this.previewDigits[previewIdx - 1];
                    previewIdx += 2;
                } else {
                    Board.cellInput[previewCell] = 0;
                }
                screenGraphics.translate((128
                        - this.boardImageWidth) / 2, (112 - this.boardImageHeight) / 2);
                this.drawCell(screenGraphics, previewCell % 6, previewCell / 6, this.previewCellTypes[previewCell]);
                screenGraphics.translate(-(128
                        - this.boardImageWidth) / 2, -(112 - this.boardImageHeight) / 2);
                screenGraphics.setClip(0, 0, 128, 116);
            }

            Board.cellInput = savedInput;
            Board.cellValue = savedCellValues;
            Board.width = savedWidth;
            Board.height = savedHeight;
            this.initLayout();
            this.openGridCorners = savedAutoCheck;
            this.tintedCells = savedHighlight;
        }

    }

	//////////////////////////////////////////////////////////////////////////////////////


    // ---- Rendering helpers ----
    public final void drawCell(Graphics g, int logicalCol, int cellY, int drawType) {
        // Draws one cell in board coordinates, clipped to its 13x13 area. Types 2 to 7 are entry
        // cells (3 and 4 with notes), 0 is a blank clue, and 1 and 8 to 15 are clues with numbers.
        int cellIdx = cellY * Board.width + logicalCol;
        g.setClip(columnX[logicalCol] - 1, rowY[cellY] - 1, 13, 13);
        drawContent: {
            if (drawType != 1 && drawType != 0 && drawType < 8) {
                byte cellDigit = Board.cellInput[cellIdx];
                int textColor = 1;
                if (tintedCells) {
                    g.setColor(backgroundColor);
                    fillBox(g, columnX[logicalCol] - 1, rowY[cellY] - 1, 13, 13);
                } else {
                    g.setColor(colorPalette[0]);
                    fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                }
                switch (drawType) {
                    case 2:
                    case 5:
                    case 7:
                        break;
                    case 3:
                    case 4: {
                        short notes = Board.cellValue[cellIdx];
                        for (int slot = 0; slot < 4; slot++) {
                            int noteX = columnX[logicalCol] + 3 + 5 * (slot % 2);
                            int noteY = rowY[cellY] + 0 + 6 * (slot / 2);
                            int note = (notes & nibbleMasks[slot]) >> nibbleShifts[slot];
                            if (note != 0) {
                                fonts[9].setColor(1);
                                fonts[9].drawString(g, String.valueOf(note), noteX, noteY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        // Type 4 also shades the note slot given by digitIndex for 4 of every 8
                        // frames, except in mode 16.
                        if (drawType == 4 && currentMode != 16 && frameTicks % 8L < 4L) {
                            g.setColor(0);
                            fillBox(g, columnX[logicalCol] + 0 + 5 * (digitIndex % 2),
                                    rowY[cellY] + 0 + 6 * (digitIndex / 2), 5, 6);
                        }
                        break drawContent;
                    }
                    case 6:
                        // Type 6 clears the digit so that only the background is drawn.
                        cellDigit = 0;
                        break;
                    default:
                        break drawContent;
                }
                // Type 5 draws its digit in colour 2 and type 7 in colour 3.
                if (drawType == 5) {
                    textColor = 2;
                } else if (drawType == 7) {
                    textColor = 3;
                }
                g.setColor(textColor);
                if (cellDigit != 0) {
                    fonts[5].setColor(textColor);
                    fonts[5].drawString(g, String.valueOf(cellDigit), columnX[logicalCol] + 6, rowY[cellY] + 5, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                // The low byte holds the down number and the high byte the across number. For
                // example, 0x0507 gives down 7 and across 5.
                int downClue = Board.cellValue[cellIdx] & 255;
                int acrossClue = (Board.cellValue[cellIdx] & 65280) >> 8;
                // Types 15 and 14 draw only the down number or only the across number, on top of
                // an earlier draw of the same cell.
                if (drawType == 15) {
                    fonts[6].setColor(2);
                    fonts[6].drawString(g, String.valueOf(downClue), columnX[logicalCol] + 4, rowY[cellY] + 6, Graphics.TOP | Graphics.HCENTER);
                } else if (drawType == 14) {
                    fonts[6].setColor(2);
                    fonts[6].drawString(g, String.valueOf(acrossClue), columnX[logicalCol] + 8, rowY[cellY] + 0, Graphics.TOP | Graphics.HCENTER);
                } else if (drawType == 0) {
                    g.setColor(frameColor);
                    fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                } else {
                    if (drawType != 8 && drawType != 9 && drawType != 12) {
                        g.setColor(coverColor);
                        fillBox(g, columnX[logicalCol], rowY[cellY], 11, 11);
                    }
                    if (drawType == 9) {
                        if (editorMode) {
                            g.setColor(11455948);
                        } else {
                            g.setColor(clueHighlightColor);
                        }
                        // Type 9 fills the lower-left triangle and the other types fill the
                        // upper-right one. The down number is drawn in the lower-left area and
                        // the across number in the upper-right.
                        g.fillTriangle(columnX[logicalCol], rowY[cellY], columnX[logicalCol], rowY[cellY] + 11,
                                columnX[logicalCol] + 11, rowY[cellY] + 11);
                    } else {
                        if (drawType == 8) {
                            if (editorMode) {
                                g.setColor(11455948);
                            } else {
                                g.setColor(clueHighlightColor);
                            }
                        } else {
                            g.setColor(colorPalette[0]);
                        }
                        g.fillTriangle(columnX[logicalCol], rowY[cellY], columnX[logicalCol] + 11, rowY[cellY],
                                columnX[logicalCol] + 11, rowY[cellY] + 11);
                    }
                    if (drawType != 0) {
                        if (!(downClue == 0 || drawType == 13 || drawType == 12)) {
                            // A number is coloured solvedSumColor when its row or column entry is
                            // marked; type 10 always uses solvedSumColor for the across number.
                            fonts[6].setColor(drawType < 10 && !editorMode
                                    && Board.lineDone[Board.downLine[cellIdx]] ? solvedSumColor : 1);
                            fonts[6].drawString(g, String.valueOf(downClue), columnX[logicalCol] + 4, rowY[cellY] + 6,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        if (!(acrossClue == 0 || drawType == 12)) {
                            fonts[6].setColor(drawType != 11 && !editorMode
                                    && (drawType == 10 || Board.lineDone[Board.acrossLine[cellIdx]]) ? solvedSumColor : 1);
                            fonts[6].drawString(g, String.valueOf(acrossClue), columnX[logicalCol] + 8, rowY[cellY] + 0, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                fonts[6].setColor(1);
            }
        }
        // Grid lines in the theme colour.
        g.setColor(gridLineColor);
        // With openGridCorners, four separate lines are drawn and the corner pixels are left open;
        // otherwise a box is drawn.
        if (openGridCorners) {
            g.drawLine(columnX[logicalCol], rowY[cellY] - 1, (columnX[logicalCol] + 11) - 1, rowY[cellY] - 1);
            g.drawLine(columnX[logicalCol], rowY[cellY] + 11, (columnX[logicalCol] + 11) - 1, rowY[cellY] + 11);
            g.drawLine(columnX[logicalCol] - 1, rowY[cellY], columnX[logicalCol] - 1, (rowY[cellY] + 11) - 1);
            g.drawLine(columnX[logicalCol] + 11, rowY[cellY], columnX[logicalCol] + 11, (rowY[cellY] + 11) - 1);
            return;
        }
        drawBox(g, columnX[logicalCol] - 1, rowY[cellY] - 1, 12, 12);
    }

    /**
     * Maps the cell kind to a drawCell type. An entry cell gives 5 with flag 0x80, else 2; notes
     * give 3; a clue gives 1, or 0 with no numbers; kind 3 gives 7.
     */
    public final void drawTile(Graphics g, int col, int row) {
        int cellIndex = (row * Board.width) + col;
        int cellKind = Board.cellFlags[cellIndex] & 15;
        short cellValue = Board.cellValue[cellIndex];
        // In the editor, cells with flag 0x40 or 0x20 draw a base cell first, then overlay the across
        // number (type 14) or the down number (type 15).
        if (editorMode && (Board.cellFlags[cellIndex] & 0x60) != 0) {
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
                cellType = (Board.cellFlags[cellIndex] & -128) != 0 ? 5 : 2;
                break;
            case 1:
                cellType = 3;
                break;
            case 2:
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

    /**
     * With flushBuffer, redraws every tile into boardImage. Otherwise it draws queued cells and
     * flash animations into it, then copies the window to the screen.
     */
    public final void render(boolean flushBuffer) {
        if (flushBuffer) {
            boardGraphics.setClip(0, 0, boardImageWidth, boardImageHeight);
            boardGraphics.setColor(backgroundColor);
            fillBox(boardGraphics, 0, 0, boardImageWidth, boardImageHeight);
            for (int col = 0; col < Board.width; col++) {
                for (int row = 0; row < Board.height; row++) {
                    drawTile(boardGraphics, col, row);
                }
            }
            drawPendingMarks();
            return;
        }
        if (fullRedraw || (currentMode & 512) != 0) {
            drawBackground();
        }
        // 0x60f covers modes 1, 2, 4, 8, 512 and 1024.
        if ((currentMode & 0x60f) != 0) {
            if (!fullRedraw && currentMode == 1024) {
                return;
            }
            for (int i = 0; i < Board.pendingCount; i++) {
                int col = Board.pendingCells[i] % Board.width;
                int row = Board.pendingCells[i] / Board.width;
                drawTile(boardGraphics, col, row);
            }
            Board.pendingCount = 0;
            int animCount = Board.flashCount;
            for (int i = 0; i < animCount; i++) {
                // A flash cycles every 7 frames, drawing type 6 for phases below 4 and type 5
                // otherwise.
                int phase = Board.animEntries[i * 2 + 1] % 7;
                int col = Board.animEntries[i * 2] % Board.width;
                int row = Board.animEntries[i * 2] / Board.width;
                drawCell(boardGraphics, col, row, phase < 4 ? 6 : 5);
                Board.animEntries[i * 2 + 1]--;
                if (Board.animEntries[i * 2 + 1] == 0) {
                    Board.queueRedraw(Board.animEntries[i * 2]);
                    Board.removeAnimation(i);
                }
            }
            // The revealed cell blinks, 4 frames each way.
            if (currentMode == 4) {
                drawCell(boardGraphics, cursorX, cursorY, (countdownTicks % 8) < 4 ? 7 : 6);
            }
            drawPendingMarks();
            screenGraphics.setClip(boardX, boardY, boardWidthPx, boardHeightPx);
            drawBackground();
            screenGraphics.setClip(boardX + 1, boardY + 1, boardWidthPx - 2,
                    boardHeightPx - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX,
                    boardY - scrollPixelY, 0);
            if (currentMode != 8
                    && (difficulty == 0 && guideEnabled && !challengeMode || difficulty == 3
                            && (tutorialStep == 58 || tutorialStep >= 81))
                    && Board.hintCell != 0) {
                screenGraphics.setColor(6062560);
                int hintCol = Board.hintCell % Board.width;
                int hintRow = Board.hintCell / Board.width;
                // The cell pitch is 12 pixels (an 11-pixel cell plus a 1-pixel line). For example,
                // hintCol 3 with scrollCol 1 lands 24 pixels in from the first column.
                drawBox(screenGraphics, (boardX + ((hintCol - scrollCol) * 12))
                        + columnX[0] + 1 + offsetX - scrollX, (boardY
                                + ((hintRow - scrollRow) * 12)) + rowY[0] + 1 + offsetY - scrollPixelY, 8, 8);
                drawBox(screenGraphics, (boardX + ((hintCol - scrollCol) * 12))
                        + columnX[0] + 2 + offsetX - scrollX, (boardY
                                + ((hintRow - scrollRow) * 12)) + rowY[0] + 2 + offsetY - scrollPixelY, 6, 6);
            }
            drawScrollBars();
            screenGraphics.setClip(0, 0, 128, 116);
            if (currentMode == 512 && !editorMode) {
                timerVisible = false;
                drawStarfield(screenGraphics);
                sprites[4].play(0, 0, 0, true);
                return;
            }
        } else if (fullRedraw) {
            screenGraphics.setClip(boardX + 1, boardY + 1, boardWidthPx - 2,
                    boardHeightPx - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX,
                    boardY - scrollPixelY, 0);
        }
    }

    /**
     * Redraws the clue highlights of the current word and clears those of the previous one.
     */
    public final void drawPendingMarks() {
        // This runs once per change: boardChanged is cleared at the end, and nothing is drawn in
        // the editor.
        if (!editorMode && boardChanged) {
            // Clears the previous word's highlights by redrawing their clue cells.
            if (Board.cellFlags[(prevCursorY * Board.width) + prevCursorX] != 2) {
                drawTile(boardGraphics, prevAcrossStart - 1, prevCursorY);
                drawTile(boardGraphics, prevCursorX, prevDownStart - 1);
            }
            if (Board.cellFlags[cursorCell] != 2 && cursorShown) {
                if (acrossStart - 1 >= scrollCol) {
                    drawCell(boardGraphics, acrossStart - 1, cursorY, 8);
                }
                if (downStart - 1 >= scrollRow) {
                    drawCell(boardGraphics, cursorX, downStart - 1, 9);
                }
            }
            boardChanged = false;
        }
    }

    /**
     * Drawn in board-image coordinates shifted by the view, then shifted back.
     */
    public final void drawCursor() {
        screenGraphics.translate(boardX - scrollX, boardY - scrollPixelY);
        if (cursorShown) {
            if (controlFlags[6]) {
                if (editorMode) {
                    if ((frameTicks % 8) < 4) {
                        drawCell(screenGraphics, cursorX, cursorY, digitIndex < 2 ? 9 : 8);
                    }
                } else {
                    drawCell(screenGraphics, cursorX, cursorY, 4);
                }
            }
            if (digitEntryOpen) {
                screenGraphics.setColor((frameTicks & 3) < 2 ? colorPalette[0] : 11455948);
                fillBox(screenGraphics, cursorPixelX, cursorPixelY, 11, 11);
            }
            screenGraphics.setClip(scrollX, scrollPixelY, boardWidthPx, boardHeightPx);
            screenGraphics.setColor(CURSOR_COLORS[backgroundIndex]);
            drawBox(screenGraphics, cursorPixelX - 1, cursorPixelY - 1, 12, 12);
            sprites[1].play(0, 0, 0, true);
            // For example, moveDx 1 with moveDy 0 selects glyph 2, and moveDx 0 with moveDy 2
            // selects glyph 4.
            if (currentMode == 2 && (moveDx != 0 || moveDy != 0)) {
                fonts[1].drawIcon(screenGraphics,
                        ((moveDx != 0 ? 2 - moveDx : 0) + (moveDy == 0 ? 0 : moveDy + 1)) + 1,
                        cursorPixelX, cursorPixelY);
            }
        }
        // During the sweep the current cell is redrawn from the board image.
        if (animStep == 2) {
            screenGraphics.setClip(columnX[cursorX] - 1 - 1, rowY[cursorY] - 1 - 1,
                    13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.translate(-boardX + scrollX, -boardY + scrollPixelY);
        screenGraphics.setClip(0, 0, 128, 116);
    }

    /**
     * Style 2 while checking; style 4 for the question and for failures.
     */
    public final void drawCheckDialog() {
        int style = 0;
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

    /**
     * Key-hint strip. The editor draws it at the top, play at the bottom.
     */
    public final void drawHud(Graphics g) {
        // At difficulty 3 the HUD stays hidden until tutorialStep reaches 81.
        if (difficulty == 3 && tutorialStep < 81) {
            return;
        }
        // The HUD is repainted only when hudDirty is set, and the flag is cleared afterwards.
        if (hudDirty) {
            g.setClip(0, 107, 128, 9);
            drawBackground();
            int labelY = 109;
            int glyphY = 111;
            int starGlyph = 44;
            int hashGlyph = controlFlags[6] ? 46 : 45;
            // The editor moves the labels from the bottom strip to the top strip.
            if (editorMode) {
                g.setClip(0, 0, 128, 8);
                drawBackground();
                labelY = 1;
                glyphY = 4;
                starGlyph = 57;
                hashGlyph = 58;
            }
            g.setClip(0, 0, 128, 116);
            if (controlFlags[0]) {
                fonts[8].setColor(1);
                if (editorMode) {
                    drawLabels(g, fonts[8], texts[difficulty == 5 ? 127 : 121], null, 0);
                }
                if (controlFlags[2]) {
                    fonts[8].drawString(g, "0:", 85, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[1].drawIcon(g, 47, 95, glyphY);
                }
                if (controlFlags[3]) {
                    fonts[8].drawString(g, "*:", 28, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[1].drawIcon(g, starGlyph, 38, glyphY);
                }
                if (controlFlags[4]) {
                    fonts[8].drawString(g, "#:", 56, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[1].drawIcon(g, hashGlyph, 67, glyphY);
                }
                fonts[8].setColor(0);
                if (controlFlags[1]) {
                    if (directDigitEntry || !digitEntryOpen) {
                        if (controlFlags[7]) {
                            fonts[1].drawIcon(g, controlFlags[8] ? 48 : 49, 1, 115);
                        }
                    } else {
                        drawLabels(g, null, texts[0], null, 0);
                    }
                }
            }
            hudDirty = false;
            g.setClip(0, 0, 128, 116);
        }
    }

    /**
     * Redraws the clock only when the second changes or on a full redraw, and counts the new
     * seconds into the level's play time.
     */
    public final void drawTimer() {
        fonts[8].setColor(1);
        if (timerVisible && !editorMode) {
            int seconds = (int) (elapsedMillis / 1000);
            // The index is difficulty + sizeIndex * 3 and covers 0 to 8. For example, difficulty
            // 1 with sizeIndex 2 uses timeLimits[7] = 600. In challenge mode the timer shows the
            // seconds remaining, not the seconds used.
            int shownSeconds = challengeMode ? timeLimits[difficulty + (sizeIndex * 3)] - seconds : seconds;
            if (elapsedSeconds != seconds || fullRedraw) {
                screenGraphics.setClip(70, 0, 58, 8);
                drawBackground();
                screenGraphics.setClip(0, 0, 128, 116);
                String timeText = formatTime(shownSeconds);
                int x = 126;
                // Characters are drawn right to left, 7 pixels apart, with 3 pixels left of the
                // colon. A '1' is shifted 2 pixels right.
                for (int charIndex = timeText.length() - 1; charIndex >= 0; charIndex--) {
                    fonts[8].drawString(screenGraphics,
                            String.valueOf(timeText.charAt(charIndex)),
                            x - (timeText.charAt(charIndex) == '1' ? 2 : 0), 2, Graphics.TOP | Graphics.RIGHT);
                    x = charIndex == timeText.length() - 3 ? x - 3 : x - 7;
                }
                fonts[1].drawIcon(screenGraphics, 29, x - 14, 1);
                if (difficulty <= 2) {
                    playTimeSec[difficulty + (sizeIndex * 3)] += seconds - elapsedSeconds;
                }
                elapsedSeconds = seconds;
            }
        }
        if (controlFlags[5]) {
            fonts[1].drawIcon(screenGraphics, 30, 120, 115);
        }
        if (animStep == 2) {
            // The message shows for 8 of every 16 frames. In the off half, hudDirty asks drawHud
            // to repaint the strip and erase the text.
            if ((frameTicks & 15) < 8) {
                fonts[8].drawText(screenGraphics, texts[93], 15, 109, Graphics.TOP | Graphics.LEFT);
            } else {
                hudDirty = true;
            }
        } else if (currentMode == 512) {
            if ((frameTicks & 15) < 8) {
                fonts[8].drawText(screenGraphics, texts[94], 64, 109, Graphics.TOP | Graphics.HCENTER);
            } else {
                hudDirty = true;
            }
        }
        fonts[8].setColor(0);
    }

    /**
     * Minutes and seconds with two digits each. 1000 minutes or more shows "999+". Example: 754
     * gives "12:34".
     */
    public final String formatTime(long totalSeconds) {
        int minutes = (int) (totalSeconds / 60);
        int seconds = (int) (totalSeconds % 60);
        return minutes >= 1000 ? "999+" : new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    // Big-endian; returns the offset after the written value
    public final int writeInt(byte[] buffer, int value, int offset) {
        buffer[offset] = (byte) (((-16777216 & value) >> 24) & 255);
        buffer[offset + 1] = (byte) (((16711680 & value) >> 16) & 255);
        buffer[offset + 2] = (byte) (((65280 & value) >> 8) & 255);
        buffer[offset + 3] = (byte) (value & 255);
        return offset + 4;
    }

    /**
     * Big-endian, matching writeInt.
     */
    public final int readInt(byte[] buffer, int offset) {
        return (((((buffer[offset] << 24) & -16777216) | ((buffer[offset + 1] << 16) & 16711680)) | ((buffer[offset + 2] << 8) & 65280)) | (buffer[offset + 3] & 255))
                & -1;
    }

    /**
     * Any stored value other than 1 reads as false.
     */
    public final boolean readBoolean(byte[] buffer, int offset) {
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
                int offset = writeBoolean(buffer, directDigitEntry, 0);
                offset = writeBoolean(buffer, openGridCorners, offset);
                offset = writeBoolean(buffer, tintedCells, offset);
                offset = writeBoolean(buffer, introSeen, offset);
                offset = writeBoolean(buffer, guideEnabled, offset);
                offset = writeBoolean(buffer, assistEnabled, offset);
                buffer[offset] = digitStyle;
                offset++;
                buffer[offset] = (byte) chosenBackground;
                offset++;
                buffer[offset] = languageIndex;
                return;
            }
            case 1: {
                // Section 0 fills bytes 0 to 8 (six booleans, then digitStyle, chosenBackground and languageIndex),
                // so statistics start right after it at 9. Nine levels of eight 4-byte ints take
                // 288 bytes, and achievementMask takes 4 more, so this section ends at 301, where
                // section 2 begins.
                int offset = 9;
                for (int level = 0; level < 9; level++) {
                    offset = writeInt(buffer, playTimeSec[level], offset);
                    offset = writeInt(buffer, gamesStarted[level], offset);
                    offset = writeInt(buffer, clearCounts[level], offset);
                    offset = writeInt(buffer, bestTimeSec[level], offset);
                    offset = writeInt(buffer, solveTimeSec[level], offset);
                    offset = writeInt(buffer, lastWinHints[level], offset);
                    offset = writeInt(buffer, avgPercent[level], offset);
                    offset = writeInt(buffer, challengeWins[level], offset);
                }
                writeInt(buffer, achievementMask, offset);
                return;
            }
            case 2: {
                // Only the low byte of Board.unsolvedCount is stored, so this is the same test a reload
                // would see.
                boolean hasGame = (Board.unsolvedCount & 255) > 0;
                int offset;
                if (difficulty >= 5) {
                    hasSavedExtraGame = hasGame;
                    offset = 646;
                } else {
                    hasSavedGame = hasGame;
                    offset = 301;
                }
                // The first byte of the block is the low byte of Board.unsolvedCount. Non-zero
                // means a game is saved, and loadGame tests exactly this byte.
                buffer[offset] = (byte) Board.unsolvedCount;
                offset++;
                buffer[offset] = (byte) difficulty;
                offset++;
                buffer[offset] = (byte) sizeIndex;
                offset++;
                buffer[offset] = (byte) Board.width;
                offset++;
                buffer[offset] = (byte) Board.height;
                offset++;
                // Fixed 10x10 grid of 3 bytes per cell
                for (int col = 0; col < 10; col++) {
                    for (int row = 0; row < 10; row++) {
                        if (col < Board.width && row < Board.height) {
                            int cellIndex = (row * Board.width) + col;
                            int cellKind = Board.cellFlags[cellIndex] & 15;
                            short value;
                            // Kinds 1 and 2 save the packed Board.cellValue short. Every other kind saves
                            // its hint byte, widened to a short.
                            if (cellKind != 1 && cellKind != 2) {
                                value = Board.cellInput[cellIndex];
                            } else {
                                value = Board.cellValue[cellIndex];
                            }
                            buffer[offset] = (byte) (value >> 8);
                            offset++;
                            buffer[offset] = (byte) (value & 255);
                            offset++;
                            // The third byte holds flag bit 0x80, the kind shifted into the upper
                            // nibble, and Board.cellTarget ORed into the low bits.
                            buffer[offset] = (byte) (Board.cellFlags[cellIndex] & 0x80 | cellKind << 4
                                    | Board.cellTarget[cellIndex]);
                            offset++;
                        } else {
                            offset += 3;
                        }
                    }
                }
                offset = writeInt(buffer, (int) (elapsedMillis / 1000), offset);
                offset = writeInt(buffer, hintPoints, offset);
                offset = writeInt(buffer, hintsUsed, offset);
                for (int i = 0; i < 4; i++) {
                    offset = writeInt(buffer, scoredCellBits[i], offset);
                }
                offset = writeInt(buffer, correctCount, offset);
                offset = writeInt(buffer, Board.markCount, offset);
                writeInt(buffer, whiteCellCount, offset);
                return;
            }
            // The three sections write separate byte ranges, so this order does not change the
            // bytes. Section 2 also updates hasSavedGame or hasSavedExtraGame.
            case 3:
                saveState(buffer, 1);
                saveState(buffer, 0);
                saveState(buffer, 2);
                break;
            default:
                break;
        }
    }

	//////////////////////////////////////////////////////////////////////////////////////


    /**
     * Restores data from the saved record.
     *
     * @param section 0: settings, 1: statistics, 2: current game, 3: all of them
     */
    public final void restoreFromBytes(byte[] data, int section) {
        // Each section reads from its own fixed offset, matching saveState.
        int offset = 0;
        switch (section) {
            case 0:
                directDigitEntry = readBoolean(data, offset);
                offset += 1;
                openGridCorners = readBoolean(data, offset);
                offset += 1;
                tintedCells = readBoolean(data, offset);
                offset += 1;
                introSeen = readBoolean(data, offset);
                offset += 1;
                guideEnabled = readBoolean(data, offset);
                offset += 1;
                assistEnabled = readBoolean(data, offset);
                offset += 1;
                digitStyle = data[offset];
                offset += 1;
                chosenBackground = data[offset];
                offset += 1;
                languageIndex = data[offset];
                offset += 1;
                break;
            case 1:
                offset = 9;
                for (int i = 0; i < 9; i++) {
                    playTimeSec[i] = readInt(data, offset);
                    offset += 4;
                    gamesStarted[i] = readInt(data, offset);
                    offset += 4;
                    clearCounts[i] = readInt(data, offset);
                    offset += 4;
                    bestTimeSec[i] = readInt(data, offset);
                    offset += 4;
                    solveTimeSec[i] = readInt(data, offset);
                    offset += 4;
                    lastWinHints[i] = readInt(data, offset);
                    offset += 4;
                    avgPercent[i] = readInt(data, offset);
                    offset += 4;
                    challengeWins[i] = readInt(data, offset);
                    offset += 4;
                }
                // The OR keeps unlocks already in memory.
                achievementMask |= readInt(data, offset);
                offset += 4;
                break;
            case 2:
                // the game block starts at 646 for difficulty 5 and above, else at 301
                offset = difficulty >= 5 ? 646 : 301;
                // Skips the state byte at the block start; it is read into Board.unsolvedCount only at the
                // end.
                offset++;
                // The stored difficulty replaces the one that picked the block.
                difficulty = data[offset++];
                editorMode = (difficulty == 5);
                sizeIndex = data[offset++];
                Board.width = data[offset++];
                Board.height = data[offset++];
                Board.reset();
                short[] storedValues = new short[100];    // each cell's stored value
                byte[] flags = new byte[100];
                for (int boardCol = 0; boardCol < 10; ++boardCol) {
                    for (int boardRow = 0; boardRow < 10; ++boardRow) {
                        if (boardCol < Board.width && boardRow < Board.height) {
                            // Row-major index: boardRow counts rows (below Board.height) and boardCol
                            // columns, so on a 6-wide board boardRow 2, boardCol 3 gives 15.
                            int boardIndex = boardRow * Board.width + boardCol;
                            // The high byte is sign-extended and the low byte masked.
                            storedValues[boardIndex] = (short) ((data[offset] << 8) + (data[offset + 1] & 0xFF));
                            offset += 2;
                            Board.cellTarget[boardIndex] = (byte) (data[offset] & 0x0F);
                            // The kind comes back from the upper nibble, and bit 7 is kept.
                            flags[boardIndex] = (byte) ((data[offset] & 0x7F) >> 4 | data[offset] & 0x80);
                            offset++;
                        } else {
                            offset += 3;
                        }
                    }
                }
                // The solution is installed before the entries are replayed.
                Board.setCells(Board.cellTarget);
                for (int boardCol = 0; boardCol < Board.width; ++boardCol) {          //cols
                    for (int boardRow = 0; boardRow < Board.height; ++boardRow) { //rows
                        int boardIndex = boardRow * Board.width + boardCol;
                        int storedKind = flags[boardIndex] & 0xf;
                        // In the editor only flag-2 cells are set, with action 0; otherwise flag 1
                        // gets action 1, flag 2 is left alone and any other flag gets action 2.
                        if (editorMode) {
                            if (storedKind == 2) {
                                applyCell(boardCol, boardRow, storedValues[boardIndex], 0);
                            }
                        } else {
                            if (storedKind == 1) {
                                applyCell(boardCol, boardRow, storedValues[boardIndex], 1);
                            } else if (storedKind != 2) {
                                applyCell(boardCol, boardRow, storedValues[boardIndex], 2);
                            }
                        }
                    }
                }
                // re-enable flags
                for (int boardCol = 0; boardCol < Board.width; ++boardCol) {          //cols
                    for (int boardRow = 0; boardRow < Board.height; ++boardRow) { //rows
                        int boardIndex = boardRow * Board.width + boardCol;
                        Board.cellFlags[boardIndex] = flags[boardIndex];
                    }
                }
                // Stored in seconds, so fractions of a second are lost.
                elapsedMillis = readInt(data, offset) * 1000;
                offset += 4;
                hintPoints = readInt(data, offset);
                offset += 4;
                hintsUsed = readInt(data, offset);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    scoredCellBits[i] = readInt(data, offset);
                    offset += 4;
                }
                correctCount = readInt(data, offset);
                offset += 4;
                Board.markCount = readInt(data, offset);
                offset += 4;
                whiteCellCount = readInt(data, offset);
                Board.unsolvedCount = data[difficulty >= 5 ? 646 : 301];
                break;
            case 3:
                restoreFromBytes(data, 1);
                restoreFromBytes(data, 0);
                restoreFromBytes(data, 2);
                break;
            default:
                break;
        }
    }

                /**
                 * Saves current game to Record Store.
                 *
                 * @param section
                 */
               public final void saveGame(int section) {
                    RecordStore rs = null;
                    RecordEnumeration re = null;
                    // The record is always 991 bytes: settings at 0-8, statistics at 9-300, the
                    // game block at 301-645 and the editor block at 646-990, each game block 345
                    // bytes long.
                    final int GLOBAL_FILE_SIZE = 991;
                    byte[] data = new byte[GLOBAL_FILE_SIZE];

                       // The tutorial, editor difficulty 4 and challenge games never save their
                       // board.
                       if (section == 2 && ((difficulty >= 3 && difficulty <= 4) || challengeMode)) {
                           return;
                       }
                    try {
                        rs = RecordStore.openRecordStore("kakuro", true);
                        re = rs.enumerateRecords(null, null, false);
                        // The one existing record is updated in place. Saving the board also
                        // rewrites the statistics.
                        if (re.hasNextElement()) {
                            int recId = re.nextRecordId();
                            byte[] storedRecord = rs.getRecord(recId);
                            saveState(storedRecord, section);
                            if (section == 2) {
                                saveState(storedRecord, 1);
                            }
                            rs.setRecord(recId, storedRecord, 0, GLOBAL_FILE_SIZE);
                        } else {
                            // A first save writes the settings and the requested section into a
                            // zeroed record.
                            saveState(data, 0);
                            saveState(data, section);
                            rs.addRecord(data, 0, GLOBAL_FILE_SIZE);
                        }
                    } catch (Exception e) {
                        System.out.println(e + ": save game failed");
                    } finally {
                        try {
                            rs.closeRecordStore();
                            re.destroy();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }

                /**
                 * Checks the Record Store for saved games.
                 *
                 */
                public final void loadGame() {
                    // Only sets the saved-game flags. It never clears them.
                    RecordStore rs = null;
                    RecordEnumeration re = null;
                    try {
                        rs = RecordStore.openRecordStore("kakuro", true);
                        re = rs.enumerateRecords(null, null, false);
                        if (re.hasNextElement()) {
                            byte[] data = rs.getRecord(re.nextRecordId());

                            if (data[301] != 0) {
                                hasSavedGame = true;
                            }
                            if (data[646] != 0) {
                                hasSavedExtraGame = true;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e + ": load game data failed");
                    } finally {
                        try {
                            rs.closeRecordStore();
                            re.destroy();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }

                              /**
                               * Loads saved game data from Record Store.
                               *
                               */
                              public final void loadGameSlot(int section) {
                                    RecordStore rs = null;
                                    RecordEnumeration re = null;
                                    try {
                                        rs = RecordStore.openRecordStore("kakuro", true);
                                        re = rs.enumerateRecords(null, null, false);
                                        if (re.hasNextElement()) {
                                            int recId = re.nextRecordId();
                                            byte[] data = rs.getRecord(recId);

                                            final int GLOBAL_FILE_SIZE = 991;
                                            // A record of the right size is restored. Any other
                                            // size is replaced with the current state.
                                            if (data.length == GLOBAL_FILE_SIZE) {
                                                restoreFromBytes(data, section);
                                            } else {
                                                // record of a wrong size: overwrite it with a fresh one
                                                byte[] freshRecord = new byte[GLOBAL_FILE_SIZE];
                                                saveState(freshRecord, 3);
                                                rs.setRecord(recId, freshRecord, 0, GLOBAL_FILE_SIZE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        System.out.println(e + ": load game data failed");
                                    } finally {
                                        try {
                                            rs.closeRecordStore();
                                            re.destroy();
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }

    public final void initSounds() {
        // soundsLoaded is set at the end even when loading fails, so the sound pack is opened only
        // once.
        if (!soundsLoaded) {
            // The sound thread starts even when loading failed.
            soundPlayer = new Profile();
            try {
                openPack("/sound.dat"); //$NON-NLS-1$
                for (int i = 0; i < 10; i++) {
                    byte[] data = readPackEntry(i);
                    ByteArrayInputStream is = new ByteArrayInputStream(data);
                    players[i] = Manager.createPlayer(is, "audio/midi"); //$NON-NLS-1$
                    is.close();
                }
            } catch (Exception e) {
            }
            System.gc();
            new Thread(soundPlayer).start();
            soundsLoaded = true;
        }
    }

    /**
     * Play sound effect.
     *
     */
    public final void playSound(int soundId) {
        // Returns at once unless soundEnabled is true.
        if(!soundEnabled)
        return;
        try {
            stopSound();
            // Waits 700 ms before sound 5 and 150 ms before others, on the calling thread, so that
            // frame pauses.
            Thread.sleep(soundId == 5 ? 0x2bc : 0x96);
            if (soundPlayer != null) {
                soundPlayer.play(soundId);
            }
        } catch (Exception e) {
            System.out.println("\nsoundPlay");
            e.printStackTrace();
        }
        playingSound = soundId;
    }

    /**
     * Stop sound.
     *
     */
    public final void stopSound() {
        // Nothing to stop when no sound is marked as playing.
        if (playingSound < 0)
            return;

        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        playingSound = -1;
    }

    /**
     * Handles the keydown event.
     *
     * @param targetState the key code of the key that was pressed
     *
     */

    public final void keyPressed(int keyCode) {
        // A press replaces the held set with this key alone.
        heldKeys = keyCodeToMask(keyCode);

    }

    public final void keyRepeated(int keyCode) {
        // Repeats of the soft keys (-21, -22) are ignored.
        if (keyCode != -21 && keyCode != -22){
            heldKeys |= keyCodeToMask(keyCode);
	    }

    }

    public final void keyReleased(int keyCode) {
	    // Any release makes the next updateKeys clear every held key.
	    releasedKeys = heldKeys;
    }

    private final void updateKeys() {
        // While active, prevKeys follows the held keys so keyMask stays 0; this lasts two updates,
        // suspendedUpdates 0 then 1, before the flag is cleared.
        if (inputSuspended) {
            prevKeys = heldKeys;
            if (suspendedUpdates < 1) {
                suspendedUpdates++;
            } else {
                suspendedUpdates = 0;
                inputSuspended = false;
            }
        }
        // keys that went down since the last update
        keyMask = ~prevKeys & heldKeys;
		// The release is seen after keyMask is computed, so a press and release between two frames
		// still counts as a press.
		if (releasedKeys != 0){
		    heldKeys = 0;
        }
        releasedKeys = 0;
        prevKeys = heldKeys;
    }

    private final void releaseSoftKeys() {
        // Soft-key bits 19 and 20 are released by the game itself after each frame.
        if ((heldKeys & (1 << 19)) != 0) {
            keyReleased(-22);
        }
        if ((heldKeys & (1 << 20)) != 0) {
            keyReleased(-21);
        }
    }

    /**
     * Maps key codes to input bits: codes -1, -6, -2 and -5 to bits 0 to 3, -20 to 4, number keys
     * 1 to 9 to bits 7 to 15, 0 to 16, star to 17, pound to 18, -22 to 19 and -21 to 20.
     */
    private final int keyCodeToMask(int key) {
        switch (key) {
            case(-22):
                return 1 << 19;
            case(-21):
                return 1 << 20;
            case (-20):
                return 1 << 4;
            case(-6):
                return 1 << 1;
            case(-5):
                return 1 << 3;
            case(-2):
                return 1 << 2;
            case(-1):
                return 1 << 0;
            case Canvas.KEY_POUND:
                return 1 << 18;
            case Canvas.KEY_STAR:
                return 1 << 17;
            case Canvas.KEY_NUM0:
                return 1 << 16;
            case Canvas.KEY_NUM1:
                return 1 << 7;
            case Canvas.KEY_NUM2:
                return 1 << 8;
            case Canvas.KEY_NUM3:
                return 1 << 9;
            case Canvas.KEY_NUM4:
                return 1 << 10;
            case Canvas.KEY_NUM5:
                return 1 << 11;
            case Canvas.KEY_NUM6:
                return 1 << 12;
            case Canvas.KEY_NUM7:
                return 1 << 13;
            case Canvas.KEY_NUM8:
                return 1 << 14;
            case Canvas.KEY_NUM9:
                return 1 << 15;
            default:
                return 0;
        }
    }
                      /**
                      * Gets the position of the highest newly pressed digit key bit,
                      * counted from the bit of key 1.
                      *
                      * @return The pressing key
                      */
               public final byte bitIndexOfPressed() {
                   byte bit = 0;

                   // Shifts number keys 1 to 9 down to bits 0 to 8 and counts positions up to the
                   // highest one. Key 1 gives 1 and key 9 gives 9; key 0 is outside the mask and
                   // gives 0.
                   for (int digitBits = (keyMask & 0xff80) / 128; digitBits != 0 ; digitBits >>= 1) {
                       bit++;
                   }
                   return bit;
               }
}
