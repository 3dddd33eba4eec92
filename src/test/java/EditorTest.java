import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Solver mode (main menu item 5, difficulty 4) and Create mode (item 6, difficulty 5).
// A puzzle is typed in with the editor keys ('#', two digits of the down sum, two of the across
// sum; '*' a clue without sums) and the left soft key checks it (modes 64, 128, 256): the solver
// shows its solution, the editor plays a grid with one solution as difficulty 6, refuses others.
public class EditorTest
{
	// a generated 6 x 6 puzzle: its solution (0 = clue) and its clues
	private static byte[] solution;
	private static short[] clues;
	private GameCanvas c;

	@Test
	public void solverFillsInTheSolution() throws Exception
	{
		open(5, 6, 6);
		try
		{
			enterPuzzle();
			assertEquals("one solution", 0, check());
			assertEquals(c.texts[122], c.message);
			confirm();
			assertTrue("the solution is shown", Emu.until(600, () -> GameCanvas.currentMode == 512));
			assertArrayEquals(solution, Board.cellInput);
			tap('5');
			assertTrue("solve another?", Emu.until(300, () -> GameCanvas.currentState == 42));
		}
		finally
		{
			leave();
		}
	}

	@Test
	public void createdGridWithOneSolutionIsPlayedToTheWin() throws Exception
	{
		open(6, 6, 6);
		try
		{
			enterPuzzle();
			assertEquals("one solution", 0, check());
			confirm();
			assertEquals("the grid is played", 6, GameCanvas.difficulty);
			assertFalse(GameCanvas.editorMode);
			assertArrayEquals(solution, Board.cellTarget);
			assertArrayEquals(clues, Board.cellValue);
			assertTrue("playing", Emu.until(600, () -> GameCanvas.currentMode == 1));
			for (int cell = 0; cell < 36; cell++)
			{
				if (solution[cell] != 0)
				{
					moveTo(cell % 6, cell / 6);
					tap('0' + solution[cell]);
				}
			}
			assertTrue("won", Emu.until(600, () -> GameCanvas.currentMode == 512));
			assertEquals(0, Board.unsolvedCount);
			tap('5');
			assertTrue("results", Emu.until(300, () -> GameCanvas.currentState == 36));
		}
		finally
		{
			leave();
		}
	}

	@Test
	public void createdGridWithoutOneSolutionIsRefused() throws Exception
	{
		open(6, 9, 9);
		try
		{
			// every word of eight cells adds up to 44, 2 to 9: many Latin squares
			assertEquals("several solutions", -4, check());
			assertEquals(c.texts[123], c.message);
			confirm();
			// Difficulty 5 is still the editor; no grid was handed over to play.
			assertEquals("still editing", 5, GameCanvas.difficulty);
			// A refused grid leaves cellTarget all zero.
			assertArrayEquals("no solution kept", new byte[81], Board.cellTarget);
			// row 1 without 2, column 1 without 3: no solution, after a search far too long
			moveTo(1, 0);
			typeSums(42);
			moveTo(0, 1);
			typeSums(43 << 8);
			short[] values = (short[]) Board.cellValue.clone();
			ask();
			// cancel is read from the first solver step on, after the check of the sums
			assertTrue("solving", Emu.until(100, () -> c.checkStep == 1 && GameCanvas.currentMode == 128));
			tap(Emu.SOFT_LEFT);
			assertTrue("cancelled", Emu.until(100, () -> GameCanvas.currentMode == 1));
			assertArrayEquals(values, Board.cellValue);
			// row 1 alone: 3 to 9 for its eight cells, a short search
			moveTo(1, 0);
			typeSums(44);
			values = (short[]) Board.cellValue.clone();
			assertEquals("no solution", -3, check());
			assertEquals(c.texts[124], c.message);
			confirm();
			assertArrayEquals(values, Board.cellValue);
			// no eight digits add up to 4
			moveTo(0, 1);
			typeSums(4 << 8);
			assertEquals("impossible sum", -1, check());
			assertEquals(c.texts[115], c.message);
			confirm();
			// 0x42 is the clue kind 2 plus 0x40, the mark on the across sum.
			assertEquals("the across sum is marked", 0x42, Board.cellFlags[9]);
		}
		finally
		{
			leave();
		}
	}

