/*
 * Tests the map screen of one game on the first map, in letter order, each test starting from the
 * cursor and selection the previous one left. Keys are the phone's digit codes, 48 to 57 for '0'
 * to '9': 52/54 move left and right, 50/56 up and down, 49/51/57 diagonally, FIRE ('5') selects or
 * opens panels, and POUND drops a selection. cursorTo and spawnAndSelect build on these keys to
 * reach a tile and select a new unit there. The map is 40 columns wide and wraps; its 24 rows
 * clamp.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map cursor, selecting, moving units, world map. One game, first map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	static GameScreen game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Phone.newGameOnMap();
	}

	/** Drops any selection and walks the map cursor to x, y with the digit keys. */
	static void cursorTo(int x, int y) throws Exception {
		if (game.selectionState == 1) {
			// Digit keys step a selected unit instead of moving the cursor, so any selection is
			// dropped first.
			Phone.press(game, Phone.POUND);
		}
		while (game.cursorX != x) {
			// Takes the shorter way round the 40 wrapping columns: from 38 to 2, (2 - 38 + 40) %
			// 40 = 4 is below 20, so RIGHT is pressed four times, through 39 and 0.
			Phone.press(game, (x - game.cursorX + 40) % 40 < 20 ? 54 : 52);
		}
		while (game.cursorY != y) {
			Phone.press(game, game.cursorY < y ? 56 : 50);
		}
	}

	/** Spawns an own unit on a hut-free tile and selects it with '5' on its tile. */
	static int spawnAndSelect(int type, int x, int y) throws Exception {
		game.clearMapFlag(2048, x, y);
		int unit = game.spawnUnit((byte) type, (byte) 0, (short) x, (short) y);
		cursorTo(x, y);
		Phone.press(game, Phone.FIRE);
		assertEquals(1, game.selectionState);
		assertEquals(unit, game.selectedIndex);
		return unit;
	}

	@Test
	public void a_cursorMovesWrapsAndClampsWithTheViewFollowing() throws Exception {
		assertEquals(0, game.selectedIndex);
		int x = game.mapUnits[0].posX, y = game.mapUnits[0].posY;
		assertEquals(x, game.cursorX);
		Phone.press(game, Phone.POUND); // deselects
		assertEquals(-127, game.selectionState);
		assertEquals(14, game.screenState);
		Phone.press(game, 54, 1);
		assertEquals(x + 1, game.cursorX);
		// The cursor is at x + 1, so x + 1 LEFT presses reach column 0 and one more wraps to 39.
		Phone.press(game, 52, x + 2); // past column 0 the cursor wraps to the last column
		assertEquals(39, game.cursorX);
		// Column 39 must lie no more than ten columns to the right of scrollX, counted modulo 40.
		assertTrue("view follows the cursor", (game.cursorX - game.scrollX + 40) % 40 <= 10);
		Phone.press(game, 54, x + 1);
		assertEquals(x, game.cursorX);
		Phone.press(game, 50, y + 1); // up stops at row 0
		assertEquals(0, game.cursorY);
		assertTrue(game.scrollY <= 0);
		Phone.press(game, 49, 1); // a diagonal on the top row does nothing
		assertEquals(x, game.cursorX);
		assertEquals(0, game.cursorY);
		Phone.press(game, 56, 24); // down stops at the last row, the view with it
		assertEquals(23, game.cursorY);
		assertEquals(13, game.scrollY);
		// Key 57 ('9', down and right) does nothing on the last row; 51 ('3', up and right) moves
		// to x + 1, row 22.
		Phone.press(game, 57, 1);
		assertEquals(x, game.cursorX);
		Phone.press(game, 51, 1);
		assertEquals(x + 1, game.cursorX);
		assertEquals(22, game.cursorY);
		Phone.press(game, Phone.POUND); // in-game menu and back
		assertEquals(31, game.screenState);
		Phone.press(game, Phone.POUND);
		assertEquals(14, game.screenState);
		Phone.press(game, Phone.STAR); // next unit
		assertEquals(1, game.selectionState);
		assertEquals(0, game.selectedIndex);
		assertEquals(y, game.cursorY);
	}

	@Test
	public void b_worldMapMovesItsFrameAndReturnsCentredOnIt() throws Exception {
		Phone.press(game, 48);
		assertEquals(30, game.screenState);
		assertEquals(-127, game.selectionState); // '0' also drops the selection
		int x = game.scrollX;
		// On the world map (30) each step moves the frame 4 columns, wrapping at 40, and the frame
		// stops at scrollY 24 - 11 = 13. From there 57 moves it only sideways, and 49 moves it 4
		// up to 9 and 4 left.
		Phone.press(game, 54, 1);
		assertEquals((x + 4) % 40, game.scrollX);
		Phone.press(game, 56, 5); // the frame stops at the bottom
		assertEquals(24 - 11, game.scrollY);
		Phone.press(game, 57, 1);
		assertEquals((x + 8) % 40, game.scrollX);
		Phone.press(game, 49, 1);
		assertEquals(9, game.scrollY);
		assertEquals((x + 4) % 40, game.scrollX);
		// FIRE returns to the map with the cursor three columns and three rows into the frame:
		// column (x + 4) + 3, row 9 + 3 = 12.
		Phone.press(game, Phone.FIRE);
		assertEquals(14, game.screenState);
		assertEquals((x + 7) % 40, game.cursorX);
		assertEquals(12, game.cursorY);
		assertTrue((game.cursorX - game.scrollX + 40) % 40 <= 10);
		assertTrue(game.cursorY - game.scrollY >= 0 && game.cursorY - game.scrollY <= 10);
	}

	@Test
	public void c_fireSelectsOwnUnitThePickerSelectsFromAStackAndWakesAFortifiedUnit() throws Exception {
		int x = game.mapUnits[0].posX, y = game.mapUnits[0].posY;
		cursorTo(x, y);
		Phone.press(game, Phone.FIRE);
		assertEquals(1, game.selectionState);
		assertEquals(0, game.selectedIndex);
		Phone.press(game, Phone.POUND);
		int horse = game.spawnUnit((byte) 3, (byte) 0, (short) x, (short) y);
		// With more than one own unit on the tile, FIRE opens the picker instead of selecting;
		// tileUnits is read only after the sleep gives the picker time to be drawn.
		Phone.press(game, Phone.FIRE); // a stack: the picker opens
		assertTrue(game.pickerOpen);
		assertEquals(0, game.pickerIndex);
		Thread.sleep(300); // the picker lists the stack when drawn
		Phone.press(game, 54);
		assertEquals(1, game.pickerIndex);
		assertEquals(horse, game.tileUnits[1]);
		Phone.press(game, Phone.FIRE);
		assertFalse(game.pickerOpen);
		assertEquals(1, game.selectionState);
		assertEquals(horse, game.selectedIndex);
		Phone.press(game, Phone.FIRE); // orders menu
		assertTrue(game.orderMenuOpen);
		// Key 49 ('1') in the orders menu sets order 12, fortify, and closes the menu.
		Phone.press(game, 49); // fortify
		assertEquals(12, game.mapUnits[horse].order);
		assertFalse(game.orderMenuOpen);
		cursorTo(x, y);
		Phone.press(game, Phone.FIRE);
		assertTrue(game.pickerOpen);
		Thread.sleep(300);
		Phone.press(game, 54);
		Phone.press(game, Phone.FIRE); // the fortified unit is woken
		assertEquals(0, game.mapUnits[horse].order);
		assertTrue(game.mapUnits[horse].canAct);
		Phone.press(game, Phone.FIRE); // and can now be picked
		assertFalse(game.pickerOpen);
		assertEquals(horse, game.selectedIndex);
		cursorTo(x, y);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.POUND); // closes the picker
		assertFalse(game.pickerOpen);
		assertEquals(-127, game.selectionState);
		// a stack of seven: DOWN from the third entry stops on the last one, which FIRE picks
		for (int i = 0; i < 5; i++) {
			game.spawnUnit((byte) 0, (byte) 0, (short) x, (short) y);
		}
		Phone.press(game, Phone.FIRE);
		Thread.sleep(300);
		assertEquals(7, game.tileUnitCount);
		Phone.press(game, 54, 2);
		Phone.press(game, 56);
		int entry = game.pickerIndex;
		Phone.press(game, Phone.FIRE);
		// The state and the picked unit are read before POUND drops the selection again.
		int state = game.selectionState, picked = game.selectedIndex;
		Phone.press(game, Phone.POUND);
		assertEquals(6, entry);
		assertEquals(1, state);
		assertEquals(game.tileUnits[6], picked);
	}

	@Test
	public void d_unitStepsCostMovesRevealTilesAndHandOverWhenSpent() throws Exception {
		game.clearMapFlag(2048, 9, 7);
		game.clearMapFlag(2048, 10, 7);
		int horse = spawnAndSelect(3, 8, 7);
		assertFalse(game.hasMapFlag(512, 12, 7));
		// A horse (type 3) starts with 6 move points and each step here costs 3, so the second
		// step spends them all.
		assertEquals(6, game.mapUnits[horse].movePoints);
		Phone.step(game, 54);
		assertEquals(9, game.mapUnits[horse].posX);
		assertEquals(3, game.mapUnits[horse].movePoints);
		assertEquals(horse, game.selectedIndex);
		assertFalse(game.hasMapFlag(512, 12, 7));
		Phone.step(game, 54);
		assertEquals(10, game.mapUnits[horse].posX);
		assertEquals(7, game.mapUnits[horse].posY);
		assertEquals(0, game.mapUnits[horse].movePoints);
		// From 10,7 with sight 2, tiles 12,7 and 12,9 gain flag 512, while 13,7, three columns
		// away, does not.
		assertTrue("sight 2 reveals", game.hasMapFlag(512, 12, 7));
		assertTrue(game.hasMapFlag(512, 12, 9));
		assertFalse(game.hasMapFlag(512, 13, 7));
		assertEquals("out of moves, the next unit is selected", 1, game.selectionState);
		int next = game.selectedIndex;
		assertTrue(next != horse && game.mapUnits[next].movePoints > 0);
		Phone.press(game, Phone.STAR); // skip: its moves end
		assertEquals(0, game.mapUnits[next].movePoints);
		assertTrue(game.selectedIndex != next);
		cursorTo(10, 7);
		Phone.press(game, Phone.FIRE); // a unit without moves can't be picked
		assertEquals(-127, game.selectionState);
	}

	@Test
	public void e_waterAndAFullStackRefuseTheStepAndKeepTheMoves() throws Exception {
		// Ten units on 10,9 fill that tile, so a step onto it is refused like the step onto water
		// at 12,9, and neither refusal costs moves.
		for (int i = 0; i < 10; i++) {
			game.spawnUnit((byte) 0, (byte) 0, (short) 10, (short) 9);
		}
		int horse = spawnAndSelect(3, 11, 9);
		Phone.step(game, 54); // 12,9 is water
		assertEquals(11, game.mapUnits[horse].posX);
		assertEquals(6, game.mapUnits[horse].movePoints);
		assertEquals(horse, game.selectedIndex);
		Phone.step(game, 52); // 10,9 holds ten units
		assertEquals(11, game.mapUnits[horse].posX);
		assertEquals(6, game.mapUnits[horse].movePoints);
		// The hut flag is cleared so the step north to 11,8 is a plain move costing 3.
		game.clearMapFlag(2048, 11, 8);
		Phone.step(game, 50); // 11,8 is free land
		assertEquals(8, game.mapUnits[horse].posY);
		assertEquals(3, game.mapUnits[horse].movePoints);
	}
}
