/*
 * Opens each page of the field's character menu with both members in the party and checks the
 * mode, the cursor and the stat effects. menu joins the second member only when partySize is not
 * yet 2, so later tests reuse the game the first one built. back presses the right soft key until
 * fieldMode returns to 0, so each test ends in the field for the next. attack reads the combined
 * value of index 5 through getCombatStat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacterMenuTest extends GameHarness {
	/** Opens the character menu with both members in the party, joining them once per class. */
	static void menu(int item) throws Exception {
		// partySize 2 means an earlier test of this class has already played the opening and the
		// join.
		if (num("partySize") != 2) {
			newGame();
			joinSecondMember();
		}
		press(RIGHT_SOFT);
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	static void back() throws Exception {
		while (num("fieldMode") != 0) {
			press(RIGHT_SOFT);
		}
	}

	static int attack() throws Exception {
		return (Short) call("getCombatStat", 5);
	}

	@Test
	public void attributesOfBothMembers() throws Exception {
		menu(0);
		assertEquals(3, num("fieldMode"));
		assertEquals(0, num("menuCursor"));
		press(DOWN);
		assertEquals("the second member", 1, num("menuCursor"));
		// A level one above the first member's makes the painted string differ from the first
		// member's, so finding it shows the page draws the second member.
		stats()[10] = (short) (stats()[0] + 1);
		assertTrue("the second member's level", paintedText().contains(stats()[10] + "\u7ea7"));
		press(RIGHT_SOFT);
		assertEquals(2, num("fieldMode"));
		back();
	}

	@Test
	public void itemsTabsInfoMedicineAndEquipping() throws Exception {
		menu(1);
		assertEquals(4, num("fieldMode"));
		int base = stats()[5];
		press(FIRE);
		assertEquals("the info screen", 5, num("fieldMode"));
		press(FIRE);
		assertEquals(1, ((byte[]) get("equipment"))[0]);
		assertEquals(base + 2, attack());
		// Equipping the next item in slot 0 returns the first one to inventory index 1 and raises
		// attack from base plus 2 to base plus 5.
		press(FIRE, FIRE);
		assertEquals(2, ((byte[]) get("equipment"))[0]);
		assertEquals("the old gloves are back", 1, inventory()[1]);
		assertEquals(base + 5, attack());
		press(RIGHT, RIGHT, RIGHT);
		assertEquals("the medicine tab", 3, InventoryMenu.selected);
		int medicine = inventory()[21];
		stats()[2] = (short) (stats()[1] - 5);
		press(FIRE, FIRE);
		assertEquals(stats()[1], stats()[2]);
		assertEquals(medicine - 1, inventory()[21]);
		back();
	}

	@Test
	public void equipmentPageOfBothMembers() throws Exception {
		menu(2);
		assertEquals(11, num("fieldMode"));
		press(DOWN);
		assertEquals(1, num("menuCursor"));
		press(RIGHT_SOFT);
		assertEquals(2, num("menuCursor"));
		back();
	}

	@Test
	public void aHealingSkillOutsideBattle() throws Exception {
		menu(3);
		press(RIGHT);
		// Slot 10 is the skill ScriptTest sees set by the old man's talk.
		while (num("selectedItem") != 10) {
			press(DOWN);
		}
		short[] stats = stats();
		stats[12] = 10;
		int hp = stats[2];
		int mp = stats[14];
		press(FIRE, DOWN, FIRE);
		// The skill adds index 11 times 4 over 20 to index 12, in integer division; with index 11
		// at 15 that is 60 / 20 = 3, so 10 becomes 13, while index 2 stays and index 14 loses 5.
		assertEquals(10 + stats[11] * 4 / 20, stats[12]);
		assertEquals(hp, stats[2]);
		assertEquals(mp - 5, stats[14]);
		back();
	}
}
