/*
 * Tests combat, capturing and destroying cities, and huts by placing units with spawnUnit and
 * pressing the keypad digits that move them, then checking units, cities, flags and scores.
 * startGame plays one turn so that both rivals have capitals of size 2 before any test. All tests
 * share that game; shown collects message box texts from endTurn and from the tests, and
 * assertShown searches it. settle and Phone.waitFor hold a test until the game has carried out a
 * move started by a key press.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Combat, taking cities and huts. One three-side game on the first map:
 * the rivals' settlers found their capitals in the first turn, each joined by a second settler sent
 * there with the game's sendUnit, so both capitals have size 2. Start slots are (7,4), (6,15) and
 * (28,2); every test uses its own tiles.
 */
public class CombatTest {

	static GameScreen game;
	static List<String> shown = new ArrayList<String>();

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.newGameOnMap();
		for (int side = 1; side <= 2; side++) {
			// mapUnits[side] is that side's starting settler, so its position is where the capital
			// will stand; the spawned type-9 unit is sent there to join the city.
			int joiner = game.spawnUnit((byte) 9, (byte) side, game.mapUnits[side].posX, game.mapUnits[side].posY);
			game.sendUnit(joiner, 8, game.mapUnits[side].posX, game.mapUnits[side].posY);
		}
		game.spawnUnit((byte) 0, (byte) 2, (short) 36, (short) 20); // keeps side 2 in the game
		// One turn lets the rivals found and join their capitals.
		endTurn();
	}

	static int place(int type, int side, int x, int y) {
		return game.spawnUnit((byte) type, (byte) side, (short) x, (short) y);
	}

	/** Selects the unit and presses the keypad digit that steps it onto (x, y). */
	static void step(int unit, int x, int y) throws Exception {
		Phone.select(game, unit);
		// dx goes through wrapX so a step across the seam counts as one column: on a 40-column
		// map, from x 0 to 39, wrapX(39 - 0 + 1) - 1 gives -1.
		int dx = game.wrapX(x - game.mapUnits[unit].posX + 1) - 1, dy = y - game.mapUnits[unit].posY;
		// The table turns the 3x3 offset into keys 49 to 57 ('1' to '9') row by row: (-1,-1) is
		// index 0, key '1'; (1,1) is index 8, key '9'.
		Phone.press(game, new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57 }[(dy + 1) * 3 + dx + 1]);
	}

	/** A free land tile next to (x, y). */
	static int[] beside(int x, int y) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = game.wrapX(x + dx), ny = y + dy;
				if ((dx != 0 || dy != 0) && free(nx, ny)) {
					return new int[] { nx, ny };
				}
			}
		}
		throw new AssertionError("no free tile by " + x + "," + y);
	}

	/** A land tile with no city, unit or hut. */
	static boolean free(int x, int y) {
		int t = game.getTerrain(x, y);
		// Terrains 3 and 16 are excluded as not land; of the flags, 32 marks a city and 2048 a
		// hut, as the tests below check, and 64 a unit.
		return t != 3 && t != 16 && !game.hasMapFlag(32 | 64 | 2048, x, y);
	}

	static int foundCity(int x, int y) throws Exception {
		// A type-9 unit of side 0 is placed and selected; FIRE then '0' founds the city, and FIRE
		// closes the box that follows.
		Phone.select(game, place(9, 0, x, y));
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 48);
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		return game.getCityAt(x, y);
	}

	static String name(int city) {
		String name = game.cityNames[game.cities[city].nameGroup][game.cities[city].nameIndex];
		// A nameSuffix above 0 appends suffix + 1: suffix 1 gives the name followed by 2.
		return game.cities[city].nameSuffix > 0 ? name + (game.cities[city].nameSuffix + 1) : name;
	}

	/** Some box shown since the last clear held the message with these words in its placeholders. */
	static void assertShown(int message, String word) {
		// Splitting on % leaves literal text at even indices and placeholder names at odd ones, so
		// only even parts must appear: "%c% fell" splits into "", "c", " fell".
		String[] parts = game.messages[message].split("%");
		search: for (String text : shown) {
			for (int i = 0; i < parts.length; i += 2) {
				if (!Phone.plain(text).contains(Phone.plain(parts[i]))) {
					continue search;
				}
			}
			if (Phone.plain(text).contains(word)) {
				return;
			}
		}
		fail("message " + message + " about " + word + " not among " + shown);
	}

	/** Ends the turn with '*', noting and closing every box and the research choice on the way. */
	static void endTurn() throws Exception {
		int year = game.currentYear;
		long end = System.currentTimeMillis() + 20000;
		// The loop runs until the year has changed and the map is back, failing after 20 seconds.
		while (game.currentYear == year || game.screenState != 14) {
			assertTrue("turn did not end, screen " + game.screenState, System.currentTimeMillis() < end);
			// Each box's text is recorded before it is closed, so tests can check messages that
			// came and went during the turn.
			if (game.screenState >= 33 && game.screenState <= 35 && game.savedText != null) {
				shown.add(game.savedText);
			}
			// '*' is pressed only on the map of the old year; screens 26 to 35 except 29 get FIRE,
			// which answers the research choice and closes the boxes.
			if (game.screenState == 14 && game.currentYear == year || game.screenState >= 26 && game.screenState <= 35
					&& game.screenState != 29) {
				Phone.press(game, game.screenState == 14 ? Phone.STAR : Phone.FIRE);
			}
			Thread.sleep(50);
		}
		Thread.sleep(300); // resetTurn runs just after the map screen is back
	}

	/** Waits until the selected unit's move or attack has been carried out. */
	static void settle() throws Exception {
		// Polls up to 100 times 20 ms while the move or attack is pending, then waits 700 ms more
		// for its results.
		for (int i = 0; i < 100 && (game.moveInProgress || game.attackReady); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(700);
	}

	@Test
	public void attackKillsTheLoserAndADefenderInACityCostsACitizen() throws Exception {
		// The rival's city is found through its recorded capital tile.
		int city = game.getCityAt(game.players[1].capitalX, game.players[1].capitalY);
		int x = game.cities[city].posX, y = game.cities[city].posY, size = game.cities[city].size;
		assertEquals(2, size);
		int defender = place(0, 1, x, y);
		// A lost try leaves the defender alive, so the loop sends a fresh type-8 attacker from a
		// free neighbouring tile until the defender dies.
		for (int tries = 0; game.mapUnits[defender].alive; tries++) {
			assertTrue("8 against 1 lost ten times", tries < 10);
			int[] at = beside(x, y);
			int attacker = place(8, 0, at[0], at[1]);
			step(attacker, x, y);
			settle();
			assertTrue("one of them is removed", game.mapUnits[attacker].alive ^ game.mapUnits[defender].alive);
			assertTrue("the winner is veteran", game.mapUnits[attacker].alive ? game.mapUnits[attacker].veteran
					: game.mapUnits[defender].veteran);
			assertEquals(at[0], game.mapUnits[attacker].posX); // the attacker stays where it was
		}
		// The defender dying in its city costs the city one citizen, while the city stays with
		// side 1 because the attacker does not move in.
		assertEquals("the city lost a citizen", size - 1, game.cities[city].size);
		assertEquals(1, game.cities[city].owner);
		// The game thread must still be running after the fight.
		assertTrue(game.gameThread.isAlive());
	}

	@Test
	public void anAttackAcrossTheMapsSeamFindsTheDefender() throws Exception {
		// Rows are searched upward from the second last for one where both edge columns are free
		// land.
		int y = game.mapHeight - 2;
		while (!free(0, y) || !free(39, y)) {
			y--;
		}
		int defender = place(0, 1, 39, y), attacker = place(8, 0, 0, y);
		step(attacker, 39, y); // '4' from column 0
		settle();
		assertTrue("one of them is removed", game.mapUnits[attacker].alive ^ game.mapUnits[defender].alive);
		assertEquals(0, game.mapUnits[attacker].posX);
		// The survivor is removed so it is not in the way of later tests.
		game.removeUnit(game.mapUnits[attacker].alive ? attacker : defender);
	}

	@Test
	public void steppingIntoAnUndefendedCityCapturesIt() throws Exception {
		int city = game.getCityAt(game.players[2].capitalX, game.players[2].capitalY);
		// mine is side 0's city count before the capture.
		int x = game.cities[city].posX, y = game.cities[city].posY, mine = game.cityCounts[0];
		String name = name(city);
		assertEquals(2, game.cities[city].size);
		int[] at = beside(x, y);
		int unit = place(0, 0, at[0], at[1]);
		step(unit, x, y);
		// The capture shows box 33 at once; its text is added to shown so assertShown can find it.
		Phone.waitFor(game, 33, 3000);
		shown.add(game.savedText);
		assertShown(7, name);
		assertEquals(0, game.cities[city].owner);
		assertEquals(1, game.cities[city].size);
		assertEquals(mine + 1, game.cityCounts[0]);
		// Side 2 had only this city, so its count drops to 0, and capitalX -127 marks that it has
		// no capital.
		assertEquals(0, game.cityCounts[2]);
		assertFalse("no longer a capital", game.cities[city].buildings[10]);
		assertEquals(-127, game.players[2].capitalX);
		assertEquals(x, game.mapUnits[unit].posX);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);

		// entering one's own city captures nothing
		at = beside(x, y);
		unit = place(0, 0, at[0], at[1]);
		step(unit, x, y);
		settle();
		// No box follows: the screen stays on the map.
		assertEquals(14, game.screenState);
		assertEquals(x, game.mapUnits[unit].posX);
		assertEquals(0, game.cities[city].owner);
		assertEquals(1, game.cities[city].size);
	}

	@Test
	public void aHutGivesFameWithMessage4() throws Exception {
		for (int y = 1; y < game.mapHeight - 1; y++) {
			for (int x = 0; x < game.mapWidth; x++) {
				// The first hut with no city or unit on it is used, and the test returns after it,
				// so one hut is checked.
				if (game.hasMapFlag(2048, x, y) && !game.hasMapFlag(32 | 64, x, y)) {
					int[] at = beside(x, y);
					int score = game.scores[0], unit = place(0, 0, at[0], at[1]);
					step(unit, x, y);
					Phone.waitFor(game, 33, 3000);
					assertEquals(Phone.plain(game.messages[4]), Phone.plain(game.savedText));
					// The hut adds 50 to side 0's score and clears its flag, and the unit ends on
					// the hut's tile.
					assertEquals(score + 50, game.scores[0]);
					assertFalse(game.hasMapFlag(2048, x, y));
					assertEquals(x, game.mapUnits[unit].posX);
					Phone.press(game, Phone.FIRE);
					Phone.waitFor(game, 14, 2000);
					game.removeUnit(unit); // out of the way of the other tests' rivals
					return;
				}
			}
		}
		fail("no hut");
	}

	/**
	 * The factors of isTargetKilled. Its roll comes from the game's generator, so one set to a known
	 * seed can be replayed: attack wins when roll % (attack + defence) < attack.
	 */
	static void assertDefence(int attacker, int defender, int attack, int defence) throws Exception {
		// Attacker and defender are set directly on the game instead of being chosen by a move.
		game.selectedIndex = attacker;
		game.defenderIndex = defender;
		for (int seed = 0; seed < 60; seed++) {
			// Each seed replaces the game's generator and computes the same first roll alongside;
			// >>> 1 makes it non-negative. With attack 2 and defence 3, a roll of 7 gives 7 % 5 =
			// 2, not below 2, so the defender survives.
			game.random = new Random(seed);
			assertEquals("defence " + defence, (new Random(seed).nextInt() >>> 1) % (attack + defence) < attack,
					game.isTargetKilled());
		}
	}

	@Test
	public void fortifiedFortressAndWallsRaiseTheDefence() throws Exception {
		int city = foundCity(27, 19); // plain: no terrain bonus
		int defender = place(6, 0, 27, 19); // defence 2
		int archer = place(1, 1, 27, 21), knight = place(3, 1, 28, 21); // attack 2, types 1 and 3
		assertDefence(archer, defender, 2, 2);
		// Each step adds one against the archer: fortified gives 3, the fortress flag 4 gives 4.
		game.mapUnits[defender].order = 12; // fortified
		assertDefence(archer, defender, 2, 3);
		game.setMapFlag(4, 27, 19); // fortress
		assertDefence(archer, defender, 2, 4);
		assertDefence(knight, defender, 2, 2); // both count only against types 0 and 1
		game.cities[city].buildings[4] = true; // city walls
		// With walls, building 4, the knight faces 6, three times its base 2, while the archer's 4
		// is unchanged.
		assertDefence(knight, defender, 2, 6);
		assertDefence(archer, defender, 2, 4);
		game.removeUnit(archer);
		game.removeUnit(knight);
	}

	/**
	 * A rival's unit heading for the player's unit two tiles off walks through the player's city
	 * between them: a size-2 city is taken (message 22), a size-1 city is destroyed (message 25). The
	 * destroyed one lies by the map's seam with another city of the player across it.
	 */
	@Test
	public void aRivalTakesOneCityAndDestroysAnother() throws Exception {
		// The city is founded, then a second settler joins it (FIRE, DOWN, '0'), so it reaches
		// size 2.
		int taken = foundCity(20, 14);
		Phone.select(game, place(9, 0, 20, 14));
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 56);
		Phone.press(game, 48); // join city
		assertEquals(2, game.cities[taken].size);
		// The player's unit east of the city and the rival's unit west of it put the city on the
		// rival's path.
		place(0, 0, 21, 14);
		place(0, 1, 19, 14);

		// The city at column 38 lies across the seam from the one at column 1; the rival at column
		// 0 has the column-1 city between it and the player's unit at column 2.
		foundCity(38, 5);
		int destroyed = foundCity(1, 5);
		String takenName = name(taken), destroyedName = name(destroyed);
		place(0, 0, 2, 5);
		place(0, 1, 0, 5);
		// shown is cleared so the checks below see only this turn's boxes.
		shown.clear();
		endTurn();
		assertTrue(game.gameThread.isAlive());
		assertShown(22, takenName);
		assertEquals(1, game.cities[taken].owner);
		assertShown(25, destroyedName);
		// Flag 32 is gone from (1,5) but kept at (38,5): only the size-1 city was removed.
		assertFalse(game.hasMapFlag(32, 1, 5));
		assertTrue(game.hasMapFlag(32, 38, 5));
	}
}
