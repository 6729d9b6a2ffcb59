/*
 * Title item 2 opens the confirm screen with confirmChoice 2; the right soft key goes back, and
 * the left soft key sends one platform request and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MoreGamesTest extends GameHarness {
	@Test
	public void backReturnsToTheTitleAndConfirmOpensThePortalAndEnds() throws Exception {
		titleItem(2);
		press(FIRE);
		assertEquals(100, num("screenId"));
		assertEquals(2, num("confirmChoice"));
		press(RIGHT_SOFT);
		assertEquals(11, num("screenId"));
		press(FIRE, LEFT_SOFT);
		waitForTheEnd();
		assertEquals(Arrays.asList("http://portal.example/gamecms/go/jpgd"), requests);
	}
}
