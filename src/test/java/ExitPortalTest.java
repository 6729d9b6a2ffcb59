/*
 * Takes title item 5 through its confirmation and the More games page, expecting one platform
 * request and the MIDlet's end.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ExitPortalTest extends GameHarness {
	@Test
	public void theMoreGamesPageOpensThePortalAndEnds() throws Exception {
		titleItem(5);
		press(FIRE, LEFT_SOFT, LEFT_SOFT);
		waitForTheEnd();
		assertEquals(Arrays.asList("http://portal.example/gamecms/go/jpgd"), requests);
	}
}
