/*
 * Checks through the headless host that loading fills the image, description, furniture, label and
 * stage tables and sets both soft-key labels. It then checks that a new game plays day 1 through
 * its stage and dinner and saves the day's result before the next day's menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1, 4-7: loading to the title, then a new game through day 1 to day 2's menu. */
public class DayTest {
	@Test
	public void loadingReadsEveryResourceAndShowsTitleMenu() throws Exception {
		GameScreen game = Host.toTitle().game();
		// Slots 0 to 29 must all be filled, and a null fails with that slot's number in the
		// message.
		for (int i = 0; i < 30; i++) {
			assertNotNull("image slot " + i, game.images[i]);
		}
		assertNotNull(GameScreen.numberImageThree);
		assertNotNull(GameScreen.foodDescriptions[199]);
		assertEquals(36, game.furnitureCount);
		// Each day value indexes labelPositions, so a day whose label position stayed at 0 or
		// below fails.
		for (int i = 0; i < GameScreen.dayValues.length; i++) {
			assertTrue("day label " + GameScreen.dayValues[i], game.labelPositions[GameScreen.dayValues[i]] > 0);
		}
		// Stage 31's row data is expected to end in -1.
		assertEquals(-1, GameScreen.stageData[31][GameScreen.stageData[31].length - 1]);
		assertEquals("結束", GameCanvas.leftLabel);
		assertEquals("玩更多", GameCanvas.rightLabel);
	}

	@Test
	public void newGameRunsDayOneThroughStageAndDinnerToDayTwo() throws Exception {
		final Host host = Host.toTitle();
		final GameScreen game = host.game();
		assertNotNull(GameScreen.stageData[31]);
		assertEquals(0, game.cursorIndex);
		// From the title with the cursor on 0, the first fire opens state 16 and the second starts
		// the day; playUntil then keeps pressing fire in states 13, 15 and 18.
		host.press(Host.FIRE);
		assertEquals(16, game.screenState);
		host.press(Host.FIRE);
		assertTrue(host.playUntil(() -> game.screenState == 22, 20000));
		assertTrue(host.playUntil(() -> game.screenState == 15, 60000));
		int dish = game.dayDish;
		assertEquals(1, game.saveData[300 + dish]);
		assertTrue(host.playUntil(() -> game.screenState == 16, 10000));
		assertEquals(1, game.dayCount);
		assertTrue(game.currentDay == 2 || game.currentDay == 5);
		// Record 1 of the AiGochi store is expected to hold the day count at 1000, the current day
		// as an int at 1017 and the day's outcome bytes from 1021 to 1025.
		byte[] saved = Host.savedRecord();
		assertEquals(1, saved[1000]);
		assertEquals(game.currentDay, game.readInt(1017));
		assertEquals(1, saved[750] & 1);
		assertEquals("item 100 spawned", 12, saved[1021]);
		assertEquals(game.stageLost, saved[1022]);
		assertEquals("event 13", 14, saved[1023]);
		assertEquals("furniture 0", 1, saved[1024]);
		// The byte is masked with 0xff so a dish index above 127, stored as a negative byte, still
		// matches.
		assertEquals(dish, saved[1025] & 0xff);
	}
}
