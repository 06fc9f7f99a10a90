/*
 * Plays one game through saving and continuing, checking both the game's state and the raw record
 * store. A city is founded, a turn is ended and a spawned unit moves one tile. Saving from the
 * menu is tried before and after the periodic save has created the store. The unit then moves
 * again without a save, the game is left, and Continue must restore the saved position, moves,
 * city, unit queue and selection rather than the later state.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving (periodic and from the in-game menu) and continuing the saved game. */
public class SaveGameTest {

	GameScreen game;

	/** Units2 posX of unit i as written in record 1 of the store. */
	static int savedPosX(int i) throws Exception {
		// Opening with false fails if the store is missing, so this is only called after a save;
		// the store must hold exactly 8 records.
		RecordStore store = RecordStore.openRecordStore("CivData", false);
		assertEquals(8, store.getNumRecords());
		byte[] units = store.getRecord(1);
		store.closeRecordStore();
		// Each unit takes 20 bytes in record 1, and posX is the big-endian short at offsets 10 and
		// 11; e.g. unit 2 reads bytes 50 and 51, and 0x01, 0x2C gives 300.
		return (units[i * 20 + 10] << 8) | (units[i * 20 + 11] & 0xff);
	}

	@Test
	public void savedGameComesBackAsItWasSaved() throws Exception {
		game = Phone.newGame(0, 0, 0, 0);
		Phone.press(game, Phone.FIRE);
		int x = game.mapUnits[0].posX, y = game.mapUnits[0].posY;
		Phone.press(game, Phone.FIRE); // orders menu
		Phone.press(game, 48); // found a city
		Phone.waitFor(game, 33, 5000);
		Phone.press(game, Phone.FIRE);
		int city = game.getCityAt(x, y);
		assertTrue(game.cities[city].active);
		Phone.press(game, Phone.STAR); // end of turn
		Phone.waitFor(game, 26, 20000); // research choice
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 5000);
		// Turns advance the year by 20, so -3980 shows the turn really ended.
		assertEquals(-3980, game.currentYear);

		// a unit from the city's picker moved one tile east
		int horse = game.spawnUnit((byte) 3, (byte) 0, (short) x, (short) y);
		// Flag 2048 is cleared on the destination tile before each move so the step lands there.
		game.clearMapFlag(2048, x + 1, y);
		Phone.press(game, Phone.FIRE);
		assertTrue(game.pickerOpen);
		// The picker opens on the city entry (-127); one press of 54 then moves to the unit.
		assertEquals(-127, game.pickerIndex); // the city entry
		Thread.sleep(300);
		Phone.press(game, 54);
		Phone.press(game, Phone.FIRE);
		assertEquals(horse, game.selectedIndex);
		Phone.step(game, 54);
		assertEquals(x + 1, game.mapUnits[horse].posX);
		assertEquals(3, game.mapUnits[horse].movePoints);
		Phone.press(game, Phone.POUND); // deselect

		// no save yet: message 2, and No saves nothing
		Phone.press(game, Phone.POUND);
		Phone.press(game, 56, 1);
		Phone.press(game, Phone.FIRE);
		assertEquals(33, game.screenState);
		assertTrue(game.savedText.startsWith(game.messages[2].substring(0, 8)));
		Phone.press(game, Phone.POUND);
		assertEquals(31, game.screenState);
		Thread.sleep(300);
		assertFalse(game.hasSavedGame);

		// the periodic save (its option is on by default) writes the whole store
		Phone.press(game, Phone.POUND);
		assertTrue(game.autosaveOn);
		// autosaveTicks is private, so it is set by reflection; 1490 makes the periodic save fire
		// soon instead of after its full count.
		java.lang.reflect.Field passes = GameScreen.class.getDeclaredField("autosaveTicks");
		passes.setAccessible(true);
		passes.setInt(game, 1490); // instead of waiting 30 s on the map
		long end = System.currentTimeMillis() + 5000;
		while (!game.hasSavedGame && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		assertTrue(game.hasSavedGame);
		// The store holds the position after the first step, x + 1.
		assertEquals(x + 1, savedPosX(horse));

		// a save exists now: message 19, Yes saves
		Phone.press(game, Phone.POUND);
		Phone.press(game, 56, 1);
		Phone.press(game, Phone.FIRE);
		assertEquals(34, game.screenState);
		assertTrue(game.savedText.startsWith(game.messages[19].substring(0, 8)));
		Phone.press(game, Phone.FIRE);
		Thread.sleep(500);
		assertEquals(31, game.screenState);
		// The menu save writes the same position again, so the store still reads x + 1.
		assertEquals(x + 1, savedPosX(horse));

		// play on after the save, then leave the game for the main menu
		Phone.press(game, Phone.POUND);
		while (game.cursorX != x + 1) {
			Phone.press(game, 54);
		}
		Phone.press(game, Phone.FIRE);
		assertEquals(horse, game.selectedIndex);
		game.clearMapFlag(2048, x + 2, y);
		Phone.step(game, 54);
		assertEquals(x + 2, game.mapUnits[horse].posX);
		// This second step uses the last move points and is never saved, so after Continue the
		// unit must be back at x + 1 with 3 points.
		assertEquals(0, game.mapUnits[horse].movePoints);
		assertEquals(-127, game.selectionState); // no unit left to move
		Phone.press(game, Phone.POUND);
		assertEquals(31, game.screenState);
		Phone.press(game, 50, 1);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.FIRE);
		assertEquals(7, game.screenState);

		// continue: everything is back as it was saved
		Phone.press(game, Phone.FIRE);
		assertEquals(8, game.screenState);
		assertEquals("Continue is preselected", 1, game.startChoice);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 10000);
		assertEquals(-3980, game.currentYear);
		assertTrue(game.mapUnits[horse].alive);
		assertEquals(x + 1, game.mapUnits[horse].posX);
		assertEquals(y, game.mapUnits[horse].posY);
		assertEquals(3, game.mapUnits[horse].movePoints);
		assertTrue(game.cities[city].active);
		assertEquals(x, game.cities[city].posX);
		assertEquals(0, game.cities[city].owner);
		assertEquals(city, game.getCityAt(x, y));
		assertEquals(1, game.cityCounts[0]);
		// Continue rebuilds side 0's queue with the horse first, and flag 512 three tiles east of
		// the city must come back as well.
		assertEquals(horse, game.unitQueue[0]); // the unit queue is rebuilt
		assertTrue(game.hasMapFlag(512, x + 3, y));
		assertEquals(1, game.selectionState);
		assertEquals(horse, game.selectedIndex);
		assertEquals(x + 1, game.cursorX);
		Phone.step(game, 54); // and play goes on
		assertEquals(x + 2, game.mapUnits[horse].posX);
	}
}
