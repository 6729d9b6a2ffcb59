/*
 * Saves and loads games through the ShengYuRMS record store and compares what comes back with what
 * was there. The manual save test clones every saved array and then starts a new game before
 * loading, so only data read from the store can pass the comparison. The auto-save test checks the
 * cell at which a load resumes. The last test damages a record and follows the error screen back
 * to a new game. load picks the title's second item and waits until the field is idle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadGameTest extends GameHarness {
	@Test
	public void manualSaveComesBackAsItWas() throws Exception {
		toTitle();
		newGame();
		joinSecondMember();
		press(LEFT, LEFT, LEFT, DOWN);
		finishScript();
		press(RIGHT);
		// Setting index 31 just before saving puts a known value in the second member's slot,
		// which the array compare must find after loading.
		stats()[31] = 12955;
		press(LEFT_SOFT, DOWN, FIRE);
		short[] saved = stats().clone();
		byte[] items = inventory().clone();
		byte[] equipment = ((byte[]) get("equipment")).clone();
		byte[] skills = ((byte[]) get("learnedSkills")).clone();
		boolean[] flags = ((boolean[]) get("eventFlags")).clone();
		int facing = num("facing");

		toTitle();
		// A new game resets the live stats and inventory, so arrays equal to the clones after the
		// load can only have been read from the store.
		newGame();
		toTitle();
		load();
		assertArrayEquals("both members' experience among them", saved, stats());
		assertArrayEquals(items, inventory());
		assertArrayEquals(equipment, (byte[]) get("equipment"));
		assertArrayEquals(skills, (byte[]) get("learnedSkills"));
		assertArrayEquals(flags, (boolean[]) get("eventFlags"));
		assertEquals(facing, num("facing"));
		assertEquals(2, num("partySize"));
		assertEquals(1, num("currentMap"));
		assertEquals(2, RpgCanvas.instance.xPos);
		assertEquals(1, RpgCanvas.instance.yPos);
		TileMap first = ((TileMap[]) get("tileMaps"))[0];
		// These three reads cover map 0 changes made by the old man's scripts, which the save has
		// to carry into the reloaded map.
		assertEquals("the old man's cell stays open", 2, first.tiles[5][2]);
		assertEquals("the old man stays gone", 0, first.objectState[0]);
		assertEquals("his talk stays done", -1, first.scriptTypes[1]);
	}

	@Test
	public void autoSaveResumesAtTheStartOfTheNextMap() throws Exception {
		toTitle();
		newGame();
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT);
		toTitle();
		load();
		assertEquals(1, num("mapId"));
		assertEquals(0, num("currentMap"));
		assertEquals(1, RpgCanvas.instance.xPos);
		assertEquals(1, RpgCanvas.instance.yPos);
	}

	@Test
	public void aDamagedSaveShowsTheErrorScreen() throws Exception {
		toTitle();
		newGame();
		press(LEFT_SOFT, DOWN, FIRE);
		RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
		// Record 2 is replaced by two bytes, too short for the load, which then shows an error
		// screen whose text names EOFException.
		store.setRecord(2, new byte[] {0, 5}, 0, 2);
		store.closeRecordStore();
		toTitle();
		press(DOWN);
		// The game polls for keys until a map is entered again, so the keys here are not waited on.
		RpgCanvas.instance.keyPressed(FIRE);
		waitFor("the error screen", () -> num("screenId") == 15);
		assertTrue(String.join("", paintedText()).contains("EOFException"));
		RpgCanvas.instance.keyPressed(RIGHT_SOFT);
		waitFor("the title", () -> num("screenId") == 11);
		// -1000 in lastKey is the idle value waitIdle also checks for, so this waits until the
		// right soft key has been taken before fire is sent.
		waitFor("the key to be taken", () -> num("lastKey") == -1000);
		RpgCanvas.instance.keyPressed(FIRE);
		waitFor("a new game", () -> num("screenId") == 1);
		waitIdle();
	}

	static void load() throws Exception {
		press(DOWN, FIRE);
		waitFor("the field", () -> num("screenId") == 1);
		waitIdle();
	}
}
