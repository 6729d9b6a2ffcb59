/*
 * Checks the splash, the title picture, the title cursor's wrap-around, and the help and about
 * pages. sawSplash is recorded by the harness at launch, because by the time a test runs the
 * splash has passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashThenTitle() throws Exception {
		assertTrue("the splash shows first", sawSplash);
		title();
		assertTrue("the title picture is shown", get("screenImage") != null);
	}

	@Test
	public void titleMenuCyclesAndSkipsLoadWithoutSave() throws Exception {
		titleItem(0);
		// Without a save, DOWN from 0 skips item 1 and wraps from 5 back to 0; UP runs the same
		// cycle in reverse.
		int[] down = {2, 3, 4, 5, 0};
		for (int cursor : down) {
			press(DOWN);
			assertEquals(cursor, num("titleCursor"));
		}
		int[] up = {5, 4, 3, 2, 0};
		for (int cursor : up) {
			press(UP);
			assertEquals(cursor, num("titleCursor"));
		}
	}

	@Test
	public void helpAndAboutPagesTurnAndGoBack() throws Exception {
		titleItem(3);
		press(FIRE);
		assertEquals("help", 13, num("screenId"));
		press(UP);
		assertEquals(0, num("pageIndex"));
		press(DOWN, DOWN);
		assertEquals(2, num("pageIndex"));
		press(UP);
		assertEquals(1, num("pageIndex"));
		press(RIGHT_SOFT);
		assertEquals(11, num("screenId"));
		assertEquals(0, num("pageIndex"));
		press(DOWN, FIRE);
		assertEquals("about", 55, num("screenId"));
		press(DOWN, DOWN);
		assertEquals("the last page stays", 1, num("pageIndex"));
		press(RIGHT_SOFT);
		assertEquals(11, num("screenId"));
	}
}
