// The puzzle model: the one Kakuro board being played or edited, all static. Cells are row-major
// (index = y * width + x). A clue cell holds its across sum in the high byte and its down sum in the
// low byte; a white cell holds the digit shown, or four note digits. The words (the runs of white
// cells after a clue) decide the error marks, the completed words and the hint cell.
public final class Board
{
	public static int width = 6;	// columns, at most 10
	public static int height = 6;	// rows, at most 10
	public static int cellCount;	// width * height of the arrays below
	// kind in bits 0-3: 0 white, 1 notes, 2 clue, 3 fixed correct, 4 fixed wrong; 0x80 digit in error;
	// 0x40 across sum / 0x20 down sum invalid (editor)
	public static byte[] cellFlags;
	public static short[] cellValue;	// clue: (across << 8) | down; notes: digit of slot k in bits 4k..4k+3
	public static byte[] cellInput;	// digit shown, 0 = empty
	public static byte[] cellTarget;	// solution digit, 0 for a clue
	public static byte[] marks;	// 1 = revealed or fixed correct; re-applied by refresh()
	public static final int[] flags = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
	public static int unsolvedCount;	// white cells not holding their solution digit, 0 = solved
	public static int whiteCellCount;	// number of white cells
	public static int markCount;	// number of marked cells
	public static int hintCell;	// first empty cell with a single candidate, 0 = none
	public static int solutionCount;	// solver: 0 no solution, 1 one, 2 several
	public static byte[][] lines;	// word -> its cells in reading order
	public static byte[] lineClues;	// word -> its clue cell
	public static byte[] lineSums;	// word -> its sum
	public static byte[] acrossLine;	// cell -> its across word (a clue: the word it heads)
	public static byte[] downLine;	// cell -> its down word (a clue: the word it heads)
	public static boolean[] lineDone;	// word -> full and right
	public static int[] pendingCells;	// cells to redraw, drained by the canvas
	public static int pendingCount;
	public static int[] animEntries;	// (cell, frames left) pairs of flashing cells
	public static int flashCount;	// number of pairs in animEntries

	// combinations[length * 46 + sum]: the digit sets of that length and sum (digit q = flags[q])
	private static short[][] combinations;

	public Board()
	{
	}

	// Builds the table of digit combinations, once, before any board.
	public static void init()
	{
		// 460 slots are lengths 0-9 times 46 sums 0-45; the last slot used is 9 * 46 + 45 = 459.
		int[] count = new int[460];
		// Only even sets are taken: bit 0 (flags[0]) is no digit, and bits 1-9 stay below 1024.
		// This first pass counts the sets in each slot.
		for (int set = 0; set < 1024; set += 2)
		{
			count[slotOf(set)]++;
		}
		combinations = new short[460][];
		for (int i = 0; i < 460; i++)
		{
			combinations[i] = new short[count[i]];
			// count is reused as each slot's fill position in the second pass.
			count[i] = 0;
		}
		for (int set = 0; set < 1024; set += 2)
		{
			int slot = slotOf(set);
			combinations[slot][count[slot]++] = (short) set;
		}
	}

	// Table slot of a digit set (digit q = flags[q], q = 1..9): length * 46 + sum.
	private static int slotOf(int set)
	{
		int sum = 0;
		int length = 0;
		for (int q = 1; q <= 9; q++)
		{
			if ((set & flags[q]) != 0)
			{
				sum += q;
				length++;
			}
		}
		// The factor is 46 because a sum runs from 0 to 45. For example, {1, 2, 3} = 14 gives 3 *
		// 46 + 6 = 144.
		return length * 46 + sum;
	}

