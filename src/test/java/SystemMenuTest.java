/*
 * Drives the field's system menu through continue, save, help and the confirmed return to the
 * title, then through a save into storage that reports no free space.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SystemMenuTest extends GameHarness {
	@Test
	public void continueSaveHelpAndBackToTheTitle() throws Exception {
		newGame();
		press(LEFT_SOFT);
		assertEquals(1, num("fieldMode"));
		press(FIRE);
		assertEquals("continue", 0, num("fieldMode"));

		press(LEFT_SOFT, DOWN, FIRE);
		assertEquals(0, num("fieldMode"));
		assertTrue("saved", Arrays.asList(RecordStore.listRecordStores()).contains("ShengYuRMS"));

		press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
		assertEquals("help", 13, num("screenId"));
		press(RIGHT_SOFT);
		assertEquals("back in the game", 1, num("screenId"));
		assertEquals(1, num("fieldMode"));

		press(UP, FIRE);
		// menuCursor 99 is the confirm prompt; the right soft key cancels to item 2, and fire then
		// the left soft key confirms.
		assertEquals("asks to confirm", 99, num("menuCursor"));
		press(RIGHT_SOFT);
		assertEquals(2, num("menuCursor"));
		assertEquals(1, num("screenId"));
		press(FIRE, LEFT_SOFT);
		assertEquals(11, num("screenId"));
	}

	@Test
	public void aSaveThatFailsIsNotReportedAsDone() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = emulator.getRecordStoreManager();
		newGame();
		// The replacement manager reports zero bytes free for every store, so the save fails and
		// menuCursor is left at -3.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0;
			}
		});
		try {
			press(LEFT_SOFT, DOWN, FIRE);
			assertEquals("the phone's storage is full", -3, num("menuCursor"));
		} finally {
			// Restoring the original manager in finally means a failed assert cannot leave toTitle
			// and later tests with the full-storage manager.
			emulator.setRecordStoreManager(stores);
		}
		toTitle();
	}
}
