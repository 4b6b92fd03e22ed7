/*
 * Drives the title menu through the headless host and checks the entries it opens: cursor wrap and
 * the left soft key ending the game, the right soft key handing a URL to the host, help page
 * turning, the collection screens once days have been played, and the settings' sound toggle and
 * data clear. Each test starts from toTitle(), which deletes earlier record stores first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs 2, 3, 11, 12 and 13: the title menu and the entries it opens. */
public class MenuTest {
	@Test
	public void titleCursorWrapsAndLeftSoftKeyEndsGame() throws Exception {
		final Host host = Host.toTitle();
		GameScreen game = host.game();
		// From entry 0, up wraps to 4, and two downs wrap through 0 to 1.
		host.press(Host.UP);
		assertEquals(4, game.cursorIndex);
		host.press(Host.DOWN);
		host.press(Host.DOWN);
		assertEquals(1, game.cursorIndex);
		host.press(Host.SOFT_LEFT);
		// The MIDlet ends on its own thread, so the test waits until the bridge reports a
		// different current MIDlet before checking it stopped.
		assertTrue(host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 10000));
		assertFalse(host.midlet.isRunning());
	}

	@Test
	public void playMoreHandsSettingsUrlToHostAndEndsGame() throws Exception {
		final Vector<String> messages = new Vector<String>();
		// The listener is added before the start so the host message carrying the URL is caught.
		Message.addListener((level, title, text, error) -> messages.add(text));
		final Host host = Host.toTitle();
		host.press(Host.SOFT_RIGHT);
		assertTrue(host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 10000));
		assertTrue(host.waitFor(() -> messages.toString().contains("http://localhost/"), 5000));
		assertEquals("0", au.Authorize.getParam(0));
		assertEquals("http://localhost/", au.Authorize.getParam(4));
	}

	@Test
	public void helpPagesTurnAndAKeyReturnsToTitle() throws Exception {
		Host host = Host.toTitle();
		GameScreen game = host.game();
		// Two ups from entry 0 go to 4 and then 3, the entry that opens the help pages.
		host.press(Host.UP);
		host.press(Host.UP);
		host.press(Host.FIRE);
		assertEquals(6, game.screenState);
		// After nine right presses from page 0 the index is expected to read 8, so turning stops
		// at the last page.
		for (int i = 0; i < 9; i++) {
			host.press(Host.RIGHT);
		}
		assertEquals(8, game.cursorIndex);
		host.press(Host.LEFT);
		assertEquals(7, game.cursorIndex);
		host.press(Host.FIRE);
		assertEquals(1, game.screenState);
	}

	@Test
	public void collectionOpensOnceSomethingIsCollected() throws Exception {
		Host host = Host.toTitle();
		GameScreen game = host.game();
		// Entry 2 stays shut, leaving state 1, while nothing has been collected.
		host.press(Host.DOWN);
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals("locked", 1, game.screenState);

		for (int run = 0; run < 2; run++) {
			// The cursor moves up until it reads 0, whatever entry the title opened on, before
			// each new game.
			while (game.cursorIndex != 0) {
				host.press(Host.UP);
			}
			host.press(Host.FIRE);
			host.playDay();
			host.press(Host.SOFT_LEFT);
		}
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(2, game.screenState);

		host.press(Host.FIRE);
		assertEquals(3, game.screenState);
		// Two runs that each ended after day 1 are expected to give a log of one page starting
		// with the day-1 heading; left moves the index from 0 to 1 and stops there, right moves it
		// back.
		assertEquals(1, game.pageCount);
		assertEquals(".１日", game.textLines.elementAt(0));
		assertTrue(game.textLines.contains("家具(第１件)得到了。"));
		host.press(Host.LEFT);
		assertEquals(1, game.pageIndex);
		host.press(Host.LEFT);
		assertEquals(1, game.pageIndex);
		host.press(Host.RIGHT);
		assertEquals(0, game.pageIndex);
		host.press(Host.FIRE);
		assertEquals(2, game.screenState);

		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(4, game.screenState);
		assertFalse(game.allCollected);
		// Right from cell 0 then down is expected to reach cell 5, that is 0 + 1 + 4, which fits
		// rows of four cells.
		host.press(Host.RIGHT);
		host.press(Host.DOWN);
		assertEquals(5, game.cursorIndex);
		host.press(Host.FIRE);
		assertEquals(2, game.screenState);

		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(5, game.screenState);
		for (int i = 0; i < 5; i++) {
			host.press(Host.RIGHT);
		}
		assertEquals(13, game.cursorIndex);
		host.press(Host.SOFT_LEFT);
		assertEquals(2, game.screenState);
	}

	@Test
	public void settingsToggleSoundAndClearDataOnlyAfterYes() throws Exception {
		Host host = Host.toTitle();
		GameScreen game = host.game();
		// A day is played first so that clearing data has a saved run to remove.
		host.press(Host.FIRE);
		host.playDay();
		host.press(Host.SOFT_LEFT);
		host.press(Host.UP);
		host.press(Host.UP);
		host.press(Host.FIRE);
		assertEquals(7, game.screenState);
		host.press(Host.LEFT);
		assertEquals(1, game.saveData[3]);
		host.press(Host.RIGHT);
		assertEquals(0, game.saveData[3]);
		host.press(Host.FIRE);
		// Byte 3 holds the sound setting; the record is read only after fire, when it is expected
		// to hold 1.
		assertEquals(1, Host.savedRecord()[3]);

		host.press(Host.DOWN);
		host.press(Host.FIRE);
		// The clear prompt opens in state 8, and a plain fire there returns to 7 with the day
		// count at offset 1000 kept.
		assertEquals(8, game.screenState);
		host.press(Host.FIRE);
		assertEquals("no keeps everything", 7, game.screenState);
		assertEquals(1, game.saveData[1000]);

		host.press(Host.FIRE);
		// Up selects the other answer; clearing returns to the title and rewrites the record,
		// keeping the signature bytes at 1 and 2 and the sound byte at 3 but zeroing byte 7, the
		// day count and the dish mark.
		host.press(Host.UP);
		host.press(Host.FIRE);
		assertEquals(1, game.screenState);
		byte[] saved = Host.savedRecord();
		assertEquals('Y', saved[1]);
		assertEquals('g', saved[2]);
		assertEquals(1, saved[3]);
		assertEquals(0, saved[7]);
		assertEquals(0, saved[1000]);
		assertEquals(0, saved[300 + game.dayDish]);
	}
}
