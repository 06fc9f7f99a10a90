import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator the way the README's headless start does, and drives it
 * through GameScreen.keyPressed as the phone does. One start per test JVM (surefire forks per class).
 */
public class Phone {

	public static GameScreen start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/default/phone.xml", "Midlet" });
		Midlet midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && midlet.controller == null; i++) {
			Thread.sleep(50);
		}
		return midlet.controller;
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
