package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8, 9 and 10: the day menu, Continue after a restart, and the ending after day 31. */
public class RunTest {
	@Test
	public void dayMenuRemembersDayAndGoesBackToIt() throws Exception {
		Host host = Host.toTitle();
		GameScreen game = host.game();
		host.press(Host.FIRE);
		host.playDay();
		host.playDay();
		int day3 = game.currentDay;
		host.press(Host.UP);
		host.press(Host.FIRE);
		assertEquals(2, game.saveData[4300]);
		assertEquals("開始", game.menuLabels[1]);
		host.playDay();
		assertEquals(1, game.saveData[750 + game.findPitchIndex(day3)] & 1);

		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(2, game.saveSlotIndex);
		assertEquals(day3, game.currentDay);
		assertEquals(1, game.saveData[750] & 1);
		assertEquals(1, (game.saveData[751] | game.saveData[752]) & 1);
		for (int cell = 3; cell < 164; cell++) {
			assertEquals("cell " + cell, 0, game.saveData[750 + cell] & 1);
		}
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(1, game.screenState);
		assertEquals(2, Host.savedRecord()[1000]);
	}
}