	// Empty board of width x height: every cell white and empty, no words.
	public static void reset()
	{
		cellCount = width * height;
		cellFlags = new byte[cellCount];
		cellValue = new short[cellCount];
		cellInput = new byte[cellCount];
		cellTarget = new byte[cellCount];
		marks = new byte[cellCount];
		acrossLine = new byte[cellCount];
		downLine = new byte[cellCount];
		lines = new byte[0][];
		lineClues = new byte[0];
		lineSums = new byte[0];
		lineDone = new boolean[0];
		pendingCells = new int[cellCount];
		pendingCount = 0;
		animEntries = new int[cellCount * 2];
		flashCount = 0;
		// not 0: mode 1 takes unsolvedCount 0 for a solved board
		unsolvedCount = cellCount;
		whiteCellCount = 0;
		markCount = 0;
		hintCell = 0;
		solutionCount = 0;
	}

	// Playable board from a solution (0 = clue, 1-9 = white cell), which may be cellTarget itself:
	// clue sums and words from the runs, every white cell empty, every cell queued.
	public static void setCells(byte[] solution)
	{
		// The board keeps its own copy, so a caller that goes on changing solution (makeUnique
		// keeps changing grid) never changes cellTarget.
		byte[] target = new byte[width * height];
		System.arraycopy(solution, 0, target, 0, target.length);
		reset();
		cellTarget = target;
		// This first pass only counts the words, to size the word arrays. runLength reads
		// cellTarget, so the new target must already be in place.
		int words = 0;
		for (int i = 0; i < cellCount; i++)
		{
			if (target[i] == 0)
			{
				words += (runLength(i, 1) > 0 ? 1 : 0) + (runLength(i, width) > 0 ? 1 : 0);
			}
		}
		lines = new byte[words][];
		lineClues = new byte[words];
		lineSums = new byte[words];
		lineDone = new boolean[words];
		// The second pass numbers the words in the same order: clues in row-major order, each
		// clue's across word before its down word.
		words = 0;
		for (int i = 0; i < cellCount; i++)
		{
			if (target[i] != 0)
			{
				whiteCellCount++;
			}
			else
			{
				int across = 0;
				int down = 0;
				int length = runLength(i, 1);
				if (length > 0)
				{
					across = addWord(i, 1, length, words++, acrossLine);
				}
				length = runLength(i, width);
				if (length > 0)
				{
					down = addWord(i, width, length, words++, downLine);
				}
				cellFlags[i] = 2;
				// A sum is at most 45, so each fits a byte: across 16 and down 7 give 0x1007.
				cellValue[i] = (short) (across << 8 | down);
			}
			queueRedraw(i);
		}
		// Every white cell is empty here, so unsolvedCount becomes whiteCellCount.
		evaluate(true);
	}

	// Number of white cells after the clue, to the right (step 1) or downwards (step width).
	private static int runLength(int clue, int step)
	{
		int length = 0;
		// c % width == 0 means an across run has wrapped into the next row; a down run ends after
		// the last row.
		for (int c = clue + step; c < cellCount && cellTarget[c] != 0 && (step != 1 || c % width != 0); c += step)
		{
			length++;
		}
		return length;
	}

	// Makes the run after the clue word w, recorded per cell in owner (acrossLine or downLine); returns its sum.
	private static int addWord(int clue, int step, int length, int w, byte[] owner)
	{
		byte[] line = new byte[length];
		int sum = 0;
		for (int j = 0; j < length; j++)
		{
			int c = clue + (j + 1) * step;
			// Cell and word numbers are stored as bytes; a board has at most 10 x 10 = 100 cells.
			line[j] = (byte) c;
			owner[c] = (byte) w;
			sum += cellTarget[c];
		}
		owner[clue] = (byte) w;
		lines[w] = line;
		lineClues[w] = (byte) clue;
		lineSums[w] = (byte) sum;
		return sum;
	}

