/*
 * Steps through the front end of one running program by pressing emulated keys and reading
 * GameScreen's fields, from the start-up screens to quitting. NAME_ASCENDING runs the tests in
 * letter order, and each relies on where the one before left the game, mostly the main menu (state
 * 7). choose moves the main-menu highlight and picks an entry, and field reads private GameScreen
 * fields by reflection. The record store "CivData" is opened directly to check what the settings
 * save wrote.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The front end from the program's start: start-up, title, main menu, options, help, high scores,
 * about, options and help from the in-game menu, quit. One game for the class; each test after the
 * first starts and ends on the main menu, and quit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.start();
	}

	/** Moves the main-menu highlight down to the entry and chooses it. */
	static void choose(int entry) throws Exception {
		assertEquals(7, game.screenState);
		// Key 56 ('8') moves the highlight down and wraps after the sixth entry, so (entry - index
		// + 6) % 6 presses reach any entry: from 4 to 1 that is (1 - 4 + 6) % 6 = 3 presses, 4 to
		// 5 to 0 to 1.
		Phone.press(game, 56, (entry - game.mainMenuIndex + 6) % 6);
		assertEquals(entry, game.mainMenuIndex);
		Phone.press(game, Phone.FIRE);
	}

	static Object field(String name) throws Exception {
		// getDeclaredField finds fields declared on GameScreen itself, not inherited ones;
		// setAccessible lifts the private check for the read.
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	@Test
	public void a_startUpShowsSplashesAndLoadingBarThenTitle() throws Exception {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 30000;
		int last = -1;
		// Polls every 10 ms, for up to 30 seconds, until the title (6) appears, recording each
		// state when it changes; the states seen on the way must be exactly 2, 3, 4 and 5 in that
		// order.
		while (game.screenState != 6 && System.currentTimeMillis() < end) {
			if (game.screenState != last) {
				last = game.screenState;
				seen.append(last).append(' ');
			}
			Thread.sleep(10);
		}
		assertEquals("2 3 4 5 ", seen.toString());
		Phone.waitFor(game, 6, 1000);
		assertEquals("loading bar full", 24, game.loadProgress);
		assertNotNull(game.labels[101]);
		// No store yet: the defaults of resetGame(true).
		assertTrue(game.soundOn && game.autosaveOn);
		assertFalse(game.hasSavedGame);
		assertArrayEquals(new int[5], game.bestScores);
	}

	@Test
	public void b_titleKeysAndSoftKeysLeadToNewContinueAndMainMenu() throws Exception {
		// cachedSlot 0 is the title tune; key 49 ('1') must leave the title screen as it is.
		assertEquals("title tune", 0, field("cachedSlot"));
		Phone.press(game, 49);
		assertEquals(6, game.screenState);
		int[] toChoice = { Phone.FIRE, Phone.STAR, Phone.LEFT_SOFT };
		// FIRE, STAR and the left soft key each open the choice screen (8), with New preselected
		// since there is no save, and POUND goes back to the title.
		for (int key : toChoice) {
			Phone.press(game, key);
			assertEquals(8, game.screenState);
			assertEquals("New preselected without a save", 0, game.startChoice);
			Phone.press(game, Phone.POUND);
			assertEquals(6, game.screenState);
		}
		// The right soft key opens the main menu; POUND there returns to the title, and POUND on
		// the title opens the menu again.
		Phone.press(game, Phone.RIGHT_SOFT);
		assertEquals(7, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(6, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(7, game.screenState);
	}

	@Test
	public void c_mainMenuWrapsBothWaysAndPlayAndBackWork() throws Exception {
		assertEquals(0, game.mainMenuIndex);
		// Key 50 ('2') moves up and 56 ('8') down, and both wrap between entry 0 and entry 5.
		Phone.press(game, 50);
		assertEquals("up from the first wraps to Exit", 5, game.mainMenuIndex);
		Phone.press(game, 56);
		assertEquals("down from Exit wraps to Play", 0, game.mainMenuIndex);
		choose(0);
		assertEquals(8, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals("back to the menu it came from", 7, game.screenState);
	}

	@Test
	public void d_optionsToggleSoundAndAutosaveAndTheSettingsRecordIsReadBack() throws Exception {
		// Entry 2 opens options (20) with the sound row selected; FIRE turns sound off, which also
		// stops the music, seen as -1 in cachedSlot.
		choose(2);
		assertEquals(20, game.screenState);
		assertTrue(game.soundRowSelected);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.soundOn);
		assertEquals("music stopped", -1, field("cachedSlot"));
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.autosaveOn);
		Phone.press(game, Phone.POUND);
		assertEquals(7, game.screenState);
		assertEquals(2, game.mainMenuIndex);
		// The settings-only save runs on a timer: wait until record 8 holds sound and autosave off.
		long end = System.currentTimeMillis() + 5000;
		byte[] record;
		// Byte 1 of record 8 holds sound and byte 2 autosave; the store is reopened on each 100 ms
		// poll, for up to five seconds.
		do {
			Thread.sleep(100);
			RecordStore store = RecordStore.openRecordStore("CivData", false);
			record = store.getRecord(8);
			store.closeRecordStore();
		} while ((record[1] != 0 || record[2] != 0) && System.currentTimeMillis() < end);
		assertEquals(0, record[1]);
		assertEquals(0, record[2]);
		// A restart reads the store back with loadGame.
		game.soundOn = true;
		game.autosaveOn = true;
		game.loadGame();
		assertFalse(game.soundOn);
		assertFalse(game.autosaveOn);
		// Sound and autosave on again for the tests that follow.
		choose(2);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertTrue(game.soundOn && game.autosaveOn);
		Phone.press(game, Phone.RIGHT_SOFT);
		assertEquals(7, game.screenState);
	}

	@Test
	public void e_helpPagesThroughAllPagesAndBack() throws Exception {
		choose(3);
		assertEquals(21, game.screenState);
		// Key 52 ('4') pages back and 54 ('6') forward, clamped to 0 and pages - 1: of pages + 1
		// forward presses from page 0, the surplus ones are absorbed at the end. FIRE leaves help
		// and resets the page to 0.
		int pages = game.extraPages + game.helpItemPages;
		assertEquals(0, game.helpPage);
		Phone.press(game, 52);
		assertEquals("no page before the first", 0, game.helpPage);
		Phone.press(game, 54, pages + 1);
		assertEquals("stops on the last page", pages - 1, game.helpPage);
		Phone.press(game, 52);
		assertEquals(pages - 2, game.helpPage);
		Phone.press(game, Phone.FIRE);
		assertEquals(7, game.screenState);
		assertEquals(0, game.helpPage);
	}

	@Test
	public void f_highScoreTableShowsTheSavedScoresAndGoesBack() throws Exception {
		choose(1);
		assertEquals(19, game.screenState);
		// scoreReturnScene 7 sends the table back to the main menu; key 50 does nothing there, and
		// after POUND the highlight is still on entry 1.
		assertEquals(7, game.scoreReturnScene);
		assertEquals("no rank highlighted", -1, game.highScoreRank);
		assertEquals(5, game.bestScores.length);
		Phone.press(game, 50);
		assertEquals(19, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(7, game.screenState);
		assertEquals(1, game.mainMenuIndex);
	}

	@Test
	public void g_aboutShowsItsTextsAndTheVersionLabel() throws Exception {
		choose(4);
		assertEquals(22, game.screenState);
		// No JAD or manifest here: getAppProperty("MIDlet-Version") gives null, the label stays.
		assertEquals("1.0.0", game.midlet.versionLabel);
		for (int i = 102; i <= 106; i++) {
			assertNotNull(game.labels[i]);
		}
		Phone.press(game, Phone.FIRE);
		assertEquals(7, game.screenState);
		assertEquals(4, game.mainMenuIndex);
	}

	@Test
	public void h_optionsAndHelpFromTheInGameMenuReturnToIt() throws Exception {
		choose(0);
		// FIRE picks New, four FIREs take the first entry of each setup step from state 9 on, and
		// FIRE closes the opening box (33) onto the map (14).
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		Phone.press(game, Phone.FIRE, 4);
		Phone.waitFor(game, 33, 10000);
		Phone.press(game, Phone.FIRE);
		assertEquals(14, game.screenState);
		// The first '#' deselects the settler the game selected, the second opens the menu.
		for (int i = 0; i < 2 && game.screenState != 31; i++) {
			Phone.press(game, Phone.POUND);
		}
		assertEquals(31, game.screenState);
		// Four DOWN presses reach entry 4, options; POUND from options returns to the in-game menu
		// with dialogMode 7, and one more DOWN reaches entry 5, help.
		Phone.press(game, 56, 4);
		Phone.press(game, Phone.FIRE);
		assertEquals(20, game.screenState);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.soundOn);
		Phone.press(game, Phone.POUND);
		assertEquals(31, game.screenState);
		assertEquals(7, game.dialogMode);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertEquals(21, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(31, game.screenState);
		assertEquals(7, game.dialogMode);
		// Leave the game (entry 6, Yes) for the main menu.
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertEquals(34, game.screenState);
		assertEquals("Yes preselected", 0, game.choiceIndex);
		Phone.press(game, Phone.FIRE);
		assertEquals(7, game.screenState);
	}

	@Test
	public void i_quitAsksNoReturnsYesDestroysTheMidlet() throws Exception {
		// The MIDlet is kept before quitting, to compare it with the one MIDletBridge reports
		// afterwards.
		Midlet midlet = game.midlet;
		choose(5);
		assertEquals(34, game.screenState);
		// No is preselected: FIRE on it and POUND both return to the menu, and key 50 ('2') moves
		// to Yes before the last FIRE.
		assertEquals("No preselected", 1, game.choiceIndex);
		Phone.press(game, Phone.FIRE);
		assertEquals(7, game.screenState);
		choose(5);
		Phone.press(game, Phone.POUND);
		assertEquals(7, game.screenState);
		choose(5);
		Phone.press(game, 50);
		Phone.press(game, Phone.FIRE);
		// MicroEmulator without --quit does not exit: notifyDestroyed marks the MIDlet destroyed
		// and replaces it with its launcher.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue((Boolean) destroyed.get(midlet));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
