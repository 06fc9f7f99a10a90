/*
 * Creates one GameScreen on first start, after setting the version label from the MIDlet-Version
 * property, and cancels that screen's timer on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	public GameScreen controller = null;

	public String versionLabel = "1.0.0";

	public void startApp() {
		if (controller == null) { // first start only; resuming keeps the existing screen
			try {
				String version = getAppProperty("MIDlet-Version");
				if (version != null) {
					versionLabel = "V. " + version;
				}
			} catch (Exception e) {
			}
			controller = new GameScreen();
			controller.startScreen(this);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (controller != null) {
			// Cancelling discards the timer's scheduled tasks so none run after the MIDlet is
			// destroyed.
			controller.timer.cancel();
		}
	}
}