	// Takes fixed correct cells as marks and puts every marked cell back to its solution digit
	// (after a load or a restart); running it twice changes nothing.
	public static void refresh()
	{
		markCount = 0;
		for (int i = 0; i < cellCount; i++)
		{
			// A fixed correct cell gets a mark even if marks held none for it.
			if ((cellFlags[i] & 15) == 3)
			{
				marks[i] = 1;
			}
			if (marks[i] != 0)
			{
				cellInput[i] = cellTarget[i];
				// Setting kind 3 outright also drops the notes and the error bit.
				cellValue[i] = 0;
				cellFlags[i] = 3;
				markCount++;
				queueRedraw(i);
			}
		}
		evaluate(true);
	}

	// Drops the board's arrays; width, height and flags stay.
	public static void dispose()
	{
		cellFlags = null;
		cellValue = null;
		cellInput = null;
		cellTarget = null;
		marks = null;
		lines = null;
		lineClues = null;
		lineSums = null;
		acrossLine = null;
		downLine = null;
		lineDone = null;
		pendingCells = null;
		animEntries = null;
		cellCount = 0;
		pendingCount = 0;
		flashCount = 0;
	}

	// One change, reached through GameCanvas.applyCell. Actions: 0 clue (value = clue short),
	// 1 notes, 2 player digit (0 = clear), 3 fixed digit (-1 = fix the digit already shown,
	// unsolvedCount untouched), 4 / 5 mark the down / across sum of a clue as invalid.
	public static void setCell(int x, int y, int value, int action)
	{
		int cell = y * width + x;
		// The cell is queued first, whatever the action, so every change gets redrawn.
		queueRedraw(cell);
		switch (action)
		{
			// Clue edits and the invalid-sum bits return without evaluate(), so words, hint and
			// counts are not recomputed for them.
			case 0:
				cellFlags[cell] = 2;
				cellValue[cell] = (short) value;
				cellInput[cell] = 0;
				return;
			case 1:
				// Notes of value 0 leave a plain empty white cell. Any notes drop the cell's mark.
				cellFlags[cell] = (byte) (value == 0 ? 0 : 1);
				cellValue[cell] = (short) value;
				cellInput[cell] = 0;
				setMark(cell, 0);
				break;
			case 2:
				cellFlags[cell] = 0;
				cellValue[cell] = 0;
				cellInput[cell] = (byte) value;
				// clearing keeps the mark: a restart clears every cell, then refresh() puts the
				// marked ones back
				if (value != 0)
				{
					setMark(cell, 0);
				}
				break;
			case 3:
				if (value == -1)
				{
					// the sweep: the digits stay, so only the cell's kind changes
					if (cellInput[cell] != 0)
					{
						fix(cell);
					}
					return;
				}
				cellInput[cell] = (byte) value;
				cellValue[cell] = 0;
				fix(cell);
				break;
			case 4:
				cellFlags[cell] |= 0x20;
				return;
			default:
				cellFlags[cell] |= 0x40;
				return;
		}
		evaluate(true);
	}

	// Fixes the cell's digit: kind 3 and marked if it is the solution, else kind 4.
	private static void fix(int cell)
	{
		// Kind 3 or 4 replaces the whole flags byte, so the error bit goes too.
		boolean right = cellInput[cell] == cellTarget[cell];
		cellFlags[cell] = (byte) (right ? 3 : 4);
		setMark(cell, right ? 1 : 0);
	}

	private static void setMark(int cell, int mark)
	{
		// Only the difference is added, so setting the same mark twice leaves markCount unchanged.
		markCount += mark - marks[cell];
		marks[cell] = (byte) mark;
	}

