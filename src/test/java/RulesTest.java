/*
 * Checks game rules directly, without playing through the game: TileMap.load on a handmade byte
 * stream, walkability at the edges, sprite sheet frame sizes, text wrapping, item stat unpacking,
 * equipment bonuses, the level and experience caps, and the damage floor. RpgCanvas methods are
 * reached through call, and the tests that need the canvas first wait for the title so that its
 * font and sheets exist. Stats are written just before each call, so each result depends only on
 * the values set here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RulesTest extends GameHarness {
	static TileMap load() throws Exception {
		// The next test's asserts give the values these bytes must load into, so changing a byte
		// means changing the matching assert.
		byte[] data = {3, 1, 0x1F, 0x20, 0,
				2, 1, 0, 0, 1, 5, 3, 7,
				3, 1, 1, 0, 16, 4, 6, 1, 6, 2,
				1, 0, 1, 1, 2, 0, 2,
				2, 0, 10, 0, 'a', 0, 'b', 0, '|', 0, 'c', 0, '|',
				0x21, 5, 3};
		TileMap map = new TileMap();
		map.load(new ByteArrayInputStream(data), (byte) 0);
		return map;
	}

	@Test
	public void loadLeavesOutParametersAndReadsShortListsStringsAndPairs() throws Exception {
		TileMap map = load();
		assertEquals(15, map.tiles[1][0]);
		assertEquals(2, map.tiles[2][0]);
		assertEquals("condition type 1 has no parameter", 0, map.conditionParam[0]);
		assertEquals(5, map.conditionA[0]);
		assertEquals(7, map.conditionParam[1]);
		assertEquals(1, map.conditionA.length);
		assertEquals(0, map.conditionB.length);
		assertEquals("command type 16 has no parameter", 0, map.commandParam[0]);
		assertEquals(4, map.commandA[0]);
		assertEquals(6, map.commandB[0]);
		assertEquals("command type 1 has no parameter", 6, map.commandType[2]);
		assertEquals(2, map.commandParam[2]);
		assertArrayEquals(new byte[] {1}, map.scriptConditions[0]);
		assertArrayEquals(new byte[] {0, 2}, map.scriptCommands[0]);
		assertEquals("ab", map.text.substring(map.stringStarts[0], map.stringEnds[0] + 1));
		assertEquals("c", map.text.substring(map.stringStarts[1], map.stringEnds[1] + 1));
		// An empty string is stored with its end one before its start, so substring(start, end +
		// 1) yields the empty string.
		assertEquals("", map.text.substring(map.stringStarts[2], map.stringEnds[2] + 1));
		assertEquals(2, map.battleBackgroundFrame);
		assertEquals(1, map.encounterCount);
		assertEquals(5, map.encounterEnemies[0]);
		assertEquals(3, map.encounterSprites[0]);
	}

	@Test
	public void cellsOffTheMapAreNotWalkable() throws Exception {
		TileMap map = load();
		// Negative coordinates and those one past either edge return false on both axes.
		assertTrue(map.isWalkable(0, 0));
		assertFalse(map.isWalkable(1, 0));
		assertFalse(map.isWalkable(-1, 0));
		assertFalse(map.isWalkable(3, 0));
		assertFalse(map.isWalkable(0, 1));
		assertFalse(map.isWalkable(0, -1));
	}

	@Test
	public void spriteSheetFramesHaveTheirEntrysSizeAndNoneIsPastTheCount() throws Exception {
		title();
		SpriteSheet sheet = RpgCanvas.manSheet;
		// Frames 8 and 9 report different sizes, so each frame takes its size from its own entry;
		// isInClip accepts frame 32 and refuses 33, so 33 is past the sheet's frame count.
		assertEquals(30, sheet.buildFrameImage(8).getWidth());
		assertEquals(40, sheet.buildFrameImage(9).getHeight());
		assertTrue(sheet.isInClip(32, 0, 0, 0, 0, 128, 128));
		assertFalse(sheet.isInClip(33, 0, 0, 0, 0, 128, 128));
		SpriteSheet battle = new SpriteSheet(1, RulesTest.class.getResourceAsStream("/60b1.png"), 128, 128);
		assertEquals("a frame 128 wide, its image not kept", 128, battle.getFrameWidth(0));
	}

	@Test
	public void wrapTextBreaksAtTheSeparatorAndTheWidth() throws Exception {
		title();
		int width = RpgCanvas.font.stringWidth("aa");
		// With a width that fits two characters, five characters wrap into 2, 2 and 1; a leading
		// separator gives an empty first line, and empty input gives no lines.
		assertArrayEquals(new String[] {"aa", "aa", "a"}, (String[]) call("wrapText", "aaaaa", width, RpgCanvas.font, '\n'));
		assertArrayEquals(new String[] {"", "a", "b"}, (String[]) call("wrapText", "\na\nb", width, RpgCanvas.font, '\n'));
		assertArrayEquals(new String[0], (String[]) call("wrapText", "", width, RpgCanvas.font, '\n'));
	}

	static int itemStat(int item, int stat) throws Exception {
		// The item goes in as a Byte and the field as an Integer; invoke unboxes them and throws
		// IllegalArgumentException if they do not fit the method's parameters.
		return (Short) call("getItemStats", (byte) item, stat);
	}

	@Test
	public void itemStatsUnpack() throws Exception {
		title();
		assertEquals("63 means 300", 300, itemStat(27, 3));
		assertEquals(300, itemStat(29, 1));
		assertEquals(30, itemStat(28, 1));
		assertEquals("field 9's raw 1 means -3", -3, itemStat(6, 9));
		assertEquals(10, itemStat(16, 9));
		assertEquals("bit 20 gives 6 and item 19 four more", 10, itemStat(19, 7));
	}

	@Test
	public void combatStatsAddEachMembersEquipment() throws Exception {
		title();
		byte[] equipment = (byte[]) get("equipment");
		equipment[0] = 2;
		equipment[3] = 3;
		// With slot 0 at 2 and slot 3 at 3, index 5 gains 5 and index 15 gains 10, while index 25
		// gains nothing.
		assertEquals(stats()[5] + 5, (short) (Short) call("getCombatStat", 5));
		assertEquals(stats()[15] + 10, (short) (Short) call("getCombatStat", 15));
		assertEquals(stats()[25], (short) (Short) call("getCombatStat", 25));
	}

	@Test
	public void levelsStopAtTwenty() throws Exception {
		title();
		short[] stats = stats();
		stats[0] = 19;
		// From 19 the first call reaches 20; the second call at 20 leaves both the level and index
		// 1 unchanged.
		call("levelUp", (byte) 0);
		assertEquals(20, stats[0]);
		int maxHp = stats[1];
		call("levelUp", (byte) 0);
		assertEquals(20, stats[0]);
		assertEquals(maxHp, stats[1]);
	}

	@Test
	public void experienceStopsAt14745() throws Exception {
		title();
		// Field.set with a null target works only on static fields, so enemyId and lastMember are
		// statics of RpgCanvas.
		field("enemyId").set(null, (byte) 3);
		field("lastMember").set(null, (byte) 1);
		short[] stats = stats();
		stats[0] = 20;
		stats[10] = 20;
		stats[30] = 14700;
		stats[31] = 14744;
		// Index 30 starts 45 short of 14745 and index 31 starts 1 short; after the win both must
		// stand exactly at 14745.
		call("endBattle", 0);
		assertEquals(14745, stats[30]);
		assertEquals(14745, stats[31]);
	}

	/** The first member hits the enemy with the paid attack, which is never critical. */
	static int hit(int attack, int defence) throws Exception {
		title();
		field("enemyId").set(null, (byte) 1);
		short[] stats = stats();
		stats[0] = 1;
		stats[4] = 100;
		stats[5] = (short) attack;
		stats[9] = 20;
		stats[20] = 20;
		stats[22] = 200;
		stats[26] = (short) defence;
		stats[29] = 0;
		call("performAction", 0, 2, 1);
		// The damage is read back as the drop of index 22 from the 200 written above.
		return 200 - stats[22];
	}

	@Test
	public void damageIsAtLeastOneAndExactlyOneAgainstDefenceAbove250() throws Exception {
		// A weak attack against 200 defence still takes 1; attack 250 against 251 takes exactly 1,
		// while against 250 it takes more, so 250 is where the rule changes.
		assertEquals("the floor", 1, hit(10, 200));
		assertEquals(1, hit(250, 251));
		assertTrue(hit(250, 250) > 1);
	}
}
