// An animation played from a TextFont's frame bank: each play draws the current step's frame into
// GameCanvas.screenGraphics and advances it. finished tells that a non-looping animation has ended
// (a missing animation counts as finished); a hidden sprite still advances.
public final class Sprite
{
	public TextFont frameBank;
	public boolean finished;
	public boolean visible = true;
	public boolean looping;
	public int frame;
	/**
	 * Starting at -1 keeps the constructor's setAnimation(0) from being skipped as a repeat.
	 */
	public int animation = -1;
	private int x;
	private int y;
	private int tick;

	public Sprite(TextFont bank)
	{
		frameBank = bank;
		setAnimation(0);
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// draws at (x + dx, y + dy); flags is unused
	public void play(int dx, int dy, int flags, boolean advance)
	{
		short[] steps = steps();
		if (steps == null)
		{
			finished = true;
			return;
		}
		// An out-of-range frame restarts at 0.
		if (frame < 0 || frame * 2 >= steps.length)
		{
			frame = 0;
		}
		if (visible)
		{
			frameBank.drawIcon(GameCanvas.screenGraphics, steps[frame * 2], x + dx, y + dy);
		}
		// steps[frame * 2 + 1] is how many advancing plays the frame lasts. A finished animation
		// stays where it is.
		if (advance && !finished && ++tick >= steps[frame * 2 + 1])
		{
			tick = 0;
			if (++frame * 2 >= steps.length)
			{
				if (looping)
				{
					frame = 0;
				}
				else
				{
					// A non-looping animation stays on its last frame.
					frame--;
					finished = true;
				}
			}
		}
	}

	// selects animation n; it restarts only when n differs from animation
	public void setAnimation(int n)
	{
		if (n == animation)
		{
			return;
		}
		animation = n;
		frame = 0;
		tick = 0;
		finished = steps() == null;
	}

	private short[] steps()
	{
		short[][] a = frameBank == null ? null : frameBank.anims;
		return a == null || animation < 0 || animation >= a.length || a[animation].length == 0 ? null : a[animation];
	}
}
