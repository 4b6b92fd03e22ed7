/*
 * Plays whole days through the headless host to check the day menu's choices, resuming a saved run
 * after a restart, resetting a record whose signature byte was changed, keeping the settings store
 * between starts, and the ending after day 31 with its rating bands. Tests that restart call
 * toTitle(false), so the AiGochi and jms record stores from the earlier start are kept.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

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
		// After two played days, up then fire is expected to store 2 at offset 4300 and show the
		// start label in menuLabels[1].
		host.press(Host.UP);
		host.press(Host.FIRE);
		assertEquals(2, game.saveData[4300]);
		assertEquals("開始", game.menuLabels[1]);
		host.playDay();
		// Bit 0 of each byte from offset 750 marks a played day's cell, found from the day number
		// by findDayCell.
		assertEquals(1, game.saveData[750 + game.findDayCell(day3)] & 1);

		// Going back to the third day drops the count to 2, restores that day, and leaves only
		// cell 0 and one of cells 1 or 2 marked, with cells 3 to 163 cleared.
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(2, game.dayCount);
		assertEquals(day3, game.currentDay);
		assertEquals(1, game.saveData[750] & 1);
		assertEquals(1, (game.saveData[751] | game.saveData[752]) & 1);
		for (int cell = 3; cell < 164; cell++) {
			assertEquals("cell " + cell, 0, game.saveData[750 + cell] & 1);
		}
		// A further down and fire leaves to the title, which is expected to save the record with
		// day count 2.
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(1, game.screenState);
		assertEquals(2, Host.savedRecord()[1000]);
	}

	@Test
	public void continueResumesSavedRunAfterRestartAndUnsignedRecordIsReset() throws Exception {
		Host host = Host.toTitle();
		host.press(Host.FIRE);
		host.playDay();
		int day2 = host.game().currentDay;
		// Two downs and fire leave the day menu for the title, and the left soft key ends the app
		// so the next start reads only the stored record.
		host.press(Host.DOWN);
		host.press(Host.DOWN);
		host.press(Host.FIRE);
		assertEquals(1, host.game().screenState);
		host.press(Host.SOFT_LEFT);

		// Keeping the stores, the title opens on entry 1, and fire resumes in the day menu at day
		// count 1 on the same day.
		host = Host.toTitle(false);
		GameScreen game = host.game();
		assertEquals(1, game.cursorIndex);
		host.press(Host.FIRE);
		assertEquals(16, game.screenState);
		assertEquals(1, game.dayCount);
		assertEquals(day2, game.currentDay);
		host.press(Host.SOFT_LEFT);
		host.press(Host.SOFT_LEFT);

		byte[] unsigned = Host.savedRecord();
		// Zeroing byte 2 breaks the signature, so the next start is expected to rebuild the record
		// with 'g' at 2, no days at 1000 and the cursor on entry 0.
		unsigned[2] = 0;
		RecordStore store = RecordStore.openRecordStore("AiGochi", false);
		store.setRecord(1, unsigned, 0, unsigned.length);
		store.closeRecordStore();
		game = Host.toTitle(false).game();
		assertEquals('g', game.saveData[2]);
		assertEquals(0, game.saveData[1000]);
		assertEquals(0, game.cursorIndex);
	}

	@Test
	public void settingsStoreIsCreatedOnFirstStartAndReadOnTheNext() throws Exception {
		Host host = Host.toTitle();
		RecordStore store = RecordStore.openRecordStore("jms", false);
		// The jms store is expected to hold two records on first start, of 22 and 200 bytes.
		assertEquals(2, store.getNumRecords());
		assertEquals(22, store.getRecordSize(1));
		assertEquals(200, store.getRecordSize(2));
		store.closeRecordStore();
		host.press(Host.SOFT_LEFT);

		// createdTime is set to -1 so the next start must read it back; it should equal the long
		// in bytes 4 to 11 of record 1.
		Store.createdTime = -1;
		Host.toTitle(false);
		store = RecordStore.openRecordStore("jms", false);
		assertEquals(2, store.getNumRecords());
		long created = new DataInputStream(new ByteArrayInputStream(store.getRecord(1), 4, 8)).readLong();
		store.closeRecordStore();
		assertEquals(created, Store.createdTime);
	}

	@Test
	public void dayThirtyOneEndsWithRatingCreditsAndLog() throws Exception {
		Host host = Host.toTitle();
		GameScreen game = host.game();
		host.press(Host.FIRE);
		// Thirty-one calls to playDay are expected to end in state 17 with 31 saved at offset 1000
		// and a score equal to the two rating sums added.
		for (int day = 0; day < 31; day++) {
			host.playDay();
		}
		assertEquals(17, game.screenState);
		assertEquals(31, Host.savedRecord()[1000]);
		assertEquals(game.ratingSumA + game.ratingSumB, game.ratingScore);
		host.press(Host.FIRE);
		assertEquals(20, game.screenState);
		assertEquals(6, game.currentTrack);
		// The credits must reach tick 160 before fire opens the log in state 19, whose last line
		// is ratingDetailTwo; the last fire leaves no run, so the cursor is on 0.
		assertTrue(host.waitFor(() -> game.creditTick >= 160, 10000));
		host.press(Host.FIRE);
		assertEquals(19, game.screenState);
		assertEquals(game.ratingDetailTwo, game.textLines.lastElement());
		host.press(Host.FIRE);
		assertEquals(1, game.screenState);
		assertEquals("no run to continue", 0, game.cursorIndex);
	}

	@Test
	public void ratingBandsFollowRunSums() throws Exception {
		GameScreen game = Host.toTitle().game();
		// Each case is the two sums written at 1009 and 1013 and the expected rating text index,
		// whose title is the text before '/'; 7000 and 6999 give text 1 but 7000 and 7000 give
		// text 4.
		int[][] cases = { { 7000, 6999, 1 }, { 7000, 7000, 4 }, { 4000, 10000, 3 }, { 8000, 8000, 7 },
				{ 19000, 0, 11 }, { 20000, 0, 14 }, { 600000, 600000, 13 } };
		game.saveData[1000] = 31;
		for (int i = 0; i < cases.length; i++) {
			game.writeInt(1009, cases[i][0]);
			game.writeInt(1013, cases[i][1]);
			game.buildTextLog();
			String text = GameScreen.ratingTexts[cases[i][2]];
			assertEquals("case " + i, text.substring(0, text.indexOf('/')), game.ratingTitle);
		}
		// The last case sums to 1200000 and the score is expected to show as 999999.
		assertEquals(999999, game.ratingScore);
		assertEquals(game.ratingDetailTwo, game.textLines.lastElement());
	}
}
