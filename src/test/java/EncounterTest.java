/*
 * Walks right and left on map 0 until a random fight opens, and checks that this took more than
 * six steps and that the enemy and its sprite come from the same encounter pair of the current
 * TileMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncounterTest extends GameHarness {
	@Test
	public void enoughStepsOpenABattleWithOneOfTheSubMapsPairs() throws Exception {
		newGame();
		assertTrue("not in the first steps", walkIntoAFight() > 6);
		TileMap map = map();
		int pair = num("enemyId") == map.encounterEnemies[0] ? 0 : 1;
		assertEquals(map.encounterEnemies[pair], num("enemyId"));
		assertEquals(map.encounterSprites[pair], num("enemySprite"));
		assertEquals(0, num("battleState"));
	}
}
