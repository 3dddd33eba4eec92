import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

// The start of the game in the headless emulator: splash, language menu, sound question,
// loading (its progress counter setupStep advancing) and main menu follow one another, the arrow
// keys turn the main menu, select enters an item and the left soft key goes back.
public class StartTest
{
	// the values of setupStep seen while the loading screen (state 11) is up
	private static final List<Integer> loadSteps = Collections.synchronizedList(new ArrayList<Integer>());

	@BeforeClass
	public static void watchLoading() throws Exception
	{
		// Started here so that the watcher runs before loading begins.
		Emu.start();
		final GameCanvas c = Emu.canvas();
		Thread watcher = new Thread()
		{
			public void run()
			{
				// Samples every 2 ms and records each new setupStep while state 11 is up; as a
				// daemon thread it never keeps the JVM alive.
				while (true)
				{
					int step = c.setupStep;
					// An unboxed comparison with the last value recorded, so a repeated value is
					// stored once.
					if (GameCanvas.currentState == 11 && (loadSteps.isEmpty() || loadSteps.get(loadSteps.size() - 1) != step))
					{
						loadSteps.add(step);
					}
					Emu.sleep(2);
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	@Test
	public void startReachesMainMenu() throws Exception
	{
		Emu.start();
		assertNotNull("GameCanvas is the current displayable", Emu.canvas());
		boolean reached = Emu.toMainMenu(true, 60000);
		assertTrue("reached the main menu, states " + Emu.states, reached);
		List<Integer> seen;
		// Emu.states is copied under its own lock, since it may grow while being copied.
		synchronized (Emu.states)
		{
			seen = new ArrayList<Integer>(Emu.states);
		}
		// splash 2, language menu 5, sound question 8, loading 11, main menu 18, in this order
		int at = -1;
		// Each state is searched after the previous one's match, so the order is checked and not
		// just presence; at holds the index of the last match.
		for (int s : new int[] {2, 5, 8, 11, 18})
		{
			int i = seen.subList(at + 1, seen.size()).indexOf(s);
			assertTrue("state " + s + " follows in " + seen, i >= 0);
			at += i + 1;
		}
		assertTrue("sound is on", GameCanvas.soundEnabled);
		// the loading bar fills with setupStep from 3 to 11, one step a frame
		assertTrue("loading advances step by step: " + loadSteps, loadSteps.containsAll(Arrays.asList(4, 6, 8, 10)));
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

	@Test
	public void selectEntersAnItemAndBackReturns() throws Exception
	{
		assertTrue(Emu.toMainMenu(true, 60000));
		GameCanvas c = Emu.canvas();
		Emu.turnTo(8);
		assertEquals("the main menu shows the options", 8, c.itemBase + c.cursor);
		Emu.press(Emu.SELECT);
		// Waits up to 20 frames for the options menu (34) to open.
		for (int i = 0; i < 20 && c.menuId != 34; i++)
		{
			Emu.frames(1);
		}
		assertEquals("select opens the options menu", 34, c.menuId);
		Emu.press(Emu.SOFT_LEFT);
		for (int i = 0; i < 20 && c.menuId != 1; i++)
		{
			Emu.frames(1);
		}
		Emu.frames(2);
		assertEquals("the left soft key goes back to the main menu", 1, c.menuId);
		assertEquals("on the options item", 8, c.itemBase + c.cursor);
		assertEquals(18, GameCanvas.currentState);
	}
}
