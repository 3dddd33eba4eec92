import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Issue 3: a non-looping animation ends on its last step and reports active (the splash waits for
// it); a looping one wraps and never does; selecting another animation restarts it.
public class SpriteTest
{
	@Test
	public void nonLoopingAnimationFinishesOnItsLastStep() throws Exception
	{
		TextFont bank = new TextFont();
		// bank only, no frames, animation 0 = frame 1 for 2 ticks, then frame 2 for 1 tick
		bank.read(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 2, 0, 2, 1}, new byte[0]);
		Sprite once = new Sprite(bank);
		Sprite loop = new Sprite(bank);
		loop.looping = true;
		for (int i = 1; i <= 6; i++)
		{
			once.play(0, 0, 0, true);
			loop.play(0, 0, 0, true);
			assertEquals("after play " + i, i >= 3, once.active);
			assertEquals(i < 2 ? 0 : 1, once.frame);
			assertFalse(loop.active);
		}
		assertEquals(0, loop.frame);
		once.setFrame(0);
		assertTrue("the same animation does not restart", once.active);
		once.kind = -1;
		once.setFrame(0);
		assertFalse("kind -1 forces a restart", once.active);
		assertEquals(0, once.frame);
	}
}