	// From the digits shown: the error bit of every kind-0 cell (its digit is repeated in one of its
	// words, or one of its words is full with a wrong sum), lineDone, hintCell and, if count,
	// unsolvedCount. Cells that look different are queued.
	private static void evaluate(boolean count)
	{
		int words = lines.length;
		int[] wrong = new int[words];	// digits drawn in error in the word (-1: all)
		int[] candidates = new int[words];	// digits that can still go into the word
		for (int w = 0; w < words; w++)
		{
			byte[] line = lines[w];
			int placed = 0;
			int sum = 0;
			int filled = 0;
			for (int j = 0; j < line.length; j++)
			{
				int digit = cellInput[line[j]];
				if (digit != 0)
				{
					// Only a digit already placed in the word sets its bit. For 3, 5, 3 this sets
					// bit 3, and both 3s then show in error, since the error test goes by digit.
					wrong[w] |= placed & flags[digit];
					placed |= flags[digit];
					sum += digit;
					filled++;
				}
			}
			if (filled == line.length && sum != lineSums[w])
			{
				// When the word is full with the wrong sum, every digit in it is in error.
				wrong[w] = -1;
			}
			boolean done = filled == line.length && wrong[w] == 0;
			if (lineDone[w] != done)
			{
				lineDone[w] = done;
				// The clue shows its word's done state, so the clue is redrawn whenever that
				// changes.
				queueRedraw(lineClues[w]);
			}
			// The digits that can still go in are every combination holding all placed digits,
			// less the placed ones. Sum 4 in 2 cells has only {1, 3}; with 1 placed, only 3 is
			// left. A placed digit that no combination holds leaves none.
			short[] sets = combinationsOf(lineSums[w], line.length);
			for (int k = 0; k < sets.length; k++)
			{
				if ((sets[k] & placed) == placed)
				{
					candidates[w] |= sets[k];
				}
			}
			candidates[w] &= ~placed;
		}
		if (count)
		{
			unsolvedCount = 0;
		}
		hintCell = 0;
		for (int i = 0; i < cellCount; i++)
		{
			int kind = cellFlags[i] & 15;
			if (kind == 2)
			{
				continue;
			}
			int digit = cellInput[i];
			// Fixed wrong cells and notes cells count as unsolved too; clues were skipped above.
			if (count && digit != cellTarget[i])
			{
				unsolvedCount++;
			}
			if (kind == 0)
			{
				// Only kind 0 cells take the error bit. Their flags hold nothing else, so the
				// whole byte is compared.
				byte error = (byte) (digit != 0 && ((wrong[acrossLine[i]] | wrong[downLine[i]]) & flags[digit]) != 0 ? 0x80 : 0);
				if (cellFlags[i] != error)
				{
					cellFlags[i] = error;
					queueRedraw(i);
				}
			}
			// A cell's candidates must suit both of its words.
			int candidate = candidates[acrossLine[i]] & candidates[downLine[i]];
			// A single set bit means one candidate. The first such cell in row-major order wins;
			// since 0 also means none, cell 0 is never reported.
			if (digit == 0 && hintCell == 0 && candidate != 0 && (candidate & (candidate - 1)) == 0)
			{
				hintCell = i;
			}
		}
	}

	// Queues the cell for redraw, once.
	public static void queueRedraw(int cell)
	{
		// Skipping duplicates keeps pendingCells, sized cellCount, from overflowing.
		for (int i = 0; i < pendingCount; i++)
		{
			if (pendingCells[i] == cell)
			{
				return;
			}
		}
		pendingCells[pendingCount++] = cell;
	}

	// Drops flash pair i: the last pair moves into its slot.
	public static void removeAnimation(int i)
	{
		// Order is not kept: a caller walking the pairs must look at index i again after a
		// removal.
		if (i < flashCount)
		{
			flashCount--;
			animEntries[i * 2] = animEntries[flashCount * 2];
			animEntries[i * 2 + 1] = animEntries[flashCount * 2 + 1];
		}
	}

	// Every set of `length` distinct digits 1-9 adding up to `sum`, one mask per set; never null.
	public static short[] combinationsOf(int sum, int length)
	{
		// A sum or length beyond the table gives no combinations instead of an index past its end.
		if (sum > 45 || length > 9)
		{
			return new short[0];
		}
		// This returns the table's own array, so callers must not write into it.
		return combinations[length * 46 + sum];
	}

