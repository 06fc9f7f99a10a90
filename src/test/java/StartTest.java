/*
 * Checks that the game thread is alive right after startup and leaves screen 2, the first splash,
 * within 15 seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void gameThreadRunsPastTheFirstSplash() throws Exception {
		GameScreen game = Phone.start();
		assertTrue(game.gameThread.isAlive());
		long end = System.currentTimeMillis() + 15000;
		while (game.screenState == 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("still on the first splash", game.screenState > 2);
	}
}
