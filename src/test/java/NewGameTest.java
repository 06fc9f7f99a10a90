/*
 * Walks the New/Continue choice (state 8) and the setup screens (9 to 12) of one game that never
 * saves, in letter order. Test a leaves the choice on Continue. Test b starts a game with
 * non-default picks and checks the map and units that result. Test c ends that game to show that
 * Continue then leads into setup.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The New/Continue choice and the new-game setup. One game, no save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.title();
	}

	@Test
	public void a_continueWithNoSavedGameShowsMessage17AndStays() throws Exception {
		Phone.press(game, Phone.FIRE);
		assertEquals(8, game.screenState);
		assertEquals("New is preselected", 0, game.startChoice);
		Phone.press(game, 56, 1);
		assertEquals(1, game.startChoice);
		Phone.press(game, Phone.FIRE);
		assertEquals(34, game.screenState);
		assertTrue(game.savedText.startsWith(game.messages[17]));
		Phone.press(game, Phone.FIRE);
		assertEquals(8, game.screenState);
	}

	@Test
	public void b_setupStepsBackWithPoundAndStartsTheChosenGame() throws Exception {
		// Key 50 moves the choice back up to New from Continue, where the previous test left it.
		Phone.press(game, 50, 1);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		Phone.press(game, Phone.POUND); // 9 -> 8 frees the images
		assertEquals(8, game.screenState);
		assertNull(game.backImage);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		// At each step, one DOWN and FIRE takes the second entry: difficulty 1, map 1, then four
		// sides; POUND steps back one screen and keeps the earlier pick.
		Phone.press(game, 56, 1);
		Phone.press(game, Phone.FIRE);
		assertEquals(10, game.screenState);
		assertEquals(1, game.difficultyLevel);
		Phone.press(game, 56, 1);
		Phone.press(game, Phone.FIRE);
		assertEquals(11, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(10, game.screenState);
		assertEquals(1, game.mapChoice);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 56, 1);
		Phone.press(game, Phone.FIRE);
		assertEquals(12, game.screenState);
		assertEquals(4, game.sideCount);
		Phone.press(game, Phone.POUND);
		assertEquals(11, game.screenState);
		Phone.press(game, Phone.FIRE);
		// Two DOWN presses choose faction 2, and its tune starts at once, seen as cachedSlot 3.
		Phone.press(game, 56, 2);
		assertEquals(2, game.factionChoice);
		java.lang.reflect.Field track = GameScreen.class.getDeclaredField("cachedSlot");
		track.setAccessible(true);
		assertEquals("the side's tune plays", 3, track.getInt(game));
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 33, 10000);
		assertTrue(game.savedText.startsWith(game.messages[9].substring(0, 8)));
		assertEquals(27, game.mapHeight); // the second map
		// Side 0 takes faction 2, and side 2 gets faction 0.
		assertEquals(2, game.players[0].faction);
		assertEquals(0, game.players[2].faction);
		// Each of the four sides starts with one type 9 unit in slots 0 to 3, slot 4 stays empty,
		// and the cursor starts on side 0's unit on a tile with flag 512.
		for (int side = 0; side < 4; side++) {
			assertTrue(game.mapUnits[side].alive);
			assertEquals(side, game.mapUnits[side].owner);
			assertEquals(9, game.mapUnits[side].type);
		}
		assertFalse(game.mapUnits[4].alive);
		assertEquals(1, game.selectionState);
		assertEquals(0, game.selectedIndex);
		assertEquals(game.mapUnits[0].posX, game.cursorX);
		assertEquals(game.mapUnits[0].posY, game.cursorY);
		assertTrue(game.hasMapFlag(512, game.cursorX, game.cursorY));
		Phone.press(game, Phone.FIRE);
		assertEquals(14, game.screenState);
	}

	@Test
	public void c_afterAFinishedGameContinueTakesTheNewPath() throws Exception {
		game.currentYear = 1999; // the last turn
		Phone.press(game, Phone.STAR); // the settler's moves end
		Phone.press(game, Phone.STAR); // end of turn
		Phone.waitFor(game, 38, 20000);
		assertEquals(1, game.gameOverFlag);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 19, 5000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 6, 5000);
		Phone.press(game, Phone.FIRE);
		assertEquals(8, game.screenState);
		Phone.press(game, 56, 1);
		assertEquals(1, game.startChoice);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
	}
}
