/*
 * Checks title item 5's confirm screen: the right soft key returns to the title, and on the More
 * games page the right soft key ends the MIDlet with no platform request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameHarness {
	@Test
	public void confirmThenTheMoreGamesPageWhoseBackKeyEnds() throws Exception {
		titleItem(5);
		press(FIRE);
		assertEquals("asks to confirm", 100, num("screenId"));
		assertEquals(0, num("confirmChoice"));
		press(RIGHT_SOFT);
		assertEquals(11, num("screenId"));
		press(FIRE, LEFT_SOFT);
		assertEquals("the More games page", 1, num("confirmChoice"));
		press(RIGHT_SOFT);
		waitForTheEnd();
		assertTrue(requests.isEmpty());
	}
}
