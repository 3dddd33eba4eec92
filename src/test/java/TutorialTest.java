import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The tutorial (main menu item 12, difficulty 3) runs from its first step to its last on
// its board, answered with keys as a player would, and the pause menu leads back to the main menu.
// The steps that wait for a digit or '#' (wait kind 2: 0x35, 0x37, 0x49) get each key once and must
// take it: they hold while sprite 1 has not finished, so a resting cursor animation that does not
// finish on every frame drops most of those presses.
public class TutorialTest
{
	private GameCanvas c;

	@Test
	public void tutorialRunsToItsLastStep() throws Exception
	{
		assertTrue(Emu.toMainMenu(true, 60000));
		c = Emu.canvas();
		Emu.turnTo(12);
		assertEquals("the main menu shows the tutorial", 12, c.itemBase + c.cursor);
		Emu.press(Emu.SELECT);
		for (int i = 0; i < 600 && GameCanvas.currentState != 21; i++)
		{
			Emu.frames(1);
		}
		assertEquals("the tutorial is being played", 21, GameCanvas.currentState);
		assertEquals(3, GameCanvas.difficulty);
		List<Integer> steps = new ArrayList<Integer>();
		try
		{
			// A wall-clock cap of 90 s, so a script stuck on a step fails rather than hangs.
			long end = System.currentTimeMillis() + 90000;
			while (c.tutorialStep < 0x51 && System.currentTimeMillis() < end)
			{
				int step = c.tutorialStep;
				// Only step changes are recorded, for the failure messages.
				if (steps.isEmpty() || steps.get(steps.size() - 1) != step)
				{
					steps.add(step);
				}
				switch (step)
				{
				// At step 0x31 the cursor goes right until column 3, then down to row 5.
				case 0x31:
					// the cursor starts at (2,1); the blinking cell is (3,5)
					Emu.press(GameCanvas.cursorX < 3 ? Emu.RIGHT : Emu.DOWN);
					Emu.frames(4);
					break;
				case 0x35:
					answer('5', 0x37, steps); // a wrong digit: the script asks again
					break;
				case 0x37:
					answer('2', 0x39, steps);
					break;
				case 0x3d:
					Emu.press('*'); // closes the combination panel
					Emu.frames(4);
					break;
				case 0x47:
					Emu.press('#'); // notes on
					Emu.frames(4);
					break;
				case 0x49:
					// The note lands in cellValue of the cursor cell.
					int cell = GameCanvas.cursorY * Board.width + GameCanvas.cursorX;
					short before = Board.cellValue[cell];
					Emu.press('1');
					Emu.frames(4);
					assertNotEquals("a note goes into the cell", before, Board.cellValue[cell]);
					answer('#', 0x4a, steps); // notes off
					break;
				case 0x50:
					Emu.frames(1); // the board slides to the centre
					break;
				default:
					// Every other step waits for select to go on.
					Emu.press(Emu.SELECT);
					break;
				}
			}
			assertTrue("the script reached its end, steps " + hex(steps), c.tutorialStep >= 0x51);
			for (int s : new int[] {0x31, 0x35, 0x37, 0x39, 0x3a, 0x3d, 0x40, 0x47, 0x49, 0x4a, 0x4f})
			{
				assertTrue("step 0x" + Integer.toHexString(s) + " in " + hex(steps), steps.contains(s));
			}
			// Cell (3, 5) keeps the 2 answered at step 0x37.
			assertEquals("the checked digit stays", 2, Board.cellInput[5 * Board.width + 3]);
			assertEquals("free play on the tutorial board", 1, GameCanvas.currentMode);
		}
		finally
		{
			// Runs even when an assertion fails, so the game does not stay in play.
			toMainMenu();
		}
		assertEquals("back at the main menu", 18, GameCanvas.currentState);
	}

	// presses key once; the script must go on to step next
	private void answer(char key, int next, List<Integer> steps)
	{
		int step = c.tutorialStep;
		Emu.press(key);
		// Waits up to 40 frames for the step to change after the single press.
		for (int i = 0; i < 40 && c.tutorialStep == step; i++)
		{
			Emu.frames(1);
		}
		assertEquals("key " + key + " at step 0x" + Integer.toHexString(step) + ", steps " + hex(steps), next,
				c.tutorialStep);
	}

	// pause menu (right soft key), "Main menu" (row 4: the tutorial hides "New puzzle"), yes
	private void toMainMenu()
	{
		if (GameCanvas.currentState != 21)
		{
			return;
		}
		Emu.press(Emu.SOFT_RIGHT);
		Emu.frames(10);
		// Presses down until item 84 is under the cursor, at most ten times.
		for (int i = 0; i < 10 && c.itemBase + c.cursor != 84; i++)
		{
			Emu.press(Emu.DOWN);
			Emu.frames(4);
		}
		Emu.press(Emu.SELECT);
		Emu.frames(10);
		// The right soft key answers yes here.
		Emu.press(Emu.SOFT_RIGHT);
		// Waits up to 300 frames to reach the main menu.
		for (int i = 0; i < 300 && GameCanvas.currentState != 18; i++)
		{
			Emu.frames(1);
		}
	}

	private static String hex(List<Integer> steps)
	{
		StringBuilder b = new StringBuilder();
		for (int s : steps)
		{
			b.append(' ').append(Integer.toHexString(s));
		}
		return b.toString();
	}
}
