/*
 * Presses arrow keys in a new game and checks position, facing and camera after each; blocked
 * moves keep the position, and facing reads left 0, up 2, right 4, down 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameHarness {
	/**
	 * The camera coordinates must equal the player's.
	 */
	static void at(int x, int y, int facing) throws Exception {
		assertEquals(x, RpgCanvas.instance.xPos);
		assertEquals(y, RpgCanvas.instance.yPos);
		assertEquals(facing, num("facing"));
		assertEquals("the camera follows", x, map().cameraX);
		assertEquals("the camera follows", y, map().cameraY);
	}

	@Test
	public void walksOnFloorTurnsAtWalls() throws Exception {
		newGame();
		press(LEFT);
		at(1, 2, 0);
		// A second LEFT at x 1 is blocked, so nothing changes.
		press(LEFT);
		at(1, 2, 0);
		press(DOWN);
		at(1, 3, 6);
		press(LEFT);
		at(1, 3, 0);
		press(UP, UP);
		at(1, 1, 2);
		press(UP);
		at(1, 1, 2);
		press(RIGHT);
		at(2, 1, 4);
	}
}
