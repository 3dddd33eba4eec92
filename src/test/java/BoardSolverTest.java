import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Board's generator (every size and hardness, and the tutorial's puzzle) and its step-by-step solver.
public class BoardSolverTest
{
	@BeforeClass
	public static void setUpClass()
	{
		Board.init();
	}

	@After
	public void tearDown()
	{
		// generate reads these statics, so they are put back to 0 after each test; otherwise the
		// tutorial's difficulty 3 would carry into the next test.
		GameCanvas.difficulty = 0;
		GameCanvas.sizeIndex = 0;
	}

	// Sets the solver up on the board's clues as the editor does (GameCanvas.updateMode, mode 128):
	// the sums by ascending clue, down before across.
	static void prepare()
	{
		byte[] clueMask = new byte[Board.cellCount];
		byte[] clueSums = new byte[Board.cellCount];
		int k = 0;
		for (int c = 0; c < Board.cellCount; c++)
		{
			// Only the low four bits tell a clue (2). The editor's sum error bits above them
			// (0x20, 0x40) are masked off, so a clue with a marked sum still counts as a clue.
			clueMask[c] = (byte) ((Board.cellFlags[c] & 15) == 2 ? 1 : 0);
			// The low byte is the down sum and the high byte the across sum. A clue with no word
			// in a direction adds nothing, so k counts only the sums that exist.
			if ((Board.cellValue[c] & 255) != 0)
			{
				clueSums[k++] = (byte) Board.cellValue[c];
			}
			if (Board.cellValue[c] >> 8 != 0)
			{
				clueSums[k++] = (byte) (Board.cellValue[c] >> 8);
			}
		}
		Board.prepareSolver(clueMask, clueSums);
	}

	// Runs the prepared solver to its end; returns solutionCount.
	static int run()
	{
		if (Board.isSearching())
		{
			// stepOnce returns true once the search has ended. If isSearching is already false,
			// prepareSolver has settled the puzzle without a search (an impossible sum).
			while (!Board.stepOnce())
			{
			}
		}
		return Board.solutionCount;
	}

	// The sum of the word after clue c going by step (1 across, width down), after checking that it
	// has no cell or 2 and more, and no digit twice.
	static int word(byte[] solution, int c, int step)
	{
		int sum = 0;
		int length = 0;
		int seen = 0;
		// The word ends at the end of the grid or at the next clue (0). Going across, it also ends
		// where it would wrap into the next row (d % width == 0).
		for (int d = c + step; d < solution.length && solution[d] != 0 && (step != 1 || d % Board.width != 0); d += step)
		{
			// One bit per digit 1..9; a digit seen twice fails here.
			assertEquals(0, seen & 1 << solution[d]);
			seen |= 1 << solution[d];
			sum += solution[d];
			length++;
		}
		// A one-cell word is not allowed. Length 0 (no word) gives sum 0, which matches a clue
		// byte of 0.
		assertTrue(length != 1);
		return sum;
	}

	@Test
	public void everySizeAndHardnessGivesAValidPuzzleWithOneSolution()
	{
		for (int size = 0; size < 3; size++)
		{
			for (int hard = 0; hard < 3; hard++)
			{
				for (int run = 0; run < 3; run++)
				{
					GameCanvas.sizeIndex = size;
					GameCanvas.difficulty = hard;
					Board.generate();
					// Sizes 0, 1 and 2 give 6 x 6, 8 x 8 and 10 x 10.
					int n = 6 + 2 * size;
					assertEquals(n, Board.width);
					assertEquals(n, Board.height);
					assertEquals(n * n, Board.cellCount);
					byte[] solution = (byte[]) Board.cellTarget.clone();
					int whites = 0;
					for (int c = 0; c < n * n; c++)
					{
						boolean clue = Board.cellFlags[c] == 2;
						assertEquals(clue, solution[c] == 0);
						// Row 0 (c < n) and column 0 (c % n == 0) hold only clues, so every white
						// cell has a clue somewhere above it and to its left.
						assertTrue(clue || c >= n && c % n != 0);
						if (clue)
						{
							assertEquals(word(solution, c, n), Board.cellValue[c] & 255);
							assertEquals(word(solution, c, 1), Board.cellValue[c] >> 8);
						}
						else
						{
							assertTrue(solution[c] >= 1 && solution[c] <= 9);
							whites++;
						}
					}
					assertEquals(whites, Board.whiteCellCount);
					assertEquals(whites, Board.unsolvedCount);
					prepare();
					// The solver writes the solution it finds into cellTarget, so the check below
					// compares it with the generator's grid.
					assertEquals(1, run());
					assertArrayEquals(solution, Board.cellTarget);
				}
			}
		}
	}

