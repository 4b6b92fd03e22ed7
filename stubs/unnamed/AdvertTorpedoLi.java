package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ad SDK's start screen, which is an ad service and is not rebuilt here. It shows
 * a blank screen with one line where the start screen stands, and hands on at a key: the right
 * soft key ends the application, any other key starts the game.
 */
public class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance;
	private final ExtendTorpedoMidlet midlet;
	private volatile boolean startScreen = true;

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
	}

	public static synchronized AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null || instance.midlet != midlet) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	public boolean isStartScreen() {
		return startScreen;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("Ad start screen (stand-in)", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	protected void keyPressed(int keyCode) {
		if (!startScreen) {
			return;
		}
		startScreen = false;
		if (keyCode == -7) {
			midlet.destroyOriginApp();
			return;
		}
		// startOriginApp waits for the display to change, which the host does on this event
		// thread, so it runs on a thread of its own.
		new Thread() {
			public void run() {
				midlet.startOriginApp();
			}
		}.start();
	}
}
