import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Issues 5 and 10 (point 2): a new 6x6 Hard puzzle from the main menu (size, difficulty, the
// overwrite question while a game is saved) played to its end with keys: arrows, digits, 0, notes (#),
// undo (left soft key), the combinations panel (*), the error bit; the clock, the win (mode 512), the
// results, the statistics of Hard 6x6 (slot 2), and back to the main menu.
public class PlayTest
{
	private GameCanvas c;
	private int w;

	@Test
	public void puzzlePlayedToItsEnd() throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		newGame(false);
		assertTrue("the started game is saved", GameCanvas.hasSavedGame);
		// pause menu, "Main menu" (item 85), yes
		Emu.press(Emu.SOFT_RIGHT);
		waitState(27, 100);
		// At most ten presses; the loop stops as soon as item 85 is under the cursor.
		for (int i = 0; i < 10 && c.itemBase + c.cursor != 85; i++)
		{
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.SELECT);
		// The first select picks "Main menu", the second answers yes.
		Emu.press(Emu.SELECT);
		waitState(18, 600);
		assertEquals("the main menu offers to continue", 2, c.itemBase);
		newGame(true);
		// Both newGame calls count: the game left for the main menu and the one started over it.
		assertEquals("games started on Hard 6x6", 2, c.gamesStarted[2]);

		w = Board.width;
		int white = Board.whiteCellCount;
		long start = GameCanvas.elapsedMillis;
		// a, b: empty cells of an across word; both of a's words have an empty cell more and no d (b's digit)
		int a = -1, b = -1, d = 0;
		// Cells are searched by index, so a is the first empty cell that has such a partner b.
		for (int i = 0; i < w * w && a < 0; i++)
		{
			for (int j = 0; empty(i) && j < w * w && a < 0; j++)
			{
				d = Board.cellTarget[j];
				// The extra empty cell in each of a's words keeps them unfilled after both digits,
				// so only the repeat can raise the error bit, never a wrong sum.
				if (j != i && empty(j) && Board.acrossLine[j] == Board.acrossLine[i] && !has(i, w, d, j) && !has(i, 1, d, j))
				{
					a = i;
					b = j;
				}
			}
		}
		assertTrue("two empty cells in a word", a >= 0);
		to(a);
		type(d);
		assertEquals("a wrong digit alone is no error", 0, Board.cellFlags[a] & 0x80);
		to(b);
		type(d);
		assertTrue("a digit twice in a word is, on both", (Board.cellFlags[a] & Board.cellFlags[b] & 0x80) != 0);
		to(a);
		type(0);
		assertEquals("0 clears", 0, Board.cellInput[a]);
		assertEquals("no error left", 0, (Board.cellFlags[a] | Board.cellFlags[b]) & 0x80);
		// the combinations panel lists the digit sets of the cell's two words
		Emu.press('*');
		waitMode(16);
		assertArrayEquals("across combinations", combinations(a, 1), c.acrossCombos);
		assertArrayEquals("down combinations", combinations(a, w), c.downCombos);
		Emu.press('*');
		waitMode(1);
		// notes: '#', 2, 4, '#' fills note slots 0 and 1; undo of the digit typed over them brings them back
		Emu.press('#');
		type(2);
		type(4);
		Emu.press('#');
		// 0x142 is flags kind 1 with the notes a nibble each: 2 in the low nibble, 4 in the one
		// above.
		assertEquals("notes", 0x142, (Board.cellFlags[a] & 15) << 8 | Board.cellValue[a]);
		// Typing the solution over the notes means the undo below has to restore the notes, not
		// just clear a digit.
		type(Board.cellTarget[a]);
		Emu.press(Emu.SOFT_LEFT);
		waitMode(1);
		assertEquals("undo brings the notes back", 0x142, (Board.cellFlags[a] & 15) << 8 | Board.cellValue[a]);
		// every cell but the last gets its digit
		int last = -1;
		// Each cell found is filled only when the next one turns up, so the last non-clue cell
		// still wrong stays open; cell a, emptied by the undo, is among them.
		for (int i = 0; i < w * w; i++)
		{
			if ((Board.cellFlags[i] & 15) != 2 && Board.cellInput[i] != Board.cellTarget[i])
			{
				if (last >= 0)
				{
					to(last);
					type(Board.cellTarget[last]);
				}
				last = i;
			}
		}
		// the last cell: a wrong digit that repeats none leaves both its words full with a wrong sum
		int e = Board.cellTarget[last] % 9 + 1;
		// e starts at target % 9 + 1, which differs from the target and stays in 1..9 (target 9
		// gives 1); the loop then takes the largest digit that is not the target and is in neither
		// word.
		for (int k = 1; k <= 9; k++)
		{
			e = k != Board.cellTarget[last] && !has(last, 1, k, -1) && !has(last, w, k, -1) ? k : e;
		}
		to(last);
		type(e);
		// word(last, 1, w) lists the down word's cells, then the across word's.
		for (int k : word(last, 1, w))
		{
			assertTrue("full word, wrong sum: error at " + k, Board.cellFlags[k] == 3 || Board.cellFlags[k] < 0);
		}
		assertEquals("one wrong cell", 1, Board.unsolvedCount);
		Emu.press(Emu.SOFT_LEFT);
		waitMode(1);
		assertEquals("undo empties the cell", 0, Board.cellInput[last]);
		assertTrue("the clock runs", GameCanvas.elapsedMillis > start + 1000);
		type(Board.cellTarget[last]);
		assertEquals("solved", 0, Board.unsolvedCount);
		waitMode(512);
		int seconds = (int) (GameCanvas.elapsedMillis / 1000);
		Emu.frames(20);
		assertEquals("the clock stops", seconds, (int) (GameCanvas.elapsedMillis / 1000));
		for (int i = 0; i < w * w; i++)
		{
			assertTrue("cell " + i + " fixed", Board.cellFlags[i] == 2 || Board.cellFlags[i] == 3);
		}
		// results: time, hints used, accuracy (the first digits of a and last were wrong)
		int percent = (white - 2) * 100 / white;
		Emu.press('5');
		waitState(36, 100);
		// The results fields are separated by runs of '^', and the 0 is the hints used; percent is
		// floored by integer division, e.g. 20 white cells give 18 * 100 / 20 = 90.
		assertEquals("results", "^^" + c.formatTime(seconds) + "^^^^0^^^^" + percent + "%", c.infoText);
		assertEquals("wins", 1, c.clearCounts[2]);
		assertEquals("best time", seconds, c.bestTimeSec[2]);
		assertEquals("accuracy", percent, c.avgPercent[2]);
		assertFalse("a solved game is not saved to continue", GameCanvas.hasSavedGame);
		okUntil(42);
		Emu.press(Emu.SOFT_LEFT); // no new puzzle
		waitState(18, 600);
		// Without a saved game the menu starts one item later, at 3 instead of 2.
		assertEquals("no continue item", 3, c.itemBase);
	}

	// Play, 6x6, Hard from the main menu; with a game saved, "no" to the overwrite question, then yes
	private void newGame(boolean saved)
	{
		// Items 3, 18 and 24 are Play, 6x6 and Hard in turn.
		menu(3);
		menu(18);
		menu(24);
		if (saved)
		{
			assertEquals("the overwrite question", 14, c.menuId);
			// The left soft key answers no and leaves the cursor on Hard, so select asks again and
			// the second select answers yes.
			Emu.press(Emu.SOFT_LEFT);
			Emu.frames(4);
			assertEquals("no: back to the difficulties", 24, c.itemBase + c.cursor);
			Emu.press(Emu.SELECT);
			Emu.frames(4);
			assertEquals(14, c.menuId);
			Emu.press(Emu.SELECT);
		}
		waitState(39, 1500);
		assertEquals("6x6", 6, Board.width);
		assertEquals("Hard", 2, GameCanvas.difficulty);
		okUntil(21);
		waitMode(1);
	}

	// OK through the pages of the text boxes (new puzzle 39, results 36, an award 48) until the state
	private void okUntil(int state)
	{
		// At most 200 frames; select is pressed only on the text boxes, so no other screen takes a
		// stray press.
		for (int i = 0; i < 200 && GameCanvas.currentState != state; i++)
		{
			int s = GameCanvas.currentState;
			if (s == 36 || s == 39 || s == 48)
			{
				Emu.press(Emu.SELECT);
			}
			Emu.frames(1);
		}
		assertEquals("state, seen " + Emu.states, state, GameCanvas.currentState);
	}

	// turns the carousel to the item and selects it
	private void menu(int item)
	{
		Emu.turnTo(item);
		int id = c.menuId;
		// Select is repeated, up to five times, until the menu changes or the main menu state is
		// left.
		for (int i = 0; i < 5 && c.menuId == id && GameCanvas.currentState == 18; i++)
		{
			Emu.press(Emu.SELECT); // a press in the menu's first frames goes unseen
			Emu.frames(8);
		}
	}

	// moves the cursor with the arrows the short way round (it wraps, and stops on clues too)
	private void to(int cell)
	{
		for (int i = 0; i < 60 && GameCanvas.cursorY * w + GameCanvas.cursorX != cell; i++)
		{
			// Distances are taken modulo w: with w = 6, going from row 5 to row 0 gives dy = 1,
			// and one press down wraps round. Rows are done before columns.
			int dx = (cell % w - GameCanvas.cursorX + w) % w;
			int dy = (cell / w - GameCanvas.cursorY + w) % w;
			Emu.press(dy != 0 ? (dy <= w / 2 ? Emu.DOWN : Emu.UP) : (dx <= w / 2 ? Emu.RIGHT : Emu.LEFT));
			waitMode(1);
		}
		assertEquals("cursor", cell, GameCanvas.cursorY * w + GameCanvas.cursorX);
	}

	private void type(int digit)
	{
		// '0' + digit is the key code of the digit's character; 0 gives '0', which clears.
		Emu.press('0' + digit);
	}

	private boolean empty(int i)
	{
		// Flags 0 and no input: not a clue, no notes, no digit.
		return Board.cellFlags[i] == 0 && Board.cellInput[i] == 0;
	}

	// digit is in the word of cell i (step 1 across, w down), or (j >= 0) none of it but i, j is empty
	private boolean has(int i, int step, int digit, int j)
	{
		// With j < 0 only the digit counts; otherwise the word must also hold an empty cell other
		// than i and j, or it counts as having the digit.
		boolean open = j < 0;
		for (int k : word(i, step, 0))
		{
			open |= k != i && k != j && empty(k);
			if (Board.cellInput[k] == digit)
			{
				return true;
			}
		}
		return !open;
	}

	// the cells of the word of white cell i, walked from its clue; with down != 0 its down word too
	private int[] word(int i, int step, int down)
	{
		int clue = i;
		// Walks back to the clue (kind 2); if no clue lies before i in that direction, the index
		// runs below 0.
		while ((Board.cellFlags[clue] & 15) != 2)
		{
			clue -= step;
		}
		int[] cells = down != 0 ? word(i, down, 0) : new int[0];
		// Across words stop at the row's end (k % w == 0), down words at the board's end, and both
		// stop at the next clue.
		for (int k = clue + step; k < w * w && (step != 1 || k % w != 0) && (Board.cellFlags[k] & 15) != 2; k += step)
		{
			cells = Arrays.copyOf(cells, cells.length + 1);
			cells[cells.length - 1] = k;
		}
		return cells;
	}

	// the digit sets of the word's clue sum and length; the solution's set is one of them
	private short[] combinations(int i, int step)
	{
		int[] cells = word(i, step, 0);
		// The clue cell holds the across sum in its high byte and the down sum in its low byte.
		short clue = Board.cellValue[cells[0] - step];
		int set = 0;
		for (int k : cells)
		{
			// Bit d stands for digit d: digits 1 and 3 make 0b1010 = 10, the form the sets from
			// combinationsOf are compared in.
			set |= 1 << Board.cellTarget[k];
		}
		short[] sets = Board.combinationsOf(step == 1 ? clue >> 8 : clue & 255, cells.length);
		int found = 0;
		for (short s : sets)
		{
			found += s == set ? 1 : 0;
		}
		assertEquals("the solution's digits are one combination", 1, found);
		return sets;
	}

	private void waitState(int state, int frames)
	{
		Emu.until(frames, () -> GameCanvas.currentState == state);
		assertEquals("state, seen " + Emu.states, state, GameCanvas.currentState);
	}

	private void waitMode(int mode)
	{
		Emu.until(300, () -> GameCanvas.currentMode == mode);
		assertEquals("mode", mode, GameCanvas.currentMode);
	}
}
