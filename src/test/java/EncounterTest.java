import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncounterTest extends GameHarness {
	@Test
	public void enoughStepsOpenABattleWithOneOfTheSubMapsPairs() throws Exception {
		newGame();
		int steps = 0;
		while (num("screenId") != 2) {
			assertTrue("a battle within 40 steps", steps < 40);
			press(steps % 2 == 0 ? RIGHT : LEFT);
			steps++;
		}
		assertTrue("not in the first steps", steps > 6);
		TileMap map = map();
		int pair = num("enemyId") == map.pairKeys[0] ? 0 : 1;
		assertEquals(map.pairKeys[pair], num("enemyId"));
		assertEquals(map.pairValues[pair], num("enemySprite"));
		assertEquals(0, num("battleState"));
	}
}