	// The tutorial's puzzle against its script, GameCanvas.tutorialScript from step 1 to 0x50 as
	// updateScene and drawScene read it: every cell a step points at, every clue it blinks with the
	// word it outlines, and every digit it enters or reveals.
	@Test
	public void tutorialPuzzleFitsItsScript()
	{
		GameCanvas.difficulty = 3;
		Board.generate();
		// initLayout draws it at (26, 11), above the text box at y 88
		assertEquals(6, Board.width);
		assertEquals(6, Board.height);
		// its one solution is its own grid, so no word repeats a digit
		byte[] solution = (byte[]) Board.cellTarget.clone();
		prepare();
		assertEquals(1, run());
		assertArrayEquals(solution, Board.cellTarget);
		int[] script = GameCanvas.tutorialScript;
		// In a step's header, bits 8-15 give the next step and bits 20-23 the number of entries
		// after it. The walk ends when the next step is 0x50.
		for (int step = 1; step != 0x50; step = script[step] >> 8 & 255)
		{
			int lastDigit = 0;
			int lastCell = 0;
			for (int i = 1; i <= (script[step] >> 20 & 15); i++)
			{
				int entry = script[step + i];
				int x = entry >> 24 & 15;
				int y = entry >> 20 & 15;
				// The tutorial's board is 6 wide.
				int c = y * 6 + x;
				int digit = entry >> 16 & 15;
				// The top four bits of an entry give its kind; the unsigned shift keeps kinds 8
				// and above from going negative.
				switch (entry >>> 28)
				{
					case 0:
						// a digit drawn in a white cell; two entries in a row with one digit lie in one
						// word (steps 5, 0x28); steps 0x23, 0x25, 0x2d enter it (action 2), step 0x4a
						// reveals it (action 3)
						assertFalse(Board.cellFlags[c] == 2);
						if (digit == lastDigit)
						{
							assertTrue(Board.acrossLine[c] == Board.acrossLine[lastCell] || Board.downLine[c] == Board.downLine[lastCell]);
						}
						lastDigit = digit;
						lastCell = c;
						if (step == 0x23 || step == 0x25 || step == 0x2d || step == 0x4a)
						{
							assertEquals(digit, Board.cellTarget[c]);
							// Entering the digits changes the board, so a later pointer at the
							// hint box (kind 6) is checked against the board as the script has
							// left it.
							Board.setCell(x, y, digit, step == 0x4a ? 3 : 2);
						}
						break;
					case 4:
						if (x == 8)
						{
							// the clue at (bits 20-23, 16-19) blinks its across (12) or down (13) sum;
							// the outline that follows ends on the last cell of that word
							int clue = (entry >> 16 & 15) * 6 + (entry >> 20 & 15);
							boolean across = (entry >> 8 & 255) == 12;
							byte[] line = Board.lines[across ? Board.acrossLine[clue] : Board.downLine[clue]];
							assertEquals(clue + (across ? 1 : 6), line[0]);
							int outline = script[step + i + 1];
							// The outline holds a 1-based column in bits 7-9 and a 1-based row in
							// bits 4-6. For example, column field 6 and row field 3 give (3 - 1) *
							// 6 + 6 - 1 = 17.
							assertEquals(((outline >> 4 & 7) - 1) * 6 + (outline >> 7 & 7) - 1, line[line.length - 1]);
						}
						break;
					case 5:
						// the cell the player moves to (0x31) and types the right digit into (0x35)
						assertFalse(Board.cellFlags[c] == 2);
						Board.setCell(x, y, Board.cellTarget[c], 2);
						break;
					case 3:
					case 7:
						// cursor positions: the cell where it starts, the combination panel's, the notes'
						assertFalse(Board.cellFlags[c] == 2);
						break;
					case 6:
						// the pointer at the hint box: the first empty cell with a single candidate
						assertEquals(c, Board.hintCell);
						break;
					default:
						break;
				}
			}
		}
		// the sums the messages name: 4 in two cells (text 139), 3 in two cells (140), and 1 + 2 below
		// the clue of step 0x28 (143, 144)
		assertEquals(4 << 8 | 3, Board.cellValue[3 * 6 + 3]);
		assertEquals(3, Board.cellValue[2 * 6 + 5] & 255);
	}

