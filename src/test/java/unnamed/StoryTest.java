/*
 * Runs day 1's script through the headless host and checks the dialog text, the values its
 * commands set, the jumps taken on the stage score and the total score, and the built-in lines
 * shown for a day with no label.
 */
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
		// A 100 ms frame delay slows the typing; with fire held, the first line is expected to
		// appear whole.
		host.midlet.frameDelay = 100;
		DisplayAccess display = MIDletBridge.getMIDletAccess(host.midlet).getDisplayAccess();
		display.keyPressed(Host.FIRE);
		assertTrue(host.waitFor(() -> game.dialogLines[0] != null && game.dialogLines[0].length() > 0, 5000));
		assertEquals("今天是新婚生活的第一天。", game.dialogLines[0]);
		display.keyReleased(Host.FIRE);
	}

	@Test
	public void dayOneRunsItsCommandsUpToTheStage() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		host.press(Host.FIRE);
		host.press(Host.FIRE);
		// By state 22, before the stage, the script is expected to have set the sums to 10 and 5,
		// chosen scene 3 and stage 0, and set labels 2 and 5 for losing and winning.
		assertTrue(host.playUntil(() -> game.screenState == 22, 20000));
		assertEquals(1, game.furnitureFlags[0]);
		assertEquals("dropped", 0, game.furnitureFlags[1]);
		assertEquals(1, game.saveData[101]);
		assertEquals(0, game.dayFurniture);
		assertEquals(13, game.dayEvent);
		assertEquals(10, game.ratingSumA);
		assertEquals(5, game.ratingSumB);
		assertEquals(3, game.sceneIndex);
		assertEquals(0, game.stageIndex);
		assertEquals(2, game.loseLabel);
		assertEquals(5, game.winLabel);
		assertTrue(host.waitFor(() -> game.currentTrack == 2, 5000));
	}

	@Test
	public void stageScoreJumpReturnsAndOutcomeAddsToSums() throws Exception {
		final Host host = Host.toStage();
		final GameScreen game = host.game();
		host.press(Host.SOFT_LEFT);
		// While paused, the score is set to 5000 and lives to 1000; the win then adds 5000 / 10 =
		// 500 plus 50 to the 10 already in ratingSumA, 560 in all, and day 5 follows.
		game.scoreEarned = 5000;
		game.playerX = 10;
		game.lives = 1000;
		host.press(Host.SOFT_LEFT);
		assertTrue(host.waitFor(() -> game.screenState == 13, 60000));
		assertEquals("夢裡表現得很好。", game.dialogLines[0]);
		assertTrue(host.playUntil(() -> game.screenState == 16, 10000));
		assertEquals(5, game.currentDay);
		assertEquals(10 + game.scoreEarned / 10 + 50, game.ratingSumA);
		assertEquals(5, game.ratingSumB);
	}

	@Test
	public void totalScoreJumpOnDayTwoEndsInCredits() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		host.press(Host.FIRE);
		host.playDay();
		// A total score of 20000 before day 2 is expected to send the script to the credits in
		// state 20 with track 6.
		game.totalScore = 20000;
		host.press(Host.FIRE);
		assertTrue(host.playUntil(() -> game.screenState == 20, 10000));
		assertTrue(host.waitFor(() -> game.currentTrack == 6, 5000));
	}

	@Test
	public void unknownLabelLandsOnBuiltInLines() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		host.press(Host.FIRE);
		// Day 999 has no label in the script, so the dialog is expected to show the two built-in
		// lines.
		game.currentDay = 999;
		host.press(Host.FIRE);
		assertTrue(host.waitFor(() -> game.screenState == 13, 5000));
		assertEquals("飛び先がありません", game.dialogLines[0]);
		assertEquals("前にもどります", game.dialogLines[1]);
	}
}
