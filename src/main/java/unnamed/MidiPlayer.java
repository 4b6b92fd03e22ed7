/*
 * Plays MIDI data through MMAPI players and keeps one static current instance, so starting a track
 * stops the one before it. open loads the bytes into a ByteArrayInputStream. play creates a Player
 * from them only when none is open, reuses it when the same instance plays again, and records
 * itself as current; stopCurrent closes that player and forgets it. Errors from loading and
 * playback are swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 用來播放MIDI的類別
 *
 */
public class MidiPlayer implements PlayerListener {

	private MidiPlayer () {
	}

	/**
	 * 開啟MIDI檔案
	 */
	public static MidiPlayer open (String name) throws IOException {

		MidiPlayer mp = new MidiPlayer();

		try {
			mp.mediaUrl = name;

			// If reading fails, midiData stays null; play then fails inside its catch and only
			// records the instance as current.
			mp.midiData = Store.readAll(name);

		} catch(Throwable t) {}

		return mp;
	}

	/**
	 * 播放指定次數，0為無限循環
	 */
	public void play (int loopCount) {
		try {
			if (!playbackDisabled) {
				// stop existing media player if any
				if (current != null && current.player != null) {
					if (current.player.getState() == Player.STARTED) {
						current.player.stop();
					}

					// Playing the same instance again keeps its player, which is only stopped and
					// then restarted from time 0.
					if (current != this) { // close player only if different media
						current.player.close();
						current.player = null;
					}
				}
				if (player == null) { // open player only if not already open
					// Rewinds the stream, since an earlier player may already have consumed it.
					midiData.reset();
					player = Manager.createPlayer(midiData, "audio/midi");

					player.addPlayerListener(this);
				}

				if (player != null) {
					// make sure player is prefetched
					if (player.getState() < Player.PREFETCHED) {
						player.prefetch();
					}
					player.setMediaTime(0);

					//play infinitely if loopCount is zero
					player.setLoopCount(loopCount == 0 ? -1 : loopCount);
					player.start();
				}
			}
		} catch(Throwable t) {}

		current = this;
		this.loopCount = loopCount;
	}

	/**
	 * 停止
	 */
	public static void stopCurrent() {
		// Even if stop or close throws, player and current are still cleared.
		if (current != null) {
			try {
				if (current.player != null) {
					if (current.player.getState() == Player.STARTED) {
						current.player.stop();
					}
					current.player.close();
					current.player = null;
				}
			} catch(Throwable t) {
				current.player = null;
			}

			current = null;
		}
	}

	/**
	 * PlayerListener method
	 */
	public void playerUpdate (Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			setEnded(loopCount == 0);
		}

		if (event == PlayerListener.STARTED) {
			setEnded(true);
		}

		if (event == PlayerListener.STOPPED) {
			setEnded(false);
		}
	}

	private static void setEnded (boolean ended) {
		MidiPlayer.ended = ended;
	}

	public volatile Player player;
	public String mediaUrl;
	public ByteArrayInputStream midiData;
	public int loopCount;

	public static MidiPlayer current;
	public static boolean playEnabled = true;
	public static boolean playbackDisabled;
	public static boolean looping = false;
	public static boolean paused = false;
	private static boolean ended = false;

	
}
