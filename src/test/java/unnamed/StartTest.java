package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the host starts the MIDlet on the ad start screen, and a key there hands on. */
public class StartTest {
	@Test
	public void keyOnStartScreenStartsGame() throws Exception {
		final Host host = Host.start(true);
		assertTrue(host.waitFor(() -> host.current() instanceof AdvertTorpedoLi, 10000));
		host.press(Host.FIRE);
		assertTrue(host.waitFor(() -> host.current() == host.midlet.getCanvas(), 10000));
		assertTrue(host.waitFor(() -> host.game() != null && host.game().loadStep > 0, 10000));
	}

	@Test
	public void rightSoftKeyOnStartScreenEndsApp() throws Exception {
		final Host host = Host.start(true);
		assertTrue(host.waitFor(() -> host.current() instanceof AdvertTorpedoLi, 10000));
		host.press(Host.SOFT_RIGHT);
		assertTrue(host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet, 10000));
		assertFalse(host.midlet.isRunning());
		assertNull(host.game());
	}
}
