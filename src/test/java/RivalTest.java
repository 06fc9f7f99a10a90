/*
 * Checks how runAiCity places an idle fighter for a computer side. Side 2 loses all its units, so
 * after one turn side 1 has the only city. Every other tile in the 3×3 block from that city is
 * then set to water, and a fighter is attached to the city. Each of five runs must order the
 * fighter onto the city's own tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The computer sides' plans (runAiCities). */
public class RivalTest {

	/**
	 * Side 2's settler is removed, so side 1 founds the only city. With no other city in range its
	 * fighter step posts an idle fighter on a land tile among the city's and the eight to its lower
	 * right, here all water but the city's own.
	 */
	@Test
	public void aFighterWithNoEnemyInRangeIsPostedOnLand() throws Exception {
		GameScreen game = Phone.newGameOnMap();
		for (int i = 0; i < 150; i++) {
			if (game.mapUnits[i].alive && game.mapUnits[i].owner == 2) {
				game.removeUnit(i);
			}
		}
		Phone.endTurn(game);
		assertEquals(1, game.cityCounts[1]);
		int city = game.sideCities[1][0], x = game.cities[city].posX, y = game.cities[city].posY;
		for (int dx = 0; dx < 3; dx++) {
			for (int dy = 0; dy < 3; dy++) {
				if (dx + dy > 0) {
					// Every tile but the city's own in the 3×3 block gets value 16; x wraps around
					// the map through wrapX, y does not.
					game.tileMap[game.wrapX(x + dx)][y + dy] = 16;
				}
			}
		}
		int fighter = game.spawnUnit((byte) 0, (byte) 1, (short) x, (short) y);
		game.cities[city].supported[game.findFreeSupportSlot(city)] = (short) fighter;
		for (int i = 0; i < 5; i++) {
			// command and status are reset on each pass so every run starts from the same state;
			// 12 is the order the asserts expect.
			game.mapUnits[fighter].command = -128;
			game.cities[city].status = 2;
			game.runAiCity(city);
			assertEquals(12, game.mapUnits[fighter].command);
			assertEquals(x, game.mapUnits[fighter].targetX);
			assertEquals(y, game.mapUnits[fighter].targetY);
		}
	}
}
