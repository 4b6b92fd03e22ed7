/*
 * Checks the start screen through the headless host: fire hands on to the game canvas, which
 * begins loading, and the right soft key ends the app before any game exists. It also checks that
 * a 260-pixel screen still draws the title and that loading a stream longer than the reader's
 * buffer stops at the buffer's end.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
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
	public void titleIsDrawnOnScreenTooShortForSoftKeys() throws Exception {
		// The height is read at start and put back in finally so later tests get the 320 screen.
		Host.height = "260";
		try {
			Host host = Host.toTitle();
			host.frames(3);
			int[] title = new int[1];
			// Image 0's top-left pixel is compared, without alpha, with display pixel 240, the
			// first pixel of row 1 on the 240-wide screen.
			host.game().images[0].getRGB(title, 0, 1, 0, 0, 1, 1);
			assertEquals(title[0] & 0xffffff, DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData()[240] & 0xffffff);
		} finally {
			Host.height = "320";
		}
	}

	@Test(timeout = 10000)
	public void loadingStopsWhenTheBufferIsFull() throws Exception {
		LineReader reader = new LineReader();
		// The stream is one byte longer than the buffer; dataEnd must stop at the buffer's length,
		// and the timeout fails the test if load does not return.
		reader.load(new ByteArrayInputStream(new byte[reader.buffer.length + 1]));
		assertEquals(reader.buffer.length, reader.dataEnd);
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
