/*
 * Checks through the headless host that seven MIDI tracks are loaded, that the title starts track
 * 0, that the '*' key switches music off and on while saving the setting, and that the track
 * starts again when the canvas is shown after another screen.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: the track list is loaded, the title asks for track 0, and '*' turns music off and on. */
public class SoundTest {
	private static final int STAR = '*';

	@Test
	public void titlePlaysTrackZeroAndStarTogglesIt() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		assertEquals(7, GameScreen.sounds.length);
		for (int i = 0; i < 7; i++) {
			assertNotNull(GameScreen.sounds[i].midiData);
		}
		assertTrue(host.waitFor(() -> MidiPlayer.current == GameScreen.sounds[0], 5000));
		assertEquals(Player.STARTED, MidiPlayer.current.player.getState());

		// The first '*' sets byte 3 to 1, stops playback and writes the record; the second sets it
		// back to 0 and track 0 plays again.
		host.press(STAR);
		assertEquals(1, game.saveData[3]);
		assertNull(MidiPlayer.current);
		assertEquals(1, Host.savedRecord()[3]);

		host.press(STAR);
		assertEquals(0, game.saveData[3]);
		assertTrue(host.waitFor(() -> MidiPlayer.current == GameScreen.sounds[0], 5000));
		assertEquals(Player.STARTED, MidiPlayer.current.player.getState());
	}

	@Test
	public void trackRestartsWhenCanvasIsShownAgain() throws Exception {
		final Host host = Host.toTitle();
		Display display = Display.getDisplay(host.midlet);
		display.setCurrent(new Form(""));
		assertTrue(host.waitFor(() -> !GameCanvas.shown && !GameCanvas.visibilityChanged, 5000));
		// Playback is stopped here so that a running track afterwards can only come from the
		// canvas being shown again.
		MidiPlayer.stopCurrent();
		display.setCurrent(host.midlet.getCanvas());
		assertTrue(host.waitFor(() -> GameCanvas.shown, 5000));
		assertTrue(host.waitFor(() -> MidiPlayer.current == GameScreen.sounds[0], 5000));
		assertEquals(Player.STARTED, MidiPlayer.current.player.getState());
	}
}
