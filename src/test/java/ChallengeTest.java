import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

// The challenge (main menu item 4): the limit of timeLimits in the intro,
// the countdown, the time-out screen, the trophy when a size's three levels are won; the statistics
// (item 7): records and trophy pages turned with left/right; the key combos of updateCheatCombos ('#',
// then 1 3 3 3 3 solves, 5 5 5 6 6 6 adds 1000 points, 9 9 7 unlocks the awards).
public class ChallengeTest
{
	private GameCanvas c;

	@Test
	public void challengeIsTimedAndWinsATrophy() throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		assertEquals("no 6x6 trophy yet", 0, c.achievementMask & Board.flags[8]);
		// 128 is the locked size's notice; openChallenge closes it and goes back.
		assertEquals("8x8 is locked: its notice opens", 128, openChallenge(1));
		String shown = null;
		for (int d = 0; d < 3; d++)
		{
			assertEquals(21, openChallenge(0));
			assertTrue(GameCanvas.challengeMode);
			startGame(d);
			if (d == 0)
			{
				// This keeps 6 x 6's strip at 0:30, which leaves 1:30 of 2:00; it is compared with
				// 8 x 8 at 1:30 of 3:00.
				shown = timerAt(30);
			}
			solve();
			assertEquals("challenge wins of 6x6 level " + d, 1, c.challengeWins[d]);
			assertEquals("the trophy comes with the third level", d == 2, (c.achievementMask & Board.flags[8]) != 0);
			finish(Emu.SOFT_LEFT);
			assertFalse("the main menu ends the challenge", GameCanvas.challengeMode);
		}
		assertTrue("award message " + c.awardMessage, c.awardMessage.startsWith(c.texts[174]));
		assertEquals("the 6x6 trophy opens 8x8", 25, openChallenge(1));
		startGame(0);
		assertTrue("the timer is drawn", shown.contains("#"));
		assertEquals("1:30 left of 8x8's 3:00 as of 6x6's 2:00", shown, timerAt(90));
		int limit = GameCanvas.timeLimits[3];
		// Index 3 is 8 x 8 at level 0 (difficulty + 3 * sizeIndex). This sets the clock 2.5 s
		// before the limit, then waits for time-out.
		clock(limit * 1000 - 2500);
		assertEquals("still playing at 0:02 left", 21, GameCanvas.currentState);
		waitFor(42, 200);
		assertEquals("time is up", 42, GameCanvas.currentState);
		assertEquals(c.texts[164], c.message);
		assertEquals("the time is the limit", limit * 1000L, GameCanvas.elapsedMillis);
		finish(Emu.SOFT_LEFT);
	}

	@Test
	public void statisticsTurnPages() throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		Emu.turnTo(7);
		key(Emu.SELECT);
		assertEquals(68, c.menuId);
		// drawStats prints what it throws and goes on
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			for (int page = 0; page < 2; page++)
			{
				// Right, pages times, wraps back to page 0, and one left then goes to the last
				// page. For 3 pages: 1, 2, 0, then 2.
				int pages = page == 0 ? 9 : 3;
				key(Emu.SELECT);
				assertEquals(71 + page, c.menuId);
				for (int p = 1; p <= pages + 1; p++)
				{
					key(p <= pages ? Emu.RIGHT : Emu.LEFT);
					int shown = p <= pages ? p % pages : pages - 1;
					assertEquals("page of menu " + c.menuId, shown, c.cursor);
					if (page == 1)
					{
						// The trophy page shows locked while bit 8 + page of achievementMask is
						// clear.
						assertEquals("trophy of page " + shown, (c.achievementMask & Board.flags[8 + shown]) == 0,
								c.itemLocked);
					}
				}
				key(Emu.SOFT_LEFT);
				assertEquals("back to the statistics menu", 68, c.menuId);
				key(Emu.DOWN);
			}
		}
		finally
		{
			System.setOut(out);
			out.print(log);
		}
		assertFalse("pages drawn without errors: " + log, log.toString().contains("ERROR"));
		key(Emu.SOFT_LEFT);
		assertEquals(1, c.menuId);
	}

	@Test
	public void keyCombos() throws Exception
	{
		assertTrue(Emu.toMainMenu(false, 60000));
		c = Emu.canvas();
		int awards = c.achievementMask;
		try
		{
			// The 1 after "#9" breaks the 997 combo; the solve combo that follows is typed in the
			// menu.
			keys("#91#13333");
			assertEquals("a wrong key ends the combo", awards, c.achievementMask);
			keys("#997");
			assertEquals("awards unlocked", 0xffff, c.achievementMask);
		}
		finally
		{
			// The real awards are put back so later tests do not start with everything unlocked.
			c.achievementMask = awards;
		}
		Emu.turnTo(3);
		key(Emu.SELECT);
		key(Emu.SELECT);
		startGame(0);
		assertNotEquals("the solve combo of the menu is not kept", 0, Board.unsolvedCount);
		int points = GameCanvas.hintPoints;
		keys("#555666");
		assertEquals("1000 points more", points + 1000, GameCanvas.hintPoints);
		int won = c.clearCounts[0];
		solve();
		assertEquals("the solved board is won", won + 1, c.clearCounts[0]);
		finish(Emu.SOFT_LEFT);
	}

	// main menu, Challenge, the size at cursor: returns the menu it opens (a notice goes back)
	private int openChallenge(int size)
	{
		Emu.turnTo(4);
		key(Emu.SELECT);
		for (int i = 0; i < size; i++)
		{
			key(Emu.DOWN);
		}
		key(Emu.SELECT);
		int menu = c.menuId;
		if (menu == 128)
		{
			key(Emu.SELECT);
			key(Emu.SOFT_LEFT);
		}
		return menu;
	}

	// from a difficulty menu: the level at cursor, the intro, on to the board
	private void startGame(int level)
	{
		for (int i = 0; i < level; i++)
		{
			key(Emu.DOWN);
		}
		key(Emu.SELECT);
		if (c.menuId == 14)
		{
			key(Emu.SELECT); // overwrite the saved game
		}
		waitFor(39, 900);
		if (GameCanvas.challengeMode)
		{
			// timeLimits is indexed by difficulty + 3 * sizeIndex and holds seconds.
			int minutes = GameCanvas.timeLimits[GameCanvas.difficulty + 3 * GameCanvas.sizeIndex] / 60;
			assertTrue("the intro gives the limit: " + c.message, c.message.contains(" " + minutes + " "));
		}
		// Each select pages through the intro; at most 20 presses before it must be playing.
		for (int i = 0; i < 20 && GameCanvas.currentState != 21; i++)
		{
			key(Emu.SELECT);
		}
		assertEquals("playing", 21, GameCanvas.currentState);
		assertEquals(level, GameCanvas.difficulty);
	}

	// the solve combo, then 5 past the won board
	private void solve()
	{
		keys("#13333");
		for (int i = 0; i < 600 && GameCanvas.currentMode != 512; i++)
		{
			tick(1);
		}
		assertEquals("the board is won", 512, GameCanvas.currentMode);
		key('5');
		waitFor(36, 300);
	}

	// through the results to the question of state 42, answered with the key given
	private void finish(int answer)
	{
		for (int i = 0; i < 30 && GameCanvas.currentState != 42; i++)
		{
			int s = GameCanvas.currentState;
			key(Emu.SELECT);
			for (int j = 0; j < 30 && GameCanvas.currentState == s; j++)
			{
				tick(1);
			}
		}
		key(answer);
		waitFor(18, 600);
		assertEquals("back at the main menu", 18, GameCanvas.currentState);
	}

	// sets the game's clock, again if the game thread wrote over it
	private void clock(long ms)
	{
		for (int i = 0; i < 10 && GameCanvas.elapsedMillis < ms; i++)
		{
			GameCanvas.elapsedMillis = ms;
			// The game thread writes its own clock each frame, so the value is set again until it
			// holds.
			tick(2);
		}
	}

	// the timer strip once the clock shows second s: its pixels off the background colour
	private String timerAt(int s)
	{
		String a = null;
		String b = "";
		// The strip is read twice, a frame apart, until both reads agree and the clock is still on
		// second s. This keeps a frame drawn mid-change from being taken.
		for (int i = 0; i < 5 && !b.equals(a); i++)
		{
			// The extra 100 ms puts the clock inside second s rather than on its edge.
			GameCanvas.elapsedMillis = s * 1000L + 100;
			for (int j = 0; j < 10 && GameCanvas.elapsedSeconds != s; j++)
			{
				tick(1);
			}
			a = strip();
			tick(1);
			b = GameCanvas.elapsedSeconds == s ? strip() : "";
		}
		return b;
	}

	private static String strip()
	{
		int[] px = new int[58 * 8];
		// The strip is 58 x 8 pixels at (70, 0) of backImage.
		GameCanvas.backImage.getRGB(px, 0, 58, 70, 0, 58, 8);
		StringBuilder b = new StringBuilder();
		for (int p : px)
		{
			// The last pixel is taken as the background colour.
			b.append(p == px[px.length - 1] ? '.' : '#');
		}
		return b.toString();
	}

	private void keys(String s)
	{
		for (char k : s.toCharArray())
		{
			key(k);
		}
	}

	// a key the game has taken, and the carousel settled (a sliding menu takes no keys)
	private void key(int k)
	{
		Emu.press(k);
		tick(2);
		// While scrollOffset is not 0 the carousel is sliding and takes no keys.
		for (int i = 0; i < 20 && c.scrollOffset != 0; i++)
		{
			tick(1);
		}
	}

	// waits n frames, however slow they come
	private static void tick(int n)
	{
		long end = GameCanvas.frameTicks + n;
		// At most 2000 sleeps of 5 ms, so a stalled game thread cannot hang the test.
		for (int i = 0; i < 2000 && GameCanvas.frameTicks < end; i++)
		{
			Emu.sleep(5);
		}
	}

	private void waitFor(int s, int n)
	{
		for (int i = 0; i < n && GameCanvas.currentState != s; i++)
		{
			tick(1);
		}
	}
}
