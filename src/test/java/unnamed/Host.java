package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does, headless, and presses keys through the host's display.
 */
public class Host {
	/**
	 * Raw key codes as the emulated device delivers them; the start screen ends the app on -7.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The screen's height for the next start. */
	public static String height = "320";
	private static File home;
	private static ExtendTorpedoMidlet last;
	public ExtendTorpedoMidlet midlet;

	/** Starts the host; a fresh start comes without the record stores of an earlier one. */
	public static Host start(boolean fresh) throws Exception {
		// Created once per JVM. Pointing user.home at it keeps the emulator's record stores under
		// target, and every later start shares them unless it is fresh.
		if (home == null) {
			home = Files.createTempDirectory(Paths.get("target"), "home").toFile();
			System.setProperty("user.home", home.getPath());
		}
		// A running game is stopped first and the bridge must drop it; otherwise the wait below
		// could pick up the old MIDlet.
		if (last != null && last.getScreen() != null) {
			// the game loop ends the running game on its own thread, as the host expects
			last.stop();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != last, 10000);
		}
		// On the first start this folder may not exist, and listFiles gives null.
		File[] stores = new File(home, ".microemulator/suite-null").listFiles();
		for (int i = 0; fresh && stores != null && i < stores.length; i++) {
			stores[i].delete();
		}
		// File-backed record stores outlive a start, which Continue and the settings store depend
		// on; the device is 240 wide and as high as height.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", height,
				"unnamed.ExtendTorpedoMidlet" });
		final Host host = new Host();
		// The MIDlet must differ from the last one, because the bridge can still report the
		// stopped MIDlet for a moment.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof ExtendTorpedoMidlet
				&& MIDletBridge.getCurrentMIDlet() != last, 10000);
		last = host.midlet = (ExtendTorpedoMidlet) MIDletBridge.getCurrentMIDlet();
		return host;
	}

	/** Starts the host, hands on from the start screen and waits for the title menu, frames unthrottled. */
	public static Host toTitle() throws Exception {
		return toTitle(true);
	}

	public static Host toTitle(boolean fresh) throws Exception {
		final Host host = start(fresh);
		host.waitFor(() -> host.current() instanceof AdvertTorpedoLi, 10000);
		host.press(FIRE);
		host.waitFor(() -> host.game() != null, 10000);
		// Frames run unthrottled from here on. Tests that depend on timing set frameDelay again
		// after this call.
		host.midlet.frameDelay = 0;
		if (!host.waitFor(() -> host.game().screenState == 1, 30000)) {
			throw new AssertionError("no title menu");
		}
		return host;
	}

	/** From a fresh title: a new game, day 1 started and played into its running dream stage. */
	public static Host toStage() throws Exception {
		final Host host = toTitle();
		final GameScreen game = host.game();
		// The first fire opens the day menu, the second starts day 1; state 23 is the running
		// stage.
		host.press(FIRE);
		host.press(FIRE);
		if (!host.playUntil(() -> game.screenState == 23, 20000)) {
			throw new AssertionError("no dream stage");
		}
		return host;
	}

	/** Presses fire wherever the game waits for a key, until the condition holds. */
	public boolean playUntil(Condition c, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			int state = game().screenState;
			// Only in states 13, 15 and 18 does the loop press fire; in every other state it just
			// polls, so menus and the stage are left alone.
			if (state == 13 || state == 15 || state == 18) {
				press(FIRE);
			} else {
				Thread.sleep(5);
			}
		}
		return true;
	}

	/** From the day menu with the cursor on its start entry: plays the day through to the next menu. */
	public void playDay() throws InterruptedException {
		final GameScreen game = game();
		final int day = game.dayCount;
		press(FIRE);
		// State 17 instead of 16 follows the last day (day 31).
		if (!playUntil(() -> game.dayCount > day && (game.screenState == 16 || game.screenState == 17), 60000)) {
			throw new AssertionError("day " + (day + 1) + " did not end, state " + game.screenState);
		}
	}

	public static byte[] savedRecord() throws Exception {
		// Opened without create, so this throws if the game has never saved; record 1 holds the
		// whole save.
		RecordStore store = RecordStore.openRecordStore("AiGochi", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public GameScreen game() {
		return (GameScreen) midlet.getScreen();
	}

	public void press(int key) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		// the host delivers keys on its event thread, in order with serial calls
		final boolean[] delivered = new boolean[1];
		// The runnable runs only after the key events queued before it. If it never runs, the wait
		// gives up after 5 s without failing.
		Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
		waitFor(() -> delivered[0], 5000);
		// Three frames let the game loop act on the key before the caller asserts.
		frames(3);
	}

	/** Waits for n frames of the game loop, or a moment before the game has started. */
	public void frames(int n) throws InterruptedException {
		GameScreen game = game();
		if (game == null) {
			Thread.sleep(100);
			return;
		}
		int end = game.frameCounter + n;
		long deadline = System.currentTimeMillis() + 10000;
		// Also stops once this MIDlet is no longer current, so a key that ends the game does not
		// cost the full 10 s.
		while (game.frameCounter < end && System.currentTimeMillis() < deadline
				&& MIDletBridge.getCurrentMIDlet() == midlet) {
			Thread.sleep(2);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Gives false on timeout instead of throwing; callers assert the result.
	 */
	public static boolean waitFor(Condition c, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(5);
		}
		return true;
	}
}
