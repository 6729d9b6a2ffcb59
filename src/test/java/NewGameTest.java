/*
 * Starts a new game from the title and checks the loading bar, the start cell, the party, the
 * initial stats and the empty inventory; a second test forces a load past the bar's end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {
	@Test
	public void loadingBarThenMapZeroAtItsStartCell() throws Exception {
		title();
		int[] bar = {0};
		RpgCanvas.instance.keyPressed(FIRE);
		waitFor("the field", () -> {
			// Each poll keeps the largest loadProgress seen while screenId is 14, so the check
			// below needs only one sample at 100 or more.
			bar[0] = num("screenId") == 14 ? Math.max(bar[0], num("loadProgress")) : bar[0];
			return num("screenId") == 1;
		});
		waitIdle();
		assertTrue("the loading bar ran to its end", bar[0] >= 100);
		assertEquals(0, num("mapId"));
		assertEquals(0, num("currentMap"));
		assertEquals(2, RpgCanvas.instance.xPos);
		assertEquals(2, RpgCanvas.instance.yPos);
		assertEquals("the opening script runs", 0, RpgCanvas.instance.eventIdx);
		assertEquals(1, num("partySize"));
		short[] stats = stats();
		for (int i = 0; i < 20; i++) {
			assertEquals(((short[]) get("initialStats"))[i], stats[i]);
		}
		assertArrayEquals(new byte[32], inventory());
	}

	@Test
	public void aLoadThatEndsAfterTheBarIsFullStillOpensTheMap() throws Exception {
		toTitle();
		newGame();
		// loadProgress 116 is past the full bar and mapLoaded is set, so a single paint must still
		// switch screenId 14 to the field.
		field("loadProgress").set(RpgCanvas.instance, 116);
		field("mapLoaded").set(RpgCanvas.instance, (byte) 1);
		field("screenId").set(RpgCanvas.instance, (byte) 14);
		paintedText();
		assertEquals(1, num("screenId"));
		toTitle();
	}
}
