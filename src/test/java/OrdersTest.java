/*
 * Exercises the unit orders panel on the first map of one game, with tests in no fixed order. Each
 * test places units with Phone.place, opens the panel with FIRE and presses an order's hotkey.
 * Refusals go through refused, which waits for box 34, matches its text against a message with
 * assertShows and closes the box back to the map (14).
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit orders: '5' with a unit selected opens the orders panel; settlers' page 1
 * hotkeys are '1' road, '3' railroad, '7' irrigate, '9' mine, '0' found city; page 2 ('8')
 * '1' fortress, '0' join city; other units' '1' fortify, '3' pillage. Every test works on its own
 * tiles of the first map, away from the three start slots.
 */
public class OrdersTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.newGameOnMap();
	}

	/** Presses the keys, then expects the given message in the red box and closes it. */
	static void refused(int message, int... keys) throws Exception {
		for (int key : keys) {
			Phone.press(game, key);
		}
		Phone.waitFor(game, 34, 2000);
		assertShows(message);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
	}

	/** The box holds the message: its text between the %placeholders%, wrapped with '&'. */
	static void assertShows(int message) {
		String[] parts = game.messages[message].split("%");
		// Splitting on '%' leaves literal text at even indices and placeholder names at odd ones:
		// "Found %CITY% now" gives "Found ", "CITY", " now", and only parts 0 and 2 are searched
		// for.
		for (int i = 0; i < parts.length; i += 2) {
			assertTrue(game.savedText, Phone.plain(game.savedText).contains(Phone.plain(parts[i])));
		}
	}

	@Test
	public void foundingACityUsesUpTheSettlerUntilTheCap() throws Exception {
		// Counts are taken relative to cityCounts[0] at the start, since other tests may already
		// have founded cities.
		int cities = game.cityCounts[0];
		int settler = Phone.place(game, 9, 27, 17);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 48);
		Phone.waitFor(game, 33, 2000);
		// Key 48 ('0') founds the city on the settler's tile and opens box 33 with message 5
		// naming it; the settler is used up.
		int city = game.getCityAt(27, 17);
		assertTrue(city >= 0);
		String name = game.cityNames[game.cities[city].nameGroup][game.cities[city].nameIndex];
		assertShows(5);
		assertTrue(game.savedText, game.savedText.contains(name));
		assertEquals(cities + 1, game.cityCounts[0]);
		assertEquals(0, game.cities[city].owner);
		assertEquals(1, game.cities[city].size);
		assertFalse(game.mapUnits[settler].alive);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);

		// a settler on a city tile founds nothing
		settler = Phone.place(game, 9, 27, 17);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 48);
		assertEquals(14, game.screenState);
		assertEquals(cities + 1, game.cityCounts[0]);
		assertTrue(game.mapUnits[settler].alive);

		// up to the cap (30 / sides) every settler founds one; then message 15
		for (int x = 28, y = 17; game.cityCounts[0] < game.cityCapacity; x++) {
			if (x > 33) {
				x = 26;
				y++;
			}
			settler = Phone.place(game, 9, x, y);
			Phone.press(game, Phone.FIRE);
			Phone.press(game, 48);
			Phone.waitFor(game, 33, 2000);
			Phone.press(game, Phone.FIRE);
			Phone.waitFor(game, 14, 2000);
		}
		settler = Phone.place(game, 9, 26, 19);
		refused(15, Phone.FIRE, 48);
		assertTrue(game.mapUnits[settler].alive);
		// The refused settler is still alive, and flag 32 stays clear at 26,19.
		assertFalse(game.hasMapFlag(32, 26, 19));
	}

	@Test
	public void workOrdersChangeTheMapWhenTheirTurnsRunOut() throws Exception {
		int settler = Phone.place(game, 9, 24, 14);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 49); // road
		assertEquals(3, game.mapUnits[settler].order);
		// The road is order 3 with orderTurns 2; flags 2 and 16 put irrigation and a road on 25,14
		// for the warrior's pillage, order 10.
		assertEquals(2, game.mapUnits[settler].orderTurns);
		game.setMapFlag(2 | 16, 25, 14);
		int warrior = Phone.place(game, 0, 25, 14);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 51); // pillage
		assertEquals(10, game.mapUnits[warrior].order);

		Phone.endTurn(game);
		assertFalse("pillage takes the irrigation first", game.hasMapFlag(2, 25, 14));
		assertTrue(game.hasMapFlag(16, 25, 14));
		assertEquals(0, game.mapUnits[warrior].order);
		// the road comes when the countdown is over (picking research after a discovery can tick it twice in a turn)
		for (int turns = 1; game.mapUnits[settler].order == 3; turns++) {
			assertFalse(game.hasMapFlag(16, 24, 14));
			assertTrue(turns < 3);
			Phone.endTurn(game);
		}
		assertTrue("road after its turns", game.hasMapFlag(16, 24, 14));
	}

	@Test
	public void terrainOrdersRefuseWhatTheTileOrAdvancesLack() throws Exception {
		int settler = Phone.place(game, 9, 29, 13);
		// Key 55 ('7') is irrigate, 56 then 49 the fortress on page 2, and 51 the railroad; each
		// refusal ends on the map, so the settler is selected again before the next try.
		refused(16, Phone.FIRE, 55); // irrigate: no water next to it
		Phone.select(game, settler);
		refused(29, Phone.FIRE, 56, 49); // fortress: advance 9 unknown
		Phone.select(game, settler);
		refused(32, Phone.FIRE, 51); // railroad: no road
		assertEquals(0, game.mapUnits[settler].order);

		settler = Phone.place(game, 9, 34, 13);
		refused(20, Phone.FIRE, 49); // road on a river: advance 3 unknown
		game.setMapFlag(16, 30, 13);
		settler = Phone.place(game, 9, 30, 13);
		refused(29, Phone.FIRE, 51); // railroad on a road: advance 33 unknown
		assertEquals(0, game.mapUnits[settler].order);
		assertFalse(game.hasMapFlag(8, 30, 13));
	}

	@Test
	public void settlersJoinAndWarriorsFortifyInACity() throws Exception {
		if (game.cityCounts[0] == 0) { // else the city cap may be reached: join the first city
			Phone.place(game, 9, 25, 19);
			Phone.press(game, Phone.FIRE);
			Phone.press(game, 48);
			Phone.waitFor(game, 33, 2000);
			Phone.press(game, Phone.FIRE);
			Phone.waitFor(game, 14, 2000);
		}
		// Uses side 0's first city from sideCities, keeping its size before the join to check the
		// +1.
		int city = game.sideCities[0][0];
		int x = game.cities[city].posX, y = game.cities[city].posY, size = game.cities[city].size;

		int settler = Phone.place(game, 9, x, y);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 56); // page 2
		Phone.press(game, 48); // join city
		assertEquals(size + 1, game.cities[city].size);
		assertFalse(game.mapUnits[settler].alive);

		int warrior = Phone.place(game, 0, x, y);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 49); // fortify
		assertEquals(12, game.mapUnits[warrior].order);
		assertFalse("hidden in the garrison", game.mapUnits[warrior].visible);
		int slot = 0;
		// Searches the nine garrison slots for the fortified warrior.
		while (slot < 9 && game.cities[city].garrison[slot] != warrior) {
			slot++;
		}
		assertEquals(warrior, game.cities[city].garrison[slot]);

		// Fortified away from a city, the warrior keeps order 12 but stays visible.
		warrior = Phone.place(game, 0, 24, 19);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 49); // fortify outside a city
		assertEquals(12, game.mapUnits[warrior].order);
		assertTrue(game.mapUnits[warrior].visible);
	}
}
