/*
 * Hides the canvas behind an empty Form and shows it again, then checks that the next key only
 * clears the pause banner's state 2, first in the field and then in a battle.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends GameHarness {
	/** Shows another screen and then the game again, as the phone does around a call. */
	static void hideAndShow() throws Exception {
		Display display = Display.getDisplay(RPGMIDlet.instance);
		display.setCurrent(new Form(""));
		waitFor("the canvas to be hidden", () -> (Boolean) get("wasHidden"));
		display.setCurrent(RpgCanvas.instance);
		waitFor("the banner", () -> num("pauseState") == 2);
	}

	@Test
	public void theBannerShowsAndTheNextKeyOnlyClearsIt() throws Exception {
		newGame();
		hideAndShow();
		press(LEFT);
		assertEquals(0, num("pauseState"));
		// xPos stays at 2, the start column that NewGameTest asserts, so LEFT was spent on the
		// banner.
		assertEquals("the key did not walk", 2, RpgCanvas.instance.xPos);

		walkIntoAFight();
		hideAndShow();
		int enemyHp = stats()[22];
		press(FIRE);
		assertEquals(0, num("pauseState"));
		assertEquals("the key did not attack", enemyHp, stats()[22]);
		assertEquals(0, num("battleState"));
	}
}
