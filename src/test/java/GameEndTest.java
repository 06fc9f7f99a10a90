/*
 * Plays four short games in one GameScreen, each reaching a different end state (36, 38, 37, 39),
 * then opens the score table (19) and checks where the score enters the five best. Tests run in
 * letter order because each one from b on starts from the table the previous test left, through
 * newGameFromTheTable. The first test also reads record 8 of the store to see the best scores
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The four ends of a game, the score and the five best. One new game per end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

	static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.newGame(0, 0, 0, 0);
	}

	/** From the table: FIRE to the title and a new game with the first entry of each list. */
	static void newGameFromTheTable() throws Exception {
		// From the table, FIRE leads to the title (6), FIRE again to the choice screen (8), and
		// FIRE there starts setup; four FIREs then take the first entry of each step up to the
		// opening box (33).
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 6, 3000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 8, 3000);
		Phone.press(game, Phone.FIRE); // New, after a finished game
		Phone.waitFor(game, 9, 10000);
		for (int i = 0; i < 4; i++) {
			Phone.press(game, Phone.FIRE);
		}
		Phone.waitFor(game, 33, 10000);
	}

	/** The end screen's soft key, then the table. */
	static void score() throws Exception {
		Phone.press(game, Phone.RIGHT_SOFT);
		Phone.waitFor(game, 19, 3000);
	}

	static void openMenu() throws Exception {
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
	}

	@Test
	public void aLastSideLeftWinsAndTheScoreIsSaved() throws Exception {
		Phone.closeOpeningAndFoundCity(game);
		openMenu();
		// The wonder adds 20 to the score; removing every other side's unit while the menu is open
		// leaves side 0 alone, which ends the game in state 36 with gameOverFlag 1.
		game.players[0].wonders[0] = true;
		for (int i = 0; i < 150; i++) {
			if (game.mapUnits[i].alive && game.mapUnits[i].owner != 0) {
				game.removeUnit(i);
			}
		}
		Phone.waitFor(game, 36, 2000);
		assertEquals(1, game.gameOverFlag);
		score();
		// one content citizen + 20 for the wonder = 21, plus a fifth (4) for a victory
		assertArrayEquals(new int[] { 25, 0, 0, 0, 0 }, game.bestScores);
		assertEquals(0, game.highScoreRank);
		Thread.sleep(500);
		RecordStore store = RecordStore.openRecordStore("CivData", false);
		byte[] settings = store.getRecord(8);
		store.closeRecordStore();
		// Record 8 holds the best scores as 32-bit values from byte 5 on: the first is 25, the
		// next, at byte 9, is still 0.
		assertEquals(25, game.readInt32(5, settings));
		assertEquals(0, game.readInt32(9, settings));
	}

	@Test
	public void bTheFinalYearEndsTheGame() throws Exception {
		newGameFromTheTable();
		Phone.closeOpeningAndFoundCity(game);
		game.players[0].wonders[0] = true;
		// With the year set to 1999, the next turn end moves to 2000 and the final-year end (38).
		game.currentYear = 1999;
		Phone.press(game, Phone.STAR);
		long end = System.currentTimeMillis() + 30000;
		// Runs the turn end for up to 30 seconds, answering research choices (26) with FIRE and
		// closing boxes 33 to 35 with POUND.
		while (game.screenState != 38) {
			assertTrue("at " + game.screenState, System.currentTimeMillis() < end);
			if (game.screenState == 26) {
				Phone.press(game, Phone.FIRE);
			} else if (game.screenState >= 33 && game.screenState <= 35) {
				Phone.press(game, Phone.POUND);
			} else {
				Thread.sleep(20);
			}
		}
		assertEquals(2000, game.currentYear);
		// With this preset table, 25 goes between 30 and 20 and pushes 0 off the end, so its rank
		// is 1.
		game.bestScores = new int[] { 30, 20, 10, 5, 0 };
		score();
		// 21 plus a fifth again, entered second
		assertArrayEquals(new int[] { 30, 25, 20, 10, 5 }, game.bestScores);
		assertEquals(1, game.highScoreRank);
	}

	@Test
	public void cNothingLeftToResearchEndsTheGame() throws Exception {
		newGameFromTheTable();
		Phone.closeOpeningAndFoundCity(game);
		Phone.press(game, Phone.STAR);
		Phone.waitFor(game, 26, 30000); // first research choice
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		openMenu();
		// Every one of the 43 advances except the research target is marked known, so granting the
		// target leaves nothing to research; its news box (35) then leads to end state 37.
		for (int k = 0; k < 43; k++) {
			game.knownAdvances[0][k] = k != game.researchTarget[0];
		}
		game.grantAdvance(0, game.researchTarget[0]); // the last one learned
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 35, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 37, 2000);
		// The score of 6, plus 6 / 5 = 1 in int arithmetic, gives 7, which lands between 10 and 5
		// at rank 3.
		game.bestScores = new int[] { 30, 20, 10, 5, 0 };
		score();
		// a citizen and a tech learned by research: (1 + 5) plus a fifth
		assertArrayEquals(new int[] { 30, 20, 10, 7, 5 }, game.bestScores);
		assertEquals(3, game.highScoreRank);
	}

	@Test
	public void dLosingEverythingScoresBelowTheFiveBest() throws Exception {
		newGameFromTheTable();
		int city = Phone.closeOpeningAndFoundCity(game);
		openMenu();
		game.removeCity(city);
		Phone.waitFor(game, 39, 2000);
		// With 10 as the lowest kept score, a game that lost its only city doesn't enter the
		// table: rank 5 is one past the last entry, and the table stays as it was.
		game.bestScores = new int[] { 50, 40, 30, 20, 10 };
		score();
		assertEquals(5, game.highScoreRank);
		assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, game.bestScores);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 6, 3000);
	}
}
