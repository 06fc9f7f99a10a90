import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Go-to (jobs.md job 16): '*' in the orders panel, digits move the target cursor, '5' sets it; the
 * unit walks this turn and at later turn ends (moveTowards) until it arrives.
 */
public class GotoTest {

	static GameScreen game;

	/** Puts a new unit of side 0 on the tile with the game's spawn code and selects it. */
	static int place(int type, int x, int y) throws Exception {
		int unit = game.spawnUnit((byte) type, (byte) 0, (short) x, (short) y);
		select(unit);
		return unit;
	}

	/** Selects the unit as a player does: cursor on its tile, '5', and on a stack or city the picker. */
	static void select(int unit) throws Exception {
		for (int i = 0; i < 3 && GameScreen.gameState == 1; i++) {
			Phone.press(game, Phone.POUND); // closes the panel, then drops the selection
		}
		int x = game.units2[unit].posX, y = game.units2[unit].posY;
		game.scrollToTile(x, y);
		Phone.press(game, Phone.FIRE);
		if (game.isConfirmed) {
			int steps = game.hasMapFlag(32, x, y) ? 1 : 0;
			for (int i = 0; i < unit; i++) {
				if (game.units2[i].alive && game.units2[i].posX == x && game.units2[i].posY == y) {
					steps++;
				}
			}
			for (int i = 0; i < steps; i++) {
				Phone.press(game, 54);
			}
			Phone.press(game, Phone.FIRE);
		}
		assertEquals(1, GameScreen.gameState);
		assertEquals(unit, game.selectedIndex);
	}

	/** Ends the turn with '*' and answers the research choice until the year has moved on. */
	static void endTurn() throws Exception {
		int year = game.fadeTicks;
		long end = System.currentTimeMillis() + 20000;
		while (game.fadeTicks == year || game.screenState != 14) {
			assertTrue("turn did not end", System.currentTimeMillis() < end);
			if (game.screenState == 14 && game.fadeTicks == year || game.screenState >= 26 && game.screenState <= 35
					&& game.screenState != 29) {
				Phone.press(game, game.screenState == 14 ? Phone.STAR : Phone.FIRE);
			}
			Thread.sleep(50);
		}
		Thread.sleep(300); // resetTurn runs just after the map screen is back
	}

	@Test
	public void goToRefusesWaterAndWalksToTheTargetOverTurns() throws Exception {
		game = Phone.newGame(0, 0, 0, 0);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 5000);
		int unit = place(0, 22, 8);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.STAR);
		assertTrue(game.moving);
		Phone.press(game, 51);
		Phone.press(game, 51);
		assertEquals(3, game.getTileCost(game.cursorX, game.cursorY)); // water at 24,6
		Phone.press(game, Phone.FIRE);
		assertTrue("a water target is refused", game.moving);
		assertEquals(0, game.units2[unit].order);

		Phone.press(game, 56);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.moving);
		assertEquals(6, game.units2[unit].order);
		assertEquals(24, game.units2[unit].targetX);
		assertEquals(8, game.units2[unit].targetY);
		for (int i = 0; i < 40 && game.units2[unit].posX == 22; i++) {
			Thread.sleep(50);
		}
		assertEquals("one step this turn", 23, game.units2[unit].posX);

		endTurn();
		endTurn();
		assertEquals(24, game.units2[unit].posX);
		assertEquals(8, game.units2[unit].posY);
		assertEquals("arrival clears the order", 0, game.units2[unit].order);
		assertTrue(game.gameThread.isAlive());
	}
}
