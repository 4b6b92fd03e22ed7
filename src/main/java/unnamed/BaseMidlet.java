/*
 * Base MIDlet that runs a game loop on its own thread and hands each frame to the current Screen.
 * The first startApp call invokes onAppStart and starts the thread. run calls onInit, then updates
 * the screen repeatedly until stop clears running, and then destroys the app. setScreen moves the
 * canvas listener to the new screen and shows the canvas. Subclasses fill in the hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet implements Runnable
{
	private static final String[] texts = new String[] { "エラーが発生しました",
		"アプリを終了してください" };
	private boolean started;
	private boolean paused;
	private final String[] appParams;
	private volatile boolean running = true;
	public int frameDelay = 100;
	public long lastTickTime;
	private Throwable error;
	private final GameCanvas canvas = new GameCanvas();
	private Screen screen;
	private boolean throttled = true;
	private long lastThrottle;

	public BaseMidlet()
	{
		// Splits the property on spaces and drops empty words: "a  bc" gives {"a", "bc"}, while
		// null or empty gives an empty array.
		String appParam = getAppProperty("Gmode-AppParam");
		if ((appParam == null) || (appParam.length() == 0))
		{
			this.appParams = new String[0];
		} else {
			Vector<String> tmpParams = new Vector<String>(16);
			int start;
			StringBuffer param = new StringBuffer(64);
			int wordLen = appParam.length();

			char[] chars = appParam.toCharArray();
			start = 0;
			while (start < wordLen) {
				param.delete(0, param.length());
				if (chars[start] != ' ') {
					while (start < wordLen && chars[start] != ' ') {
						param.append(chars[start]);
						start++;
					}
					if (param.length() > 0) {
						tmpParams.addElement(param.toString());
					}
					
				}
				// Steps past the space that ended the word, or past the lone space just checked.
				start++;
			}
			this.appParams = new String[tmpParams.size()];
			tmpParams.copyInto(this.appParams);
		}
	}

	public void startApp() {
		// Later calls come when the platform resumes the app. The loop thread is already running,
		// so only the screen's input is reset and onTick runs.
		if (this.started) {
			this.paused = true;
			onSuspendChange(false);
			Screen screen = getScreen();
			if (screen != null) {
				screen.resetInput(true);
			}

			onTick();
		} else {
			this.started = true;
			onAppStart();
			new Thread(this).start();
		}
	}

	public final void run() {
		onInit();

		while (this.running) {
			try {
				// Any throwable from a frame is swallowed, so one failure does not end the loop.
				updateScreen(getScreen());
			}catch (Throwable t){
			}
		}

		destroyApp(true);
	}

	public void updateScreen(Screen screen) {
		if (screen != null)
		{
			if ((this.throttled) && 
					(System.currentTimeMillis() - this.lastThrottle >= 1000L)) {
				this.lastThrottle = System.currentTimeMillis();
			}

			screen.update();

			// Sleeps for the rest of the frame. With frameDelay 100 and 30 ms since the last tick
			// it sleeps 70 ms; at 100 ms or more it only yields.
			sleepFor(this.frameDelay - (System.currentTimeMillis() - this.lastTickTime));
			this.lastTickTime = System.currentTimeMillis();
		}
	}

	public void sleepFor(long leftToSleep) {
		if ((leftToSleep > 0L) && (this.frameDelay > 0)) {
			// Caps the sleep at one frame even if the clock moved backwards.
			if (leftToSleep > this.frameDelay) {
				leftToSleep = this.frameDelay;
			}

			try {
				Thread.sleep(leftToSleep);
			}
			catch (InterruptedException iex)
			{
			}
		} else {
			Thread.yield();
		}
	}

	public void setError(Throwable error) {
		// Keeps only the first error reported.
		if (this.error == null)
			this.error = error;
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		try
		{
			onCleanup();
			// Clearing running also ends run's loop when the platform calls destroyApp.
			stop();
		}
		catch (Throwable t)
		{
		}
		notifyDestroyed();
	}

	public abstract void onInit();

	public abstract void onTick();

	public abstract void onCleanup();

	public void onAppStart()
	{
	}

	public void onSuspendChange(boolean suspended)
	{
	}

	public final GameCanvas getCanvas() {
		return this.canvas;
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final void resume() {
		this.paused = false;
	}

	public final void stop() {
		this.running = false;
	}


	public final void setScreen(Screen screen) {
		// A null screen is ignored.
		if (screen != null) {
			Display display = Display.getDisplay(this);

			// Detaches the previous screen so it stops receiving key events and its queued input
			// is dropped.
			if (this.screen != null) {
				this.canvas.clearListener();
				this.screen.resetInput(false);
			}

			this.canvas.setListener(screen);
			screen.resetInput(true);

			if (display.getCurrent() != this.canvas) {
				display.setCurrent(this.canvas);
				// 表示されるまで待つ
				while ((!canvas.isShown()) && (isRunning())) {
					try {
						Thread.sleep(50L);
					}
					catch (Throwable t) {
					}
				}
			}
			this.screen = screen;
		}
	}

	public final Screen getScreen() {
		return this.screen;
	}
}
