import javax.microedition.midlet.MIDlet;

// The MIDlet: keeps the static instance GameCanvas reads, and on the first startApp creates
// the GameCanvas and starts its thread (GameCanvas.run makes the canvas current).
public final class GloftPKKR extends MIDlet
{
	public static GloftPKKR instance;
	private GameCanvas canvas;

	public GloftPKKR()
	{
		instance = this;
	}

	protected void startApp()
	{
		instance = this;
		// startApp runs again after every pause, but the canvas and its thread are made only once.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
	}

	// The canvas pauses itself in hideNotify and resumes in showNotify.
	protected void pauseApp()
	{
	}

	// Ends the frame loop; run() then calls notifyDestroyed.
	protected void destroyApp(boolean unconditional)
	{
		// run() sees -1 and leaves its loop.
		GameCanvas.currentState = -1;
	}
}