	public static int countCombinations(int sum, int length)
	{
		return combinationsOf(sum, length).length;
	}

	// ===== generator and solver (owned by the generator/solver work; keep edits of the rest above this line) =====

	// The tutorial's puzzle (difficulty 3), row-major, 0 = clue, 6 x 6: the cells and digits that the
	// tutorial script names lie on it.
	private static final byte[] TUTORIAL = {
		0, 0, 0, 0, 0, 0,
		0, 0, 2, 1, 0, 0,
		0, 7, 6, 9, 2, 0,
		0, 5, 1, 0, 3, 1,
		0, 0, 4, 1, 8, 2,
		0, 0, 3, 2, 1, 0};

	// per hardness (GameCanvas.difficulty 0-2): the least share in percent of clues among the inner
	// cells, and the longest word (not 9: its sum is always 45 and tells nothing)
	private static final int[] CLUE_PERCENT = {36, 30, 18};
	private static final int[] LONGEST = {4, 6, 8};

	// the solver: the words of the grid being solved, and a depth-first search run one step at a time
	private static byte[] wordOf;	// cell * 2: its across word, cell * 2 + 1: its down word; -1 for a clue
	private static int[] wordSum;
	private static int[] wordLength;
	private static int[] wordPlaced;	// digits placed in the word
	private static int[] wordFree;	// digits that can still go into the word
	private static int wordCount;
	private static byte[] placed;	// digit placed per cell, 0 = none
	private static byte[] firstSolution;
	private static int[] trail;	// depth -> the cell placed there
	private static int[] untried;	// depth -> the digits not yet tried there
	private static int depth;
	private static int whiteCount;
	private static boolean searching;
	private static int budget;	// generator: fill calls and solver steps left before it starts over

	// A new puzzle with exactly one solution, installed as setCells does: GameCanvas.sizeIndex 0-2
	// gives 6, 8 or 10 cells a side, GameCanvas.difficulty 0-2 the hardness; difficulty 3 is the
	// tutorial's puzzle.
	public static void generate()
	{
		if (GameCanvas.difficulty == 3)
		{
			width = 6;
			height = 6;
			setCells(TUTORIAL);
			return;
		}
		width = 6 + 2 * GameCanvas.sizeIndex;
		height = width;
		// reset() sets cellCount for the new size before grid is allocated.
		reset();
		java.util.Random random = new java.util.Random();
		byte[] grid = new byte[cellCount];
		do
		{
			makePattern(grid, random);
			// Each layout gets a fresh budget. When fill or makeUnique runs out, a new layout is
			// drawn.
			budget = 60000;
		}
		while (!fill(grid, 0, random) || !makeUnique(grid, random));
	}

	// Random clue layout, symmetric about the centre of the inner cells: row 0 and column 0 are
	// clues, CLUE_PERCENT of the inner cells or more are clues, and every white cell (10) lies in an
	// across and a down word of 2 to LONGEST cells.
	private static void makePattern(byte[] grid, java.util.Random random)
	{
		int hard = GameCanvas.difficulty;
		// The layout starts over from blank when 50 tries per cell do not reach both targets.
		while (true)
		{
			for (int c = 0; c < cellCount; c++)
			{
				// 10 marks a white cell not yet filled; flags[10] lies outside the digit bits 1-9.
				grid[c] = (byte) (c < width || c % width == 0 ? 0 : 10);
			}
			int clues = 0;
			for (int tries = 0; tries < 50 * cellCount; tries++)
			{
				// Example: 6 x 6 at difficulty 0 has 25 inner cells and needs 9 clues, since 9 *
				// 100 >= 36 * 25.
				if (clues * 100 >= CLUE_PERCENT[hard] * (width - 1) * (height - 1) && longestWord(grid) <= LONGEST[hard])
				{
					return;
				}
				int c = random.nextInt(cellCount);
				// This is the point mirror about the inner centre: (y, x) maps to (height - y,
				// width - x). On 6 x 6, cell 7 pairs with 35, and cell 21 pairs with itself. The
				// mirror is only used for inner cells, because row 0 and column 0 are clues and
				// fail the test below.
				int mirror = (height - c / width) * width + width - c % width;
				if (grid[c] != 0)
				{
					grid[c] = 0;
					grid[mirror] = 0;
					// A layout that leaves any one-cell word is undone.
					if (longestWord(grid) == 1)
					{
						grid[c] = 10;
						grid[mirror] = 10;
					}
					else
					{
						// The centre cell is its own mirror, so it counts once.
						clues += c == mirror ? 1 : 2;
					}
				}
			}
		}
	}

