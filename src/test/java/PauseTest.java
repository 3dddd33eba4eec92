import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause menu (menu 79, state 27), opened by the right soft key or by
// hideNotify/showNotify: resume, hints (a cell 4 points, the grid check 10, refused without them),
// options, restart, new puzzle, main menu and exit saving the game (record store "kakuro").
// Exit ends the MIDlet, so its method sorts last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	private GameCanvas c;

	@Test
	public void pauseOpensAndResumes() throws Exception
	{
		newGame(0);
		pause();
		// The clock must hold still for the whole time the pause menu is open.
		long time = GameCanvas.elapsedMillis;
		Emu.frames(5);
		assertEquals("the clock stops", time, GameCanvas.elapsedMillis);
		pick(80); // Resume
		await(21, 1);
		// hidden, the game stops; shown again, it opens the pause menu
		c.hideNotify();
		// The first 100 ms let a frame already running finish. After that, 300 ms must pass
		// without a tick.
		Emu.sleep(100);
		long ticks = GameCanvas.frameTicks;
		Emu.sleep(300);
		assertEquals("no frames while hidden", ticks, GameCanvas.frameTicks);
		c.showNotify();
		await(27, 0);
		assertEquals("pause menu", 79, c.menuId);
		// The cursor is moved first, so the next check proves that hiding and showing puts it back
		// on Resume.
		Emu.press(Emu.DOWN);
		c.hideNotify();
		c.showNotify();
		Emu.frames(8);
		assertEquals("still paused", 27, GameCanvas.currentState);
		assertEquals("cursor back on Resume", 80, c.itemBase + c.cursor);
		Emu.press(Emu.SOFT_LEFT); // back resumes too
		await(21, 1);
	}

	@Test
	public void hintsCostPointsAndAreRefusedWithout() throws Exception
	{
		newGame(2); // hard: 10 points
		assertEquals(10, GameCanvas.hintPoints);
		int revealed = Board.markCount;
		// 10 - 4 leaves 6 points.
		buyHint(0);
		assertEquals("a cell costs 4", 6, GameCanvas.hintPoints);
		await(21, 1);
		assertEquals("a cell revealed", revealed + 1, Board.markCount);
		assertEquals("hints used", 1, c.hintsUsed);
		buyHint(1);
		// Mode 32 means the hint dialog is still open and nothing was bought.
		assertEquals("no check for 6 points", 32, GameCanvas.currentMode);
		assertEquals(6, GameCanvas.hintPoints);
		// Set just below the cell price of 4.
		GameCanvas.hintPoints = 3;
		// UP moves from the check back to the cell option.
		Emu.press(Emu.UP);
		Emu.press(Emu.SELECT);
		Emu.frames(4);
		assertEquals("no cell for 3 points", 32, GameCanvas.currentMode);
		assertEquals(3, GameCanvas.hintPoints);
		Emu.press(Emu.SOFT_LEFT);
		await(27, 0);
		Emu.press(Emu.SOFT_LEFT);
		await(21, 1);
		// a wrong digit, then the check marks it for 10 points
		int cell = emptyCell();
		// The digit is always wrong: 9 becomes 1, and any other digit d becomes d + 1.
		type(Board.cellTarget[cell] % 9 + 1);
		int left = Board.unsolvedCount;
		// Exactly the price of the check, so 0 is left after it.
		GameCanvas.hintPoints = 10;
		buyHint(1);
		assertEquals("the check costs 10", 0, GameCanvas.hintPoints);
		await(21, 1);
		// Four in the low flag bits marks a wrong digit.
		assertEquals("the wrong digit is marked", 4, Board.cellFlags[cell] & 15);
		assertEquals("the game goes on", left, Board.unsolvedCount);
	}

	@Test
	public void optionsRestartAndNewPuzzle() throws Exception
	{
		newGame(0);
		pause();
		pick(84);
		assertEquals("options open", 88, c.menuId);
		Emu.press(Emu.SOFT_LEFT);
		Emu.frames(4);
		assertEquals("back in the pause menu", 79, c.menuId);
		assertEquals("on Options", 84, c.itemBase + c.cursor);
		Emu.press(Emu.SOFT_LEFT);
		await(21, 1);
		// Copied before typing. Restart must bring the board back to these arrays.
		byte[] flags = Board.cellFlags.clone();
		short[] values = Board.cellValue.clone();
		byte[] inputs = Board.cellInput.clone();
		int cell = emptyCell();
		type(Board.cellTarget[cell]);
		assertEquals("a digit written", Board.cellTarget[cell], Board.cellInput[cell]);
		pause();
		pick(82);
		Emu.press(Emu.SELECT); // yes
		await(21, 1);
		assertArrayEquals("digits cleared, revealed cells kept", inputs, Board.cellInput);
		assertArrayEquals("clues kept", values, Board.cellValue);
		assertArrayEquals(flags, Board.cellFlags);
		int played = c.gamesStarted[0];
		type(Board.cellTarget[cell]);
		pause();
		pick(83);
		Emu.press(Emu.SELECT); // yes
		toGame();
		assertEquals("a new puzzle is counted", played + 1, c.gamesStarted[0]);
		for (int i = 0; i < Board.cellCount; i++)
		{
			// Each cell must be empty or revealed (marked).
			assertTrue("no player digit in cell " + i, Board.cellInput[i] == 0 || Board.marks[i] != 0);
		}
	}

	@Test
	public void mainMenuSavesTheGame() throws Exception
	{
		newGame(0);
		int cell = emptyCell();
		int digit = Board.cellTarget[cell];
		type(digit);
		int left = Board.unsolvedCount;
		pause();
		pick(85);
		Emu.press(Emu.SELECT); // yes
		await(18, 0);
		Emu.frames(4);
		assertEquals("the main menu offers Continue", 2, c.itemBase + c.cursor);
		// Byte 301 holds the number of unsolved cells. A byte compares equal to it only while that
		// number is at most 127.
		assertEquals("game saved", left, Emu.record()[301]);
		Emu.press(Emu.SELECT); // Continue
		toGame();
		assertEquals("the digit comes back", digit, Board.cellInput[cell]);
		assertEquals(left, Board.unsolvedCount);
	}

	// last: exit ends the MIDlet
	@Test
	public void zExitSavesTheGame() throws Exception
	{
		newGame(0);
		int cell = emptyCell();
		int digit = Board.cellTarget[cell];
		type(digit);
		// The cell is turned back into its column and row, because the record stores cells column
		// by column.
		int x = cell % Board.width, y = cell / Board.width;
		pause();
		pick(86);
		Emu.press(Emu.SELECT); // yes
		for (int i = 0; i < 300 && GloftPKKR.instance != null; i++)
		{
			Emu.sleep(10);
		}
		assertEquals("the game ends", -1, GameCanvas.currentState);
		assertEquals("the MIDlet ends", null, GloftPKKR.instance);
		byte[] data = Emu.record();
		assertTrue("a game is saved", data[301] != 0);
		// 5 header bytes, then 3 bytes a cell, column by column
		assertEquals("with the digit", digit, data[306 + (x * 10 + y) * 3 + 1]);
	}

	// a new game on the small board: level 0 easy, 1 medium, 2 hard
	private void newGame(int level) throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		menu(3); // Play
		menu(18); // small
		menu(22 + level);
		if (c.menuId == 14)
		{
			Emu.press(Emu.SELECT); // yes, over the saved game
		}
		toGame();
		assertEquals(level, GameCanvas.difficulty);
	}

	// turns the main menu to the item, takes it
	private void menu(int item)
	{
		Emu.turnTo(item);
		Emu.frames(2);
		Emu.press(Emu.SELECT);
	}

	// through loading and the start message to play
	private void toGame()
	{
		for (int i = 0; i < 1500 && GameCanvas.currentState != 21; i++)
		{
			Emu.frames(1);
			if (GameCanvas.currentState == 39)
			{
				Emu.press(Emu.SELECT);
			}
		}
		await(21, 1);
	}

	private void pause()
	{
		Emu.press(Emu.SOFT_RIGHT);
		await(27, 0);
	}

	// takes a pause menu item (the menu wraps: up is shorter to the last ones)
	private void pick(int item)
	{
		for (int i = 0; i < 10 && c.itemBase + c.cursor != item; i++)
		{
			// At most 10 presses, then the assertion fails.
			Emu.press(item < 84 ? Emu.DOWN : Emu.UP);
		}
		assertEquals("pause menu item", item, c.itemBase + c.cursor);
		Emu.press(Emu.SELECT);
	}

	private static void type(int digit)
	{
		Emu.press('0' + digit);
		Emu.frames(4);
	}

	// option 0 reveals a cell, option 1 checks the grid
	private void buyHint(int option)
	{
		pause();
		pick(81);
		assertEquals("hint dialog", 32, GameCanvas.currentMode);
		if (option == 1)
		{
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.SELECT);
	}

	// moves the cursor to an empty white cell that is not revealed
	private int emptyCell()
	{
		for (int i = 0; i < 120; i++)
		{
			int cell = GameCanvas.cursorY * Board.width + GameCanvas.cursorX;
			// Zero flags and zero input mean a white cell that is neither revealed nor filled.
			if (Board.cellFlags[cell] == 0 && Board.cellInput[cell] == 0)
			{
				return cell;
			}
			Emu.press(GameCanvas.cursorX == Board.width - 1 ? Emu.DOWN : Emu.RIGHT);
			await(21, 1);
		}
		throw new AssertionError("no empty cell");
	}

	// back to the main menu from a game or its menus, also after a failure
	@After
	public void leave()
	{
		// c is null if newGame failed before taking the canvas. States above 18 are the game and
		// its menus.
		for (int i = 0; i < 40 && c != null && GameCanvas.currentState > 18; i++)
		{
			boolean top = c.menuId == 79 || c.menuId == 102;
			// In play, SOFT_LEFT closes the hint dialog and SOFT_RIGHT opens the pause menu. In a
			// submenu, SOFT_LEFT goes back. In menu 79, UP moves toward item 85, and SELECT takes
			// it or confirms menu 102.
			Emu.press(GameCanvas.currentState == 21 ? (GameCanvas.currentMode == 32 ? Emu.SOFT_LEFT : Emu.SOFT_RIGHT)
					: !top ? Emu.SOFT_LEFT : c.menuId == 102 || c.itemBase + c.cursor == 85 ? Emu.SELECT : Emu.UP);
			Emu.frames(4);
		}
	}

	// waits for the state and, unless 0, the play mode
	private static void await(int state, int mode)
	{
		Emu.until(600, () -> GameCanvas.currentState == state && (mode == 0 || GameCanvas.currentMode == mode));
		// The recorded state history is added to the message so a failure shows how the game got
		// there.
		assertEquals("state " + Emu.states, state, GameCanvas.currentState);
		assertTrue("mode " + GameCanvas.currentMode, mode == 0 || GameCanvas.currentMode == mode);
	}
}
