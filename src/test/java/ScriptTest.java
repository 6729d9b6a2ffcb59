/*
 * Plays map 0's scripts from the new game onward and checks what each command does to the canvas:
 * the title card and dialogue, the old man's gifts, his scripted battle and the second member's
 * joining, and the warps into the room and back. command gives the type of the command that the
 * running script is on, found through eventIdx and eventStep in the current map's tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest extends GameHarness {
	static int command() throws Exception {
		TileMap map = map();
		return map.commandType[map.scriptCommands[RpgCanvas.instance.eventIdx][num("eventStep")]];
	}

	@Test
	public void mapZeroScriptsHaveTheirEffects() throws Exception {
		title();
		press(FIRE);
		waitFor("the field", () -> num("screenId") == 1);
		waitIdle();
		// This test presses fire itself rather than calling newGame, because newGame would run
		// finishScript and skip the commands checked here.
		assertEquals("the title card on entering", 8, command());
		press(FIRE);
		assertEquals("the dialogue", 6, command());
		assertEquals("the camera is back on the player", 2, map().cameraX);
		press(FIRE);
		assertEquals("the dialogue pages on", 1, num("subCursor"));
		assertEquals(6, command());
		finishScript();
		assertEquals("去见寺外的老人", get("questText"));

		press(RIGHT, RIGHT, FIRE);
		assertEquals("facing the old man", 6, command());
		finishScript();
		assertTrue(((boolean[]) get("eventFlags"))[10]);
		assertEquals(1, inventory()[21]);
		assertEquals(1, inventory()[1]);
		assertEquals(1, ((byte[]) get("learnedSkills"))[10]);
		assertEquals(254, stats()[30]);
		assertEquals(8, map().objectSprite[0]);

		press(FIRE, FIRE);
		assertEquals("the scripted battle", 2, num("screenId"));
		assertEquals(3, num("enemyId"));
		winBattle();
		finishScript();
		assertEquals(2, num("partySize"));
		assertEquals(11, stats()[0]);
		assertEquals("raised to the first member's level", 11, stats()[10]);
		assertEquals(0, map().objectState[0]);
		assertEquals(2, map().tiles[5][2]);
		assertEquals("walked to (4, 3)", 3, RpgCanvas.instance.yPos);
		assertEquals(6, num("facing"));

		press(LEFT, LEFT, LEFT, DOWN);
		assertEquals("warped into the room", 1, num("currentMap"));
		assertEquals(1, RpgCanvas.instance.xPos);
		assertEquals(1, RpgCanvas.instance.yPos);
		assertEquals("the room's message on entering", 7, command());
		finishScript();
		press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
		assertEquals(0, num("currentMap"));
		assertEquals(3, RpgCanvas.instance.xPos);
		assertEquals(6, RpgCanvas.instance.yPos);
		assertEquals(4, num("facing"));
	}
}
