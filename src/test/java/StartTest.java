import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashThenTitle() throws Exception {
		assertTrue("the splash shows first", sawSplash);
		title();
		assertEquals(0, num("titleCursor"));
		assertTrue("the title picture is shown", get("img1") != null);
	}
}
