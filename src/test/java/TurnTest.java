/*
 * Runs whole turns in one shared game, in name order, because each test builds on the city and
 * turns the one before left behind. foundACity starts the game with a city. The local endTurn
 * answers every message and research prompt until the turn is over, collecting message texts in
 * shown. The tests cover order countdowns, the end of anarchy, learning an advance, per-side
 * bookkeeping of cities and units over ten turns, and the empty-treasury warning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ending a turn, the computer sides' turns, the next turn's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {

	static GameScreen game;
	/**
	 * Text of every message endTurn closed; tests clear it before the turn they inspect.
	 */
	static String shown = "";

	@BeforeClass
	public static void foundACity() throws Exception {
		game = Phone.newGame(0, 0, 0, 0);
		Phone.closeOpeningAndFoundCity(game);
	}

	/** '*' with nothing left to move; messages are closed with '#', research picked with FIRE. */
	static void endTurn() throws Exception {
		int year = game.currentYear;
		Phone.press(game, Phone.STAR);
		long end = System.currentTimeMillis() + 30000;
		// All three must hold: a new year, the map (14) and eventScanIndex at 30; the loop fails
		// after 30 s or if the game thread dies.
		while (game.currentYear == year || game.screenState != 14 || game.eventScanIndex != 30) {
			assertTrue("turn from " + year + " not over, at screen " + game.screenState, System.currentTimeMillis() < end);
			assertTrue(game.gameThread.isAlive());
			int screen = game.screenState;
			if (screen >= 33 && screen <= 35) {
				shown += game.savedText;
				Phone.press(game, Phone.POUND);
			} else if (screen == 26) {
				Phone.press(game, Phone.FIRE);
			} else if (screen == 14 && game.currentYear == year && game.keyCode == -2000) {
				Phone.press(game, Phone.STAR);
			} else {
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void endTurnCountsOrdersDownAndRefillsMoves() throws Exception {
		int city = game.sideCities[0][0];
		int settler = game.spawnUnit((byte) 9, (byte) 0, game.cities[city].posX, game.cities[city].posY);
		Phone.press(game, Phone.STAR); // selects the new settler
		assertEquals(settler, game.selectedIndex);
		Phone.press(game, Phone.FIRE); // its orders
		Phone.press(game, Phone.FIRE); // the first one: road
		// The first order is 3 and lasts 2 turns; after one turn end it must count down to 1 and
		// stay 3.
		assertEquals(3, game.mapUnits[settler].order);
		assertEquals(2, game.mapUnits[settler].orderTurns);
		// Anarchy with revolutionTurns 0 and nextGovernment 2 must switch to government 2 at this
		// turn's end, reset nextGovernment to -127 and show message 1.
		game.players[0].government = 0; // anarchy ending this turn
		game.players[0].nextGovernment = 2;
		game.players[0].revolutionTurns = 0;
		int year = game.currentYear;

		shown = "";
		endTurn();

		assertEquals(year + 20, game.currentYear);
		assertEquals(2, game.players[0].government);
		assertEquals(-127, game.players[0].nextGovernment);
		assertTrue(shown, shown.replaceAll("[& ]", "").indexOf(game.messages[1].replaceAll("[& ]", "")) >= 0);
		assertEquals(1, game.mapUnits[settler].orderTurns);
		assertEquals(3, game.mapUnits[settler].order);
		// Move points refill to the settler's move stat times 3; e.g. a stat of 1 gives 3 points.
		assertEquals(game.unitStats[9][2] * 3, game.mapUnits[settler].movePoints);
	}

	@Test
	public void learningAnAdvanceCountsOrdersDownOnce() throws Exception {
		int city = game.sideCities[0][0];
		// wrapX keeps the column on the map when it crosses the horizontal edge.
		int x = game.wrapX(game.cities[city].posX + 1); // beside the city, where no one works
		int settler = game.spawnUnit((byte) 9, (byte) 0, (short) x, game.cities[city].posY);
		Phone.press(game, Phone.STAR); // selects the new settler
		assertEquals(settler, game.selectedIndex);
		Phone.press(game, Phone.FIRE); // its orders
		Phone.press(game, Phone.FIRE); // road, two turns
		assertEquals(2, game.mapUnits[settler].orderTurns);
		int target = game.researchTarget[0];
		game.researchPoints[0] = 10000; // enough science to learn the target at this turn's end

		endTurn();

		assertTrue(game.knownAdvances[0][target]);
		// The countdown goes from 2 to 1 only once, even though an advance is learned in the same
		// turn end.
		assertEquals(1, game.mapUnits[settler].orderTurns);
	}

	@Test
	public void tenTurnsKeepEverySideConsistent() throws Exception {
		int year = game.currentYear;
		for (int turn = 0; turn < 10; turn++) {
			endTurn();
		}
		assertEquals(year + 200, game.currentYear);
		assertTrue(game.gameThread.isAlive());
		assertEquals(14, game.screenState);
		for (int side = 0; side < game.sideCount; side++) {
			int cities = 0, units = 0;
			// All 30 city slots and all 150 unit slots are scanned, not only the per-side lists.
			for (int i = 0; i < 30; i++) {
				if (game.cities[i].active && game.cities[i].owner == side) {
					cities++;
				}
			}
			for (int k = 0; k < game.cityCounts[side]; k++) {
				int city = game.sideCities[side][k];
				assertTrue("entry " + k + " of side " + side, game.cities[city].active && game.cities[city].owner == side);
			}
			for (int i = 0; i < 150; i++) {
				if (game.mapUnits[i].alive && game.mapUnits[i].owner == side) {
					units++;
				}
			}
			assertEquals("cities of side " + side, cities, game.cityCounts[side]);
			// A side's city list ends with -127 right after its last entry.
			assertEquals("list end of side " + side, -127, game.sideCities[side][cities]);
			// queueLengths must equal the number of living units of the side.
			assertEquals("units of side " + side, units, game.queueLengths[side]);
			// A side is active exactly when it has a city or a unit.
			assertEquals("side " + side + " active", cities + units > 0, game.players[side].active);
		}
	}

	@Test
	public void upkeepPaidThenAnEmptyTreasuryIsWarnedOfAtTheTurnsStart() throws Exception {
		int city = game.sideCities[0][0];
		int building = 0;
		// The loop finds the first building whose column 2 is nonzero, so the city has upkeep to
		// pay.
		while (game.buildingInfo[building][2] == 0) {
			building++;
		}
		game.cities[city].buildings[building] = true;
		endTurn(); // pays its upkeep
		assertTrue(game.upkeepTotal > 0);
		int rivalCities = 0;
		for (int side = 1; side < game.sideCount; side++) {
			rivalCities += game.cityCounts[side];
		}
		assertTrue("computer sides have cities", rivalCities > 0);
		// With the treasury at 0 and upkeep due, the next turn start must show message 26.
		game.treasury[0] = 0;
		shown = "";

		endTurn();

		assertTrue(shown, shown.replaceAll("[& ]", "").indexOf(game.messages[26].replaceAll("[& ]", "")) >= 0);
	}
}
