import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The start of the game in the headless emulator: splash, language menu, sound question,
// loading and main menu follow one another, and the arrow keys turn the main menu.
public class StartTest
{
	@Test
	public void startReachesMainMenu() throws Exception
	{
		Emu.start();
		assertNotNull("GameCanvas is the current displayable", Emu.canvas());
		boolean reached = Emu.toMainMenu(true, 60000);
		assertTrue("reached the main menu, states " + Emu.states, reached);
		List<Integer> seen;
		synchronized (Emu.states)
		{
			seen = new ArrayList<Integer>(Emu.states);
		}
		// splash 2, language menu 5, sound question 8, loading 11, main menu 18, in this order
		int at = -1;
		for (int s : new int[] {2, 5, 8, 11, 18})
		{
			int i = seen.subList(at + 1, seen.size()).indexOf(s);
			assertTrue("state " + s + " follows in " + seen, i >= 0);
			at += i + 1;
		}
		assertTrue("sound is on", GameCanvas.fastForward);
	}

	@Test
	public void arrowsTurnTheMainMenu() throws Exception
	{
		assertTrue(Emu.toMainMenu(true, 60000));
		GameCanvas c = Emu.canvas();
		Emu.frames(5);
		byte before = c.cursor;
		Emu.press(Emu.DOWN);
		Emu.frames(10);
		assertTrue("down turns the menu", before != c.cursor);
		Emu.press(Emu.UP);
		Emu.frames(10);
		assertEquals("up turns it back", before, c.cursor);
		assertEquals(18, GameCanvas.currentState);
	}
}
