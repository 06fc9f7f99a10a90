/*
 * Test harness that boots the game inside MicroEmulator in headless mode and drives it only
 * through keyPressed and direct reads of the game's fields. start returns the GameScreen once the
 * MIDlet has created it. title, newGame and newGameOnMap build on one another, and each waits on
 * screenState before sending its next key. press pairs every key with a wait for the game thread
 * to take it, so keys never arrive faster than the game loop reads them. All tests in a JVM share
 * one emulator, so each helper assumes the screen the previous one left.
 */
import static org.junit.Assert.*;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator the way the README's headless start does, and drives it
 * through GameScreen.keyPressed as the phone does. One start per test JVM (surefire forks per class).
 */
public class Phone {

	/**
	 * Key codes passed to keyPressed: FIRE is '5', STAR is '*' and POUND is '#', as MIDP key codes
	 * for those keys; the soft keys use negative codes.
	 */
	public static final int FIRE = 53, STAR = 42, POUND = 35, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	public static GameScreen start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/default/phone.xml", "Midlet" });
		// The MIDlet sets controller after startup, so it can still be null here; the loop polls
		// for up to 100 × 50 ms = 5 s and returns null if it never appears.
		Midlet midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && midlet.controller == null; i++) {
			Thread.sleep(50);
		}
		return midlet.controller;
	}

	/** Starts the game and waits for the title screen (6). */
	public static GameScreen title() throws Exception {
		GameScreen game = start();
		waitFor(game, 6, 30000);
		return game;
	}

	/**
	 * From the title: FIRE, New game, and FIRE through difficulty, map, number of sides and own side
	 * after moving down the given number of rows on each; waits for the map's opening message.
	 */
	public static GameScreen newGame(int difficulty, int map, int sides, int nation) throws Exception {
		GameScreen game = title();
		press(game, FIRE);
		waitFor(game, 8, 5000);
		press(game, FIRE);
		waitFor(game, 9, 10000);
		// Each entry is how many times 56 ('8', one row down) is pressed in the matching list
		// before FIRE; e.g. sides = 2 presses it twice in the third list.
		int[] rows = { difficulty, map, sides, nation };
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < rows[i]; j++) {
				press(game, 56);
			}
			press(game, FIRE);
		}
		// Screen 33 shows a message, here the map's opening message.
		waitFor(game, 33, 10000);
		return game;
	}

	/** A new game with the first entry of each list, its opening message closed: waits for the map (14). */
	public static GameScreen newGameOnMap() throws Exception {
		GameScreen game = newGame(0, 0, 0, 0);
		press(game, FIRE);
		waitFor(game, 14, 5000);
		return game;
	}

	/** Presses a key as the phone does and waits until the game thread has taken it. */
	public static void press(GameScreen game, int key) throws Exception {
		game.keyPressed(key);
		long end = System.currentTimeMillis() + 5000;
		// The game thread sets keyCode to -2000 once it has consumed the key. After 5 s the wait
		// gives up without failing, and the extra 100 ms lets the resulting screen change settle.
		while (game.keyCode != -2000 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	/** Waits until the game shows the screen, failing after the timeout. */
	public static void waitFor(GameScreen game, int screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The check comes before the timeout test, so a screen already showing returns at once,
		// even with millis 0.
		while (game.screenState != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, at " + game.screenState);
			}
			Thread.sleep(20);
		}
	}

	/** Presses the key the given number of times. */
	public static void press(GameScreen game, int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(game, key);
		}
	}

	/** A unit step: presses the key and waits until the game thread has finished the move. */
	public static void step(GameScreen game, int key) throws Exception {
		press(game, key);
		long end = System.currentTimeMillis() + 5000;
		// The loop waits while moveInProgress stays true, for at most 5 s; the fixed second after
		// it lets the move's follow-up state settle before the caller reads positions.
		while (game.moveInProgress && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(1000);
	}

	/** Founds a city with the settler and waits on the map. */
	public static int closeOpeningAndFoundCity(GameScreen game) throws Exception {
		press(game, FIRE); // close the opening message
		press(game, FIRE); // orders of the settler
		press(game, 48); // '0' found city
		waitFor(game, 33, 5000);
		press(game, FIRE);
		waitFor(game, 14, 5000);
		// The index of side 0's first city in the cities table, taken from the per-side list.
		return game.sideCities[0][0];
	}

	/** '5' on the selected settler, the found-city order (fifth item), and the message closed. */
	public static void foundCity(GameScreen game) throws Exception {
		press(game, FIRE);
		// Four presses of 54 move the highlight from the first order to the fifth.
		for (int i = 0; i < 4; i++) {
			press(game, 54);
		}
		press(game, FIRE);
		waitFor(game, 33, 5000);
		press(game, FIRE);
		waitFor(game, 14, 5000);
		assertEquals(1, game.cityCounts[0]);
	}

	/** Puts a new unit of side 0 on the tile with the game's spawn code and selects it. */
	public static int place(GameScreen game, int type, int x, int y) throws Exception {
		int unit = game.spawnUnit((byte) type, (byte) 0, (short) x, (short) y);
		select(game, unit);
		return unit;
	}

	/** Selects the unit as a player does: cursor on its tile, '5', and on a stack or city the picker. */
	public static void select(GameScreen game, int unit) throws Exception {
		// selectionState 1 means a unit is selected; up to three '#' presses clear it, so the FIRE
		// below starts a fresh selection.
		for (int i = 0; i < 3 && GameScreen.selectionState == 1; i++) {
			press(game, POUND); // closes the panel, then drops the selection
		}
		int x = game.mapUnits[unit].posX, y = game.mapUnits[unit].posY;
		game.scrollToTile(x, y);
		press(game, FIRE);
		if (game.pickerOpen) {
			// When flag 32 is set on the tile, the picker lists the city first and then the live
			// units there in index order, so the unit's row is the count of entries before it;
			// e.g. a city and two earlier units give two presses of 54.
			int steps = game.hasMapFlag(32, x, y) ? 1 : 0;
			for (int i = 0; i < unit; i++) {
				if (game.mapUnits[i].alive && game.mapUnits[i].posX == x && game.mapUnits[i].posY == y) {
					steps++;
				}
			}
			for (int i = 0; i < steps; i++) {
				press(game, 54);
			}
			press(game, FIRE);
		}
		assertEquals(1, GameScreen.selectionState);
		assertEquals(unit, game.selectedIndex);
	}

	/** Ends the turn with '*' and answers the research choice until the year has moved on. */
	public static void endTurn(GameScreen game) throws Exception {
		int year = game.currentYear;
		long end = System.currentTimeMillis() + 20000;
		// The loop runs until the year has changed and the map (14) is back, failing after 20 s.
		// On the map in the same year it sends '*'; on screens 26 to 35, except 29, it sends FIRE.
		while (game.currentYear == year || game.screenState != 14) {
			assertTrue("turn did not end", System.currentTimeMillis() < end);
			if (game.screenState == 14 && game.currentYear == year || game.screenState >= 26 && game.screenState <= 35
					&& game.screenState != 29) {
				press(game, game.screenState == 14 ? STAR : FIRE);
			}
			Thread.sleep(50);
		}
		Thread.sleep(300); // resetTurn runs just after the map screen is back
	}

	/** The text with '&' line breaks and runs of white space folded to single spaces. */
	public static String plain(String text) {
		// e.g. "Hello&  world " becomes "Hello world".
		return text.replace('&', ' ').replaceAll("\\s+", " ").trim();
	}
}
