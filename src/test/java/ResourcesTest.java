/*
 * Checks that reaching the title screen fills every text table, city name, unit stat row and title
 * image from the real resources. It then goes on through screens 8 and 9 and checks the icons and
 * images that only appear on the way into a new game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void loadingCompletesWithTheRealResources() throws Exception {
		GameScreen game = Phone.title();
		String[][] texts = { game.labels, game.messages, game.hintStrings, game.unitTypeNames, game.governmentNames,
				game.nationNames, game.buildingNames, game.wonderNames, game.advanceNames };
		for (int i = 0; i < texts.length; i++) {
			for (int j = 0; j < texts[i].length; j++) {
				assertNotNull("text " + i + "/" + j, texts[i][j]);
			}
		}
		for (String[] row : game.cityNames) {
			for (String s : row) {
				assertTrue(s != null && s.length() > 0);
			}
		}
		for (byte[] unit : game.unitStats) {
			assertTrue("defence", unit[1] >= 1);
		}
		assertNotNull(game.imgLogo);
		assertNotNull(game.arrowSheet);
		// Loading must have reached its final progress count of 24.
		assertEquals(24, game.loadProgress);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 8, 5000);
		Phone.press(game, Phone.FIRE);
		Phone.waitFor(game, 9, 10000);
		for (int i = 0; i < 5; i++) {
			assertNotNull(game.reportColumnIcons[i]);
		}
		assertNotNull(game.iconSheet);
		assertNotNull(game.backImage);
	}
}
