import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A non-looping animation ends on its last step and reports finished (the splash waits for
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
			// Finished from the third play on; frame reaches 1 on the second play and stays there.
			assertEquals("after play " + i, i >= 3, once.finished);
			assertEquals(i < 2 ? 0 : 1, once.frame);
			assertFalse(loop.finished);
		}
		// After six plays the looping sprite has wrapped back to frame 0.
		assertEquals(0, loop.frame);
		once.setAnimation(0);
		assertTrue("the same animation does not restart", once.finished);
		// Setting -1 makes setAnimation(0) a change, which restarts the animation.
		once.animation = -1;
		once.setAnimation(0);
		assertFalse("animation -1 forces a restart", once.finished);
		assertEquals(0, once.frame);
	}
}