	// 3 x 3: white cells 4, 5 / 7, 8; the sums of columns 1 and 2 (down), then of rows 1 and 2 (across)
	static void prepareSmall(int down1, int down2, int across1, int across2)
	{
		Board.width = 3;
		Board.height = 3;
		Board.reset();
		// 1 marks a clue, so cells 0, 1, 2, 3 and 6 are clues. Only the first four sums are read;
		// the zeros pad the array to cellCount.
		Board.prepareSolver(new byte[] {1, 1, 1, 1, 0, 0, 1, 0, 0},
				new byte[] {(byte) down1, (byte) down2, (byte) across1, (byte) across2, 0, 0, 0, 0, 0});
	}

	@Test
	public void solverFindsOneNoneOrSeveralSolutions()
	{
		prepareSmall(4, 3, 3, 4);
		assertEquals(1, run());
		// Check: down 1 + 3 = 4 and 2 + 1 = 3; across 1 + 2 = 3 and 3 + 1 = 4.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 0, 3, 1}, Board.cellTarget);
		// the columns add up to 7, the rows to 6
		prepareSmall(3, 4, 3, 3);
		assertEquals(0, run());
		// two cells cannot make 2: nothing to search
		prepareSmall(2, 3, 3, 4);
		assertFalse(Board.isSearching());
		assertEquals(0, Board.solutionCount);
		// every word adds up to 10: eight grids, the search stops at the second; cellTarget holds one
		prepareSmall(10, 10, 10, 10);
		// The count stops at 2, so 2 means more than one solution.
		assertEquals(2, run());
		byte[] t = Board.cellTarget;
		// With t[4] = 5, t[5] would also have to be 5, a repeated digit in the word.
		assertTrue(t[4] != 5);
		assertEquals(10, t[4] + t[5]);
		assertEquals(10, t[4] + t[7]);
		assertEquals(10, t[7] + t[8]);
		assertEquals(10, t[5] + t[8]);
	}

	@Test
	public void cancellingMidWayLeavesTheBoardAsItWas()
	{
		// the 3 x 3 puzzle whose words all add up to 10, as the editor holds it
		Board.width = 3;
		Board.height = 3;
		Board.reset();
		Board.setCells(new byte[] {0, 0, 0, 0, 1, 9, 0, 9, 1});
		prepare();
		int steps = 1;
		// This counts the steps a full search takes, so the second search below can stop one step
		// short of the end.
		while (!Board.stepOnce())
		{
			steps++;
		}
		// as in the editor, no solution is known yet
		java.util.Arrays.fill(Board.cellTarget, (byte) 0);
		byte[] flags = (byte[]) Board.cellFlags.clone();
		short[] values = (short[]) Board.cellValue.clone();
		byte[] inputs = (byte[]) Board.cellInput.clone();
		byte[] targets = (byte[]) Board.cellTarget.clone();
		// cancelled one step before the end
		prepare();
		// Every step before the last must report that the search goes on.
		for (int i = 1; i < steps; i++)
		{
			assertFalse(Board.stepOnce());
		}
		assertArrayEquals(flags, Board.cellFlags);
		assertArrayEquals(values, Board.cellValue);
		assertArrayEquals(inputs, Board.cellInput);
		assertArrayEquals(targets, Board.cellTarget);
		// The last step ends the search with the same count as the full run.
		assertTrue(Board.stepOnce());
		assertEquals(2, Board.solutionCount);
	}
}
