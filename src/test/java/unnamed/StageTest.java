/*
 * Plays into day 1's stage through the headless host and edits the game's object and player fields
 * while the stage is paused, so each test sets up an exact hit, extra life, win or loss. The pause
 * helper uses the left soft key, and a second press of it resumes the stage in state 23.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 6 and 15: the dream stage's rows, hits, lives and outcome, and pausing it. */
public class StageTest {
	/** Pauses the stage with the left soft key and clears it of objects. */
	private static void pause(Host host) throws Exception {
		host.press(Host.SOFT_LEFT);
		assertEquals(25, host.game().screenState);
		// Clearing all 64 kinds removes what the stage had spawned, so only the objects a test
		// adds are in play.
		for (int i = 0; i < 64; i++) {
			host.game().objectKinds[i] = 0;
		}
	}

	@Test
	public void markerRowsChangeBehaviourOfLiveObjects() throws Exception {
		final Host host = Host.toStage();
		final GameScreen game = host.game();
		// A 10 ms frame delay lets the scroll counter be watched row by row; fire is pressed and
		// held, not released.
		host.midlet.frameDelay = 10;
		MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess().keyPressed(Host.FIRE);
		// stage 0: item 100 at time 200, "350, -100, 3", then "600, -2"
		assertTrue(host.waitFor(() -> game.scrollTick > 350 + 150 + 4, 20000));
		assertEquals(100, game.objectKinds[0]);
		assertEquals(3, game.objectBehaviour[0]);
		assertTrue(host.waitFor(() -> game.scrollTick > 600 + 150 + 4, 20000));
		// Past tick 754, at least one object of kind 1 to 12 is expected to carry behaviour 10
		// from the second marker row.
		boolean circling = false;
		for (int i = 1; i < 64; i++) {
			circling |= game.objectKinds[i] > 0 && game.objectKinds[i] < 13 && game.objectBehaviour[i] == 10;
		}
		assertTrue(circling);
	}

	@Test
	public void hitsCostLivesExtraLifeAddsOneAndShootingItemDownWins() throws Exception {
		final Host host = Host.toStage();
		final GameScreen game = host.game();
		assertEquals(10, game.lives);
		pause(host);
		// The player is put at 5,0 and kind 7 spawned at 5,-2, so on resuming it hits and one life
		// is lost.
		game.playerX = 5;
		game.playerY = 0;
		game.spawnObject(7, 5, -2);
		host.press(Host.SOFT_LEFT);
		assertEquals(23, game.screenState);
		assertTrue(host.waitFor(() -> game.lives == 9, 5000));

		// The next object is spawned only once hitTimer is back at 0; kind 13 at the same place is
		// expected to raise lives to 10.
		assertTrue(host.waitFor(() -> game.hitTimer == 0, 5000));
		pause(host);
		game.spawnObject(13, 5, -2);
		host.press(Host.SOFT_LEFT);
		assertTrue(host.waitFor(() -> game.lives == 10, 5000));

		pause(host);
		int score = game.scoreEarned;
		int sumA = game.ratingSumA;
		// Health at index 1 is set to 1 for the kind 101 object, and its fall is expected to show
		// state 24, add at least 500 score, win the stage and add a tenth of the score to
		// ratingSumA.
		game.spawnObject(101, 8, -30);
		game.objectHealth[1] = 1;
		host.press(Host.SOFT_LEFT);
		assertTrue(host.waitFor(() -> game.screenState == 24, 5000));
		assertTrue(game.scoreEarned >= score + 500);
		assertTrue(host.waitFor(() -> game.screenState != 24, 5000));
		assertEquals(game.winLabel, game.nextDayLabel);
		assertEquals(0, game.stageLost);
		assertEquals(sumA + game.scoreEarned / 10, game.ratingSumA);
	}

	@Test
	public void losingLastLifeEndsStageAsLost() throws Exception {
		final Host host = Host.toStage();
		final GameScreen game = host.game();
		pause(host);
		// With one life and kind 7 two rows above the player, the hit is expected to end the stage
		// as lost with the player at level 1.
		game.lives = 1;
		game.spawnObject(7, game.playerX, game.playerY - 2);
		host.press(Host.SOFT_LEFT);
		assertTrue(host.waitFor(() -> game.lives == 0, 5000));
		assertTrue(host.waitFor(() -> game.screenState != 24 && game.screenState != 23, 10000));
		assertEquals(1, game.stageLost);
		assertEquals(1, game.playerLevel);
		assertTrue(game.nextDayLabel == game.winLabel || game.nextDayLabel == game.loseLabel);
	}

	@Test
	public void hostPauseAndStartRedrawsAndPausesStage() throws Exception {
		final Host host = Host.toStage();
		GameScreen game = host.game();
		MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
		// pauseApp then startApp is expected to leave the stage paused in state 25 with 23 kept as
		// its return state, and to redraw with flags 0x100001 within two frames.
		access.pauseApp();
		access.startApp();
		assertTrue(host.waitFor(() -> host.game().screenState == 25, 5000));
		host.frames(2);
		assertEquals(23, game.resumeState);
		assertEquals(0x100001, game.lastDirtyFlags);
		assertFalse(host.midlet.isPaused());
		host.press(Host.SOFT_LEFT);
		assertEquals(23, game.screenState);
	}
}
