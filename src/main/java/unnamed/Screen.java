/*
 * Base for a screen drawn on the midlet's canvas. It owns a key handler, which is a KeyBuffer
 * unless setInput replaces it, and handleEvent feeds canvas events to that handler. Subclasses
 * supply update, which the loop runs each frame, and paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public final BaseMidlet midlet;
	private KeyHandler input;

	public Screen(BaseMidlet app) {
		this.input = new KeyBuffer();

		this.midlet = app;
	}

	public final BaseMidlet getApp() {
		return this.midlet;
	}

	public void setInput(KeyHandler input) {
		// A null handler keeps the current one.
		if (input != null) {
			this.input = input;
		}
	}

	public final int getWidth() {
		return getApp().getCanvas().getWidth();
	}

	public final int getHeight() {
		return getApp().getCanvas().getHeight();
	}

	public abstract void update();

	public abstract void paint(Graphics g);

	public void render(Graphics g) {
		paint(g);
	}

	public void repaint() {
		getApp().getCanvas().repaintSync();
	}

	public final void resetInput(boolean enabled) {
		// Both flag values clear the handler the same way.
		this.input.reset();
	}

	public void handleEvent(int type, int data, String extra) {
		// Type 1 is a key press, type 2 clears held actions, and types 512 and 513 reset input;
		// other types are ignored. Synchronizing on the handler orders these calls with the
		// handler's own locked methods.
		switch (type) {
		case 1:
			synchronized (this.input) {
				this.input.pressKey(data);
			}

			break;
		case 2:
			synchronized (this.input) {
				this.input.clearActions(data);
			}
			break;
		case 513:
			resetInput(false);
			break;
		case 512:
			resetInput(true);
		}
	}

	public void showAlert(String left, String right) {
		getApp().getCanvas().setSoftKeyLabels(left, right);
	}
}