	// From the main menu: item (5 solver, 6 create) with a new grid of w x h cells, to the editor.
	private void open(int item, int w, int h) throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		// The puzzle is static, so it is generated once and shared by every test in the class.
		if (solution == null)
		{
			GameCanvas.difficulty = 0;
			GameCanvas.sizeIndex = 0;
			Board.generate();
			solution = (byte[]) Board.cellTarget.clone();
			clues = (short[]) Board.cellValue.clone();
		}
		// the carousel, the Create menu (New grid, under Continue with a saved grid) and its yes
		// take a key once their slide (scrollOffset) has settled; then the intro
		for (int i = 0; i < 600 && GameCanvas.currentState != 45; i++)
		{
			int at = c.itemBase + c.cursor;
			// A key is given only at the main menu with no slide running, or at the intro (39).
			if (GameCanvas.currentState == 18 && c.scrollOffset == 0 || GameCanvas.currentState == 39)
			{
				tap(at == item || at > 118 || GameCanvas.currentState == 39 ? Emu.SELECT : Emu.DOWN);
			}
			Emu.frames(1);
		}
		assertEquals("size picker", 45, GameCanvas.currentState);
		// columns (left), then rows (right): up counts on, 10 to 6
		tap(Emu.LEFT);
		// At most five presses: sizes run from 6 to 10.
		for (int i = 0; i < 5 && Board.width != w; i++)
		{
			tap(Emu.UP);
		}
		tap(Emu.RIGHT);
		for (int i = 0; i < 5 && Board.height != h; i++)
		{
			tap(Emu.UP);
		}
		tap(Emu.SELECT);
		assertTrue("editing", Emu.until(600, () -> GameCanvas.currentState == 21 && GameCanvas.currentMode == 1));
	}

	// Types the generated puzzle's clues over the editor's first grid (border sums only).
	private void enterPuzzle()
	{
		for (int cell = 1; cell < 36; cell++)
		{
			// Cell 0 and clues that already hold the right sums are skipped; the first grid
			// already has its border clues.
			if (solution[cell] == 0 && (Board.cellFlags[cell] != 2 || Board.cellValue[cell] != clues[cell]))
			{
				moveTo(cell % 6, cell / 6);
				if (clues[cell] == 0)
				{
					tap('*');
				}
				else
				{
					typeSums(clues[cell]);
				}
			}
		}
	}

	// '#', then the down sum (skipped with '#' if 0), then the across sum (ended with '#' if 0)
	private void typeSums(int value)
	{
		// Low byte down, high byte across, each typed as two digits: 17 is '1' then '7'.
		int[] sums = {value & 255, value >> 8};
		tap('#');
		for (int sum : sums)
		{
			if (sum == 0)
			{
				tap('#');
			}
			else
			{
				tap('0' + sum / 10);
				tap('0' + sum % 10);
			}
		}
		// The cell under the cursor must now hold both sums.
		assertEquals(value, Board.cellValue[GameCanvas.cursorY * Board.width + GameCanvas.cursorX]);
	}

	// Arrows, held (Emu.press): the cursor moves on a held key, then slides.
	private void moveTo(int x, int y)
	{
		for (int i = 0; i < 40 && (GameCanvas.cursorX != x || GameCanvas.cursorY != y); i++)
		{
			// Adding the size before the modulo keeps the distance positive when the target lies
			// to the left or above; up to half the size goes right or down, and beyond that goes
			// the other way with wrap.
			int dx = (x - GameCanvas.cursorX + Board.width) % Board.width;
			int dy = (y - GameCanvas.cursorY + Board.height) % Board.height;
			Emu.press(dx == 0 ? (dy <= Board.height / 2 ? Emu.DOWN : Emu.UP) : dx <= Board.width / 2 ? Emu.RIGHT : Emu.LEFT);
			// After each press, wait until the board is back in mode 1 before reading the cursor.
			Emu.until(20, () -> GameCanvas.currentMode == 1);
		}
		assertEquals(x + "," + y, y * Board.width + x, GameCanvas.cursorY * Board.width + GameCanvas.cursorX);
	}

	// The left soft key and yes to the question: the check starts.
	private void ask()
	{
		tap(Emu.SOFT_LEFT);
		Emu.until(20, () -> GameCanvas.currentMode == 64);
		// Select is pressed until the question closes, at most 10 times.
		for (int i = 0; i < 10 && GameCanvas.currentMode == 64; i++)
		{
			tap(Emu.SELECT);
		}
	}

	// Returns resultCode of the check (mode 256).
	private int check()
	{
		ask();
		assertTrue("checked", Emu.until(3000, () -> GameCanvas.currentMode == 256));
		return GameCanvas.resultCode;
	}

	// OK to the result, every page of it
	private void confirm()
	{
		for (int i = 0; i < 10 && GameCanvas.currentMode == 256; i++)
		{
			tap(Emu.SELECT);
		}
	}

	// Back to the main menu from where a test stopped: No to the closing question, or the pause
	// menu's Main menu (row 3 while editing, which hides Hints and Restart) and yes.
	private void leave()
	{
		for (int i = 0; i < 40 && GameCanvas.currentState != 18; i++)
		{
			int s = GameCanvas.currentState;
			int m = s == 21 ? GameCanvas.currentMode : 0;
			int item = c.itemBase + c.cursor;
			int main = GameCanvas.difficulty == 6 ? 85 : 83;
			Emu.press(s == 42 || m == 64 || m == 128 ? Emu.SOFT_LEFT : m == 1 ? Emu.SOFT_RIGHT : m == 512 ? '5'
					: s != 27 || item == main ? Emu.SELECT : item > 100 ? Emu.SOFT_RIGHT : Emu.DOWN);
			Emu.frames(8);
		}
	}

	// A key pressed and released at once (Emu.press holds it two frames). The emulator's event thread
	// takes both; a frame, on that thread too, reads them (releasedKeys back to 0) and then ends.
	private static void tap(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		serially();
		// The frame sets releasedKeys back to 0 once it has read the keys; the wait is capped at
		// 5000 sleeps of 1 ms.
		for (int i = 0; i < 5000 && GameCanvas.releasedKeys != 0; i++)
		{
			Emu.sleep(1);
		}
		// A second round trip makes sure the frame that read the keys has ended.
		serially();
	}

	// Waits until the event thread has run what was queued on it before.
	private static void serially()
	{
		AtomicBoolean ran = new AtomicBoolean();
		// callSerially runs after the events already queued, so ran being set means they have all
		// been handled.
		Display.getDisplay(GloftPKKR.instance).callSerially(() -> ran.set(true));
		for (int i = 0; i < 5000 && !ran.get(); i++)
		{
			Emu.sleep(1);
		}
	}
}
