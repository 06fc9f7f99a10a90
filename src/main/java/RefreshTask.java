/*
 * Timer task that, on each run, makes the given GameScreen load its logos.
 */
import java.util.TimerTask;

public class RefreshTask extends TimerTask {

	private final GameScreen controller;

	public RefreshTask(GameScreen controller) {
		this.controller = controller;
	}

	public final void run() {
		controller.loadLogos();
	}
}