	// The length of the longest word, or 1 if a word has a single cell.
	private static int longestWord(byte[] grid)
	{
		int longest = 0;
		for (int c = 0; c < cellCount; c++)
		{
			if (grid[c] == 0)
			{
				int across = 0;
				for (int d = c + 1; d % width != 0 && grid[d] != 0; d++)
				{
					across++;
				}
				int down = 0;
				for (int d = c + width; d < cellCount && grid[d] != 0; d += width)
				{
					down++;
				}
				// Any one-cell word returns 1 at once, which makePattern takes as a layout to
				// undo.
				if (across == 1 || down == 1)
				{
					return 1;
				}
				longest = Math.max(longest, Math.max(across, down));
			}
		}
		return longest;
	}

	// Digits in the two words of white cell c, c left out (flags[10] stands for a cell not filled).
	private static int usedAround(byte[] grid, int c)
	{
		int used = 0;
		// The left and upward walks have no bounds test. They rely on column 0 and row 0 being
		// clues to stop them.
		for (int d = c - 1; grid[d] != 0; d--)
		{
			// An unfilled neighbour sets bit 10 (flags[10]), which freeDigit never tests.
			used |= flags[grid[d]];
		}
		for (int d = c + 1; d % width != 0 && grid[d] != 0; d++)
		{
			used |= flags[grid[d]];
		}
		for (int d = c - width; grid[d] != 0; d -= width)
		{
			used |= flags[grid[d]];
		}
		for (int d = c + width; d < cellCount && grid[d] != 0; d += width)
		{
			used |= flags[grid[d]];
		}
		return used;
	}

	// A digit that is not in used, picked at random; 0 if there is none.
	private static int freeDigit(int used, java.util.Random random)
	{
		// The digits are tried from a random start through 1-9 in turn, so 0 comes back only when
		// all nine are used.
		int first = random.nextInt(9);
		for (int k = 0; k < 9; k++)
		{
			int digit = 1 + (first + k) % 9;
			if ((used & flags[digit]) == 0)
			{
				return digit;
			}
		}
		return 0;
	}

	// Fills the white cells from c on with digits, none twice in a word; false if the budget ran
	// out first.
	private static boolean fill(byte[] grid, int c, java.util.Random random)
	{
		if (c == cellCount)
		{
			return true;
		}
		if (grid[c] == 0)
		{
			// Clue cells are skipped without spending budget.
			return fill(grid, c + 1, random);
		}
		if (--budget < 0)
		{
			return false;
		}
		int used = usedAround(grid, c);
		for (int digit = freeDigit(used, random); digit != 0; digit = freeDigit(used, random))
		{
			grid[c] = (byte) digit;
			if (fill(grid, c + 1, random))
			{
				return true;
			}
			// The digit just tried is ruled out for the next pick.
			used |= flags[digit];
		}
		// The cell goes back to 10 so later picks and usedAround see it as unfilled.
		grid[c] = 10;
		return false;
	}

