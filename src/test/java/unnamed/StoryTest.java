package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 5: the day's script typed into the dialog and its commands. */
public class StoryTest {
	@Test
	public void keyHeldDuringMessageShowsWholeLine() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		host.press(Host.FIRE);
		host.midlet.frameDelay = 100;
		DisplayAccess display = MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess();
		display.keyPressed(Host.FIRE);
		assertTrue(host.waitFor(() -> game.dialogLines[0] != null && game.dialogLines[0].length() > 0, 5000));
		assertEquals("今天是新婚生活的第一天。", game.dialogLines[0]);
		display.keyReleased(Host.FIRE);
	}
}
