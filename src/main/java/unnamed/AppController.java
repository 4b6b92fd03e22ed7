/*
 * Runs the game as a chain of controller states on one thread, shows blocking message forms, and
 * ends the MIDlet. run starts from the static current state and repeatedly calls tick and then
 * nextState until nextState returns null or running is cleared; it then falls back to defaultState
 * and exits. Static fields share the display, canvas, MIDlet and soft-key commands, so display,
 * midlet, canvas and defaultState must be assigned before a dialog or run is used. showDialog
 * blocks its caller by polling the dismissed flag that commandAction sets, so a caller that blocks
 * the thread delivering commands never sees it set.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲執行狀態，一個AppController代表遊戲一種模式
 */
public class AppController implements Runnable, CommandListener {

	/**
	 * 設定要傳給下個遊戲模組的值
	 */
	public void setEvent(int code, int arg) {
		eventPending = true;
		waiting = false;
		eventCode = code;
		eventArg = arg;
	}

	/**
	 * 清除要傳給下個遊戲模組的值
	 */
	public void clearEvent() {
		// Both values are static, so clearing them here also clears what the previous state left
		// behind.
		eventCode = 0;
		eventArg = 0;
	}

	/**
	 * 取得下個遊戲模組
	 * @return 下個遊戲模組
	 * @throws java.lang.Exception 遊戲系統錯誤時丟出
	 */
	public AppController nextState() throws Exception {
		// The base class ends the chain, so run stops after a single tick unless a subclass
		// overrides this.
		return null;
	}

	/**
	 * 變更螢幕，並等待變更螢幕生效
	 */
	public static void setCurrentWait(Displayable disp) {
		display.setCurrent(disp);
		// setCurrent can take effect later, so this polls every 100 ms until the display reports
		// the new screen.
		while (display.getCurrent() != disp) {
			sleep(100L);
		}
	}

	/**
	 * 顯示訊息，並等待用戶點選確認
	 * 
	 * @param msg 要顯示的文字
	 */
	public static void alert(String msg) {
		showDialog("", msg, "", null);
	}

	/**
	 * 顯示訊息，並等待用戶點選確認
	 * 
	 * @param title 標題
	 * @param msg 要顯示的文字
	 * @param label 按鈕文字
	 * @param action 顯示訊息後要執行的程式，為null時等待用戶點選按鈕
	 */
	public static void showDialog(String title, String msg, String label, Runnable action) {

		// Remembered so the screen shown before the dialog comes back at the end.
		Displayable last = display.getCurrent();
		
		sleep(200L);//暫停200毫秒
		
		Form alert = new Form(title);
		alert.append(msg);

		if (action == null) {
			alert.addCommand(new Command(label,Command.OK,1));
			// defaultState receives the OK command, and commandAction sets dismissed for it; this
			// is a new Command, so it matches neither soft-key command and sets no event.
			alert.setCommandListener(defaultState);

			setCurrentWait(alert);

			//等待按鍵選了確認
			dismissed = false;
			while (!dismissed) {
				sleep(200L);
			}
		}
		else {
			setCurrentWait(alert);
			// Without a button the form stays up only while the action runs and is replaced as
			// soon as it returns.
			action.run();
		}

		setCurrentWait(last);
	}

