/*
 * Checks the in-game menu (screen 31) and its research, rates, government and report dialogs, then
 * leaving for the main menu and starting again, all by key presses on one shared game. The tests
 * run in name order and each builds on the state the last one left: b sets research, c and d use
 * the rates and government dialog, and f replaces the game with a new one in which g runs. endTurn
 * and menuEntry move between the map and the menu; endTurn also adds every box text to seen so a
 * test can check that a message appeared during a turn.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, research, rates, government and reports. One game with one
 * city; the tests run in name order, and leaving the game is followed by a new one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmpireTest {

	static GameScreen game;
	/**
	 * Box texts gathered by endTurn; d clears it before the turns it checks.
	 */
	static String seen = "";

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.newGameOnMap();
		Phone.foundCity(game);
	}

	/**
	 * Ends the turn with '*', closes its messages with '#' (noting their texts in seen) and returns
	 * on the map, or on the first other screen (research 26, end screens).
	 */
	static void endTurn() throws Exception {
		int year = game.currentYear;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int s = game.screenState;
			// Unlike the city screen test's helper, this one does not answer research (26) but
			// returns so the caller can check it.
			if (s >= 33 && s <= 35) {
				seen += game.savedText;
				Phone.press(game, Phone.POUND);
			} else if (s == 14 && game.eventScanIndex == 30) {
				Thread.sleep(300);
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

	/** '#' on the map, then DOWN to the entry and FIRE. */
	static void menuEntry(int entry) throws Exception {
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// The entries, as the tests use them: 0 closes the menu, 1 saves, 2 rates and government,
		// 3 reports, 4 options, 5 help, 6 leaves the game.
		for (int i = 0; i < entry; i++) {
			Phone.press(game, 56);
		}
		Phone.press(game, Phone.FIRE);
	}

	@Test
	public void a_menuEntriesWrapAndReturn() throws Exception {
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// dialogMode 7 is the menu itself; UP from entry 0 wraps to 6, and DOWN wraps back to 0.
		assertEquals(7, game.dialogMode);
		assertEquals(0, game.menuIndex);
		Phone.press(game, 50);
		assertEquals(6, game.menuIndex);
		Phone.press(game, 56);
		assertEquals(0, game.menuIndex);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		menuEntry(0);
		Phone.waitFor(game, 14, 2000);
		// save: the question, '#' answers No and returns to the menu
		menuEntry(1);
		Phone.waitFor(game, 33, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		assertEquals(7, game.dialogMode);
		// Answering No leaves hasSavedGame false.
		assertFalse(game.hasSavedGame);
		// options and help return to the menu
		for (int i = 0; i < 3; i++) {
			Phone.press(game, 56);
		}
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 20, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 21, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		assertEquals(7, game.dialogMode);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
	}

	@Test
	public void b_researchIsChosenAtTheFirstTurnAndAfterAnAdvance() throws Exception {
		// The first turn's end opens the research choice, screen 26.
		endTurn();
		Phone.waitFor(game, 26, 1000);
		int n = game.researchChoiceCount;
		assertTrue(n > 1);
		for (int i = 0; i < n; i++) {
			int t = game.researchChoices[0][i];
			// Every offered advance is still unknown and both of its prerequisites are known.
			assertFalse(game.knownAdvances[0][t]);
			assertTrue(game.knownAdvances[0][game.advancePrereqs[t][0]] && game.knownAdvances[0][game.advancePrereqs[t][1]]);
		}
		// UP from 0 wraps to n - 1, and two DOWNs wrap to 0 and then 1.
		Phone.press(game, 50);
		assertEquals(n - 1, game.researchCursor);
		Phone.press(game, 56);
		Phone.press(game, 56);
		assertEquals(1, game.researchCursor);
		int target = game.researchChoices[0][1];
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		assertEquals(target, game.researchTarget[0]);
		// enough science for the advance: learnt at the next turn, then the choice again
		game.researchPoints[0] = 10000;
		endTurn();
		assertEquals(26, game.screenState);
		assertTrue(game.knownAdvances[0][target]);
		assertTrue(seen, seen.indexOf(game.advanceNames[target]) >= 0);
		for (int i = 0; i < game.researchChoiceCount; i++) {
			assertTrue(game.researchChoices[0][i] != target);
		}
		// The cursor stays on row 0, so FIRE sets the first choice as the target.
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 2000);
		assertEquals(game.researchChoices[0][0], game.researchTarget[0]);
		endTurn();
	}

	@Test
	public void c_ratesMoveTenthsAndScienceStopsAtZero() throws Exception {
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// menuX is read at the first opening to compare with a reopening after the rates dialog.
		int menuWidth = game.menuX;
		Phone.press(game, Phone.POUND);
		menuEntry(2);
		// Entry 2 opens a chooser with no dialog yet (-1); FIRE on its first row opens rates (0),
		// and DOWN then FIRE opens government (1), as d does.
		assertEquals(-1, game.dialogType);
		Phone.press(game, Phone.FIRE);
		assertEquals(0, game.dialogType);
		Player2 p = game.players[0];
		assertEquals(10, p.taxRate + p.luxuryRate + p.scienceRate);
		int tax = p.taxRate, sci = p.scienceRate;
		// LEFT moves a tenth from tax to science; on the next row RIGHT moves science to luxury
		// until science is 0, then stops, leaving luxury at 10 minus tax.
		Phone.press(game, 52);
		assertEquals(tax - 1, p.taxRate);
		assertEquals(sci + 1, p.scienceRate);
		Phone.press(game, 56);
		for (int i = 0; i < 12; i++) {
			Phone.press(game, 54);
		}
		assertEquals(0, p.scienceRate);
		assertEquals(10 - p.taxRate, p.luxuryRate);
		Phone.press(game, 52);
		assertEquals(1, p.scienceRate);
		// '#' back to the menu, its highlight measured again
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		assertEquals(7, game.dialogMode);
		int width = game.menuX;
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		// The highlight must measure as before, so the rates dialog leaves menuX unchanged.
		assertEquals(menuWidth, width);
	}

	@Test
	public void d_revolutionPassesThroughAnarchy() throws Exception {
		// governmentAdvances[i] is the advance that allows government i; granting index 2's makes
		// it the only one of 2 to 4 known.
		game.grantAdvance(0, game.governmentAdvances[2]);
		endTurn();
		menuEntry(2);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertEquals(1, game.dialogType);
		int known = 1;
		// known starts at 1 and adds each of governments 2 to 4 whose advance is known.
		for (int i = 2; i < 5; i++) {
			known += game.knownAdvances[0][game.governmentAdvances[i]] ? 1 : 0;
		}
		assertEquals(2, known);
		assertEquals(known, game.governmentChoices);
		// DOWN then FIRE picks the second choice, government 2; the government stays 0 and
		// nextGovernment holds 2 until the revolution ends.
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 33, 2000);
		Player2 p = game.players[0];
		assertEquals(0, p.government);
		assertEquals(2, p.nextGovernment);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 31, 2000);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		assertEquals(7, game.dialogMode);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		seen = "";
		int turns = 0;
		// Turns are counted until the government changes, at most 10; a research choice that ends
		// endTurn is answered with FIRE.
		while (p.government == 0 && turns < 10) {
			endTurn();
			if (game.screenState == 26) {
				Phone.press(game, Phone.FIRE);
			}
			turns++;
		}
		// The change comes at the sixth turn end.
		assertEquals(6, turns);
		assertEquals(2, p.government);
		assertTrue(seen, seen.indexOf(game.messages[1].substring(0, 10)) >= 0);
	}

	@Test
	public void e_reportsPageAndReturn() throws Exception {
		Unit c = game.cities[game.sideCities[0][0]];
		for (int t = 0; t < 7; t++) {
			// One unit of each type 0 to 6 is placed in the city so the unit report needs two
			// pages.
			game.spawnUnit((byte) t, (byte) 0, c.posX, c.posY);
		}
		// the finance report's upkeep is the turn's sum, whatever the map view did since
		int upkeep = game.upkeepTotal, shown = -1;
		for (int i = 0; i < 10; i++) {
			Phone.press(game, 56);
		}
		for (int i = 0; i < 10; i++) {
			Phone.press(game, 50);
		}
		menuEntry(3);
		assertEquals(3, game.dialogMode);
		// reportPanel 5 is the list of reports; FIRE opens report r, FIRE again returns to 5, and
		// DOWN moves on to the next.
		assertEquals(5, game.reportPanel);
		for (int r = 0; r < 5; r++) {
			Phone.press(game, Phone.FIRE);
			assertEquals(r, game.reportPanel);
			if (r == 1) {
				// seven unit types: two pages, DOWN and UP wrap
				assertEquals(2, game.listPageCount);
				Phone.press(game, 56);
				assertEquals(1, game.listPage);
				Phone.press(game, 56);
				assertEquals(0, game.listPage);
				Phone.press(game, 50);
				assertEquals(1, game.listPage);
			}
			if (r == 3) {
				// Report 3 is finance; upkeepTotal is read while it is open.
				shown = game.upkeepTotal;
			}
			Phone.press(game, Phone.FIRE);
			assertEquals(5, game.reportPanel);
			Phone.press(game, 56);
		}
		assertEquals(0, game.reportCursor);
		Phone.press(game, Phone.POUND);
		assertEquals(7, game.dialogMode);
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 14, 2000);
		assertEquals("upkeep shown", upkeep, shown);
	}

	@Test
	public void f_leavingTheGameGoesToTheMainMenuAndANewGameStarts() throws Exception {
		while (game.selectionState != -127) {
			Phone.press(game, Phone.POUND);
		}
		Phone.press(game, Phone.POUND);
		Phone.waitFor(game, 31, 2000);
		// UP from entry 0 wraps to the last entry, leaving the game, whose question starts as
		// messages[21] and is confirmed with FIRE.
		Phone.press(game, 50);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 34, 2000);
		assertEquals(game.messages[21].substring(0, 10), game.savedText.substring(0, 10));
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 7, 2000);
		// Screen 7 is the main menu, and the game's iconSheet has been dropped.
		assertNull(game.iconSheet);
		// the in-game help left the main menu's cursor on its own entry
		while (game.mainMenuIndex != 0) {
			Phone.press(game, 50);
		}
		// The new game passes screens 8 and 9, four FIREs through its choices, and the opening box
		// (33) before the map.
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 8, 2000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		for (int i = 0; i < 4; i++) {
			Phone.press(game, Phone.FIRE);
		}
		Phone.waitFor(game, 33, 10000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 14, 5000);
		// The new game has no cities, queueLengths[0] of 1 and no research target (-127).
		assertEquals(0, game.cityCounts[0]);
		assertEquals(1, game.queueLengths[0]);
		assertEquals(-127, game.researchTarget[0]);
		assertNotNull(game.iconSheet);
		// A city is founded so that g has one, as start did.
		Phone.foundCity(game);
	}

	@Test
	public void g_nothingLeftToResearchEndsTheGame() throws Exception {
		// countResearchable fills researchChoices[0]; its first entry is kept unknown as the last
		// advance to learn.
		game.countResearchable(0);
		int last = game.researchChoices[0][0];
		// Every advance 0 to 41 but that one is granted.
		for (int t = 0; t < 42; t++) {
			if (t != last && !game.knownAdvances[0][t]) {
				game.grantAdvance(0, t);
			}
		}
		// Future Study (15) is never marked known, so it is always offered; only set here can the
		// list run out
		game.knownAdvances[0][15] = true;
		endTurn();
		Phone.waitFor(game, 26, 1000);
		assertEquals(1, game.researchChoiceCount);
		Phone.press(game, Phone.FIRE);
		assertEquals(last, game.researchTarget[0]);
		// enough science for it at the next turn
		game.researchPoints[0] = 10000;
		endTurn();
		// Learning it leaves nothing to research: screen 37, gameOverFlag 1, and a box starting as
		// messages[40].
		assertEquals(37, game.screenState);
		assertTrue(game.knownAdvances[0][last]);
		assertEquals(1, game.gameOverFlag);
		Thread.sleep(200);
		// The game thread must still be running after the game ends.
		assertTrue(game.gameThread.isAlive());
		assertTrue(game.savedText, game.savedText.startsWith(game.messages[40].substring(0, 10)));
	}
}