	// Changes digits of the filled grid until the solver finds it the only solution of its sums, and
	// leaves its puzzle installed; false if the budget ran out first.
	private static boolean makeUnique(byte[] grid, java.util.Random random)
	{
		byte[] clueMask = new byte[cellCount];
		byte[] clueSums = new byte[cellCount];
		while (true)
		{
			// the puzzle of grid, handed to the solver as the editor hands one
			setCells(grid);
			int k = 0;
			for (int c = 0; c < cellCount; c++)
			{
				// After setCells, every clue's flags are exactly 2.
				clueMask[c] = (byte) (cellFlags[c] == 2 ? 1 : 0);
				// The down sum (low byte) comes before the across sum, the order in which
				// prepareSolver reads clueSums.
				if ((cellValue[c] & 255) != 0)
				{
					clueSums[k++] = (byte) cellValue[c];
				}
				if (cellValue[c] >> 8 != 0)
				{
					clueSums[k++] = (byte) (cellValue[c] >> 8);
				}
			}
			prepareSolver(clueMask, clueSums);
			// Each solver step spends budget, as fill calls do.
			while (!stepOnce())
			{
				if (--budget < 0)
				{
					return false;
				}
			}
			// grid solves its own sums, so the one solution is grid itself, already copied into
			// cellTarget by finish().
			if (solutionCount == 1)
			{
				return true;
			}
			// two solutions, one of them other than grid: a cell where they differ gets a new digit
			int cell = 0;
			int seen = 0;
			for (int c = 0; c < cellCount; c++)
			{
				// placed still holds the second solution the search found.
				if ((firstSolution[c] != grid[c] || placed[c] != grid[c])
						&& ((usedAround(grid, c) | flags[grid[c]]) & 0x3fe) != 0x3fe && random.nextInt(++seen) == 0)
				{
					cell = c;
				}
			}
			if (seen == 0)
			{
				// If no cell can change, this grid is given up and generate draws a new layout.
				return false;
			}
			// The new digit differs from the old one and from both words, so grid stays a valid
			// fill.
			grid[cell] = (byte) freeDigit(usedAround(grid, cell) | flags[grid[cell]], random);
		}
	}

	// Sets the solver up for the board's width x height: clueMask[c] == 1 marks a clue, clueSums
	// holds the word sums in the order of their clues, a clue's down word before its across word.
	// The search writes only cellTarget (the first solution) and solutionCount.
	public static void prepareSolver(byte[] clueMask, byte[] clueSums)
	{
		int n = width * height;
		// A clue's two entries become -1. A white cell's entries are set by the clues heading its
		// words.
		wordOf = new byte[n * 2];
		wordSum = new int[n];
		wordLength = new int[n];
		wordPlaced = new int[n];
		wordFree = new int[n];
		placed = new byte[n];
		firstSolution = new byte[n];
		trail = new int[n];
		untried = new int[n];
		wordCount = 0;
		whiteCount = 0;
		depth = 0;
		solutionCount = 0;
		searching = true;
		int next = 0;
		for (int c = 0; c < n; c++)
		{
			if (clueMask[c] == 0)
			{
				whiteCount++;
				continue;
			}
			wordOf[c * 2] = -1;
			wordOf[c * 2 + 1] = -1;
			// down = 1 comes first, matching the down-then-across order of clueSums; the down word
			// goes into the odd entry.
			for (int down = 1; down >= 0; down--)
			{
				int step = down == 1 ? width : 1;
				int length = 0;
				for (int d = c + step; d < n && clueMask[d] == 0 && (down == 1 || d % width != 0); d += step)
				{
					wordOf[d * 2 + down] = (byte) wordCount;
					length++;
				}
				if (length > 0)
				{
					wordLength[wordCount] = length;
					// A missing sum becomes 0, which no length can make, so the search is refused.
					wordSum[wordCount] = next < clueSums.length ? clueSums[next++] & 255 : 0;
					// One impossible word stops the search before it starts; stepOnce then returns
					// true with solutionCount 0.
					searching &= countCombinations(wordSum[wordCount], length) > 0;
					wordCount++;
				}
			}
		}
	}