	/**
	 * 切換CPU時間給其他程式用
	 */
	public static void sleep(long millis) {
		// An interrupt is ignored, so the pause can end early.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * 畫面繪圖
	 */
	public static void refreshCanvas() {
		canvas.repaint();
		// serviceRepaints waits until the pending paint has run, so the frame is drawn before this
		// returns.
		canvas.serviceRepaints();
	}

	/**
	 * 清除事件，並切回遊戲畫面
	 */
	public void tick() {
		clearEvent();

		//這行程式，似乎沒用處。
		if (positiveCommand == null ? (positiveLabel == null)
			: positiveCommand.getLabel().equals(positiveLabel)) {
			if (negativeCommand == null ? (negativeLabel == null)
				: negativeCommand.getLabel().equals(negativeLabel)) {
			}
		}

		
		// Switches back only when a dialog or other screen has replaced the canvas.
		if (display.getCurrent() != canvas) {
			setCurrentWait(canvas);
		}
	}

	/**
	 * 遊戲模組的主要執行緒
	 */
	public void run() {
		running = 1;

		try {//把遊戲的每個遊戲模組執行完用
			AppController state = AppController.current;
			do {
				state.tick();// 遊戲切換遊戲模組用
				// current is set after tick, so it names the state whose nextState is now running.
				AppController.current = state;

				state = state.nextState();
			} while (running != 0 && state != null);

			// Reached only when the loop ends without an error.
			AppController.current = AppController.defaultState;

		} catch (Throwable error) {

			// Any error, including one thrown by a state, shows two alerts and sets exiting, so
			// exitApp skips its own alert.
			error.printStackTrace();//echo error message
			alert("");
			exiting = true;

			alert("");
		}

		//kick out
		exitApp();
	}

	/**
	 * 訊息視窗的指令事件
	 */
	public void commandAction(Command c, Displayable s) {
		// Identity checks against the shared soft-key commands; -6 and -7 are the same raw
		// soft-key codes that GameCanvas maps to 17 and 18.
		if (c == positiveCommand) {
			setEvent(-6, 0);//左軟鍵
		} else if (c == negativeCommand) {
			setEvent(-7, 0);//右軟鍵
		}

		// Every command, the dialog's OK included, releases the wait in showDialog.
		dismissed = true;
	}

	/**
	 * 開啟對應的網址後結束遊戲
	 */
	public static void requestAction (int app, String msg) {
		String url = "";
		// App 0 takes parameter 4 and app 1 takes parameter 2 from Authorize; app 1 also forces
		// msg to be non-null so an alert is shown before opening. Any other value leaves url
		// unchanged.
		switch (app) {
			case 0: {
				url = Authorize.getParam(4);
				break;
			}
			case 1: {
				url = Authorize.getParam(2);

				if (msg == null) {
					msg  = "";
				}

				break;
			}
			case 2: {
				break;
			}
		}

		openUrlAndExit(url, msg);
	}

	/**
	 * 顯示訊息，開啟網址後結束遊戲
	 * @param url 要開啟的網址
	 * @param msg 要顯示的訊息，為null時不顯示
	 */
	public static void openUrlAndExit(String url, String msg) {
		if (msg != null) {
			alert(msg);
		}

		try {
			// A failed request is ignored, and the app exits either way.
			midlet.platformRequest(url);
		} catch (Throwable error) {}

		// Set before exitApp so that its extra alert is skipped.
		exiting = true;
		exitApp();
	}

	/**
	 * 結束遊戲
	 */
	public static void exitApp() {
		// Zero makes the run loop stop at its next check.
		running = 0;

		MidiPlayer.stopCurrent();
		if (!exiting && Authorize.getAuthState() == 1) {
			alert("");
		}

		midlet.notifyDestroyed();//system exit
	}

	/**
	 * 用來分割站位字串的常用工具
	 */
	public static final String[] split (String strString, char delimiter) {
		// Null or empty input returns null, not an empty array.
		if (strString == null || strString.length() == 0) {
			return null;
		}

		Vector list = new Vector();

		int s = 0;
		int d;
		// Each delimiter ends a piece, so "a,,b" with ',' gives "a", "", "b", and "a," gives "a",
		// "".
		while (s != -1) {
			d = strString.indexOf(delimiter, s);

			if (d == -1) {
				list.addElement(strString.substring(s));
				s = -1;
			} else {
				list.addElement(strString.substring(s, d));
				s = d + 1;

			}
		}

		String[] result = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			result[i] = (String)list.elementAt(i);

		}

		return result;
	}

	private int[][] table = null;
	private boolean paused = false;

	public static int resultCode = -1;
	public static boolean exiting = false;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static boolean active = true;

	public static Display display;

	public static MIDlet midlet;
	public static Canvas canvas;
	public static AppController current;
	public static AppController defaultState;
	/**
	 * 1 while the run loop is active, 0 once exitApp has been called.
	 */
	public static volatile int running;

	public static Command positiveCommand;
	public static Command negativeCommand;

	public String positiveLabel;
	public String negativeLabel;

	public static Object lock = new int[0];
	public static volatile int eventCode = 0;
	public static volatile int eventArg = 0;

	private volatile boolean eventPending;
	private static volatile boolean waiting;
	private static Random random = new Random(System.currentTimeMillis());
	private static volatile boolean dismissed;
}
