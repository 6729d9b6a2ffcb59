/*
 * Keeps one static, horizontal menu of slot names. init stores the names, icon ids and display
 * mode, and lays out evenly spaced columns from the first name's width. drawInventory paints the
 * panel and each slot, and moveSelection steps the shared selected index. init must run first,
 * since both other methods read items.
 */
import javax.microedition.lcdui.Graphics;

public class InventoryMenu implements Palette {

	private static String[] items;
	private static int[] icons;
	public static int selected;
	private static int displayMode;
	private static int itemSpacing;
	private static int startX;

	public static void init(int mode, String[] slotNames, int[] iconIds, int actionCount) {
		displayMode = mode;
		items = slotNames;
		icons = iconIds;
		selected = 0;

		int textWidth = RpgCanvas.font.stringWidth(slotNames[0]);
		// The spacing assumes every name is as wide as the first. For example, with panelWidth
		// 128, a text width of 24 and 3 names, the gap is (122 - 72) / 4 = 12, so startX is 15 and
		// itemSpacing is 36.
		int gap = ((RpgCanvas.panelWidth - 6) - textWidth * slotNames.length) / (slotNames.length + 1);
		startX = gap + 3;
		itemSpacing = textWidth + gap;
	}

	public static void drawInventory(Graphics g, boolean landscape) {
		int drawWidth = RpgCanvas.panelWidth;
		int drawHeight = RpgCanvas.panelHeight;
		// Landscape overwrites the layout fields, so these values persist until init runs again.
		if (landscape) {
			drawWidth = 128;
			drawHeight = 128;
			startX = 15;
			itemSpacing = 60;
		}

		RpgCanvas.drawPanel(g, 0, 0, drawWidth, drawHeight, true);
		RpgCanvas.drawOutlinedText("物品栏", -1, 5, 16777215, colorBrown, 20, g);
		g.setColor(8269101);
		g.drawRect(8, 43, 112, 78);
		g.setColor(16777215);
		g.drawRect(9, 44, 110, 76);
		g.setColor(13222820);
		g.fillRect(10, 45, 108, 74);

		for (int i = 0; i < items.length; i++) {
			if (displayMode == 0) {
				int textY = 28;
				int textColor = 6711405;
				if (selected == i) {
					textY = 26;
					textColor = 8193542;
				}
				g.setColor(textColor);
				g.drawString(items[i], startX + i * itemSpacing, textY, 20);
			} else if (selected == i) {
				g.drawString(items[i], startX + i * itemSpacing, 6, 20);
			} else {
				RpgCanvas.manSheet.drawFrameQuietly(g, icons[i], startX + i * itemSpacing, 5);
			}
		}
	}

	public static boolean moveSelection(int direction) {
		// Code 2 steps back and code 5 steps forward. At either end the method returns false and
		// leaves the selection unchanged.
		if (direction == 2 && selected > 0) {
			selected--;
			return true;
		} else if (direction == 5 && selected < items.length - 1) {
			selected++;
			return true;
		}
		return false;
	}
}
