/*
 * Walks out of maps 0 to 3 in turn. After each exit, the first byte of save record 1 holds 100
 * plus the map entered (101 to 103), and the player stands at cell (1, 1) of that map. Map 3's
 * exit leads to the title and leaves the byte at 103.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapExitTest extends GameHarness {
	static int saveHeader() throws Exception {
		RecordStore store = RecordStore.openRecordStore("ShengYuRMS", false);
		try {
			return store.getRecord(1)[0];
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void exitsAutoSaveAndLeadThroughTheMapsToTheTitle() throws Exception {
		newGame();
		for (int map = 1; map <= 3; map++) {
			press(DOWN, DOWN, DOWN);
			press(map == 1 ? new int[] {DOWN, DOWN} : new int[] {RIGHT, RIGHT, RIGHT});
			assertEquals("auto-saved on leaving", map - 1 + 101, saveHeader());
			assertEquals(map, num("mapId"));
			assertEquals(1, RpgCanvas.instance.xPos);
			assertEquals(1, RpgCanvas.instance.yPos);
		}
		press(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT);
		assertEquals("map 3's exit ends at the title", 11, num("screenId"));
		assertEquals(103, saveHeader());
	}
}
