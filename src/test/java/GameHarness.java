import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts RPGMIDlet in MicroEmulator without a window, once per test class (each class runs in its
 * own JVM, as the game keeps its state in statics), and plays it through RpgCanvas's key handler.
 */
public abstract class GameHarness {
	/**
	 * These negative codes are handed straight to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Filled by the stub context's platformRequest, and never cleared, since each class gets its
	 * own JVM.
	 */
	static final List<String> requests = new ArrayList<String>();
	static boolean sawSplash;

	@BeforeClass
	public static void launch() throws Exception {
		// Set before any AWT class loads; drawing into off-screen images still works headless.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Loads resources from the MIDlet's own class, so they are looked up on the test
				// classpath.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requests.add(url);
				// In MIDP, false means the MIDlet need not exit before the request is served.
				return false;
			}
		};
		Common emulator = new Common(context);
		// The system class loader makes RpgCanvas here the same class the game runs. The memory
		// record store keeps saves inside this JVM.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "--rms", "memory",
				"RPGMIDlet")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFor("the canvas", () -> RpgCanvas.instance != null);
		// Sampled as soon as the canvas exists; screen 12 is the splash, which the title replaces.
		sawSplash = num("screenId") == 12;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Thirty seconds at most, polled every 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** True while no thread of the game is inside processKey, sampled a few times. */
	static void waitIdle() throws Exception {
		int quiet = 0;
		long end = System.currentTimeMillis() + 60000;
		while (quiet < 3) {
			assertTrue("the game stays busy", System.currentTimeMillis() < end);
			// lastKey holds -1000 when no key is pending. Screen 14, the loading bar, counts as
			// busy.
			boolean busy = num("lastKey") != -1000 || num("screenId") == 14;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement e : t.getValue()) {
					// Any thread inside processKey counts as busy. Three quiet samples in a row,
					// 25 ms apart, are needed.
					busy |= e.getMethodName().equals("processKey");
				}
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(25);
		}
	}

	static void press(int... codes) throws Exception {
		for (int code : codes) {
			waitIdle();
			RpgCanvas.instance.keyPressed(code);
			// Each key is both pressed and released, and the next key waits for idle, so keys
			// never overlap in the handler.
			RpgCanvas.instance.keyReleased(code);
			Thread.sleep(30);
		}
		waitIdle();
	}

	static Field field(String name) throws Exception {
		// getDeclaredField finds RpgCanvas's own fields only, including static ones.
		Field f = RpgCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception {
		// Static fields read the same way; the instance argument is ignored for them.
		return field(name).get(RpgCanvas.instance);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static short[] stats() throws Exception {
		return (short[]) get("playerStats");
	}

	static byte[] inventory() throws Exception {
		return (byte[]) get("inventory");
	}

	static TileMap map() throws Exception {
		return ((TileMap[]) get("tileMaps"))[num("currentMap")];
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : RpgCanvas.class.getDeclaredMethods()) {
			// Matches on name and argument count only, so the first overload found with that count
			// wins. invoke widens a boxed Byte to an int parameter, but never narrows, so byte
			// parameters need byte arguments.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(RpgCanvas.instance, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Paints the canvas as it stands into an image and returns the strings that it drew. */
	static List<String> paintedText() throws Exception {
		List<String> text = new ArrayList<String>();
		// Same 128 by 128 area as the clip set below.
		J2SEMutableImage image = new J2SEMutableImage(128, 128);
		Graphics2D canvas = (Graphics2D) image.getImage().getGraphics();
		canvas.setClip(0, 0, 128, 128);
		Graphics graphics = new J2SEDisplayGraphics(canvas, image) {
			public void drawString(String str, int x, int y, int anchor) {
				text.add(str);
				super.drawString(str, x, y, anchor);
			}
		};
		// Runs paint on the test thread, and paint can change state; NewGameTest relies on that.
		call("paint", graphics);
		return text;
	}

	static void seed(long seed) throws Exception {
		((java.util.Random) get("random")).setSeed(seed);
	}

	static void title() throws Exception {
		waitFor("the title", () -> num("screenId") == 11);
		waitIdle();
	}

	/** Moves the title's cursor to the given item. */
	static void titleItem(int item) throws Exception {
		title();
		// Only UP is pressed; the title skips the load item when there is no save.
		while (num("titleCursor") != item) {
			press(UP);
		}
	}

	static void waitForTheEnd() throws Exception {
		// The game has ended once the emulator's current MIDlet is no longer its instance.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance);
	}

	/** Goes back to the title through the system menu when in the field. */
	static void toTitle() throws Exception {
		if (num("screenId") == 1) {
			finishScript();
			// Left soft opens the system menu, the third item is back to the title, and left soft
			// confirms.
			press(LEFT_SOFT, DOWN, DOWN, FIRE, LEFT_SOFT);
		}
		title();
	}

	/** Presses fire until the script that is running has finished. */
	static void finishScript() throws Exception {
		// Also stops when a script leaves the field, for example by starting a battle.
		while (RpgCanvas.instance.eventIdx != -1 && num("screenId") == 1) {
			press(FIRE);
		}
	}

	/** Chooses New game on the title and plays through the opening script of map 0. */
	static void newGame() throws Exception {
		titleItem(0);
		press(FIRE);
		waitFor("the field", () -> num("screenId") == 1);
		finishScript();
	}

	/** Walks right and left until a random fight starts; returns the steps it took. */
	static int walkIntoAFight() throws Exception {
		int steps = 0;
		while (num("screenId") != 2) {
			assertTrue("a fight within 40 steps", steps < 40);
			// Alternating right and left keeps the player around the start; fails after 40 steps.
			press(steps++ % 2 == 0 ? RIGHT : LEFT);
		}
		return steps;
	}

	/** Attacks with each member until the battle is over, then leaves its result screen. */
	static void winBattle() throws Exception {
		while (num("battleState") != 4) {
			press(FIRE);
		}
		press(FIRE);
	}

	/** From the start of map 0: talks to the old man, wins his fight, and has the second member join. */
	static void joinSecondMember() throws Exception {
		press(RIGHT, RIGHT, FIRE);
		finishScript();
		press(FIRE);
		// The second fire starts the old man's fight.
		press(FIRE);
		winBattle();
		finishScript();
	}
}
