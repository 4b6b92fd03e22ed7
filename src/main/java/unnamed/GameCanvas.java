/*
 * A full-screen canvas that passes drawing, key events and visibility changes to one registered
 * Screen listener. Drawing happens only through repaintSync, which sets repaintRequested and
 * repeats repaint and serviceRepaints until paint has rendered and cleared painting; a repaint the
 * system starts draws nothing. Keys are mapped to codes 0–18 and sent as event 1 on press or 2 on
 * release, while showNotify and hideNotify send 512 and 513 and update the static visibility
 * fields. On displays taller than 270 pixels the listener's output is shifted down and the
 * soft-key labels are drawn in a fixed strip.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 遊戲的畫布，負責繪圖與事件處理
 * Keys: 0-9 → digits 0-9, * → 10, # → 11, Up→12, Left→13, Right→14, Down→15, Fire→16, left soft→17, right soft→18
 */
public final class GameCanvas extends Canvas {

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * 註冊螢幕事件監聽器
	 */
	public final void setListener(Screen listener) {
		this.listener = listener;
	}

	public final void clearListener() {
		listener = null;
	}

	/**
	 * 繪圖，再轉發給監聽器處理
	 */
	@Override
	public final void paint(Graphics g) {
		// Without a request from repaintSync, paint does nothing; the flag is cleared first so a
		// second paint does not render again.
		if (repaintRequested && listener != null) {
			repaintRequested = false;
			try {
				
				if (getHeight() > 250+20) {
					
					// For a height of 320 the offset is (320-250-20)/2 = 25, so content is drawn
					// 25 pixels lower and rows 0–24 are then filled black after the translation is
					// undone.
					g.translate(0, (getHeight()-250-20)/2);
					listener.render(g);
					g.translate(0, -(getHeight()-250-20)/2);
					g.setClip(0, 0, 240, (getHeight()-250-20)/2);
					g.setColor(0);
					g.fillRect (0, 0, 240,  (getHeight()-250-20)/2);
					
					// Drawn in untranslated coordinates, at y 290.
					drawSoftKeys(g,true);
				} else {
					listener.render(g);
				}
				
			}

			catch (Throwable e) {
				// A render error goes to the listener's app; painting is still cleared below so
				// the repaintSync loop ends.
				listener.getApp().setError(e);
			}
			painting = false;

		}
	}

	/**
	 * 同步繪圖，立即回傳。用來執行遊戲動畫
	 */
	public final void repaintSync() {
		//GameCanvas is associated to a screen - don't paint if not current
		if (listener != null && isShown()) {
			painting = true;
			// Repeats while paint has not yet cleared painting, and stops early if the canvas is
			// hidden meanwhile.
			do {
				repaintRequested = true;
				repaint();
				serviceRepaints();
				Thread.yield(); //yield control of processor for other threads

			}

			while (painting && isShown()); //check isShown in case hideNotify was called during repaint.
		}
	}

	/**
	 * 設定軟鍵
	 */
	public void setSoftKeyLabels(String left, String right) {

		leftLabel = left;
		rightLabel = right;
	}

	public static void drawSoftKeys(Graphics g, boolean clear) {

		// Fills a white 240×24 strip at y 290 unless both labels still hold their initial objects;
		// the clip then also limits the labels to that strip.
		if (leftLabel != " " || rightLabel != " ") {
			g.setClip(0,290,240,24);
			
			g.setColor(255,255,255);
			g.fillRect (0,290,240,24);
		}

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0,0,0);

		g.drawString(leftLabel, 1, 290+3, Graphics.LEFT|Graphics.TOP);
		g.drawString(rightLabel, 239, 290+3, Graphics.RIGHT|Graphics.TOP);

	}

	/**
	 * 按鍵事件
	 */
	public final void keyPressed(int keyCode) {
		int code=mapKeyCode(keyCode);
		// Unmapped keys (-1) are dropped, and so is every key while no listener is set.
		if (code!=-1&& listener != null) {
			listener.handleEvent(1, code, null);
		}
	}

	/**
	 * 放鍵事件
	 */
	public final void keyReleased(int keyCode) {
		int code=mapKeyCode(keyCode);

		if (code!=-1&& listener != null) {
			listener.handleEvent(2, code, null);
		}
	}

	//0-9 → digits 0-9, * → 10, # → 11, Up→12, Left→13, Right→14, Down→15, Fire→16, left soft→17, right soft→18
	private int mapKeyCode(int keyCode){ 
		// Digit keys compare as characters, so '5' (code 53) gives 5; the raw soft-key codes -6
		// and -7 are checked before game actions, and an exception from getGameAction on an
		// unknown code leaves the result at -1.
		switch (keyCode){
			case '0':
				return 0;
			case '1':
				return 1;
			case '2':
				return 2;
			case '3':
				return 3;
			case '4':
				return 4;
			case '5':
				return 5;
			case '6':
				return 6;
			case '7':
				return 7;
			case '8':
				return 8;
			case '9':
				return 9;
				
			case -6:
				return 17;
			case -7:
				return 18;
			case '#':
				return 11;
			case '*':
				return 10;
			default:
				try {
					switch(super.getGameAction(keyCode)){
						case Canvas.UP:
							return 12;
						case Canvas.LEFT:
							return 13;
						case Canvas.RIGHT:
							return 14;
						case Canvas.DOWN:
							return 15;
						case Canvas.FIRE:
							return 16;
					}
				}
				catch(Throwable e){}
		}
		
		return -1;
		
	}

	public static boolean visibilityChanged = false;
	public static int visibilityCount = 0;
	public static boolean shown = true;
	public static String leftLabel = " ";
	public static String rightLabel = " ";

	/**
	 * 通知可視狀態關閉
	 */
	public final void hideNotify() {
		// Both notifies set the flag and reset the counter to 0; only shown differs.
		visibilityChanged = true;
		visibilityCount = 0;
		shown = false;

		if (listener != null) {
			listener.handleEvent(513, 0, null);
		}
	}

	/**
	 * 通知可視狀態開啟
	 */
	public final void showNotify() {

		visibilityChanged = true;
		visibilityCount = 0;
		shown = true;

		if (listener != null) {
			listener.handleEvent(512, 0, null);
		}
	}

	private Screen listener;
	private volatile boolean repaintRequested;
	private volatile boolean painting;
}
