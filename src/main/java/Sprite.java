// An animation played from a TextFont's frame bank: each play draws the current step's frame into
// GameCanvas.screenGraphics and advances it. active tells that a non-looping animation has finished
// (a missing animation counts as finished); a hidden sprite still advances.
public final class Sprite
{
	public TextFont image;
	public boolean active;
	public boolean visible = true;
	public boolean looping;
	public int frame;
	public int kind = -1;
	private int x;
	private int y;
	private int tick;

	public Sprite(TextFont bank)
	{
		image = bank;
		setFrame(0);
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
			active = true;
			return;
		}
		if (frame < 0 || frame * 2 >= steps.length)
		{
			frame = 0;
		}
		if (visible)
		{
			image.drawIcon(GameCanvas.screenGraphics, steps[frame * 2], x + dx, y + dy);
		}
		if (advance && !active && ++tick >= steps[frame * 2 + 1])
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
					frame--;
					active = true;
				}
			}
		}
	}

	// selects animation n; it restarts only when n differs from kind
	public void setFrame(int n)
	{
		if (n == kind)
		{
			return;
		}
		kind = n;
		frame = 0;
		tick = 0;
		active = steps() == null;
	}

	private short[] steps()
	{
		short[][] a = image == null ? null : image.anims;
		return a == null || kind < 0 || kind >= a.length || a[kind].length == 0 ? null : a[kind];
	}
}
