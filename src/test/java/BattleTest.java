/*
 * Drives the old man's fight on map 0 by key presses and reads the battle's fields after each
 * step. Most tests start from fight(), which leaves the game on the battle screen with the random
 * generator reseeded, so the damage, drop and experience below come out the same on every run. The
 * map-one and two-member tests reach their fights by walking instead. Each test also writes
 * RpgCanvas's stats directly, for example emptying index 4 or lowering index 2, to force one case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameHarness {
	/** Talks to the old man on map 0 and starts his fight, with a known seed. */
	static void fight() throws Exception {
		toTitle();
		newGame();
		press(RIGHT, RIGHT, FIRE);
		finishScript();
		press(FIRE);
		// Seeding just before the confirming press fixes every later draw of the fight, so the
		// drop and experience asserted below depend on this value.
		seed(2947354959L);
		press(FIRE);
		assertEquals(2, num("screenId"));
	}

	@Test
	public void attackUntilTheEnemyFallsForExperienceALevelAndADrop() throws Exception {
		fight();
		// battleState 4 marks the end of the fight, and fire attacks until it is reached, however
		// many turns the seeded fight takes.
		while (num("battleState") != 4) {
			press(FIRE);
		}
		assertEquals("won", 0, num("battleResult"));
		// 254 is what the old man's talk leaves at index 30 (ScriptTest asserts it), so winning
		// this fight adds 60.
		assertEquals(254 + 60, stats()[30]);
		assertEquals(11, stats()[0]);
		assertEquals("the medicine it drops", 2, inventory()[21]);
		press(FIRE);
		assertEquals(1, num("screenId"));
	}

	@Test
	public void aSkillWithoutManaTakesNoTurnAnItemHealsToTheMaximumAndFleeLeaves() throws Exception {
		fight();
		// Zero at index 4 makes the skill unaffordable; the asserts that follow show that the turn
		// stays with member 0 and index 22 is unchanged.
		stats()[4] = 0;
		int enemyHp = stats()[22];
		press(RIGHT, FIRE, FIRE);
		assertTrue("法力不足 is shown", (Boolean) get("notEnoughMana"));
		assertEquals(1, num("battleState"));
		assertEquals(0, num("actingMember"));
		assertEquals(enemyHp, stats()[22]);
		press(UP);
		assertTrue("the next key only clears it", !(Boolean) get("notEnoughMana"));
		assertEquals(1, num("battleState"));

		press(RIGHT_SOFT, LEFT, DOWN, FIRE);
		// Putting index 2 five below index 1 gives the medicine something to restore, and equality
		// afterwards shows it reaches the maximum.
		stats()[2] = (short) (stats()[1] - 5);
		press(FIRE);
		assertEquals(stats()[1], stats()[2]);
		assertEquals("used up", 0, inventory()[21]);

		press(DOWN, RIGHT, FIRE);
		assertEquals("fled", 1, num("screenId"));
	}

	@Test
	public void theFightOnMapOneCannotBeFled() throws Exception {
		toTitle();
		newGame();
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		press(RIGHT, RIGHT, FIRE, FIRE);
		assertEquals(1, num("mapId"));
		assertEquals(3, num("enemySprite"));
		// The same keys that flee in the previous test leave screenId at 2 and battleState back at
		// 0 here.
		press(DOWN, RIGHT, FIRE);
		assertEquals("still fighting", 2, num("screenId"));
		assertEquals(0, num("battleState"));
		press(UP, LEFT);
		winBattle();
	}

	@Test
	public void defeatReturnsToTheTitle() throws Exception {
		fight();
		// With index 2 at 1, a single attack press is enough for the fight to end in a loss.
		stats()[2] = 1;
		press(FIRE);
		assertEquals("lost", 1, num("battleResult"));
		press(FIRE);
		assertEquals(11, num("screenId"));
	}

	@Test
	public void withTwoMembersATargetIsChosen() throws Exception {
		toTitle();
		newGame();
		joinSecondMember();
		walkIntoAFight();
		int items = inventory()[21];
		// With two members, choosing the item leads to battleState 3, where left and right move
		// targetCursor and the right soft key steps back to state 2.
		press(DOWN, FIRE, FIRE);
		assertEquals("choosing a target", 3, num("battleState"));
		assertEquals(0, num("targetCursor"));
		press(RIGHT);
		assertEquals(1, num("targetCursor"));
		press(LEFT);
		assertEquals(0, num("targetCursor"));
		press(RIGHT_SOFT);
		assertEquals(2, num("battleState"));
		press(FIRE, RIGHT, FIRE);
		assertEquals(items - 1, inventory()[21]);
		press(DOWN, RIGHT, FIRE);
	}
}
