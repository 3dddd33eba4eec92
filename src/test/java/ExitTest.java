import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// Exit (main menu item 11) asks first (menu 75): "no" stays in the main menu,
// "yes" ends the MIDlet. Leaving a game by the pause menu's "main menu" saves it,
// Continue (main menu item 2) then appears first and brings the same board back; the settings
// (language, grid style), statistics and saved game come back from record store "kakuro" after the
// MIDlet is started again in the same emulator (Emu.restart). The game's static fields outlive that
// restart, so the test clears the one it checks (hasSavedGame); the settings and statistics it
// checks are instance fields of the new GameCanvas.
public class ExitTest
{
	/**
	 * The canvas of the current start. Each restart brings a new one, which toMainMenu checks.
	 */
	private GameCanvas c;

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		toMainMenu();
		select(11);
		assertEquals("exit asks", 75, c.menuId);
		// SOFT_LEFT answers no in menu 75. SOFT_RIGHT, further down, answers yes.
		Emu.press(Emu.SOFT_LEFT);
		Emu.frames(10);
		assertEquals("no: the main menu", 1, c.menuId);
		assertEquals("on Exit", 11, c.itemBase + c.cursor);
		assertEquals(18, GameCanvas.currentState);
		select(11);
		Emu.press(Emu.SOFT_RIGHT);
		// About 5 s for the MIDlet to clear its instance.
		for (int i = 0; i < 500 && GloftPKKR.instance != null; i++)
		{
			Emu.sleep(10);
		}
		assertEquals("yes: the game loop ends", -1, GameCanvas.currentState);
		assertNull("notifyDestroyed was reached", GloftPKKR.instance);
		assertTrue("the emulator's launcher took over", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void continueAndRestartKeepTheGame() throws Exception
	{
		toMainMenu();
		// grid style (Options, menu 54): one step right turns tintedCells off
		select(8);
		select(40);
		// Wait for menu 34 so that tintedCells is read after the choice has been applied.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.SELECT);
		waitFor(18, 34);
		assertFalse("the setting is taken", c.tintedCells);
		// Options comes back through a reload, which drops keys for a few frames
		for (int i = 0; i < 10 && c.menuId != 1; i++)
		{
			// Up to 10 tries, 6 frames apart.
			Emu.press(Emu.SOFT_LEFT);
			Emu.frames(6);
		}
		select(3);
		select(18);
		select(22);
		// Menu 14 appears only when a saved game is already there, which depends on the tests run
		// before.
		if (c.menuId == 14)
		{
			Emu.press(Emu.SOFT_RIGHT); // replace an earlier saved game
		}
		toGame();
		// a digit into the first empty cell from the cursor on
		for (int i = 0; i < 12 && ((Board.cellFlags[cell()] & 15) != 0 || Board.cellInput[cell()] != 0); i++)
		{
			Emu.press(Emu.RIGHT);
		}
		int cell = cell();
		Emu.press('3');
		Emu.frames(4);
		assertEquals("the digit is in", 3, Board.cellInput[cell]);
		// Copies are needed because leaving the game sets the board arrays to null.
		byte[] input = Board.cellInput.clone();
		byte[] target = Board.cellTarget.clone();
		pauseMenu(85);
		waitFor(18, 1);
		assertEquals("Continue comes first", 2, c.itemBase + c.cursor);
		assertNull("the board is let go", Board.cellInput);
		// A copy, because the canvas after the restart is compared with it.
		int[] played = c.gamesStarted.clone();
		assertTrue("a 6x6 easy game counted", played[0] > 0);
		Emu.press(Emu.SELECT);
		toGame();
		assertArrayEquals("the same entries", input, Board.cellInput);
		assertArrayEquals("the same solution", target, Board.cellTarget);
		assertEquals(0, GameCanvas.difficulty);
		pauseMenu(86);
		for (int i = 0; i < 500 && GloftPKKR.instance != null; i++)
		{
			Emu.sleep(10);
		}
		// Without clearing it, Continue could come from the static field left over from before,
		// not from the record store.
		GameCanvas.hasSavedGame = false;
		// Only states recorded after this index belong to the restart.
		int from = Emu.states.size();
		Emu.restart();
		toMainMenu();
		List<Integer> states;
		// Copying a view of a synchronized list must hold the list's lock, or the watcher may add
		// to it in the middle.
		synchronized (Emu.states)
		{
			states = new ArrayList<Integer>(Emu.states.subList(from, Emu.states.size()));
		}
		assertFalse("the language is not asked again " + states, states.contains(5));
		assertFalse("grid style kept", c.tintedCells);
		assertArrayEquals("statistics kept", played, c.gamesStarted);
		assertEquals("Continue is back", 2, c.itemBase + c.cursor);
	}

	// the main menu, after starting the MIDlet again if it has ended
	private void toMainMenu() throws Exception
	{
		if (GameCanvas.currentState == -1)
		{
			Emu.restart();
		}
		assertTrue(Emu.toMainMenu(false, 60000));
		assertNotSame("the canvas of this start", c, Emu.canvas());
		c = Emu.canvas();
	}

	private static int cell()
	{
		// Cells are numbered row by row.
		return GameCanvas.cursorY * Board.width + GameCanvas.cursorX;
	}

	// turns the menu the short way to item and selects it
	private void select(int item)
	{
		Emu.turnTo(item);
		Emu.press(Emu.SELECT);
		Emu.frames(10);
	}

	// pause menu, item (85 main menu, 86 exit), yes
	private void pauseMenu(int item)
	{
		Emu.press(Emu.SOFT_RIGHT);
		waitFor(27, 79);
		select(item);
		Emu.press(Emu.SOFT_RIGHT);
	}

	// through the loading and the level's notice (state 39) into the game
	private void toGame()
	{
		// Up to 600 frames. The level's notice is dismissed each time it shows.
		for (int i = 0; i < 600 && GameCanvas.currentState != 21; i++)
		{
			if (GameCanvas.currentState == 39)
			{
				Emu.press(Emu.SELECT);
			}
			Emu.frames(1);
		}
		waitFor(21, 0);
	}

	// waits for state (and menu, unless 0)
	private void waitFor(int state, int menu)
	{
		// Returns either way. The assertion on the next line reports a timeout.
		Emu.until(600, () -> GameCanvas.currentState == state && (menu == 0 || c.menuId == menu));
		assertEquals("state", state, GameCanvas.currentState);
		Emu.frames(4);
	}
}
