/*
 * Checks go-to orders on the first map of one game: a unit placed with Phone.place is selected,
 * '*' enters go-to mode, digit keys move the target cursor, and FIRE sets the target. Each test
 * waits for the unit's first step this turn, then ends turns with Phone.endTurn to watch it finish
 * the walk.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Go-to: '*' in the orders panel, digits move the target cursor, '5' sets it; the
 * unit walks this turn and at later turn ends (moveTowards) until it arrives.
 */
public class GotoTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.newGameOnMap();
	}

	@Test
	public void goToRefusesWaterAndWalksToTheTargetOverTurns() throws Exception {
		int unit = Phone.place(game, 0, 22, 8);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.STAR);
		assertTrue(game.gotoMode);
		// Two presses of '3' (51) move the cursor up and right, from 22,8 to 24,6.
		Phone.press(game, 51);
		Phone.press(game, 51);
		assertEquals(3, game.getTerrain(game.cursorX, game.cursorY)); // water at 24,6
		Phone.press(game, Phone.FIRE);
		assertTrue("a water target is refused", game.gotoMode);
		assertEquals(0, game.mapUnits[unit].order);

		// Two DOWN presses take the target to 24,8, two columns east of the unit; FIRE accepts it
		// as order 6 with targetX and targetY set.
		Phone.press(game, 56);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.gotoMode);
		assertEquals(6, game.mapUnits[unit].order);
		assertEquals(24, game.mapUnits[unit].targetX);
		assertEquals(8, game.mapUnits[unit].targetY);
		// Polls for up to two seconds (40 × 50 ms) until the unit leaves column 22.
		for (int i = 0; i < 40 && game.mapUnits[unit].posX == 22; i++) {
			Thread.sleep(50);
		}
		assertEquals("one step this turn", 23, game.mapUnits[unit].posX);

		Phone.endTurn(game);
		Phone.endTurn(game);
		assertEquals(24, game.mapUnits[unit].posX);
		assertEquals(8, game.mapUnits[unit].posY);
		assertEquals("arrival clears the order", 0, game.mapUnits[unit].order);
		assertTrue(game.gameThread.isAlive());
	}

	@Test
	public void aHutOnTheWayAtTheTurnsEndLetsTheNewTurnStart() throws Exception {
		// Moves the hut from 25,10 to 26,10, so the walk from 24,10 passes a free tile this turn
		// and reaches the hut only at a later turn end.
		game.clearMapFlag(2048, 25, 10);
		game.setMapFlag(2048, 26, 10);
		int unit = Phone.place(game, 0, 24, 10);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.STAR);
		Phone.press(game, 54, 2);
		Phone.press(game, Phone.FIRE);
		for (int i = 0; i < 40 && game.mapUnits[unit].posX == 24; i++) {
			Thread.sleep(50);
		}
		assertEquals(25, game.mapUnits[unit].posX);

		Phone.endTurn(game); // moves refilled; the unit walks when the next turn ends
		int score = game.scores[0];
		Phone.endTurn(game);
		assertEquals("the hut paid", score + 50, game.scores[0]);
		assertEquals(26, game.mapUnits[unit].posX);
		assertTrue("moves refilled", game.mapUnits[unit].canAct && game.mapUnits[unit].movePoints > 0);
	}
}