	// Whether the solver is set up and may run: every word has a sum that its length can make.
	public static boolean isSearching()
	{
		return searching;
	}

	// One step of the search: puts a digit into the empty cell with the fewest candidates, or takes
	// back the last choice. True when the search has finished: solutionCount solutions found (2 ends it
	// early), the first one copied into cellTarget.
	public static boolean stepOnce()
	{
		if (!searching)
		{
			return true;
		}
		if (depth == whiteCount)
		{
			// A second solution ends the search, and the first one is kept.
			if (++solutionCount > 1)
			{
				return finish();
			}
			System.arraycopy(placed, 0, firstSolution, 0, placed.length);
			// After the first solution the search goes on, looking for a second.
			return advance();
		}
		// Each word's free digits are recomputed from its placed digits on every step.
		for (int w = 0; w < wordCount; w++)
		{
			short[] sets = combinationsOf(wordSum[w], wordLength[w]);
			int free = 0;
			for (int k = 0; k < sets.length; k++)
			{
				if ((sets[k] & wordPlaced[w]) == wordPlaced[w])
				{
					free |= sets[k];
				}
			}
			wordFree[w] = free & ~wordPlaced[w];
		}
		int best = 0;
		// The start value 10 is above any candidate count, which is at most 9.
		int bestCount = 10;
		// The scan stops at a cell with no candidate, since that is a dead end.
		for (int c = 0; c < placed.length && bestCount > 0; c++)
		{
			if (wordOf[c * 2] >= 0 && placed[c] == 0)
			{
				int count = 0;
				// This counts the set bits: free &= free - 1 clears the lowest, so 0b1010 takes
				// two rounds.
				for (int free = wordFree[wordOf[c * 2]] & wordFree[wordOf[c * 2 + 1]]; free != 0; free &= free - 1)
				{
					count++;
				}
				if (count < bestCount)
				{
					best = c;
					bestCount = count;
				}
			}
		}
		// With 0 candidates nothing is pushed, and advance() tries the next digit of the last cell
		// instead.
		if (bestCount > 0)
		{
			trail[depth] = best;
			untried[depth] = wordFree[wordOf[best * 2]] & wordFree[wordOf[best * 2 + 1]];
			depth++;
		}
		return advance();
	}

	// Puts the next untried digit into the last cell of the trail, going back past cells that have
	// none left; true when the search has run out.
	private static boolean advance()
	{
		while (depth > 0)
		{
			int c = trail[depth - 1];
			// The cell's current digit leaves its words before the next one goes in.
			place(c, 0);
			int left = untried[depth - 1];
			if (left != 0)
			{
				int digit = 1;
				// The lowest untried digit goes first.
				while ((left & flags[digit]) == 0)
				{
					digit++;
				}
				untried[depth - 1] = left & ~flags[digit];
				place(c, digit);
				return false;
			}
			depth--;
		}
		// Every choice is used up, so the search is over.
		return finish();
	}

	// Puts digit (0: none) into cell c of the search.
	private static void place(int c, int digit)
	{
		// XOR swaps the old digit's bit for the new one's, and & ~1 drops flags[0], so digit 0
		// changes nothing. Changing 3 to 5 gives 8 ^ 32 = 40. This relies on no word holding a
		// digit twice, which the candidate sets ensure.
		int change = (flags[placed[c]] ^ flags[digit]) & ~1;
		wordPlaced[wordOf[c * 2]] ^= change;
		wordPlaced[wordOf[c * 2 + 1]] ^= change;
		placed[c] = (byte) digit;
	}

	// Ends the search, the first solution found into cellTarget.
	private static boolean finish()
	{
		searching = false;
		if (solutionCount > 0)
		{
			// cellTarget must be width * height long, as it is after reset() or setCells at this
			// size.
			System.arraycopy(firstSolution, 0, cellTarget, 0, firstSolution.length);
		}
		return true;
	}
}
