import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator the way the README's headless start does, and drives it
 * through GameScreen.keyPressed as the phone does. One start per test JVM (surefire forks per class).
 */
public class Phone {

	public static final int FIRE = 53, STAR = 42, POUND = 35, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	public static GameScreen start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/default/phone.xml", "Midlet" });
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
		int[] rows = { difficulty, map, sides, nation };
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < rows[i]; j++) {
				press(game, 56);
			}
			press(game, FIRE);
		}
		waitFor(game, 33, 10000);
		return game;
	}

	/** Presses a key as the phone does and waits until the game thread has taken it. */
	public static void press(GameScreen game, int key) throws Exception {
		game.keyPressed(key);
		long end = System.currentTimeMillis() + 5000;
		while (game.keyCode != -2000 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(100);
	}

	/** Waits until the game shows the screen, failing after the timeout. */
	public static void waitFor(GameScreen game, int screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (game.screenState != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached, at " + game.screenState);
			}
			Thread.sleep(20);
		}
	}
}
