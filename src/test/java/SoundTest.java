/*
 * Follows the game's music through its private sounds array and cachedSlot field, read by
 * reflection, since the emulated player makes no sound. The test walks from the title tune through
 * the menu sounds, switches sound off and checks that no player starts or is replaced, then
 * switches it back on. It ends by checking the side themes and the opening message's track in a
 * new game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music and sound effects through the game's own calls. This machine has no MIDI device, so
 * MicroEmulator's player can't sound; what the game does is seen in its player slots: the Player it
 * created for a track and that player's state, and cachedSlot, the track it counts as playing.
 */
public class SoundTest {

	static GameScreen game;

	/**
	 * Returns the game's Player for the track from its private slots.
	 */
	static Player player(int track) throws Exception {
		Field f = GameScreen.class.getDeclaredField("sounds");
		f.setAccessible(true);
		return ((Player[]) f.get(game))[track];
	}

	/**
	 * cachedSlot is -1 when no track counts as playing.
	 */
	static int playing() throws Exception {
		Field f = GameScreen.class.getDeclaredField("cachedSlot");
		f.setAccessible(true);
		return f.getInt(game);
	}

	/** The track is the one playing and its player is started; the previous one was closed. */
	static Player assertPlays(int track, Player previous) throws Exception {
		assertEquals(track, playing());
		assertEquals(Player.STARTED, player(track).getState());
		// A null previous skips the check, for a track that starts after a stop.
		if (previous != null) {
			assertEquals("only one plays", Player.CLOSED, previous.getState());
		}
		return player(track);
	}

	@Test
	public void tracksStartAndStopWithSoundOnAndNothingStartsWithSoundOff() throws Exception {
		game = Phone.title();
		Player p = assertPlays(0, null);
		Phone.press(game, Phone.POUND);
		Phone.press(game, 56);
		p = assertPlays(6, p);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		assertEquals(20, game.screenState);
		p = assertPlays(7, p);
		// Sound off stops the select sound; after that no key starts a player.
		Phone.press(game, Phone.FIRE);
		assertFalse(game.soundOn);
		assertEquals(-1, playing());
		assertEquals(Player.CLOSED, p.getState());
		Player click = player(6);
		Phone.press(game, 56);
		Phone.press(game, Phone.POUND);
		Phone.press(game, 50);
		Phone.press(game, Phone.POUND);
		assertEquals(6, game.screenState);
		assertEquals(-1, playing());
		// assertSame proves the slot holds the same Player, so no new one was created while sound
		// was off.
		assertSame(click, player(6));
		assertEquals(Player.CLOSED, player(0).getState());
		// Sound on again (the autosave row is still highlighted): the title tune starts anew.
		Phone.press(game, Phone.POUND);
		Phone.press(game, 56);
		Phone.press(game, Phone.FIRE);
		Phone.press(game, 50);
		Phone.press(game, Phone.FIRE);
		assertTrue(game.soundOn);
		Phone.press(game, Phone.POUND);
		Phone.press(game, Phone.POUND);
		assertEquals(6, game.screenState);
		p = assertPlays(0, null);
		// The side themes and the opening message's sound of a new game.
		Phone.press(game, Phone.FIRE);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		for (int i = 0; i < 3; i++) {
			Phone.press(game, Phone.FIRE);
		}
		assertEquals(12, game.screenState);
		// Screen 12 plays the highlighted side's theme; one row down switches to track 2 and must
		// close track 1's player.
		p = assertPlays(1, null);
		Phone.press(game, 56);
		p = assertPlays(2, p);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 33, 10000);
		assertPlays(9, p);
		assertTrue(game.gameThread.isAlive());
	}
}
