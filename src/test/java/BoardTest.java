/*
 * Tests the static puzzle model through the arrays it shares. Before each test, setUp resets a 4 x
 * 3 board, copies the fixed solution into cellTarget and lets setCells derive flags, clue sums and
 * words from it. Tests then call setCell with an action code and read back cellFlags, cellValue,
 * cellInput, marks and the counters. The codes seen are 0, 4 and 5 in the editor test, 1 for
 * notes, 2 for a player digit and 3 for a reveal or a fixed digit. The undo and save tests go
 * through a GameCanvas, which needs the device set in setUpClass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// The puzzle model: building a board from a solution, the effect of each action, the digit
// combinations, and (through GameCanvas) undo and the save round trip.
public class BoardTest
{
	// 4 x 3, row-major; 0 = clue. Words: down 5+9 = 4, 6+10 = 3, 7+11 = 6; across 5+6+7 = 7,
	// 9+10+11 = 6.
	static final byte[] SOLUTION = {
		0, 0, 0, 0,
		0, 1, 2, 4,
		0, 3, 1, 2};

	@BeforeClass
	public static void setUpClass()
	{
		// Runs once for the class; disposeKeepsSizeAndBitTable shows flags[q] == 1 << q, the digit
		// bit table the combination tests decode with.
		Board.init();
		// a bare device is enough to make a GameCanvas; keep the emulator's if one runs already
		if (DeviceFactory.getDevice() == null)
		{
			DeviceFactory.setDevice(new J2SEDevice());
		}
	}

	@Before
	public void setUp()
	{
		// reset sizes the cell arrays from width and height, so both are set first; the copy below
		// needs cellTarget to hold 12 cells.
		Board.width = 4;
		Board.height = 3;
		Board.reset();
		System.arraycopy(SOLUTION, 0, Board.cellTarget, 0, SOLUTION.length);
		// as the restore does: the argument is Board's own array
		Board.setCells(Board.cellTarget);
		// undoThroughApplyCellPutsBackTheCell turns this static flag on, so it is cleared here
		// before every test.
		GameCanvas.controlFlags[1] = false;
	}

	/**
	 * Turns a cell index into (x, y) for width 4 and enters it as a player digit (action 2); cell
	 * 9 gives (1, 2), and value 0 empties the cell.
	 */
	static void digit(int cell, int value)
	{
		Board.setCell(cell % 4, cell / 4, value, 2);
	}

	@Test
	public void setCellsBuildsClueSumsAndWordsFromTheSolution()
	{
		// Flag 2 marks a clue: the top row and column 0 of rows 1 and 2, exactly the zeros of
		// SOLUTION.
		assertArrayEquals(new byte[] {2, 2, 2, 2, 2, 0, 0, 0, 2, 0, 0, 0}, Board.cellFlags);
		// The down sum sits in the low byte and the across sum in the high byte: cell 1 holds 4 (1
		// + 3 down), cell 4 holds 7 << 8 (1 + 2 + 4 across).
		assertArrayEquals(new short[] {0, 4, 3, 6, 7 << 8, 0, 0, 0, 6 << 8, 0, 0, 0}, Board.cellValue);
		assertArrayEquals(SOLUTION, Board.cellTarget);
		assertArrayEquals(new byte[12], Board.cellInput);
		assertEquals(12, Board.cellCount);
		assertEquals(6, Board.whiteCellCount);
		assertEquals(6, Board.unsolvedCount);
		assertEquals(0, Board.markCount);
		// Three down words and two across; acrossLine and downLine give both a white cell and its
		// clue the same word index.
		assertEquals(5, Board.lines.length);
		int across = Board.acrossLine[6];
		assertArrayEquals(new byte[] {5, 6, 7}, Board.lines[across]);
		assertEquals(7, Board.lineSums[across]);
		assertEquals(4, Board.lineClues[across]);
		assertEquals(across, Board.acrossLine[4]);
		int down = Board.downLine[10];
		assertArrayEquals(new byte[] {6, 10}, Board.lines[down]);
		assertEquals(3, Board.lineSums[down]);
		assertEquals(down, Board.downLine[2]);
		// After setCells, pendingCount equals cellCount.
		assertEquals(12, Board.pendingCount);
	}

	@Test
	public void setCellsAcceptsAnAllClueGrid()
	{
		// An all-zero solution makes every cell a clue with no sums, so no word exists.
		Board.setCells(new byte[12]);
		for (int i = 0; i < 12; i++)
		{
			assertEquals(2, Board.cellFlags[i]);
			assertEquals(0, Board.cellValue[i]);
		}
		assertEquals(0, Board.lines.length);
		assertEquals(0, Board.whiteCellCount);
	}

	@Test
	public void rightDigitLowersStateWithoutErrorBit()
	{
		digit(5, 1);
		assertEquals(1, Board.cellInput[5]);
		// 0 is what makes the canvas play the "right" sound
		assertEquals(0, Board.cellFlags[5]);
		assertEquals(5, Board.unsolvedCount);
	}

	@Test
	public void wrongDigitIsAnErrorOnlyOnceItsWordIsFull()
	{
		// Cell 9 alone stays at 0, as its down word still has an empty cell, and unsolvedCount
		// stays 6 because 2 is not the answer.
		digit(9, 2);
		assertEquals(0, Board.cellFlags[9]);
		assertEquals(6, Board.unsolvedCount);
		// 1 + 2 fills the down word of sum 4
		digit(5, 1);
		assertEquals((byte) 0x80, Board.cellFlags[9]);
		assertEquals((byte) 0x80, Board.cellFlags[5]);
		assertFalse(Board.lineDone[Board.downLine[5]]);
		// 1 + 3 now makes 4, so both error bits drop and the word is done.
		digit(9, 3);
		assertEquals(0, Board.cellFlags[9]);
		assertEquals(0, Board.cellFlags[5]);
		assertTrue(Board.lineDone[Board.downLine[5]]);
	}

	@Test
	public void repeatedDigitInAWordIsAnError()
	{
		digit(5, 2);
		digit(6, 2);
		assertEquals((byte) 0x80, Board.cellFlags[5]);
		assertEquals((byte) 0x80, Board.cellFlags[6]);
		// Zeroed so the 2 checked below counts only what clearing cell 6 queued.
		Board.pendingCount = 0;
		digit(6, 0);
		assertEquals(0, Board.cellFlags[5]);
		assertEquals(2, Board.pendingCount);
	}

	@Test
	public void notesEmptyTheCellAndValueZeroMakesItPlain()
	{
		digit(6, 2);
		// Action 1 stores 0x0021 in cellValue as given, empties the digit and makes the cell
		// unsolved again.
		Board.setCell(2, 1, 0x0021, 1);
		assertEquals(1, Board.cellFlags[6]);
		assertEquals(0x0021, Board.cellValue[6]);
		assertEquals(0, Board.cellInput[6]);
		assertEquals(6, Board.unsolvedCount);
		Board.setCell(2, 1, 0, 1);
		assertEquals(0, Board.cellFlags[6]);
		assertEquals(0, Board.cellValue[6]);
	}

	@Test
	public void revealFixesTheDigitAndMarksIt()
	{
		Board.setCell(2, 1, 2, 3);
		assertEquals(3, Board.cellFlags[6]);
		assertEquals(2, Board.cellInput[6]);
		assertEquals(1, Board.marks[6]);
		assertEquals(1, Board.markCount);
		assertEquals(5, Board.unsolvedCount);
		// a wrong fixed digit (undo of a checked cell) is kind 4 and not marked
		Board.setCell(3, 1, 9, 3);
		assertEquals(4, Board.cellFlags[7]);
		assertEquals(0, Board.marks[7]);
		assertEquals(1, Board.markCount);
		// a player digit over a reveal drops the mark
		digit(6, 5);
		assertEquals(0, Board.marks[6]);
		assertEquals(0, Board.markCount);
	}

	@Test
	public void refreshPutsMarkedCellsBackAfterARestart()
	{
		Board.setCell(2, 1, 2, 3);
		digit(5, 1);
		// the restart clears every white cell with digit 0, which keeps the marks
		for (int i = 5; i < 12; i++)
		{
			if (i != 8)
			{
				digit(i, 0);
			}
		}
		assertEquals(0, Board.cellInput[6]);
		// The second call still leaves markCount at 1, so a repeated refresh counts no mark twice;
		// only the restored cell 6 leaves unsolvedCount at 5.
		Board.refresh();
		Board.refresh();
		assertEquals(2, Board.cellInput[6]);
		assertEquals(3, Board.cellFlags[6]);
		assertEquals(0, Board.cellInput[5]);
		assertEquals(1, Board.markCount);
		assertEquals(5, Board.unsolvedCount);
	}

	@Test
	public void refreshTakesFixedCorrectCellsAsMarks()
	{
		digit(7, 4);
		// Set by hand, flag 3 with the right digit makes refresh take cell 7 as a mark though no
		// reveal placed it.
		Board.cellFlags[7] = 3;
		Board.refresh();
		assertEquals(1, Board.marks[7]);
		assertEquals(1, Board.markCount);
	}

	@Test
	public void lastRightDigitSolvesAndTheSweepFixesEveryCell()
	{
		for (int i = 5; i < 12; i++)
		{
			if (i != 8)
			{
				digit(i, SOLUTION[i]);
			}
		}
		assertEquals(0, Board.unsolvedCount);
		for (int w = 0; w < Board.lines.length; w++)
		{
			assertTrue(Board.lineDone[w]);
		}
		for (int i = 5; i < 12; i++)
		{
			if (i != 8)
			{
				// Value -1 with action 3 is the sweep: on the solved board each white cell becomes
				// kind 3.
				Board.setCell(i % 4, i / 4, -1, 3);
				assertEquals(3, Board.cellFlags[i]);
			}
		}
		assertEquals(0, Board.unsolvedCount);
	}

	@Test
	public void sweepOnAnUnsolvedBoardKeepsStateAndEmptyCells()
	{
		digit(5, 1);
		digit(6, 7);
		Board.setCell(1, 2, 0x0021, 1);
		// Forcing 0 lets the sweep run on an unsolved board: the right 1 in cell 5 becomes 3, the
		// wrong 7 in cell 6 (answer 2) becomes 4, empty cell 7 stays 0 and noted cell 9 keeps its
		// notes.
		Board.unsolvedCount = 0;
		for (int i = 5; i < 12; i++)
		{
			Board.setCell(i % 4, i / 4, -1, 3);
		}
		assertEquals(0, Board.unsolvedCount);
		assertEquals(3, Board.cellFlags[5]);
		assertEquals(4, Board.cellFlags[6]);
		assertEquals(0, Board.cellFlags[7]);
		assertEquals(1, Board.cellFlags[9]);
		assertEquals(0x0021, Board.cellValue[9]);
	}

	@Test
	public void hintIsTheFirstEmptyCellWithOneCandidate()
	{
		// cell 5: across {1,2,4} and down {1,3} leave only 1
		assertEquals(5, Board.hintCell);
		digit(5, 1);
		// cell 6: across {2,4} and down {1,2} leave only 2
		assertEquals(6, Board.hintCell);
	}

	@Test
	public void editorActionsSetClueAndSumErrorsWithoutTouchingState()
	{
		Board.width = 6;
		Board.height = 6;
		Board.reset();
		assertEquals(36, Board.unsolvedCount);
		// Action 0 sets clue sum 17, 4 adds bit 0x20 and 5 adds 0x40; setting the sum again clears
		// both, and unsolvedCount stays 36 throughout.
		Board.setCell(2, 0, 17, 0);
		Board.setCell(2, 0, 0, 4);
		assertEquals(2 | 0x20, Board.cellFlags[2]);
		Board.setCell(2, 0, 0, 5);
		assertEquals(2 | 0x60, Board.cellFlags[2]);
		assertEquals(17, Board.cellValue[2]);
		Board.setCell(2, 0, 17, 0);
		assertEquals(2, Board.cellFlags[2]);
		assertEquals(36, Board.unsolvedCount);
	}

	@Test
	public void redrawQueueAndFlashList()
	{
		Board.pendingCount = 0;
		Board.queueRedraw(7);
		// A cell already queued is not queued again.
		Board.queueRedraw(7);
		assertEquals(1, Board.pendingCount);
		Board.animEntries[0] = 5;
		Board.animEntries[1] = 3;
		Board.animEntries[2] = 6;
		Board.animEntries[3] = 9;
		// Entries go in pairs, so two flashes fill slots 0 to 3; index 2 matches no flash and
		// changes nothing, while removing flash 0 moves the pair {6, 9} down.
		Board.flashCount = 2;
		Board.removeAnimation(2);
		assertEquals(2, Board.flashCount);
		Board.removeAnimation(0);
		assertEquals(1, Board.flashCount);
		assertEquals(6, Board.animEntries[0]);
		assertEquals(9, Board.animEntries[1]);
	}

	@Test
	public void disposeKeepsSizeAndBitTable()
	{
		// The save test relies on this, calling reset after dispose on the same 4 x 3 size.
		Board.dispose();
		assertEquals(4, Board.width);
		assertEquals(3, Board.height);
		assertEquals(1 << 9, Board.flags[9]);
	}

	@Test
	public void combinationsListEveryDigitSet()
	{
		// Each set is a mask of flags[q] bits: 3 in two cells is only {1, 2}, and 45 in nine is
		// every digit, 0x3fe.
		assertArrayEquals(new short[] {1 << 1 | 1 << 2}, Board.combinationsOf(3, 2));
		assertArrayEquals(new short[] {1 << 8 | 1 << 9}, Board.combinationsOf(17, 2));
		assertArrayEquals(new short[] {0x3fe}, Board.combinationsOf(45, 9));
		// 10 in two cells: 1+9, 2+8, 3+7, 4+6, as 5+5 repeats; 15 in three gives eight sets, from
		// 1+5+9 to 4+5+6.
		assertEquals(4, Board.countCombinations(10, 2));
		assertEquals(8, Board.countCombinations(15, 3));
		short[] sets = Board.combinationsOf(10, 2);
		for (int k = 0; k < sets.length; k++)
		{
			int sum = 0;
			int length = 0;
			for (int q = 1; q <= 9; q++)
			{
				if ((sets[k] & Board.flags[q]) != 0)
				{
					sum += q;
					length++;
				}
			}
			assertEquals(10, sum);
			assertEquals(2, length);
		}
	}

	@Test
	public void combinationsAreEmptyWhenNoSetFits()
	{
		// Zero for a sum no distinct digits reach (2 in two cells, more than 45), for zero cells
		// and for a zero sum.
		assertEquals(0, Board.countCombinations(2, 2));
		assertEquals(0, Board.countCombinations(5, 0));
		assertEquals(0, Board.countCombinations(0, 3));
		assertEquals(0, Board.countCombinations(46, 9));
		assertEquals(0, Board.countCombinations(99, 2));
	}

	@Test
	public void undoThroughApplyCellPutsBackTheCell()
	{
		GameCanvas canvas = new GameCanvas();
		GameCanvas.controlFlags[1] = true;
		canvas.applyCell(2, 1, 0x0021, 1);
		canvas.applyCell(2, 1, 2, 2);
		assertEquals(5, Board.unsolvedCount);
		// the left soft key replays what applyCell recorded
		canvas.applyCell(canvas.undoX, canvas.undoY, canvas.undoValue, canvas.undoAction);
		assertEquals(1, Board.cellFlags[6]);
		assertEquals(0x0021, Board.cellValue[6]);
		assertEquals(6, Board.unsolvedCount);
		canvas.applyCell(1, 2, 7, 3);
		canvas.applyCell(1, 2, 3, 2);
		canvas.applyCell(canvas.undoX, canvas.undoY, canvas.undoValue, canvas.undoAction);
		assertEquals(4, Board.cellFlags[9]);
		assertEquals(7, Board.cellInput[9]);
	}

	@Test
	public void saveAndRestoreGiveBackTheGameInProgress()
	{
		GameCanvas canvas = new GameCanvas();
		GameCanvas.difficulty = 1;
		GameCanvas.sizeIndex = 0;
		GameCanvas.editorMode = false;
		canvas.applyCell(2, 1, 2, 3);
		canvas.applyCell(1, 1, 1, 2);
		canvas.applyCell(3, 1, 9, 2);
		canvas.applyCell(1, 2, 0x0021, 1);
		canvas.applyCell(2, 2, 5, 3);
		// A known time and white-cell count, so the round trip can be checked on them.
		GameCanvas.elapsedMillis = 83000L;
		canvas.whiteCellCount = Board.whiteCellCount;
		byte[] flags = (byte[]) Board.cellFlags.clone();
		short[] values = (short[]) Board.cellValue.clone();
		byte[] inputs = (byte[]) Board.cellInput.clone();
		int state = Board.unsolvedCount;
		int collected = canvas.correctCount;
		byte[] record = new byte[991];
		canvas.saveState(record, 2);

		// Clearing these makes the values checked below come from the record, not from leftover
		// state.
		Board.dispose();
		GameCanvas.difficulty = 0;
		canvas.correctCount = 0;
		GameCanvas.elapsedMillis = 0L;
		// the load path of the game setup
		Board.reset();
		canvas.restoreFromBytes(record, 2);
		// Only outside the editor and with marks does the load path refresh, which puts the
		// revealed cell 6 back as the single mark.
		if (!GameCanvas.editorMode && Board.markCount > 0)
		{
			Board.refresh();
		}
		assertEquals(1, GameCanvas.difficulty);
		assertArrayEquals(SOLUTION, Board.cellTarget);
		assertArrayEquals(flags, Board.cellFlags);
		assertArrayEquals(values, Board.cellValue);
		assertArrayEquals(inputs, Board.cellInput);
		assertEquals(state, Board.unsolvedCount);
		assertEquals(1, Board.markCount);
		assertEquals(1, Board.marks[6]);
		assertEquals(collected, canvas.correctCount);
		assertEquals(6, canvas.whiteCellCount);
		assertEquals(83000L, GameCanvas.elapsedMillis);
	}
}
