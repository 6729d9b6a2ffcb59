/*
 * Entry point that stores itself in a static field and shows a new RpgCanvas only when no screen
 * is current, so resuming keeps the existing screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
	private static Display display;

	public RPGMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void startApp() {
		if (display.getCurrent() == null) {
			display.setCurrent(new RpgCanvas());
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
