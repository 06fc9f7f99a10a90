/*
 * Drives one game through emulated phone keys to check how events pushed into a city's queue are
 * shown on the map screen. The class-wide setup founds a city and takes it through a research
 * choice and a learned advance, so the game rests in state 14 with the event scan idle. Each test
 * calls queue, which waits for that idle state, pushes events from inside the in-game menu and
 * closes the menu. The test then walks the boxes that open with FIRE or POUND. The tests share the
 * game and run in no fixed order, so each must end back in state 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The queued events shown one after another on the map. */
public class EventTest {

	/**
	 * Shared by every test: the one game, and the index of the city founded in setup.
	 */
	static GameScreen game;
	static int city;

	/**
	 * A city founded, one turn played (research picked), then that research learned: its news box
	 * leads to the research choice again.
	 */
	@BeforeClass
	public static void foundACityAndLearnATech() throws Exception {
		game = Phone.newGame(0, 0, 0, 0);
		city = Phone.closeOpeningAndFoundCity(game);
		Phone.press(game, Phone.STAR);
		Phone.waitFor(game, 26, 30000); // no research yet
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// Granted while the menu (31) is open, so the news box (35) appears once POUND closes the
		// menu.
		game.grantAdvance(0, game.researchTarget[0]);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 35, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 26, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
	}

	/** Queues on the in-game menu, so the map's event scan starts only once it is back. */
	static void queue(int... events) throws Exception {
		// Waits up to three seconds for state 14 with eventScanIndex at 30, the value the tests
		// read after every queued box has closed; a scan still running fails the assertion instead
		// of hanging.
		long end = System.currentTimeMillis() + 3000;
		while (game.screenState != 14 || game.eventScanIndex != 30) {
			assertTrue("events not done: screen " + game.screenState + " cmdIndex " + game.eventScanIndex,
					System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// All events go into the one city's queue in the order given, which is the order their
		// boxes then appear: 33, 35, then 34 for 18, 102, 51.
		for (int event : events) {
			game.pushEvent(city, event);
		}
		Phone.press(game, Phone.POUND);
	}

	@Test
	public void queuedEventsShowOneAfterAnotherInTheirBoxes() throws Exception {
		queue(18, 102, 51); // disorder (red), celebration (parchment), new government (green)
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 35, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 34, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		Thread.sleep(200);
		assertEquals(14, game.screenState);
		assertEquals(30, game.eventScanIndex);
		// The city's lastEventIndex reads -1 once the last box has closed.
		assertEquals(-1, game.lastEventIndex[city]);
	}

	@Test
	public void yesOnACompletedItemOpensTheCityScreenAndPoundIsNo() throws Exception {
		// With the city's build state as set up, event 50 opens box 33 and POUND closes it
		// straight back to the map.
		queue(50);
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		Thread.sleep(200);
		assertEquals(14, game.screenState);

		game.cities[city].buildMode = 1; // a building was completed
		game.cities[city].buildItem = (byte) game.buildableBuildings[0][0];
		String building = game.buildingNames[game.cities[city].buildItem];
		queue(50);
		Phone.waitFor(game, 33, 2000);
		assertTrue(game.savedText.indexOf(building) >= 0);
		Phone.press(game, Phone.FIRE); // Yes
		// FIRE answers Yes and opens state 25 for this city, checked through selectedIndex; POUND
		// returns to the map, and the game thread must still be running.
		Phone.waitFor(game, 25, 2000);
		assertEquals(city, game.selectedIndex);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		assertTrue(game.gameThread.isAlive());
	}

	@Test
	public void aDestroyedRivalIsAnnounced() throws Exception {
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// The last side is the rival; every one of its cities among the 30 city slots and its
		// units among the 150 unit slots is removed while the menu is open, which must leave its
		// player inactive.
		int rival = game.sideCount - 1;
		int faction = game.players[rival].faction;
		for (int i = 0; i < 30; i++) {
			if (game.cities[i].active && game.cities[i].owner == rival) {
				game.removeCity(i);
			}
		}
		for (int i = 0; i < 150; i++) {
			if (game.mapUnits[i].alive && game.mapUnits[i].owner == rival) {
				game.removeUnit(i);
			}
		}
		assertFalse(game.players[rival].active);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 35, 2000);
		String name = game.nationNames[faction];
		// The box text is compared with '&' and spaces removed, and the nation name with spaces
		// removed, so wrapping inside the box can't break the match.
		assertTrue(game.savedText + " names " + name, game.savedText.replace("&", "").replace(" ", "")
				.indexOf(name.replace(" ", "")) >= 0);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		// After its box has closed, the rival's eliminatedSides entry reads false.
		assertFalse(game.eliminatedSides[rival]);
	}
}
