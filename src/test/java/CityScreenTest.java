/*
 * Drives the city screen of one game through simulated key presses and checks the city's fields
 * after each step. foundACity makes a game with one founded city before any test, and every test
 * shares that game and city. The tests run in name order, each starting on the map (screen 14) and
 * returning there, and each relies on what the earlier ones left: the unit bought in c is the one
 * d finds in the city, and e sells from the buildings that f then expects another city to lack.
 * openCity and endTurn are the helpers that move from the map into the city screen (25) and
 * through a turn's boxes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city screen: one game with one city, the tests run in name order on it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityScreenTest {

	static GameScreen game;
	/**
	 * Index into game.cities of the city under test; f switches it to a newly founded second city.
	 */
	static int city;

	@BeforeClass
	public static void foundACity() throws Exception {
		game = Phone.newGameOnMap();
		Phone.foundCity(game);
		// The first city of side 0, the player.
		city = game.sideCities[0][0];
	}

	/** From the map: deselects any unit, puts the cursor on the city and presses '5'. */
	static void openCity() throws Exception {
		// -127 marks no selection; each '#' backs out one level until nothing is selected on the
		// map.
		while (game.selectionState != -127) {
			Phone.press(game, Phone.POUND);
		}
		game.scrollToTile(game.cities[city].posX, game.cities[city].posY);
		Phone.press(game, Phone.FIRE);
		if (game.pickerOpen) {
			// units in the city: the picker opens on its city entry
			assertEquals(-127, game.pickerIndex);
			Phone.press(game, Phone.FIRE);
		}
		// Screen 25 is the city screen; the wait allows up to 5 seconds.
		Phone.waitFor(game, 25, 5000);
	}

	/** Ends the turn with '*', closes its messages ('#' = No) and picks research; back on the map. */
	static void endTurn() throws Exception {
		// A change of year is how the loop tells a new turn apart from the old one still waiting
		// for '*'.
		int year = game.currentYear;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int s = game.screenState;
			// Screen 26 is the research choice, answered with FIRE on its current entry; 33 to 35
			// are message boxes, closed with '#'.
			if (s == 26) {
				Phone.press(game, Phone.FIRE);
			} else if (s >= 33 && s <= 35) {
				Phone.press(game, Phone.POUND);
			} else if (s == 14 && game.eventScanIndex == 30) {
				Thread.sleep(300);
				// The second look after 300 ms makes sure the map with eventScanIndex 30 is
				// settled and not just passed through, so '*' is not pressed while the turn still
				// runs.
				if (game.screenState == 14 && game.eventScanIndex == 30) {
					if (game.currentYear != year) {
						return;
					}
					Phone.press(game, Phone.STAR);
				}
			} else if (s != 29 && s != 14) {
				return;
			}
			Thread.sleep(20);
		}
		fail("turn did not end, at " + game.screenState);
	}

	@Test
	public void a_opensOnProductionTabsWrapAndPoundReturns() throws Exception {
		openCity();
		// The screen opens on tab 1; 54 steps right and wraps 3 to 0, 52 steps left and wraps 0 to
		// 3: 1, 2, 3, 0, then back to 3.
		assertEquals(1, game.menuSel);
		Phone.press(game, 54);
		assertEquals(2, game.menuSel);
		Phone.press(game, 54);
		Phone.press(game, 54);
		assertEquals(0, game.menuSel);
		Phone.press(game, 52);
		assertEquals(3, game.menuSel);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}

	@Test
	public void b_tileCursorAndSpecialistsMoveTheWorker() throws Exception {
		openCity();
		// One left press from tab 1 gives tab 0, the tile view.
		Phone.press(game, 52);
		assertEquals(0, game.menuSel);
		Unit u = game.cities[city];
		assertEquals(1, u.workers);
		// the one worked tile other than the centre
		int cx = -1, cy = -1;
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 5; x++) {
				// Flag 256 marks a worked tile; the 5x5 loop covers the city's area with (2,2) its
				// centre, and getTileCity must name this city so a tile of another city is not
				// taken.
				if ((x != 2 || y != 2) && game.hasMapFlag(256, u.posX - 2 + x, u.posY - 2 + y)
						&& game.getTileCity(u.posX - 2 + x, u.posY - 2 + y) == city) {
					cx = x;
					cy = y;
				}
			}
		}
		assertTrue("a worked tile", cx >= 0);
		// '*' enters tile-cursor mode (actionIndex 1) with the cursor on the centre cell (2,2).
		Phone.press(game, Phone.STAR);
		assertEquals(1, game.actionIndex);
		// Keys 52 and 54 move the cursor left and right, 50 and 56 up and down, one cell a press;
		// for cx 3 and cy 1 that is one 54 and one 50.
		for (int x = 2; x != cx; x += cx > 2 ? 1 : -1) {
			Phone.press(game, cx > 2 ? 54 : 52);
		}
		for (int y = 2; y != cy; y += cy > 2 ? 1 : -1) {
			Phone.press(game, cy > 2 ? 56 : 50);
		}
		// FIRE on the worked tile frees its worker into luxuryLevel; a second FIRE puts it back
		// and a third frees it again, so the centre step below has a worker to place.
		Phone.press(game, Phone.FIRE);
		assertEquals("worker taken off", 0, u.workers);
		assertEquals(1, u.luxuryLevel);
		Phone.press(game, Phone.FIRE);
		assertEquals("worker put back", 1, u.workers);
		assertEquals(0, u.luxuryLevel);
		Phone.press(game, Phone.FIRE);
		assertEquals(0, u.workers);
		// The cursor is walked back to (2,2) by the reverse keys before FIRE on the centre.
		while (game.cellX != 2) {
			Phone.press(game, cx > 2 ? 52 : 54);
		}
		while (game.cellY != 2) {
			Phone.press(game, cy > 2 ? 50 : 56);
		}
		Phone.press(game, Phone.FIRE);
		assertEquals("centre places all again", 1, u.workers);
		assertEquals(0, u.luxuryLevel);
		// specialists: '0', UP adds one of the chosen kind, DOWN removes it
		Phone.press(game, 48);
		assertEquals(2, game.actionIndex);
		Phone.press(game, 50);
		assertEquals(1, u.luxuryLevel);
		assertEquals(0, u.workers);
		Phone.press(game, 56);
		assertEquals(0, u.luxuryLevel);
		assertEquals(1, u.workers);
		Phone.press(game, 54);
		Phone.press(game, 50);
		assertEquals("size 1: only the first kind", 0, u.taxLevel);
		// The first '#' only leaves the specialist mode, so actionIndex is 0 and the screen is
		// still 25; the second leaves the city.
		Phone.press(game, Phone.POUND);
		assertEquals(0, game.actionIndex);
		assertEquals(25, game.screenState);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}

	@Test
	public void c_productionIsChosenKeptAndBought() throws Exception {
		openCity();
		Unit u = game.cities[city];
		// A new game's treasury is 50 gold, too little for the current build but exactly the price
		// of the first row's unit.
		assertEquals(50, game.treasury[0]);
		assertEquals(0, u.buildMode);
		// currentBuildRow is the row of the build in progress; the loop of 56 presses assumes the
		// list focus starts on row 0.
		int current = game.currentBuildRow;
		assertEquals(u.buildItem, game.buildableUnits[0][current]);
		// FIRE on the current build offers to buy it: 50 gold is too little
		for (int i = 0; i < current; i++) {
			Phone.press(game, 56);
		}
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 34, 2000);
		// Screen 34 shows the refusal, its text beginning as messages[18]; after FIRE closes it,
		// treasury and shield stock are unchanged.
		assertTrue(game.savedText, game.savedText.startsWith(game.messages[18].substring(0, 8)));
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 25, 2000);
		assertEquals(50, game.treasury[0]);
		assertEquals(0, u.shieldStock);
		// FIRE on another row builds it (the first row, Clubmen), and it is kept
		while (game.focusIndex != 0) {
			Phone.press(game, 50);
		}
		Phone.press(game, Phone.FIRE);
		assertEquals(0, u.buildMode);
		assertEquals(game.buildableUnits[0][0], u.buildItem);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		// Leaving and reopening shows the choice was stored in the city, not only in the screen's
		// state.
		openCity();
		assertEquals(0, game.currentBuildRow);
		assertEquals(game.buildableUnits[0][0], u.buildItem);
		// buying it costs exactly the 50 gold
		int cost = game.computeBuyCost();
		assertEquals(50, cost);
		Phone.press(game, Phone.FIRE);
		// Screen 33 is the purchase confirmation, whose text starts with messages[3]; FIRE accepts
		// it.
		Phone.waitFor(game, 33, 2000);
		assertTrue(game.savedText, game.savedText.startsWith(game.messages[3]));
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 25, 2000);
		assertEquals(0, game.treasury[0]);
		// A bought unit's shield stock is set to its full cost, unitStats[type][3] times 10.
		assertEquals(game.unitStats[u.buildItem][3] * 10, u.shieldStock);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}

	@Test
	public void d_unitsTabShowsTheBuiltUnitInAndSupportedByTheCity() throws Exception {
		// Up to 20 '*' presses end the turn from the map; the loop stops as soon as another screen
		// appears.
		for (int i = 0; i < 20 && game.screenState == 14; i++) {
			Phone.press(game, Phone.STAR);
		}
		// the research choice of the first turn, then the unit's completion: Yes opens the city
		long end = System.currentTimeMillis() + 30000;
		while (game.screenState != 25 && System.currentTimeMillis() < end) {
			if (game.screenState == 26) {
				Phone.press(game, Phone.FIRE);
			} else if (game.screenState >= 33 && game.screenState <= 35) {
				// A box naming unitTypeNames[0], the unit just finished, is answered with FIRE;
				// any other box is closed with '#'.
				Phone.press(game, game.savedText.indexOf(game.unitTypeNames[0]) >= 0 ? Phone.FIRE : Phone.POUND);
			}
			Thread.sleep(20);
		}
		Phone.waitFor(game, 25, 1000);
		Unit u = game.cities[city];
		// supported holds map-unit indices of the units the city keeps; the one bought in c must
		// be first.
		int unit = u.supported[0];
		assertTrue("supported", unit >= 0);
		assertEquals(0, game.mapUnits[unit].type);
		assertEquals(u.posX, game.mapUnits[unit].posX);
		Phone.press(game, 54);
		assertEquals(2, game.menuSel);
		// The 200 ms pause lets the units tab be drawn before tileUnitCount is read.
		Thread.sleep(200);
		assertEquals("units drawn in the city", 1, game.tileUnitCount);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}

	@Test
	public void e_wonderIsKeptAndCannotBeSoldButABuildingCan() throws Exception {
		// Stonework (4) offers wonder 2 while building 2 is on the list too
		game.grantAdvance(0, 4);
		endTurn();
		openCity();
		Unit u = game.cities[city];
		// Starting k at buildableBuildingCounts[0] skips the ordinary buildings, so the 2 it finds
		// is the wonder and not building 2; units come first in the list, so with 3 unit rows and
		// the wonder at k 4 the row is 7.
		int k = game.buildableBuildingCounts[0];
		while (game.buildableBuildings[0][k] != 2) {
			k++;
		}
		int row = game.buildableUnitCounts[0] + k;
		for (int i = 0; i < row; i++) {
			Phone.press(game, 56);
		}
		Phone.press(game, Phone.FIRE);
		assertEquals(2, u.buildMode);
		assertEquals(2, u.buildItem);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		openCity();
		assertEquals("the wonder's row is marked", row, game.currentBuildRow);
		// The treasury is raised so the purchase goes through, and the price is read first so the
		// charge can be checked.
		game.treasury[0] = 2000;
		int cost = game.computeBuyCost();
		for (int i = 0; i < row; i++) {
			Phone.press(game, 56);
		}
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 25, 2000);
		assertEquals(2000 - cost, game.treasury[0]);
		// A bought wonder's stock is wonderInfo[2][1] times 100, unlike the unit's factor of 10.
		assertEquals(game.wonderInfo[2][1] * 100, u.shieldStock);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		// The wonder is completed at the turn's end, which writes this city into wonderCity[2].
		endTurn();
		assertEquals(city, game.players[0].wonderCity[2]);
		openCity();
		// Two left presses from tab 1 wrap through 0 to tab 3, the buildings tab.
		Phone.press(game, 52);
		Phone.press(game, 52);
		assertEquals(3, game.menuSel);
		// Royal Seat, then the wonder: FIRE on the wonder does nothing
		Phone.press(game, 56);
		assertEquals(1, game.actionIndex);
		Phone.press(game, Phone.FIRE);
		assertEquals(25, game.screenState);
		assertEquals(city, game.players[0].wonderCity[2]);
		// FIRE on the building asks, No is the default
		Phone.press(game, 50);
		int gold = game.treasury[0];
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 34, 2000);
		// choiceIndex 1 is No, so the first FIRE keeps the building; on the second box, UP moves
		// to Yes before FIRE sells it.
		assertEquals(1, game.choiceIndex);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 25, 2000);
		assertTrue(u.buildings[10]);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 34, 2000);
		Phone.press(game, 50);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 25, 2000);
		assertFalse("sold", u.buildings[10]);
		// Selling pays buildingInfo[10][1] times 10 gold.
		assertEquals(gold + game.buildingInfo[10][1] * 10, game.treasury[0]);
	}

	@Test
	public void f_upAndFireOnAnEmptyBuildingsTabLeaveTheScreen() throws Exception {
		// a second city has no buildings
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		// A type-9 unit at (27,17), then FIRE, '0' and FIRE on the box, founds the city, as
		// CombatTest.foundCity does.
		Phone.place(game, 9, 27, 17);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 48);
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		city = game.getCityAt(27, 17);
		openCity();
		// Two left presses wrap from tab 1 to tab 3, the buildings tab.
		Phone.press(game, 52, 2);
		assertEquals(3, game.menuSel);
		// With no buildings, UP and FIRE do not enter the list: actionIndex stays 0 and the city
		// screen stays open.
		Phone.press(game, 50);
		Phone.press(game, Phone.FIRE);
		assertEquals(0, game.actionIndex);
		assertEquals(25, game.screenState);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}
}
